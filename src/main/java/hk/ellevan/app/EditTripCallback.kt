/*
 * Adapts MainActivity.editTrip into a plain (Trip) -> Unit callback.
 */
package hk.ellevan.app

class EditTripCallback(private val activity: MainActivity) : (Trip) -> Unit {
    override fun invoke(trip: Trip) = activity.editTrip(trip)
}
