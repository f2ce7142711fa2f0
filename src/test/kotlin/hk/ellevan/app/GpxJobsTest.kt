package hk.ellevan.app

import android.view.View
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GpxJobsTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun gpxFile(body: String) = File(app.cacheDir, "picked.gpx").apply {
        writeText("<?xml version=\"1.0\"?><gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\">$body</gpx>")
    }

    @Test
    fun importedFileBecomesATrip() {
        val activity = openApp().get()
        activity.findViewById<View>(R.id.importButton)!!.performClick()
        activity.pick(gpxFile("""<trk><name>Peak &amp; back</name><trkseg>
            <trkpt lat="22.2700" lon="114.1500"><time>2026-05-01T08:00:00Z</time></trkpt>
            <trkpt lat="22.2790" lon="114.1500"><time>2026-05-01T08:05:00Z</time></trkpt>
            <trkpt lat="22.2880" lon="114.1500"><time>2026-05-01T08:10:00Z</time></trkpt>
            </trkseg></trk>"""))
        waitFor { activity.rows().size == 1 }
        assertEquals(app.getString(R.string.imported, 3), ShadowToast.getTextOfLatestToast())
        assertEquals("Peak & back", activity.rows()[0].text(R.id.tripName))
        assertEquals("1.99 公里", activity.rows()[0].text(R.id.tripDistance))
    }

    @Test
    fun fileWithoutPointsIsRefused() {
        val activity = openApp().get()
        activity.findViewById<View>(R.id.importButton)!!.performClick()
        activity.pick(gpxFile("<trk><name>Empty</name><trkseg/></trk>"))
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.import_error, "")))
        assertTrue(TripDatabase(app).getTrips().isEmpty())
    }

    @Test
    fun exportedTripReadsBackToTheSamePoints() {
        storeTrip("Harbour <night>", point(22.2800, 114.1600, 1_000_000, 5.5), point(0.00001, 114.1700, 1_060_000))
        val activity = openApp().get()
        waitFor { activity.rows().size == 1 }
        activity.rows()[0].findViewById<View>(R.id.exportButton)!!.performClick()
        val document = File(app.cacheDir, "export.gpx").apply { createNewFile() }
        activity.pick(document)
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.gpx_exported), ShadowToast.getTextOfLatestToast())
        val back = document.inputStream().use { GpxImporter.parse(it) }
        assertEquals("Harbour <night>", back.title)
        val stored = TripDatabase(app).getTrips()[0].points
        assertEquals(stored.map { listOf(it.latitude, it.longitude, it.elevation, it.recordedAt) },
            back.points.map { listOf(it.latitude, it.longitude, it.elevation, it.recordedAt) })
    }
}
