package hk.ellevan.app;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Place names for the start and end points of trips, found with the platform Geocoder in the
 * context's first locale. Names found are kept in memory by point, so a trip is looked up once.
 */
public final class EndpointNames {
    private static final Map<String, String> NAMES = new ConcurrentHashMap<>();

    private EndpointNames() {}

    /**
     * Blocks on the geocoder, so keep it off the main thread. Ends that already have a display
     * name are left alone; an end with no answer stays null.
     */
    public static void resolve(Context context, Trip trip) {
        if (trip.points.isEmpty()) return;
        if (trip.displayStart == null) trip.displayStart = find(context, trip.points.get(0));
        if (trip.displayEnd == null) trip.displayEnd = find(context, trip.points.get(trip.points.size() - 1));
    }

    /** The name of the place at this point, or null when there is no geocoder or no answer. */
    static String find(Context context, TrackPoint point) {
        String key = point.latitude + "," + point.longitude;
        String known = NAMES.get(key);
        if (known != null || !Geocoder.isPresent()) return known;
        try {
            List<Address> found = new Geocoder(context, context.getResources().getConfiguration().getLocales().get(0))
                    .getFromLocation(point.latitude, point.longitude, 1);
            if (found == null || found.isEmpty()) return null;
            Address address = found.get(0);
            String name = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : address.getFeatureName();
            if (name != null) NAMES.put(key, name);
            return name;
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }
}
