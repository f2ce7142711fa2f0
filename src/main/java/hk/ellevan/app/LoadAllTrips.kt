/*
 * Returns every trip directly from the activity's database through getTrips.
 */
package hk.ellevan.app

fun loadAllTrips(activity: MainActivity): List<Trip> = activity.database.getTrips()
