/*
 * Imports a GPX file from a URI off the main thread, then reloads the activity's trips and toasts
 * either the point count or the error message.
 */
package hk.ellevan.app

import android.net.Uri
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun importTrip(activity: MainActivity, uri: Uri) {
    // Any exception from importGpx is caught here and shown as a long toast instead of
    // propagating; both handlers run after withContext has returned to the caller's context.
    runCatching {
        withContext(Dispatchers.IO) { importGpx(activity, uri) }
    }.onSuccess { trip ->
        activity.loadTrips()
        Toast.makeText(
            activity,
            activity.getString(R.string.imported, trip.points.size),
            Toast.LENGTH_SHORT,
        ).show()
    }.onFailure { error ->
        Toast.makeText(
            activity,
            activity.getString(R.string.import_error, error.localizedMessage),
            Toast.LENGTH_LONG,
        ).show()
    }
}
