package hk.ellevan.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The GPX rules that import and export rest on. */
@RunWith(RobolectricTestRunner::class)
class GpxImporterTest {
    private fun parse(body: String) = GpxImporter.parse("<gpx version=\"1.1\">$body</gpx>".byteInputStream())

    @Test
    fun timesAreMadeStrictlyIncreasing() {
        val result = parse("""<trk><trkseg>
            <trkpt lat="1" lon="1"><time>1970-01-01T00:00:05Z</time></trkpt>
            <trkpt lat="1" lon="1.001"><time>1970-01-01T00:00:05Z</time></trkpt>
            <trkpt lat="1" lon="1.002"><time>1970-01-01T00:00:03Z</time></trkpt>
            <trkpt lat="1" lon="1.003"><time>1970-01-01T00:01:00Z</time></trkpt>
            </trkseg></trk>""")
        assertEquals(listOf(5_000L, 6_000L, 7_000L, 60_000L), result.points.map { it.recordedAt })
    }

    @Test
    fun pointsWithoutTimeFollowEachOneSecondApart() {
        val before = System.currentTimeMillis()
        val result = parse("""<rte><rtept lat="1" lon="1"/><rtept lat="1" lon="1.001"><ele>7</ele></rtept></rte>""")
        assertTrue(result.points[0].recordedAt >= before)
        assertEquals(1_000L, result.points[1].recordedAt - result.points[0].recordedAt)
        assertEquals(listOf(null, 7.0), result.points.map { it.elevation })
        assertNull(result.title)
        assertEquals(111.3, result.distanceMetres, 1.0)
    }

    @Test
    fun onlyTheTrackNameIsTheTitle() {
        val result = parse("""<metadata><name>File</name></metadata><trk><name> Ride </name><trkseg>
            <trkpt lat="1" lon="1"><name>Point</name></trkpt></trkseg></trk>""")
        assertEquals("Ride", result.title)
    }

    @Test
    fun pointWithoutLatitudeOrLongitudeFails() {
        assertThrows(NullPointerException::class.java) { parse("""<trk><trkseg><trkpt lon="1"/></trkseg></trk>""") }
        assertThrows(NullPointerException::class.java) { parse("""<rte><rtept lat="1"/></rte>""") }
    }
}
