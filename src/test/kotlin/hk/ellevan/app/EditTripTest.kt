package hk.ellevan.app

import android.content.DialogInterface
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostGeocoder::class])
class EditTripTest {
    private val app = RuntimeEnvironment.getApplication()
    private val database = TripDatabase(app)

    @Before
    fun emptyGeocoder() = HostGeocoder.addresses.clear()

    private fun column(id: Long, name: String): String? =
        database.readableDatabase.rawQuery("SELECT $name FROM trips WHERE id=?", arrayOf(id.toString())).use { it.moveToFirst(); it.getString(0) }

    private fun openEditor(): Pair<MainActivity, AlertDialog> {
        val activity = openApp().get()
        waitFor { activity.rows().isNotEmpty() }
        activity.rows()[0].findViewById<View>(R.id.editButton)!!.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Lets the prefill of unresolved names finish.
        repeat(5) { waitFor { true }; Thread.sleep(20) }
        return activity to dialog
    }

    private fun AlertDialog.save() = getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    @Test
    fun savedTitleAndStartShowAndUnchangedFieldsAreNotWritten() {
        val id = storeTrip("Old title", point(10.0, 20.0, 0), point(10.01, 20.0, 60_000))
        database.updateEnd(id, "Old end", "end-place")
        val (activity, dialog) = openEditor()
        dialog.findViewById<EditText>(R.id.tripName)!!.setText("New title")
        dialog.findViewById<AutoCompleteTextView>(R.id.startName)!!.setText("Central Pier")
        // Written elsewhere while the dialog is open: the unchanged end field must not overwrite it.
        database.updateEnd(id, "Changed elsewhere", null)
        dialog.save()
        waitFor { activity.rows().isNotEmpty() && activity.rows()[0].text(R.id.tripName) == "New title" }
        assertEquals("Central Pier", activity.rows()[0].text(R.id.startPlace))
        assertEquals("Central Pier", column(id, "start_name"))
        assertEquals("Changed elsewhere", column(id, "end_name"))
    }

    @Test
    fun placeSuggestionsComeWhileTypingAndThePickIsSaved() {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
            .putString("com.google.android.geo.API_KEY", "test-key")
        HostGeocoder.add("Central Pier", "Central Pier 7, Hong Kong", 22.287, 114.161)
        val id = storeTrip(null, point(11.0, 20.0, 0), point(11.01, 20.0, 60_000))
        val (_, dialog) = openEditor()
        val start = dialog.findViewById<AutoCompleteTextView>(R.id.startName)!!
        start.requestFocus()
        start.setText("central")
        waitFor { start.adapter.count == 1 }
        assertEquals("Central Pier 7, Hong Kong", start.adapter.getItem(0))
        start.setText("")
        waitFor { start.adapter.count == 0 }
        start.setText("pier")
        waitFor { start.adapter.count == 1 }
        start.onItemClickListener.onItemClick(null, null, 0, 0)
        assertEquals("Central Pier", start.text.toString())
        dialog.save()
        waitFor { column(id, "start_place_id") != null }
        assertEquals("geo:22.287000,114.161000", column(id, "start_place_id"))
        assertEquals("Central Pier", column(id, "start_name"))
    }

    @Test
    fun unresolvedEndIsPrefilledAndSavingItUnchangedWritesNothing() {
        val id = storeTrip("Trip", point(12.0, 20.0, 0), point(12.5, 20.5, 60_000))
        HostGeocoder.add("Tai Po", "Tai Po Market", 12.5, 20.5)
        val activity = openApp().get()
        waitFor { activity.rows().isNotEmpty() && activity.rows()[0].text(R.id.endPlace) == "Tai Po Market" }
        // A trip whose end was not resolved when the list loaded.
        HostGeocoder.addresses.clear()
        val id2 = storeTrip("Later", point(13.0, 20.0, 100_000), point(13.5, 20.5, 160_000))
        activity.loadTrips()
        waitFor { activity.rows().size == 2 && activity.rows()[0].text(R.id.endPlace) == app.getString(R.string.place_pending) }
        HostGeocoder.add("Sha Tin", "Sha Tin Centre", 13.5, 20.5)
        activity.rows()[0].findViewById<View>(R.id.editButton)!!.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val end = dialog.findViewById<AutoCompleteTextView>(R.id.endName)!!
        waitFor { end.text.toString() == "Sha Tin Centre" }
        assertEquals("", dialog.findViewById<AutoCompleteTextView>(R.id.startName)!!.text.toString())
        dialog.save()
        waitFor { activity.rows().size == 2 }
        assertNull(column(id2, "end_name"))
        assertEquals("Trip", column(id, "title"))
    }

    @Test
    fun tripTextFallsBackFromDisplayNameToGeocoderToEmpty() {
        HostGeocoder.add("Mong Kok", "Mong Kok Road", 14.5, 20.5)
        val trip = database.getTrip(storeTrip(null, point(14.0, 20.0, 0), point(14.5, 20.5, 60_000)))
        assertEquals("", TripText(app, trip).start)
        assertEquals("Mong Kok Road", TripText(app, trip).end)
        trip.displayEnd = "Named"
        assertEquals("Named", TripText(app, trip).end)
        assertEquals("", TripText(app, Trip(1, 0, 1, 0.0, emptyList())).end)
    }

    @Test
    fun updatesWriteOnlyTheirOwnColumnsAndBlankClears() {
        val id = storeTrip("Title", point(15.0, 20.0, 0), point(15.1, 20.0, 60_000))
        database.updateStart(id, " Start ", "s1")
        database.updateEnd(id, "End", "e1")
        assertEquals(listOf("Start", "s1", "End", "e1"), listOf("start_name", "start_place_id", "end_name", "end_place_id").map { column(id, it) })
        database.updateStart(id, "  ", " ")
        assertEquals(listOf(null, null, "End", "e1"), listOf("start_name", "start_place_id", "end_name", "end_place_id").map { column(id, it) })
        database.updateEnd(id, "", null)
        database.updateTitle(id, " ")
        assertEquals(listOf(null, null, null), listOf("end_name", "end_place_id", "title").map { column(id, it) })
    }
}
