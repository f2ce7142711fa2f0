package hk.ellevan.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Test
    fun summaryAndRowsShowTheFinishedTrips() {
        storeTrip("Morning", point(22.30, 114.17, 0), point(22.31, 114.18, 600_000), metres = 2500.0)
        storeTrip("Evening", point(22.28, 114.15, 3_600_000), point(22.29, 114.16, 4_800_000), metres = 4000.0)
        // A trip still being recorded is not listed.
        TripDatabase(RuntimeEnvironment.getApplication()).beginTrip(9_000_000)

        val activity = openApp().get()
        waitFor { activity.rows().size == 2 }

        assertEquals("2 次車程", activity.text(R.id.summaryTrips))
        assertEquals("6.5 公里", activity.text(R.id.summaryDistance))
        assertEquals("30 分鐘", activity.text(R.id.summaryTime))
        assertEquals(listOf("Evening", "Morning"), activity.rows().map { it.text(R.id.tripName) })
    }
}
