/*
 * Tests the route video made when a trip's map opens. openMap waits up to two minutes of real time
 * for the status to leave its preparing text. The test then inspects the single file in the app's
 * route-videos folder, its MP4 header and length, and its gallery copy. It also runs the save-as
 * and share flows and checks the file is reused on a second opening. A one-point trip must show
 * the not-enough-points error instead.
 */
package hk.ellevan.app

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import java.io.File
import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RouteVideoTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun openMap(id: Long): Activity {
        val map = Robolectric.buildActivity(RouteMapActivity::class.java, Intent(app, RouteMapActivity::class.java).putExtra("trip_id", id)).setup().get()
        waitFor(120_000) { map.text(R.id.videoStatus) != app.getString(R.string.video_preparing) }
        return map
    }

    /** The movie's length in seconds, from the mvhd box of an MP4 file. */
    private fun mp4Seconds(file: File): Double {
        val bytes = file.readBytes()
        // Latin-1 maps each byte to one char, so the text index is a byte offset. After the four
        // type bytes, a version 0 mvhd holds version and flags, two times, the timescale and the
        // duration, each four bytes and big-endian like ByteBuffer. Example: timescale 1000 and
        // duration 12 000 give 12.0 s.
        val at = String(bytes, Charsets.ISO_8859_1).indexOf("mvhd")
        val box = ByteBuffer.wrap(bytes, at + 4, 20)
        box.getInt(); box.getInt(); box.getInt()
        val timescale = box.getInt()
        return box.getInt().toDouble() / timescale
    }

    @Test
    fun videoIsMadeKeptSavedAndShared() {
        val id = storeTrip("Video", point(20.0, 30.0, 0), point(20.002, 30.001, 120_000), point(20.004, 30.0, 240_000))
        val map = openMap(id)
        assertEquals(app.getString(R.string.video_ready), map.text(R.id.videoStatus))
        val video = File(app.filesDir, "route-videos").listFiles()!!.single()
        assertTrue(video.name, Regex("route-v10-[0-9a-f]{16}-$id\\.mp4").matches(video.name))
        // Bytes 4 to 7 of an MP4 name its first box, which must be ftyp.
        assertEquals("ftyp", String(video.readBytes(), 4, 4, Charsets.ISO_8859_1))
        // The length written in the file may differ from durationFor by at most 0.1 s.
        assertEquals(RouteVideoGenerator.durationFor(TripDatabase(app).getTrip(id)).toDouble(), mp4Seconds(video), 0.1)
        val media = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        // The copy goes to the gallery after the status shows; it is listed once no longer pending.
        lateinit var copies: List<Pair<Long, String>>
        waitFor {
            // is_pending=0 leaves out a gallery entry still being written. Each round of the wait
            // repeats the whole query.
            copies = app.contentResolver.query(media, arrayOf(MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME), "is_pending=0", null, null)!!
                .use { c -> generateSequence { if (c.moveToNext()) c.getLong(0) to c.getString(1) else null }.toList() }
            copies.isNotEmpty()
        }
        assertEquals("Car-GPS-Log-${video.name}", copies.single().second)
        // The gallery copy must match the private file byte for byte.
        assertArrayEquals(video.readBytes(), app.contentResolver.openInputStream(ContentUris.withAppendedId(media, copies.single().first))!!.use { it.readBytes() })

        map.findViewById<View>(R.id.downloadVideo)!!.performClick()
        val copy = File(app.cacheDir, "saved.mp4")
        // Saving opens a document picker, and the chosen target is a file in the cache folder.
        map.pick(copy)
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.video_saved), ShadowToast.getTextOfLatestToast())
        assertArrayEquals(video.readBytes(), copy.readBytes())

        map.findViewById<View>(R.id.shareVideo)!!.performClick()
        val chooser = shadowOf(map).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val stream = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The receiving app gets a content URI built from the app's authority and the video's file
        // name, never a file path.
        assertEquals("content://hk.ellevan.app.files/route_videos/${video.name}", stream.toString())

        // A second opening reuses the video made for the same trip and labels.
        val made = video.lastModified()
        openMap(id)
        // An unchanged modification time shows the file was not written again.
        assertEquals(made, File(app.filesDir, "route-videos").listFiles()!!.single().lastModified())
    }

    @Test
    fun onePointIsNotEnoughForAVideo() {
        val map = openMap(storeTrip("Short", point(21.0, 30.0, 0)))
        assertEquals(app.getString(R.string.video_error, app.getString(R.string.not_enough_points)), map.text(R.id.videoStatus))
    }
}
