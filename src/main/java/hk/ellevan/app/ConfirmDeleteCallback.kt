/*
 * Adapts MainActivity.confirmDelete into a plain (Trip) -> Unit callback.
 */
package hk.ellevan.app

class ConfirmDeleteCallback(private val activity: MainActivity) : (Trip) -> Unit {
    override fun invoke(trip: Trip) = activity.confirmDelete(trip)
}
