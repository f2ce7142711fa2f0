/*
 * Debounces edits in a place field into Places autocomplete requests and fills the suggestion
 * adapter with the full text of each prediction. The watcher shares its state through Ref holders
 * with ResetPlaceSuggestions. The serial counter goes up on every edit and on every reset, so a
 * response whose captured serial no longer matches is dropped. The pending holder keeps the
 * delayed request so that it can be cancelled, and the active flag stops all result handling once
 * a reset has run.
 */
package hk.ellevan.app

import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.widget.AutoCompleteTextView
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.google.android.libraries.places.api.net.PlacesClient
import com.google.android.material.textfield.TextInputLayout
import kotlin.jvm.internal.Ref

class PlaceSuggestionWatcher(
    private val selecting: Ref.BooleanRef,
    private val serial: Ref.IntRef,
    private val pending: Ref.ObjectRef<Runnable?>,
    private val handler: Handler,
    private val field: AutoCompleteTextView,
    private val onPlaceId: (String?) -> Unit,
    private val predictions: Ref.ObjectRef<List<AutocompletePrediction>>,
    private val suggestions: PlaceSuggestionAdapter,
    private val token: Ref.ObjectRef<AutocompleteSessionToken>,
    private val client: PlacesClient,
    private val active: Ref.BooleanRef,
    private val input: TextInputLayout,
    private val activity: MainActivity,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun afterTextChanged(s: Editable?) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // While selecting is true, edits are ignored entirely: there is no serial bump, no
        // cancellation and no clearing of the place id.
        if (selecting.element) return
        // The serial is bumped before the focus check, so even an edit made without focus
        // invalidates any in-flight response.
        serial.element += 1
        val current = serial.element
        // Cancels the previously scheduled request, so only the last edit within 350 ms is sent.
        pending.element?.let(handler::removeCallbacks)
        if (!field.hasFocus()) return
        // Any typed change discards the previously chosen place id.
        onPlaceId(null)
        val query = s?.toString()?.trim().orEmpty()
        // Queries shorter than two characters after trimming clear the suggestions instead of
        // querying; for example, "a " trims to length 1.
        if (query.length < 2) {
            predictions.element = emptyList()
            suggestions.clear()
            field.dismissDropDown()
            return
        }
        val task = Runnable {
            val request = FindAutocompletePredictionsRequest.builder()
                .setQuery(query)
                .setSessionToken(token.element)
                .build()
            client.findAutocompletePredictions(request)
                .addOnSuccessListener { response ->
                    // Ignore responses for queries that have since been superseded.
                    if (!active.element || current != serial.element || !field.hasFocus()) return@addOnSuccessListener
                    predictions.element = response.autocompletePredictions
                    suggestions.clear()
                    // Adapter rows line up index by index with predictions.element.
                    suggestions.addAll(predictions.element.map { it.getFullText(null).toString() })
                    suggestions.notifyDataSetChanged()
                    if (predictions.element.isNotEmpty()) field.showDropDown()
                    else field.dismissDropDown()
                }
                .addOnFailureListener {
                    // Unlike the success path, this check does not require focus, so the helper
                    // text can still appear after the field has lost focus.
                    if (active.element && current == serial.element)
                        input.helperText = activity.getString(R.string.place_unavailable)
                }
        }
        pending.element = task
        // Another edit before the 350 ms delay runs removes this task through pending.
        handler.postDelayed(task, 350L)
    }
}
