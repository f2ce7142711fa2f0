/*
 * Stores recorded and imported drives in a local SQLite file, as one trips row plus many points
 * rows linked by trip_id. A live recording calls beginTrip to get an id, then addPoint for each
 * fix, then finishTrip. Until finishTrip stores a nonzero ended_at, the trip is left out of
 * getTrips. importTrip writes a whole track in one transaction, and the update methods rewrite the
 * text columns, turning blank input into NULL. Reads build each Trip from its row and then load
 * its points with a second query ordered by time.
 */
package hk.ellevan.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class TripDatabase extends SQLiteOpenHelper {

    public TripDatabase(Context context) {
        // Schema version 3 must match the steps in onUpgrade; raising it without adding a step
        // leaves older files with their old columns.
        super(context, "car_gps_log.db", null, 3);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // Without this, the ON DELETE CASCADE on points.trip_id has no effect, because SQLite
        // turns foreign keys off for each connection by default.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh file gets every column here at once, so onUpgrade runs only for files made under
        // an earlier version number.
        db.execSQL("CREATE TABLE trips ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "started_at INTEGER NOT NULL,"
                + "ended_at INTEGER NOT NULL DEFAULT 0,"
                + "distance_metres REAL NOT NULL DEFAULT 0,"
                + "title TEXT,"
                + "place_id TEXT,"
                + "start_name TEXT,"
                + "end_name TEXT,"
                + "start_place_id TEXT,"
                + "end_place_id TEXT)");
        db.execSQL("CREATE TABLE points ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "trip_id INTEGER NOT NULL,"
                + "latitude REAL NOT NULL,"
                + "longitude REAL NOT NULL,"
                + "elevation REAL,"
                + "recorded_at INTEGER NOT NULL,"
                + "FOREIGN KEY(trip_id) REFERENCES trips(id) ON DELETE CASCADE)");
        // Serves the lookup in getPoints, which filters on trip_id and sorts by recorded_at.
        db.execSQL("CREATE INDEX idx_points_trip ON points(trip_id, recorded_at)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps add up rather than exclude each other: a version 1 file runs both blocks, and
        // a version 2 file runs only the second.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE trips ADD COLUMN title TEXT");
            db.execSQL("ALTER TABLE trips ADD COLUMN place_id TEXT");
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE trips ADD COLUMN start_name TEXT");
            db.execSQL("ALTER TABLE trips ADD COLUMN end_name TEXT");
            db.execSQL("ALTER TABLE trips ADD COLUMN start_place_id TEXT");
            db.execSQL("ALTER TABLE trips ADD COLUMN end_place_id TEXT");
        }
    }

    /**
     * Only started_at is set, so ended_at and distance_metres start at their defaults of 0.
     * Returns the new row id; insertOrThrow raises an SQLException instead of returning -1.
     */
    public long beginTrip(long startedAt) {
        ContentValues values = new ContentValues();
        values.put("started_at", startedAt);
        return getWritableDatabase().insertOrThrow("trips", null, values);
    }

    /**
     * Each call is one insert with no transaction. A null elevation is written as SQL NULL rather
     * than 0.
     */
    public void addPoint(long tripId, TrackPoint p) {
        ContentValues v = new ContentValues();
        v.put("trip_id", tripId);
        v.put("latitude", p.latitude);
        v.put("longitude", p.longitude);
        if (p.elevation == null) v.putNull("elevation");
        else v.put("elevation", p.elevation);
        v.put("recorded_at", p.recordedAt);
        getWritableDatabase().insertOrThrow("points", null, v);
    }

    /**
     * Setting ended_at above 0 is what makes the trip appear in getTrips. An unknown tripId
     * matches no row, and nothing reports it.
     */
    public void finishTrip(long tripId, long endedAt, double distanceMetres) {
        ContentValues v = new ContentValues();
        v.put("ended_at", endedAt);
        v.put("distance_metres", distanceMetres);
        getWritableDatabase().update("trips", v, "id=?", new String[]{String.valueOf(tripId)});
    }

    public long importTrip(String title, List<TrackPoint> points, double distanceMetres) {
        // The first and last points are read below, so an empty list is refused before anything is
        // written.
        if (points.isEmpty()) throw new IllegalArgumentException("GPX 沒有路線點");
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues trip = new ContentValues();
            // The times come from list positions, not from the smallest and largest recordedAt, so
            // the list must already be in time order.
            trip.put("started_at", points.get(0).recordedAt);
            trip.put("ended_at", points.get(points.size() - 1).recordedAt);
            trip.put("distance_metres", distanceMetres);
            if (title == null || title.trim().isEmpty()) trip.putNull("title");
            else trip.put("title", title.trim());
            long tripId = db.insertOrThrow("trips", null, trip);
            for (TrackPoint p : points) {
                ContentValues v = new ContentValues();
                v.put("trip_id", tripId);
                v.put("latitude", p.latitude);
                v.put("longitude", p.longitude);
                if (p.elevation == null) v.putNull("elevation");
                else v.put("elevation", p.elevation);
                v.put("recorded_at", p.recordedAt);
                db.insertOrThrow("points", null, v);
            }
            // If any insert throws, this line is skipped and endTransaction rolls back the trip
            // row together with every point written so far.
            db.setTransactionSuccessful();
            return tripId;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * A blank or null title or place id clears that column to NULL; other values are stored
     * trimmed.
     */
    public void updateTrip(long tripId, String title, String placeId) {
        ContentValues v = new ContentValues();
        if (title == null || title.trim().isEmpty()) v.putNull("title");
        else v.put("title", title.trim());
        if (placeId == null || placeId.trim().isEmpty()) v.putNull("place_id");
        else v.put("place_id", placeId.trim());
        getWritableDatabase().update("trips", v, "id=?", new String[]{String.valueOf(tripId)});
    }

    public void updateDetails(long tripId, String title, String startName, String endName, String startPlaceId, String endPlaceId) {
        ContentValues v = new ContentValues();
        putOptional(v, "title", title);
        putOptional(v, "start_name", startName);
        putOptional(v, "end_name", endName);
        putOptional(v, "start_place_id", startPlaceId);
        putOptional(v, "end_place_id", endPlaceId);
        // place_id is cleared on every call, so after it only the start and end columns hold place
        // ids.
        v.putNull("place_id");
        getWritableDatabase().update("trips", v, "id=?", new String[]{String.valueOf(tripId)});
    }

    /**
     * Only title is written, and blank input clears it; updateStart and updateEnd likewise touch
     * only their own two columns.
     */
    public void updateTitle(long tripId, String title) {
        ContentValues v = new ContentValues();
        putOptional(v, "title", title);
        getWritableDatabase().update("trips", v, "id=?", new String[]{String.valueOf(tripId)});
    }

    public void updateStart(long tripId, String name, String placeId) {
        ContentValues v = new ContentValues();
        putOptional(v, "start_name", name);
        putOptional(v, "start_place_id", placeId);
        getWritableDatabase().update("trips", v, "id=?", new String[]{String.valueOf(tripId)});
    }

    public void updateEnd(long tripId, String name, String placeId) {
        ContentValues v = new ContentValues();
        putOptional(v, "end_name", name);
        putOptional(v, "end_place_id", placeId);
        getWritableDatabase().update("trips", v, "id=?", new String[]{String.valueOf(tripId)});
    }

    /**
     * For example, "  Home " is stored as "Home", while "   " or null becomes NULL.
     */
    private static void putOptional(ContentValues v, String key, String value) {
        if (value == null || value.trim().isEmpty()) v.putNull(key); else v.put(key, value.trim());
    }

    public void deleteTrip(long tripId) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Points are deleted explicitly as well as through the cascade. The transaction keeps
            // both deletes or neither.
            db.delete("points", "trip_id=?", new String[]{String.valueOf(tripId)});
            db.delete("trips", "id=?", new String[]{String.valueOf(tripId)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<Trip> getTrips() {
        List<Trip> result = new ArrayList<>();
        // The ended_at > 0 filter hides trips still being recorded. Rows come newest first, and
        // each one costs a further points query through readTrip.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id,started_at,ended_at,distance_metres,title,place_id,start_name,end_name,start_place_id,end_place_id FROM trips WHERE ended_at > 0 ORDER BY started_at DESC", null)) {
            while (c.moveToNext()) result.add(readTrip(c));
        }
        return result;
    }

    public Trip getTrip(long tripId) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id,started_at,ended_at,distance_metres,title,place_id,start_name,end_name,start_place_id,end_place_id FROM trips WHERE id=?", new String[]{String.valueOf(tripId)})) {
            // An unknown id returns null. Unlike getTrips, this returns an unfinished trip too.
            if (!c.moveToFirst()) return null;
            return readTrip(c);
        }
    }

    /**
     * The column indexes follow the SELECT lists in getTrips and getTrip, so all three must change
     * together.
     */
    private Trip readTrip(Cursor c) {
        long id = c.getLong(0);
        return new Trip(id, c.getLong(1), c.getLong(2), c.getDouble(3), c.getString(4), c.getString(5), c.getString(6), c.getString(7), c.getString(8), c.getString(9), getPoints(id));
    }

    private List<TrackPoint> getPoints(long tripId) {
        List<TrackPoint> result = new ArrayList<>();
        // Elevation is checked with isNull, so a missing height stays null instead of being read
        // as a number.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT latitude,longitude,elevation,recorded_at FROM points WHERE trip_id=? ORDER BY recorded_at", new String[]{String.valueOf(tripId)})) {
            while (c.moveToNext()) result.add(new TrackPoint(c.getDouble(0), c.getDouble(1), c.isNull(2) ? null : c.getDouble(2), c.getLong(3)));
        }
        return result;
    }
}
