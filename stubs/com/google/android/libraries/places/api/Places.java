// Stand-in for the Places SDK (com.google.android.libraries.places), which no registry here serves:
// only the members this app calls, with suggestions found by the platform Geocoder.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.Locale;

public final class Places {
    private static Locale locale;

    private Places() {}

    public static boolean isInitialized() {
        return locale != null;
    }

    public static void deinitialize() {
        locale = null;
    }

    public static void initializeWithNewPlacesApiEnabled(Context context, String apiKey, Locale locale) {
        // The context and API key are ignored in this stub, whereas the real SDK sends the key
        // with every request.
        Places.locale = locale;
    }

    public static PlacesClient createClient(Context context) {
        if (locale == null) throw new IllegalStateException("Places must be initialized first.");
        return new PlacesClient(context.getApplicationContext(), locale);
    }
}
