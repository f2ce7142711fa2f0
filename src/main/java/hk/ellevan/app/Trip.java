/*
 * Holds one saved drive: its time span, total distance, optional title and place data, and its
 * track points. Duration and average speed are worked out from the start and end times and the
 * stored distance, not from the points.
 */
package hk.ellevan.app;

import java.util.List;

public class Trip {
    public final long id;
    public final long startedAt;
    public final long endedAt;
    public final double distanceMetres;
    public final String title;
    public final String placeId;
    public final String startName;
    public final String endName;
    public final String startPlaceId;
    public final String endPlaceId;
    /**
     * Start with the start and end names from the constructor, and unlike them can be changed
     * later.
     */
    public String displayStart;
    public String displayEnd;
    public final List<TrackPoint> points;

    public Trip(long id, long startedAt, long endedAt, double distanceMetres, List<TrackPoint> points) {
        // Leaves title, place id, endpoint names and endpoint place ids null.
        this(id, startedAt, endedAt, distanceMetres, null, null, points);
    }

    public Trip(long id, long startedAt, long endedAt, double distanceMetres, String title, String placeId, List<TrackPoint> points) {
        this(id, startedAt, endedAt, distanceMetres, title, placeId, null, null, null, null, points);
    }

    public Trip(long id, long startedAt, long endedAt, double distanceMetres, String title, String placeId,
                String startName, String endName, String startPlaceId, String endPlaceId, List<TrackPoint> points) {
        this.id = id;
        this.startedAt = startedAt;
        this.endedAt = endedAt;
        this.distanceMetres = distanceMetres;
        this.title = title;
        this.placeId = placeId;
        this.startName = startName;
        this.endName = endName;
        this.startPlaceId = startPlaceId;
        this.endPlaceId = endPlaceId;
        this.displayStart = startName;
        this.displayEnd = endName;
        this.points = points;
    }

    public long durationSeconds() {
        // Whole seconds, rounded toward zero, and an end before the start gives 0 instead of a
        // negative span.
        return Math.max(0, (endedAt - startedAt) / 1000);
    }

    public double averageKph() {
        long seconds = durationSeconds();
        // Kilometres divided by hours, e.g. 10000 m over 1800 s gives 20 km/h; a zero duration
        // returns 0 instead of dividing by zero.
        return seconds == 0 ? 0 : (distanceMetres / 1000.0) / (seconds / 3600.0);
    }
}
