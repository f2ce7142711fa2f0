/*
 * Shared helpers for the Robolectric tests. waitFor lets both the paused main looper and real
 * background threads advance. openApp launches the main screen as the launcher would, and
 * storeTrip and point put finished trips in the database. Small extensions read texts and laid-out
 * list rows and answer document pickers. HostGeocoder replaces the platform Geocoder in tests that
 * configure it, and answers from a shared list that those tests fill and clear.
 */
package hk.ellevan.app

import android.app.Activity
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.time.Duration
import java.util.Locale
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Runs the main looper, with real time for the IO dispatcher, until the condition holds. */
fun waitFor(timeoutMs: Long = 30_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Each round passes 20 ms of fake time on the main looper, then sleeps 10 ms of real time
        // for background threads. The condition is checked before the clock, so one already true
        // returns after one round, and a false one throws IllegalStateException after timeoutMs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

/** The app as a user opens it: the manifest's launcher intent. */
fun openApp(): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    // Fails at once if the manifest's launcher activity is not MainActivity.
    check(launch.component!!.className == MainActivity::class.java.name)
    return Robolectric.buildActivity(MainActivity::class.java, launch).setup()
}

fun point(latitude: Double, longitude: Double, at: Long, elevation: Double? = null) = TrackPoint(latitude, longitude, elevation, at)

/** A finished trip of these points, stored as an import stores it. */
fun storeTrip(title: String?, vararg points: TrackPoint, metres: Double = 1000.0): Long =
    TripDatabase(RuntimeEnvironment.getApplication()).importTrip(title, points.toList(), metres)

fun MainActivity.rows(): List<View> {
    val list = findViewById<RecyclerView>(R.id.activityList)!!
    // Only the rows the RecyclerView has laid out as children, not every adapter item.
    return (0 until list.childCount).map { list.getChildAt(it) }
}

fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

fun Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

/** Answers the last document picker the activity opened with this file. */
fun Activity.pick(file: File) {
    val request = shadowOf(this).nextStartedActivityForResult
    // Takes the latest start-for-result and returns RESULT_OK with a file URI, as a user's choice
    // would.
    shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
}

/** The host's geocoder, holding the addresses a test gives it, found by name or by exact point. */
@Implements(Geocoder::class)
class HostGeocoder {
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        addresses.filter { it.latitude == latitude && it.longitude == longitude }.take(maxResults)

    @Implementation
    fun getFromLocationName(locationName: String, maxResults: Int): List<Address> =
        addresses.filter { it.getAddressLine(0).contains(locationName, ignoreCase = true) }.take(maxResults)

    companion object {
        // Shared by every test in the process, so a test that adds to it must clear it.
        val addresses = mutableListOf<Address>()

        @JvmStatic
        @Implementation
        fun isPresent() = true

        fun add(name: String, line: String, latitude: Double, longitude: Double) {
            addresses += Address(Locale.ROOT).apply {
                featureName = name
                setAddressLine(0, line)
                this.latitude = latitude
                this.longitude = longitude
            }
        }
    }
}
