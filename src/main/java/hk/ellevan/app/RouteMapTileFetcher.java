/*
 * Builds a dark-tinted map image behind a route from OpenStreetMap tiles. fetch picks a zoom with
 * chooseZoom, centres the route's projected bounds in the image, then draws every tile that
 * overlaps the image through a colour filter. Tiles come from a file cache in the app cache
 * directory, and loadTile downloads only when a file is absent or older than a week. The returned
 * RouteMapBackground keeps the zoom and offset used here, so the route can be drawn onto the same
 * bitmap.
 */
package hk.ellevan.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/** Downloads and caches OpenStreetMap tiles to draw a route map background. */
public final class RouteMapTileFetcher {
    private static final int TILE = 256;
    /**
     * One week in milliseconds, the longest time a cached tile file is used before it is
     * downloaded again.
     */
    private static final long CACHE_MS = 7L * 24L * 60L * 60L * 1000L;

    private RouteMapTileFetcher() {}

    public static RouteMapBackground fetch(
        Context context,
        List<TrackPoint> points,
        int width,
        int height
    ) throws Exception {
        if (points.isEmpty()) throw new IllegalArgumentException("沒有路線點");
        int zoom = chooseZoom(points, width, height);
        double left = Double.MAX_VALUE;
        double right = -Double.MAX_VALUE;
        double top = Double.MAX_VALUE;
        double bottom = -Double.MAX_VALUE;
        for (TrackPoint point : points) {
            double x = RouteMapBackground.worldX(point.longitude, zoom);
            double y = RouteMapBackground.worldY(point.latitude, zoom);
            left = Math.min(left, x);
            right = Math.max(right, x);
            top = Math.min(top, y);
            bottom = Math.max(bottom, y);
        }
        double centreX = (left + right) / 2;
        double centreY = (top + bottom) / 2;
        // The route is centred across the width, but its centre sits at 42% of the height, above
        // the middle of the image.
        double worldLeft = centreX - width / 2.0;
        double worldTop = centreY - height * 0.42;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(28, 40, 59));
        Paint paint = darkMapPaint();
        // Tile indexes cover the image from edge to edge; when an edge falls exactly on a tile
        // border, one extra tile past it is drawn and clipped.
        int minTileX = (int) Math.floor(worldLeft / TILE);
        int maxTileX = (int) Math.floor((worldLeft + width) / TILE);
        int minTileY = (int) Math.floor(worldTop / TILE);
        int maxTileY = (int) Math.floor((worldTop + height) / TILE);
        int maxIndex = 1 << zoom;
        File cacheDir = new File(context.getCacheDir(), "osm-route-tiles");
        if (!cacheDir.exists()) cacheDir.mkdirs();

        for (int tileY = minTileY; tileY <= maxTileY; tileY++) {
            // The world has no tiles above the top or below the bottom of the map, so those rows
            // stay background colour.
            if (tileY < 0 || tileY >= maxIndex) continue;
            for (int tileX = minTileX; tileX <= maxTileX; tileX++) {
                // Columns wrap across longitude; with maxIndex 4, tileX -1 becomes 3 and tileX 4
                // becomes 0.
                int wrappedX = ((tileX % maxIndex) + maxIndex) % maxIndex;
                Bitmap tile = null;
                // A failed download or decode leaves that square the plain background colour
                // instead of failing the whole image.
                try { tile = loadTile(cacheDir, zoom, wrappedX, tileY); }
                catch (Exception ignored) {}
                if (tile == null) continue;
                canvas.drawBitmap(
                    tile,
                    (float) (tileX * TILE - worldLeft),
                    (float) (tileY * TILE - worldTop),
                    paint
                );
                // The tile bitmap is only needed for this one draw call, so its memory is released
                // at once.
                tile.recycle();
            }
        }
        return new RouteMapBackground(bitmap, zoom, worldLeft, worldTop);
    }

    // Picks the highest zoom at which the whole route fits the target area.
    private static int chooseZoom(List<TrackPoint> points, int width, int height) {
        // Goes from zoom 18 down and returns the first zoom at which the route's bounds fit 76% of
        // the width and 60% of the height; e.g. a 1000×800 image allows 760×480 world pixels.
        for (int zoom = 18; zoom >= 2; zoom--) {
            double left = Double.MAX_VALUE;
            double right = -Double.MAX_VALUE;
            double top = Double.MAX_VALUE;
            double bottom = -Double.MAX_VALUE;
            for (TrackPoint point : points) {
                double x = RouteMapBackground.worldX(point.longitude, zoom);
                double y = RouteMapBackground.worldY(point.latitude, zoom);
                left = Math.min(left, x);
                right = Math.max(right, x);
                top = Math.min(top, y);
                bottom = Math.max(bottom, y);
            }
            if (right - left <= width * 0.76 && bottom - top <= height * 0.6) return zoom;
        }
        return 2;
    }

    private static Paint darkMapPaint() {
        ColorMatrix saturation = new ColorMatrix();
        saturation.setSaturation(0.28f);
        // Scales red, green and blue by 0.24, 0.30 and 0.42 and adds 10, 15 and 21, which darkens
        // the tiles and tips them towards blue.
        ColorMatrix dark = new ColorMatrix(new float[] {
            0.24f, 0, 0, 0, 10,
            0, 0.30f, 0, 0, 15,
            0, 0, 0.42f, 0, 21,
            0, 0, 0, 1, 0
        });
        // postConcat applies the desaturation first and the darkening matrix after it.
        saturation.postConcat(dark);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(saturation));
        return paint;
    }

    private static Bitmap loadTile(File cacheDir, int zoom, int x, int y) throws Exception {
        File file = new File(cacheDir, zoom + "-" + x + "-" + y + ".png");
        // A cached file is reused while it is younger than CACHE_MS, judged by its modified time.
        if (file.isFile() && System.currentTimeMillis() - file.lastModified() <= CACHE_MS) {
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        }
        // The body is written to a side file and renamed into place, so a broken download never
        // sits under the cache name.
        File temp = new File(cacheDir, file.getName() + ".new");
        URL url = new URL("https://tile.openstreetmap.org/" + zoom + "/" + x + "/" + y + ".png");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(8_000);
        connection.setRequestProperty("User-Agent", "ElleVan/1.6.2 (+https://www.drivelog.example/android/)");
        try {
            // A non-200 reply throws, and fetch treats that the same as any failed tile.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("地圖圖磚 HTTP " + connection.getResponseCode());
            }
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            }
            if (!temp.renameTo(file)) throw new IllegalStateException("無法保存地圖圖磚");
        } finally {
            connection.disconnect();
            // Removes the side file after a failed download; after a successful rename it no
            // longer exists.
            if (temp.exists()) temp.delete();
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }
}
