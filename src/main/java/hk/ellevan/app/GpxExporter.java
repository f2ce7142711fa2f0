package hk.ellevan.app;

import java.math.BigDecimal;
import java.time.Instant;

/** Writes a trip as GPX 1.1 that GpxImporter reads back. */
public final class GpxExporter {
    private GpxExporter() {}

    /** One trk, named by the trip's title when it has one, with one trkseg of every point. */
    public static String create(Trip trip) {
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<gpx version=\"1.1\" creator=\"hk.ellevan.app\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n<trk>\n");
        if (trip.title != null && !trip.title.trim().isEmpty()) gpx.append("<name>").append(escape(trip.title)).append("</name>\n");
        gpx.append("<trkseg>\n");
        for (TrackPoint p : trip.points) {
            // Plain decimals: GPX has no exponent form, which Double.toString gives for small values.
            gpx.append("<trkpt lat=\"").append(BigDecimal.valueOf(p.latitude).toPlainString())
                    .append("\" lon=\"").append(BigDecimal.valueOf(p.longitude).toPlainString()).append("\">");
            if (p.elevation != null) gpx.append("<ele>").append(BigDecimal.valueOf(p.elevation).toPlainString()).append("</ele>");
            gpx.append("<time>").append(Instant.ofEpochMilli(p.recordedAt)).append("</time></trkpt>\n");
        }
        return gpx.append("</trkseg>\n</trk>\n</gpx>\n").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }
}
