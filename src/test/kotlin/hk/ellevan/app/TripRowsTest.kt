/*
 * Tests a trip's row in the main list and its deletion, with HostGeocoder emptied before each
 * test. The first test sees placeholders while no address is known. It then adds addresses, pauses
 * and resumes the screen, and waits for the names to appear. Finally it draws the route preview to
 * a bitmap. The second test cancels one delete dialog and confirms another, then checks that the
 * trip, its points and only its own video are gone.
 */
package hk.ellevan.app

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostGeocoder::class])
class TripRowsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun emptyGeocoder() = HostGeocoder.addresses.clear()

    @Test
    fun rowShowsTheTripAndItsRoute() {
        val id = storeTrip("Lunch run", point(16.00, 30.0, 0), point(16.01, 30.0, 1_800_000), point(16.02, 30.0, 3_725_000), metres = 10_000.0)
        val controller = openApp()
        val activity = controller.get()
        waitFor { activity.rows().size == 1 }
        val pending = app.getString(R.string.place_pending)
        var row = activity.rows()[0]
        assertEquals(listOf(pending, pending), listOf(row.text(R.id.startPlace), row.text(R.id.endPlace)))
        assertEquals(TripText(app, TripDatabase(app).getTrip(id)).dateTime, row.text(R.id.tripDate))
        assertEquals("Lunch run", row.text(R.id.tripName))
        // The distance comes from the stored 10 000 m, not from the 0.02 degrees between the
        // points.
        assertEquals("10.00 公里", row.text(R.id.tripDistance))
        // The last point is 3 725 000 ms in, which is 1:02:05. Ten kilometres over that time is
        // about 9.7 km/h, shown rounded as 10.
        assertEquals("1:02:05", row.text(R.id.tripDuration))
        assertEquals("10 公里/小時", row.text(R.id.tripSpeed))

        // Back in the app once the geocoder answers: the names replace the placeholder.
        HostGeocoder.add("North", "North Gate", 16.00, 30.0)
        HostGeocoder.add("South", "South Gate", 16.02, 30.0)
        // The resume is what makes the row look the places up again, now that the geocoder knows
        // them.
        controller.pause().resume()
        waitFor { activity.rows().size == 1 && activity.rows()[0].text(R.id.endPlace) == "South Gate" }
        row = activity.rows()[0]
        assertEquals("North Gate", row.text(R.id.startPlace))

        // The route runs north to south through the middle of the preview.
        val preview = row.findViewById<View>(R.id.routePreview)!!
        val drawn = Bitmap.createBitmap(preview.width, preview.height, Bitmap.Config.ARGB_8888)
        preview.draw(Canvas(drawn))
        val background = ContextCompat.getColor(app, R.color.surface)
        // The points share one longitude, so the line crosses the preview's centre, while a
        // quarter of the way across stays background.
        assertNotEquals(background, drawn.getPixel(preview.width / 2, preview.height / 2))
        assertEquals(background, drawn.getPixel(preview.width / 4, preview.height / 2))
    }

    @Test
    fun deleteAsksFirstAndRemovesTheTripAndItsVideos() {
        val id = storeTrip("Gone soon", point(17.0, 30.0, 0), point(17.01, 30.0, 60_000))
        val videos = File(app.filesDir, "route-videos").apply { mkdirs() }
        val own = File(videos, "route-v10-0123456789abcdef-$id.mp4").apply { writeText("x") }
        // This name differs only by a 1 before the id. With id 5 it belongs to trip 15, so
        // matching the id alone at the end of a name would delete it too.
        val other = File(videos, "route-v10-0123456789abcdef-1$id.mp4").apply { writeText("x") }
        val activity = openApp().get()
        waitFor { activity.rows().size == 1 }

        activity.rows()[0].findViewById<View>(R.id.deleteButton)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Runs the main looper one round so the cancel is handled before the count.
        waitFor { true }
        assertEquals(1, TripDatabase(app).getTrips().size)

        activity.rows()[0].findViewById<View>(R.id.deleteButton)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { activity.rows().isEmpty() }
        assertEquals(app.getString(R.string.trip_deleted), ShadowToast.getTextOfLatestToast())
        assertTrue(TripDatabase(app).getTrips().isEmpty())
        // The trip's points must go with it, leaving the points table empty because it was the
        // only trip.
        assertEquals(0, TripDatabase(app).readableDatabase.rawQuery("SELECT COUNT(*) FROM points", null).use { it.moveToFirst(); it.getInt(0) })
        assertFalse(own.exists())
        assertTrue(other.exists())
    }
}
