// Stand-in for the Places SDK's AutocompletePrediction: one Geocoder address as a suggestion, its
// place id built from the address's coordinates.
package com.google.android.libraries.places.api.model;

import android.location.Address;
import android.text.SpannableString;
import android.text.style.CharacterStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class AutocompletePrediction {
    private final String placeId;
    private final String primaryText;
    private final String fullText;

    public AutocompletePrediction(Address address) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) lines.add(address.getAddressLine(i));
        primaryText = address.getFeatureName() != null ? address.getFeatureName() : lines.isEmpty() ? "" : lines.get(0);
        fullText = lines.isEmpty() ? primaryText : String.join(", ", lines);
        placeId = String.format(Locale.US, "geo:%.6f,%.6f", address.getLatitude(), address.getLongitude());
    }

    public String getPlaceId() {
        return placeId;
    }

    /**
     * The style is ignored in this stub, whereas the real SDK applies it to the parts matching the
     * query.
     */
    public SpannableString getPrimaryText(CharacterStyle style) {
        return new SpannableString(primaryText);
    }

    public SpannableString getFullText(CharacterStyle style) {
        return new SpannableString(fullText);
    }
}
