/*
 * Maps latitude and longitude onto the pixels of a map bitmap drawn at one zoom level. worldLeft
 * and worldTop are the bitmap's top-left corner in world pixels at that zoom.
 */
package hk.ellevan.app;

import android.graphics.Bitmap;

public final class RouteMapBackground {
    public final Bitmap bitmap;

    private final int zoom;
    private final double worldLeft;
    private final double worldTop;

    RouteMapBackground(Bitmap bitmap, int zoom, double worldLeft, double worldTop) {
        this.bitmap = bitmap;
        this.zoom = zoom;
        this.worldLeft = worldLeft;
        this.worldTop = worldTop;
    }

    public float x(double longitude) {
        return (float) (worldX(longitude, zoom) - worldLeft);
    }

    public float y(double latitude) {
        return (float) (worldY(latitude, zoom) - worldTop);
    }

    /**
     * The world is 256 × 2^zoom pixels wide, so at zoom 0 longitude 0 maps to 128 and longitude
     * 180 maps to 256.
     */
    static double worldX(double longitude, int zoom) {
        return (longitude + 180.0) / 360.0 * 256.0 * (1 << zoom);
    }

    // Web Mercator projection, latitude clamped to the projection's limits.
    static double worldY(double latitude, int zoom) {
        double clamped = Math.max(-85.05112878, Math.min(85.05112878, latitude));
        double sine = Math.sin(Math.toRadians(clamped));
        return (0.5 - Math.log((1 + sine) / (1 - sine)) / (4 * Math.PI)) * 256.0 * (1 << zoom);
    }
}
