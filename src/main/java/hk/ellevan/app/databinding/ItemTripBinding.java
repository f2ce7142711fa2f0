/*
 * Holds typed references to the views of the trip list item layout, so callers can reach them
 * without searching the view tree again. The `inflate` methods build the layout and pass its root
 * to `bind`. `bind` looks up each child view by id. It either builds the binding or throws, naming
 * the first id it could not find. All fields are final and are set once by the private
 * constructor, so a binding only exists when every view was found.
 */
package hk.ellevan.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import hk.ellevan.app.R;
import hk.ellevan.app.RoutePreviewView;

public final class ItemTripBinding implements ViewBinding {
    /**
     * Typed as `LinearLayout` because `bind` casts the passed root to it; a root of any other type
     * fails with `ClassCastException` only after all children have been found.
     */
    private final LinearLayout rootView;

    public final MaterialButton deleteButton;

    public final MaterialButton editButton;

    public final TextView endPlace;

    public final MaterialButton exportButton;

    public final MaterialButton routeButton;

    /**
     * The lookup result is assigned to this custom view type, so the view with this id in the
     * layout must be this class or a subclass.
     */
    public final RoutePreviewView routePreview;

    public final TextView startPlace;

    public final TextView tripDate;

    public final TextView tripDistance;

    public final TextView tripDuration;

    public final TextView tripName;

    public final TextView tripSpeed;

    /**
     * Private so that `bind` is the only way to get an instance, which guarantees no field is
     * null.
     */
    private ItemTripBinding(LinearLayout rootView, MaterialButton deleteButton, MaterialButton editButton,
            TextView endPlace, MaterialButton exportButton, MaterialButton routeButton,
            RoutePreviewView routePreview, TextView startPlace, TextView tripDate, TextView tripDistance,
            TextView tripDuration, TextView tripName, TextView tripSpeed) {
        this.rootView = rootView;
        this.deleteButton = deleteButton;
        this.editButton = editButton;
        this.endPlace = endPlace;
        this.exportButton = exportButton;
        this.routeButton = routeButton;
        this.routePreview = routePreview;
        this.startPlace = startPlace;
        this.tripDate = tripDate;
        this.tripDistance = tripDistance;
        this.tripDuration = tripDuration;
        this.tripName = tripName;
        this.tripSpeed = tripSpeed;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemTripBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, `LayoutInflater` ignores the root element's layout parameters, so the
        // caller must supply them when adding the view.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemTripBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The parent is passed only to resolve layout parameters, and attaching is always off
        // here. This makes `inflate` return the item view itself rather than the parent. The
        // manual `addView` below then attaches it when asked.
        View root = inflater.inflate(R.layout.item_trip, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemTripBinding bind(@NonNull View rootView) {
        // Each required view is looked up in turn; the first missing one leaves the block with its id set.
        int id;
        // A successful lookup of every view leaves the block through the `return` inside it. Any
        // `break` skips that `return` and falls through to the error path below.
        missingId: {
            // The order of these lookups decides which id is reported when several are missing;
            // for example, if `editButton` and `tripSpeed` are both absent, only `editButton` is
            // named.
            id = R.id.deleteButton;
            MaterialButton deleteButton = ViewBindings.findChildViewById(rootView, id);
            if (deleteButton == null) {
                break missingId;
            }

            id = R.id.editButton;
            MaterialButton editButton = ViewBindings.findChildViewById(rootView, id);
            if (editButton == null) {
                break missingId;
            }

            id = R.id.endPlace;
            TextView endPlace = ViewBindings.findChildViewById(rootView, id);
            if (endPlace == null) {
                break missingId;
            }

            id = R.id.exportButton;
            MaterialButton exportButton = ViewBindings.findChildViewById(rootView, id);
            if (exportButton == null) {
                break missingId;
            }

            id = R.id.routeButton;
            MaterialButton routeButton = ViewBindings.findChildViewById(rootView, id);
            if (routeButton == null) {
                break missingId;
            }

            id = R.id.routePreview;
            RoutePreviewView routePreview = ViewBindings.findChildViewById(rootView, id);
            if (routePreview == null) {
                break missingId;
            }

            id = R.id.startPlace;
            TextView startPlace = ViewBindings.findChildViewById(rootView, id);
            if (startPlace == null) {
                break missingId;
            }

            id = R.id.tripDate;
            TextView tripDate = ViewBindings.findChildViewById(rootView, id);
            if (tripDate == null) {
                break missingId;
            }

            id = R.id.tripDistance;
            TextView tripDistance = ViewBindings.findChildViewById(rootView, id);
            if (tripDistance == null) {
                break missingId;
            }

            id = R.id.tripDuration;
            TextView tripDuration = ViewBindings.findChildViewById(rootView, id);
            if (tripDuration == null) {
                break missingId;
            }

            id = R.id.tripName;
            TextView tripName = ViewBindings.findChildViewById(rootView, id);
            if (tripName == null) {
                break missingId;
            }

            id = R.id.tripSpeed;
            TextView tripSpeed = ViewBindings.findChildViewById(rootView, id);
            if (tripSpeed == null) {
                break missingId;
            }

            // The cast happens only after all twelve children were found, so a missing child is
            // always reported before a wrong root type.
            return new ItemTripBinding((LinearLayout) rootView, deleteButton, editButton, endPlace, exportButton,
                    routeButton, routePreview, startPlace, tripDate, tripDistance, tripDuration, tripName,
                    tripSpeed);
        }
        // `getResourceName` turns the numeric id into its "package:type/entry" form, so the
        // message shows a readable name such as `id/tripSpeed` instead of a number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
