/*
 * The app's main screen: it lists saved trips, starts and stops recording through TrackingService,
 * and shows live figures from the service's broadcasts. Trips load off the main thread, then each
 * row is refreshed as its endpoints resolve. Export, import and video saving go through document
 * launchers; the export and video launchers read a pending field that must be set before launch
 * and is cleared in the callback. The edit dialog attaches Places autocomplete to its start and
 * end fields, with debounced requests, serial counters to drop stale answers, and cleanups that
 * run on dismiss.
 */
package hk.ellevan.app

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Filter
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.google.android.material.textfield.TextInputLayout
import hk.ellevan.app.databinding.ActivityMainBinding
import hk.ellevan.app.databinding.DialogEditTripBinding
import java.io.File
import java.io.FileInputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    lateinit var database: TripDatabase
    private lateinit var adapter: TripAdapter
    /**
     * True after startRecording or any STATUS broadcast, false after FINISHED; the record button
     * uses it to choose between stopping and starting.
     */
    private var isRecording = false
    /**
     * Holds the running load so that a new loadTrips call can cancel it, leaving only the latest
     * load to update the list.
     */
    private var loadJob: Job? = null
    /**
     * The trip waiting for the export file picker; the result callback reads it because the
     * document contract passes back only a URI.
     */
    private var exportTrip: Trip? = null
    private var videoToSave: File? = null

    /**
     * Only the fine location result decides whether recording starts; a refused notification
     * permission does not block it.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        if (result[Manifest.permission.ACCESS_FINE_LOCATION] == true) startRecording()
        else Toast.makeText(this, getString(R.string.location_required), Toast.LENGTH_LONG).show()
    }

    /**
     * Writes the GpxExporter text through a buffered writer that use closes; runCatching turns an
     * I/O exception into an error toast instead of a crash.
     */
    private val fileLauncher = registerForActivityResult(ActivityResultContracts.CreateDocument("application/gpx+xml")) { uri ->
        val trip = exportTrip; if (uri != null && trip != null) runCatching {
            contentResolver.openOutputStream(uri)?.bufferedWriter().use { it?.write(GpxExporter.create(trip)) }
        }.onSuccess { Toast.makeText(this, getString(R.string.gpx_exported), Toast.LENGTH_SHORT).show() }
            .onFailure { e -> Toast.makeText(this, getString(R.string.export_error, e.localizedMessage), Toast.LENGTH_LONG).show() }
        // Cleared whether the user picked a file, cancelled (null URI) or the write failed, so a
        // stale trip is never exported later.
        exportTrip = null
    }

    private val videoFileLauncher = registerForActivityResult(ActivityResultContracts.CreateDocument("video/mp4")) { uri ->
        val video = videoToSave
        if (uri != null && video != null) runCatching {
            // Copies the local file byte for byte into the chosen document; both streams are
            // closed by use.
            contentResolver.openOutputStream(uri)?.use { out -> FileInputStream(video).use { it.copyTo(out) } }
        }.onSuccess { Toast.makeText(this, getString(R.string.video_saved), Toast.LENGTH_SHORT).show() }
            .onFailure { e -> Toast.makeText(this, getString(R.string.save_error, e.localizedMessage), Toast.LENGTH_LONG).show() }
        videoToSave = null
    }

    private val importLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) lifecycleScope.launch { importTrip(this@MainActivity, uri) }
    }

    /**
     * Both actions come only from this app, because the receiver is registered as not exported.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "hk.ellevan.STATUS" -> showLive(
                    intent.getLongExtra("started_at", System.currentTimeMillis()),
                    intent.getDoubleExtra("distance", 0.0),
                    intent.getDoubleExtra("speed", 0.0)
                )
                "hk.ellevan.FINISHED" -> {
                    // Resets the screen to idle and reloads, so the trip the service just saved
                    // appears in the list.
                    isRecording = false; binding.livePanel.visibility = View.GONE; binding.recordButton.text = getString(R.string.record); loadTrips()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater); setContentView(binding.root)
        database = TripDatabase(this)
        adapter = TripAdapter(
            onRoute = { startActivity(Intent(this, RouteMapActivity::class.java).putExtra(RouteMapActivity.EXTRA_TRIP_ID, it.id)) },
            onExport = { exportTrip = it; fileLauncher.launch(fileName(it)) },
            onEdit = ::editTrip,
            onDelete = ::confirmDelete
        )
        binding.activityList.layoutManager = LinearLayoutManager(this); binding.activityList.adapter = adapter
        binding.recordButton.setOnClickListener { if (isRecording) stopRecording() else requestAndStart() }
        binding.importButton.setOnClickListener {
            importLauncher.launch(arrayOf("application/gpx+xml", "application/xml", "text/xml", "*/*"))
        }
    }
    /**
     * Reloads on every return to the screen, so trips edited or recorded elsewhere show up.
     */
    override fun onResume() { super.onResume(); loadTrips() }
    override fun onStart() {
        super.onStart()
        val filter = IntentFilter().apply { addAction("hk.ellevan.STATUS"); addAction("hk.ellevan.FINISHED") }
        // Registered in onStart and removed in onStop, so live updates reach only a visible
        // activity.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }
    override fun onStop() { unregisterReceiver(receiver); super.onStop() }

    /**
     * Only fine location is checked here; once it is granted, recording starts without asking
     * again for notifications.
     */
    private fun requestAndStart() {
        val permissions = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION)
        // POST_NOTIFICATIONS became a runtime permission at API 33.
        if (Build.VERSION.SDK_INT >= 33) permissions += Manifest.permission.POST_NOTIFICATIONS
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) startRecording()
        else permissionLauncher.launch(permissions.toTypedArray())
    }
    /**
     * The UI switches to recording at once, before the service sends its first STATUS broadcast.
     */
    private fun startRecording() { ContextCompat.startForegroundService(this, Intent(this, TrackingService::class.java)); isRecording = true; binding.recordButton.text = getString(R.string.stop_save); binding.livePanel.visibility = View.VISIBLE }
    /**
     * Only asks the service to stop; the UI goes back to idle when the FINISHED broadcast arrives.
     */
    private fun stopRecording() { startService(Intent(this, TrackingService::class.java).setAction("hk.ellevan.STOP")) }
    /**
     * Elapsed time is clamped at zero against clock skew. Example: 3725 s shows as 01:02:05, and
     * 12345 m shows as 12.35 km; the number format follows the default locale.
     */
    private fun showLive(startedAt: Long, metres: Double, speed: Double) { isRecording = true; binding.recordButton.text = getString(R.string.stop_save); binding.livePanel.visibility = View.VISIBLE; val seconds = ((System.currentTimeMillis() - startedAt).coerceAtLeast(0)) / 1000; binding.liveStats.text = String.format("%02d:%02d:%02d   ·   %.2f km   ·   %.0f km/h", seconds / 3600, seconds / 60 % 60, seconds % 60, metres / 1000.0, speed) }

    /**
     * Shows the list and the totals first, then resolves endpoints one trip at a time, refreshing
     * each row as it finishes.
     */
    fun loadTrips() {
        loadJob?.cancel()
        loadJob = lifecycleScope.launch {
            val trips = withContext(Dispatchers.IO) { loadAllTrips(this@MainActivity) }
            adapter.submit(trips)
            binding.summaryTrips.text = getString(R.string.summary_trips, trips.size)
            // Total distance in kilometres; for example, trips of 1500 m and 2500 m give 4.0.
            binding.summaryDistance.text = getString(R.string.summary_distance, trips.sumOf { it.distanceMetres } / 1000.0)
            // Integer division to whole minutes: trips totalling 5430 s show as 90.
            binding.summaryTime.text = getString(R.string.summary_time, trips.sumOf { it.durationSeconds() } / 60)
            for (trip in trips) {
                // Cancelling loadJob stops this loop between trips, so a newer load does not race
                // an older one.
                withContext(Dispatchers.IO) { resolveEndpoints(this@MainActivity, trip) }
                adapter.refresh(trip.id)
            }
        }
    }

    /**
     * The timestamp is formatted in the device's default time zone; Locale.US keeps the digits
     * ASCII.
     */
    private fun fileName(trip: Trip) = "Car-GPS-Log-" + SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(Date(trip.startedAt)) + ".gpx"

    fun editTrip(trip: Trip) {
        val b = DialogEditTripBinding.inflate(layoutInflater)
        val initialTitle = TripText(this, trip).title
        b.tripName.setText(initialTitle)
        b.startName.setText(trip.displayStart ?: "", false)
        b.endName.setText(trip.displayEnd ?: "", false)
        // Declared as var because the prefill may replace these baselines, so the save compares
        // against what the user actually saw.
        var initialStart = trip.displayStart ?: ""
        var initialEnd = trip.displayEnd ?: ""
        var selectedStartId = trip.startPlaceId
        var selectedEndId = trip.endPlaceId
        var startTouched = false
        var endTouched = false
        // These listeners are added after the initial setText calls, so only later changes count
        // as touches.
        b.startName.doAfterTextChanged { startTouched = true }
        b.endName.doAfterTextChanged { endTouched = true }
        // Each place field returns a cleanup that detaches its suggestion machinery
        val cleanups = mutableListOf<() -> Unit>()
        // Choosing a suggestion stores its place id; typing after that clears it again through the
        // suggestion watcher.
        cleanups += setupPlaceSuggestions(b.startName, b.startInput) { selectedStartId = it; startTouched = true }
        cleanups += setupPlaceSuggestions(b.endName, b.endInput) { selectedEndId = it; endTouched = true }
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.edit_trip)
            .setView(b.root)
            .setPositiveButton(R.string.save) { _, _ ->
                val title = b.tripName.text?.toString()?.trim() ?: ""
                val start = b.startName.text.toString().trim()
                val end = b.endName.text.toString().trim()
                lifecycleScope.launch {
                    withContext(Dispatchers.IO) {
                        // Each column is written only when it differs from its baseline. Start and
                        // end are also written when only the place id changed.
                        if (title != initialTitle) database.updateTitle(trip.id, title)
                        if (start != initialStart || selectedStartId != trip.startPlaceId) database.updateStart(trip.id, start, selectedStartId)
                        if (end != initialEnd || selectedEndId != trip.endPlaceId) database.updateEnd(trip.id, end, selectedEndId)
                    }
                    // Runs on the main thread after the IO block, so the list shows the saved
                    // values.
                    loadTrips()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
        dialog.show()
        // Fill in resolved place names unless the user has already edited the fields
        val prefill = lifecycleScope.launch {
            val text = withContext(Dispatchers.IO) { TripText(this@MainActivity, trip) }
            // If the dialog was closed while the names loaded, its views are left alone.
            if (!dialog.isShowing) return@launch
            if (!startTouched && trip.displayStart == null) {
                // setText fires the change listener, so the touched flag is reset to keep it
                // reflecting the user's own edits only.
                b.startName.setText(text.start, false); initialStart = text.start; startTouched = false
            }
            if (!endTouched && trip.displayEnd == null) {
                b.endName.setText(text.end, false); initialEnd = text.end; endTouched = false
            }
        }
        // Runs on save, cancel or back; it stops the prefill and detaches both suggestion
        // watchers.
        dialog.setOnDismissListener {
            prefill.cancel()
            cleanups.forEach { it() }
        }
    }

    /**
     * Returns a cleanup lambda. When the key or the Places setup is missing, it shows a helper
     * text and returns a no-op cleanup, and the field stays plain text.
     */
    private fun setupPlaceSuggestions(field: AutoCompleteTextView, input: TextInputLayout, onPlaceId: (String?) -> Unit): () -> Unit {
        val apiKey = runCatching {
            packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData?.getString("com.google.android.geo.API_KEY")
        }.getOrNull()
        if (apiKey.isNullOrBlank()) {
            input.helperText = getString(R.string.place_unavailable)
            return {}
        }
        val initialized = runCatching {
            val locale = resources.configuration.locales[0]
            // Places is re-initialised only when the UI language changes
            if (placesLanguage != locale.toLanguageTag()) {
                if (Places.isInitialized()) Places.deinitialize()
                Places.initializeWithNewPlacesApiEnabled(applicationContext, apiKey, locale)
                placesLanguage = locale.toLanguageTag()
            }
        }
        if (initialized.isFailure) {
            input.helperText = getString(R.string.place_unavailable)
            return {}
        }
        val client = Places.createClient(this)
        // One session token covers the requests that lead to a selection; a new token is made
        // after each pick.
        var token = AutocompleteSessionToken.newInstance()
        val labels = mutableListOf<String>()
        // The filter hands back labels unchanged, so the dropdown shows the server's predictions
        // without filtering them again by the typed text.
        val suggestions = object : ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, labels) {
            override fun getFilter() = object : Filter() {
                override fun performFiltering(constraint: CharSequence?) = FilterResults().apply { values = labels; count = labels.size }
                override fun publishResults(constraint: CharSequence?, results: FilterResults?) = notifyDataSetChanged()
            }
        }
        var predictions: List<AutocompletePrediction> = emptyList()
        // Raised on every query, pick and cleanup; a response is applied only if its captured
        // value still equals serial.
        var serial = 0
        var active = true
        // Set while a picked suggestion is written into the field, so the watcher neither clears
        // the place id nor starts a new search.
        var selecting = false
        val handler = Handler(Looper.getMainLooper())
        var pending: Runnable? = null
        field.setAdapter(suggestions)
        field.setOnItemClickListener { _, _, position, _ ->
            val prediction = predictions.getOrNull(position)
            if (prediction != null) {
                // Invalidates any request still in flight, so its answer cannot reopen the
                // dropdown over the choice.
                serial++
                pending?.let { handler.removeCallbacks(it) }
                selecting = true
                field.setText(prediction.getPrimaryText(null).toString(), false)
                selecting = false
                onPlaceId(prediction.placeId)
                token = AutocompleteSessionToken.newInstance()
                field.dismissDropDown()
            }
        }
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (selecting) return
                // Any typed change drops the chosen place, so a saved id always matches a picked
                // suggestion.
                onPlaceId(null)
                val request = ++serial
                pending?.let { handler.removeCallbacks(it) }
                val query = s?.toString()?.trim().orEmpty()
                // An empty query clears the suggestions at once and sends no request.
                if (query.isEmpty()) {
                    predictions = emptyList(); labels.clear(); suggestions.notifyDataSetChanged()
                    return
                }
                val runnable = Runnable {
                    val findRequest = FindAutocompletePredictionsRequest.builder().setSessionToken(token).setQuery(query).build()
                    client.findAutocompletePredictions(findRequest)
                        .addOnSuccessListener { response ->
                            // Ignore answers that arrive after a newer query or after cleanup
                            if (!active || request != serial) return@addOnSuccessListener
                            predictions = response.autocompletePredictions
                            labels.clear(); labels.addAll(predictions.map { it.getFullText(null).toString() })
                            suggestions.notifyDataSetChanged()
                            if (field.hasFocus()) field.showDropDown()
                        }
                        .addOnFailureListener {
                            if (active && request == serial) input.helperText = getString(R.string.place_unavailable)
                        }
                }
                pending = runnable
                // Debounce: typing "abc" quickly removes the runnables for "a" and "ab", so only
                // "abc" is sent, 300 ms after the last key.
                handler.postDelayed(runnable, 300)
            }
        }
        field.addTextChangedListener(watcher)
        // After cleanup, active is false and serial has moved on, so late responses and failures
        // are ignored.
        return {
            active = false
            serial++
            pending?.let { handler.removeCallbacks(it) }
            field.removeTextChangedListener(watcher)
        }
    }

    fun confirmDelete(trip: Trip) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.delete_trip))
            .setMessage(getString(R.string.delete_message, TripText(this, trip).title))
            .setPositiveButton(getString(R.string.delete)) { _, _ ->
                database.deleteTrip(trip.id)
                // A missing folder makes listFiles return null, so nothing is deleted. For trip id
                // 42, "route-x-42.mp4" matches but "route-x-142.mp4" does not, because of the dash
                // before the id.
                File(filesDir, "route-videos").listFiles()
                    ?.filter { it.name.startsWith("route-") && it.name.endsWith("-" + trip.id + ".mp4") }
                    ?.forEach { it.delete() }
                loadTrips()
                Toast.makeText(this, getString(R.string.trip_deleted), Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    companion object {
        /**
         * The language tag Places was last set up with; null until the first setup.
         */
        private var placesLanguage: String? = null
    }
}
