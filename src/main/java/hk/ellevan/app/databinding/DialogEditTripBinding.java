/*
 * Binds the dialog_edit_trip layout, a ScrollView root holding five named input views, to typed
 * fields. bind looks up each id in turn and stops at the first that is missing with a
 * NullPointerException naming it. A successfully built binding therefore has every field non-null.
 * Both inflate forms go through bind.
 */
package hk.ellevan.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import hk.ellevan.app.R;

/**
 * Each field points into the one view tree passed to bind.
 */
public final class DialogEditTripBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final TextInputLayout endInput;

    @NonNull
    public final AutoCompleteTextView endName;

    @NonNull
    public final TextInputLayout startInput;

    @NonNull
    public final AutoCompleteTextView startName;

    @NonNull
    public final TextInputEditText tripName;

    /**
     * Reached only from bind, once all five lookups have returned views.
     */
    private DialogEditTripBinding(@NonNull ScrollView rootView, @NonNull TextInputLayout endInput,
            @NonNull AutoCompleteTextView endName, @NonNull TextInputLayout startInput,
            @NonNull AutoCompleteTextView startName, @NonNull TextInputEditText tripName) {
        this.rootView = rootView;
        this.endInput = endInput;
        this.endName = endName;
        this.startInput = startInput;
        this.startName = startName;
        this.tripName = tripName;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogEditTripBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflated without a parent, for example as a dialog's content.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogEditTripBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The tree is inflated unattached and added to parent only when asked; parent must then be
        // non-null.
        View root = inflater.inflate(R.layout.dialog_edit_trip, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogEditTripBinding bind(@NonNull View rootView) {
        // A missing view breaks out with its id kept for the error message.
        int id;
        // Any break lands after this block with id naming the missing view.
        missingId: {
            // Ids are checked in this order, so only the first absent one is reported.
            id = R.id.endInput;
            TextInputLayout endInput = ViewBindings.findChildViewById(rootView, id);
            if (endInput == null) {
                break missingId;
            }

            id = R.id.endName;
            AutoCompleteTextView endName = ViewBindings.findChildViewById(rootView, id);
            if (endName == null) {
                break missingId;
            }

            id = R.id.startInput;
            TextInputLayout startInput = ViewBindings.findChildViewById(rootView, id);
            if (startInput == null) {
                break missingId;
            }

            id = R.id.startName;
            AutoCompleteTextView startName = ViewBindings.findChildViewById(rootView, id);
            if (startName == null) {
                break missingId;
            }

            id = R.id.tripName;
            TextInputEditText tripName = ViewBindings.findChildViewById(rootView, id);
            if (tripName == null) {
                break missingId;
            }

            // The cast requires the layout root to be a ScrollView, or it throws
            // ClassCastException.
            return new DialogEditTripBinding((ScrollView) rootView, endInput, endName, startInput,
                    startName, tripName);
        }
        // Resolves the numeric id to its resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
