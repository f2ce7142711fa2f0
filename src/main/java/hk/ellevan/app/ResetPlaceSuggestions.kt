/*
 * Tears down place suggestions in several steps. It marks the suggestions inactive, bumps the
 * serial, cancels the pending request, detaches the watcher and closes the dropdown.
 */
package hk.ellevan.app

import android.os.Handler
import android.widget.AutoCompleteTextView
import kotlin.jvm.internal.Ref

class ResetPlaceSuggestions(
    private val active: Ref.BooleanRef,
    private val serial: Ref.IntRef,
    private val pending: Ref.ObjectRef<Runnable?>,
    private val handler: Handler,
    private val field: AutoCompleteTextView,
    private val watcher: PlaceSuggestionWatcher,
) : () -> Unit {
    override fun invoke() {
        active.element = false
        // Bumping the serial as well as clearing active makes both the success and failure
        // callbacks bail out.
        serial.element += 1
        pending.element?.let(handler::removeCallbacks)
        field.removeTextChangedListener(watcher)
        field.dismissDropDown()
    }
}
