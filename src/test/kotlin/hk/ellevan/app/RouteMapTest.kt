/*
 * Tests the route map screen. It opens from a trip row's route button with the trip's figures, and
 * it finishes when the trip id is unknown. No real map exists here, so onMockMap hands a Mockito
 * GoogleMap to the activity's private prepareMap by reflection, with BitmapDescriptorFactory
 * mocked statically during the call. mapLoaded then fires the load callback the activity
 * registered, after which the car marker and its replay start. The tests judge the result only
 * from the calls the mocks recorded.
 */
package hk.ellevan.app

import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.view.View
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.UiSettings
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import android.animation.ValueAnimator
import java.time.Duration
import kotlin.math.cos
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.anyFloat
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockingDetails
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.times
import org.mockito.Mockito.verify
import org.mockito.Mockito.`when`
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RouteMapTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun routeButtonOpensTheMapWithTheTripsFigures() {
        storeTrip("Map", point(18.0, 30.0, 0), point(18.001, 30.0, 300_000), metres = 1234.0)
        val main = openApp().get()
        waitFor { main.rows().size == 1 }
        main.rows()[0].findViewById<View>(R.id.routeButton)!!.performClick()
        val intent = shadowOf(main).nextStartedActivity
        val map = Robolectric.buildActivity(RouteMapActivity::class.java, intent).setup().get()
        // The figures use the stored 1234 m, shown as 1.234, rather than the distance between the
        // points. The 300 000 ms between the two fixes reads 05:00.
        assertEquals(app.getString(R.string.map_stats, 1.234, "05:00", 6), map.text(R.id.mapStats))
        map.findViewById<View>(R.id.backButton)!!.performClick()
        assertTrue(map.isFinishing)
        // Lets the video made in the background finish before the next test.
        waitFor { map.text(R.id.videoStatus) != app.getString(R.string.video_preparing) }

        // Only create runs here, and an id with no stored trip is enough to make the screen
        // finish.
        val unknown = Robolectric.buildActivity(RouteMapActivity::class.java, Intent(app, RouteMapActivity::class.java).putExtra("trip_id", 99L)).create().get()
        assertTrue(unknown.isFinishing)
    }

    /** Opens the map of this trip and prepares it on a mock GoogleMap, whose markers are all [car]. */
    private fun onMockMap(id: Long, check: (RouteMapActivity, GoogleMap, Marker) -> Unit) {
        val activity = Robolectric.buildActivity(RouteMapActivity::class.java, Intent(app, RouteMapActivity::class.java).putExtra("trip_id", id)).setup().get()
        val googleMap = mock(GoogleMap::class.java)
        val car = mock(Marker::class.java)
        `when`(googleMap.uiSettings).thenReturn(mock(UiSettings::class.java))
        `when`(googleMap.addMarker(any())).thenReturn(car)
        // prepareMap and the checks both run inside use, because the static mock of the factory
        // ends when it closes.
        mockStatic(BitmapDescriptorFactory::class.java).use { factory ->
            factory.`when`<BitmapDescriptor> { BitmapDescriptorFactory.defaultMarker(anyFloat()) }.thenReturn(mock(BitmapDescriptor::class.java))
            factory.`when`<BitmapDescriptor> { BitmapDescriptorFactory.fromBitmap(any()) }.thenReturn(mock(BitmapDescriptor::class.java))
            // prepareMap is private, so reflection calls it with the mock map.
            RouteMapActivity::class.java.getDeclaredMethod("prepareMap", GoogleMap::class.java).apply { isAccessible = true }.invoke(activity, googleMap)
            check(activity, googleMap, car)
        }
    }

    private fun mapLoaded(googleMap: GoogleMap) {
        val loaded = ArgumentCaptor.forClass(GoogleMap.OnMapLoadedCallback::class.java)
        // verify throws until the activity has registered its load callback, and runCatching turns
        // that into false. The poll therefore also covers a registration made after background
        // work.
        waitFor { runCatching { verify(googleMap).setOnMapLoadedCallback(loaded.capture()) }.isSuccess }
        loaded.value.onMapLoaded()
    }

    @Test
    fun preparedMapHasSpeedColouredSegmentsMarkersAndCarReplay() {
        // 100 m in 60 s (6 km/h), 1000 m in 60 s (60 km/h), 500 m in 60 s (30 km/h).
        val id = storeTrip("Bands", point(19.0, 30.0, 0), point(19.0009, 30.0, 60_000), point(19.0099, 30.0, 120_000), point(19.0144, 30.0, 180_000))
        onMockMap(id) { activity, googleMap, _ ->
            val segments = ArgumentCaptor.forClass(PolylineOptions::class.java)
            verify(googleMap, times(3)).addPolyline(segments.capture())
            // Four points make three segments, one for each pair, coloured in route order by their
            // speeds of 6, 60 and 30 km/h.
            assertEquals(listOf(Color.rgb(255, 105, 28), Color.rgb(136, 218, 37), Color.rgb(255, 190, 25)), segments.allValues.map { it.color })
            val markers = ArgumentCaptor.forClass(MarkerOptions::class.java)
            // Before the map loads, only the start and end markers exist. The third addMarker
            // checked after loading is the car.
            verify(googleMap, times(2)).addMarker(markers.capture())
            assertEquals(listOf(19.0, 19.0144), markers.allValues.map { it.position.latitude })
            assertEquals(listOf(app.getString(R.string.start_place), app.getString(R.string.end_place)), markers.allValues.map { it.title })

            mapLoaded(googleMap)
            verify(googleMap, times(3)).addMarker(any())
            val replay = RouteMapActivity::class.java.getDeclaredField("animation").apply { isAccessible = true }.get(activity) as ValueAnimator
            // The replay lasts as long as the video, durationFor's seconds turned into
            // milliseconds.
            assertEquals(RouteVideoGenerator.durationFor(TripDatabase(app).getTrip(id)) * 1_000L, replay.duration)
        }
    }

    @Test
    fun carKeepsTurningOneWayOnARouteThatWindsRoundTwice() {
        // Two clockwise laps of a 36-sided ring, 200 m across, in 7 minutes: the heading grows lap on lap.
        val ring = (0..72).map { step ->
            val angle = Math.toRadians(step * 10.0)
            // A 100 m radius is 100 / 111 320 degrees of latitude. The longitude offset is divided
            // by cos 22° because longitude degrees shrink at that latitude. Seventy-three points 6
            // s apart span 432 s.
            point(22.0 + 100 / 111_320.0 * cos(angle), 30.0 + 100 / 111_320.0 / cos(Math.toRadians(22.0)) * sin(angle), step * 6_000L)
        }
        onMockMap(storeTrip("Ring", *ring.toTypedArray())) { _, googleMap, car ->
            mapLoaded(googleMap)
            // Moves the paused main looper eight seconds on, so the animator sets the car's
            // rotation many times.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
            // Every rotation the activity gave the car mock, in call order.
            val headings = mockingDetails(car).invocations.filter { it.method.name == "setRotation" }.map { it.arguments[0] as Float }
            // It turns back only where the look-ahead slides back at the route's end, a few degrees.
            val turnedBack = headings.zipWithNext { from, to -> (from - to).coerceAtLeast(0f) }.sum()
            assertTrue("turned back $turnedBack degrees", turnedBack < 10f)
        }
    }
}
