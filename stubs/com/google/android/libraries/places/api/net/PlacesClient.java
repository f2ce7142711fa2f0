// Stand-in for the Places SDK's PlacesClient: autocomplete predictions come from the platform
// Geocoder, looked up off the main thread; the task's listeners run on the main thread.
package com.google.android.libraries.places.api.net;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PlacesClient {
    private static final ExecutorService LOOKUPS = Executors.newSingleThreadExecutor();
    private final Context context;
    private final Locale locale;

    public PlacesClient(Context context, Locale locale) {
        this.context = context;
        this.locale = locale;
    }

    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        return Tasks.call(LOOKUPS, () -> {
            // This stub suggests at most five Geocoder matches for the query, whereas the real
            // client asks the Places service for ranked predictions. A Geocoder IOException fails
            // the task.
            List<Address> addresses = new Geocoder(context, locale).getFromLocationName(request.getQuery(), 5);
            List<AutocompletePrediction> predictions = new ArrayList<>();
            if (addresses != null) for (Address address : addresses) predictions.add(new AutocompletePrediction(address));
            return new FindAutocompletePredictionsResponse(predictions);
        });
    }
}
