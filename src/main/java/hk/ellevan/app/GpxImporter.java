/*
 * Reads a GPX stream into a list of track points, a title and a total distance. A pull parser
 * walks the XML once, and two flags (inTrack, inPoint) decide which tags count. Each trkpt or
 * rtept becomes a point when its end tag is read. The timestamps are then made to rise by at least
 * one second per point, and the distance is the sum of the straight-line gaps between neighbouring
 * points.
 */
package hk.ellevan.app;

import android.location.Location;
import android.util.Xml;

import java.io.InputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/** GPX parser for track/route points. */
public final class GpxImporter {
    private GpxImporter() {}

    /**
     * Returned by parse; title is null when no track-level name tag was seen, and points is the
     * timestamp-adjusted list.
     */
    public static final class Result {
        public final String title;
        public final List<TrackPoint> points;
        public final double distanceMetres;

        Result(String title, List<TrackPoint> points, double distanceMetres) {
            this.title = title;
            this.points = points;
            this.distanceMetres = distanceMetres;
        }
    }

    public static Result parse(InputStream input) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(input, null);

        List<TrackPoint> points = new ArrayList<>();
        String title = null;
        // Values for the point being read; they carry over between tags until the point's end tag
        // builds a TrackPoint.
        Double latitude = null;
        Double longitude = null;
        Double elevation = null;
        Long time = null;
        boolean inPoint = false;
        boolean inTrack = false;
        int event;

        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if ("trk".equals(name)) {
                    inTrack = true;
                } else if ("trkpt".equals(name) || "rtept".equals(name)) {
                    // Elevation and time are cleared so a point without them does not inherit the
                    // previous point's values; a point with no lat or lon attribute makes the
                    // parse throw.
                    inPoint = true;
                    elevation = null;
                    time = null;
                    latitude = Double.valueOf(parser.getAttributeValue(null, "lat"));
                    longitude = Double.valueOf(parser.getAttributeValue(null, "lon"));
                } else if (inPoint && "ele".equals(name)) {
                    elevation = Double.valueOf(parser.nextText().trim());
                } else if (inPoint && "time".equals(name)) {
                    time = Instant.parse(parser.nextText().trim()).toEpochMilli();
                } else if (inTrack && !inPoint && title == null && "name".equals(name)) {
                    title = parser.nextText().trim();
                }
            } else if (event == XmlPullParser.END_TAG) {
                String name = parser.getName();
                if (("trkpt".equals(name) || "rtept".equals(name)) && inPoint) {
                    // Without a time tag, the first point takes the current clock and any later
                    // one takes the previous point's time plus 1000 ms, e.g. 50000 then 51000.
                    long recordedAt = time != null
                        ? time
                        : points.isEmpty()
                            ? System.currentTimeMillis()
                            : points.get(points.size() - 1).recordedAt + 1000L;
                    points.add(new TrackPoint(
                        latitude,
                        longitude,
                        elevation,
                        recordedAt
                    ));
                    inPoint = false;
                } else if ("trk".equals(name)) {
                    inTrack = false;
                }
            }
        }
        // A document with no trkpt or rtept fails here rather than returning an empty result.
        if (points.isEmpty()) throw new IllegalArgumentException("GPX 內找不到路線點");

        // Force strictly increasing timestamps, at least one second apart.
        List<TrackPoint> ordered = new ArrayList<>();
        // Seeding last at one second before the first point leaves the first time unchanged; times
        // 10000, 10500, 9000 become 10000, 11000, 12000.
        long last = points.get(0).recordedAt - 1000L;
        for (TrackPoint p : points) {
            long at = Math.max(last + 1000L, p.recordedAt);
            ordered.add(new TrackPoint(p.latitude, p.longitude, p.elevation, at));
            last = at;
        }
        float[] result = new float[1];
        double distance = 0.0;
        // The loop starts at the second point, so a single-point route has distance 0; the
        // distance comes from coordinates only and ignores elevation.
        for (int i = 1; i < ordered.size(); i++) {
            TrackPoint a = ordered.get(i - 1);
            TrackPoint b = ordered.get(i);
            Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, result);
            distance += result[0];
        }
        return new Result(title, ordered, distance);
    }
}
