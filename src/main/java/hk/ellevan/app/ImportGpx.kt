package hk.ellevan.app

import android.net.Uri

/**
 * Reads the GPX document on the calling thread, stores it as a finished trip and returns that
 * trip. Errors propagate to importTrip, which shows them.
 */
fun importGpx(activity: MainActivity, uri: Uri): Trip {
    val gpx = activity.contentResolver.openInputStream(uri)?.use { GpxImporter.parse(it) }
        ?: error(activity.getString(R.string.open_error))
    val id = activity.database.importTrip(gpx.title, gpx.points, gpx.distanceMetres)
    return activity.database.getTrip(id)
}
