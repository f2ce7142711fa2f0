/*
 * Resolves a trip's endpoint names by delegating to EndpointNames.resolve.
 */
package hk.ellevan.app

fun resolveEndpoints(activity: MainActivity, trip: Trip) {
    EndpointNames.resolve(activity, trip)
}
