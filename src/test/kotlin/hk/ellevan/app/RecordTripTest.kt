/*
 * Drives a trip recording from start to finish under Robolectric. With fine location granted, a
 * click on the record button starts TrackingService. Two simulated GPS fixes then reach both the
 * live panel and the trips table. A second click sends the STOP action, which ends the trip and
 * leaves one finished row. Robolectric only records a startService call, so each test builds the
 * service from the recorded intent itself. The other test denies the permission and expects a
 * toast and no started service.
 */
package hk.ellevan.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RecordTripTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds one GPS fix whose elapsed-realtime clock mirrors its time in nanoseconds. Only fixes
     * later than 1 000 ms carry an altitude, so the first fix stores no elevation and the 61 000
     * ms fix stores 12.0.
     */
    private fun fix(latitude: Double, longitude: Double, time: Long, metresPerSecond: Float) = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        this.longitude = longitude
        this.time = time
        speed = metresPerSecond
        elapsedRealtimeNanos = time * 1_000_000
        if (time > 1_000) altitude = 12.0
    }

    @Test
    fun recordingStoresTheFixesAndFinishesTheTrip() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = openApp().get()
        activity.findViewById<View>(R.id.recordButton)!!.performClick()
        val start = shadowOf(app).nextStartedService
        assertEquals(TrackingService::class.java.name, start.component!!.className)
        val service = Robolectric.buildService(TrackingService::class.java, start).create().startCommand(0, 1)

        val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locations.simulateLocation(fix(22.3000, 114.1700, 1_000, 10f))
        // This fix lies 0.009 degrees further north, about 1.00 km. Its 15 m/s reads as 54 km/h,
        // so the wait below ends only once the service has handled it.
        locations.simulateLocation(fix(22.3090, 114.1700, 61_000, 15f))
        waitFor { activity.text(R.id.liveStats).endsWith("54 km/h") }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.livePanel)!!.visibility)
        assertTrue(activity.text(R.id.liveStats), activity.text(R.id.liveStats).contains("1.00 km"))
        // The newest id in the trips table is the trip this recording opened.
        val tripId = TripDatabase(app).readableDatabase.rawQuery("SELECT MAX(id) FROM trips", null).use { it.moveToFirst(); it.getLong(0) }
        val recording = TripDatabase(app).getTrip(tripId)
        assertEquals(listOf(1_000L, 61_000L), recording.points.map { it.recordedAt })
        assertEquals(listOf(null, 12.0), recording.points.map { it.elevation })

        activity.findViewById<View>(R.id.recordButton)!!.performClick()
        val stop = shadowOf(app).nextStartedService
        assertEquals("hk.ellevan.STOP", stop.action)
        // The stop intent goes to the same service instance with the next start id, so it ends the
        // recording the first command began.
        service.withIntent(stop).startCommand(0, 2)
        waitFor { activity.rows().size == 1 }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.livePanel)!!.visibility)
        assertEquals(app.getString(R.string.record), activity.text(R.id.recordButton))
        // The list row writes the distance with a Chinese unit, while the live panel writes km.
        assertEquals("1.00 公里", activity.rows()[0].text(R.id.tripDistance))
        assertTrue(TripDatabase(app).getTrip(tripId).endedAt > 0)
    }

    @Test
    fun deniedLocationStartsNothing() {
        val activity = openApp().get()
        activity.findViewById<View>(R.id.recordButton)!!.performClick()
        val request = shadowOf(activity).lastRequestedPermission
        // Answers the request as if the user denied every permission asked for.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.location_required), ShadowToast.getTextOfLatestToast())
        // Null means no service start was recorded at all.
        assertNull(shadowOf(app).nextStartedService)
    }
}
