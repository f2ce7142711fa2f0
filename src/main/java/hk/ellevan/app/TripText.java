package hk.ellevan.app;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Display strings for one trip, resolved in the context's first configured locale.
 */
public final class TripText {
    public final String title;
    public final String dateTime;
    public final String speed;
    public final String slow;
    public final String fast;
    public final String[] stats;
    public final Locale locale;
    private final Context context;
    private final Trip trip;

    public TripText(Context context, Trip trip) {
        this.context = context;
        this.trip = trip;
        locale = context.getResources().getConfiguration().getLocales().get(0);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(trip.startedAt);
        int h = c.get(Calendar.HOUR_OF_DAY);
        // A blank title falls back by start hour in the default time zone: 5–11 is morning, 12–17
        // afternoon, else night. For example, 04:30 gives night.
        title = trip.title != null && !trip.title.trim().isEmpty() ? trip.title : context.getString(h >= 5 && h < 12 ? R.string.morning_drive : h >= 12 && h < 18 ? R.string.afternoon_drive : R.string.night_drive);
        // The skeleton follows the user's 12/24-hour setting. The platform reorders the fields to
        // suit the locale.
        String pattern = DateFormat.getBestDateTimePattern(locale, DateFormat.is24HourFormat(context) ? "yMMMdHHmm" : "yMMMdhmm");
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        format.setTimeZone(TimeZone.getDefault());
        dateTime = format.format(new Date(trip.startedAt));
        speed = context.getString(R.string.speed);
        slow = context.getString(R.string.slow);
        fast = context.getString(R.string.fast);
        stats = new String[]{ context.getString(R.string.distance), context.getString(R.string.duration), context.getString(R.string.average_speed), context.getString(R.string.max_speed) };
    }

    /**
     * The start's display name, else the name the geocoder finds for the first point, else empty.
     * Looked up when read, not in the constructor, since rows build a TripText on the main thread.
     */
    public String getStart() {
        return endpoint(trip.displayStart, 0);
    }

    /** The end's display name, else the name the geocoder finds for the last point, else empty. */
    public String getEnd() {
        return endpoint(trip.displayEnd, trip.points.size() - 1);
    }

    private String endpoint(String displayName, int index) {
        if (displayName != null) return displayName;
        String found = trip.points.isEmpty() ? null : EndpointNames.find(context, trip.points.get(index));
        return found != null ? found : "";
    }
}
