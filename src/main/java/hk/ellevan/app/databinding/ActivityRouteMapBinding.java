/*
 * Binds the activity_route_map layout, whose root is a ConstraintLayout, to nine typed child
 * views, one of which is a MapView. inflate always builds the tree and then passes its root to
 * bind. bind checks each id in a fixed order and throws a NullPointerException naming the first
 * one missing. A constructed object therefore never has a null field.
 */
package hk.ellevan.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.gms.maps.MapView;
import com.google.android.material.button.MaterialButton;

import hk.ellevan.app.R;

/**
 * Holds the views of one inflated tree. A second inflate returns a separate object with separate
 * views.
 */
public final class ActivityRouteMapBinding implements ViewBinding {
    /**
     * Exposed through getRoot, not as a public field.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final LinearLayout actionPanel;

    @NonNull
    public final TextView backButton;

    @NonNull
    public final MaterialButton downloadVideo;

    @NonNull
    public final MapView googleMap;

    @NonNull
    public final TextView mapStats;

    @NonNull
    public final MaterialButton replayButton;

    @NonNull
    public final MaterialButton shareVideo;

    @NonNull
    public final LinearLayout topBar;

    @NonNull
    public final TextView videoStatus;

    /**
     * Private, so the only way to build one is through bind, after every view has been found.
     */
    private ActivityRouteMapBinding(@NonNull ConstraintLayout rootView,
            @NonNull LinearLayout actionPanel, @NonNull TextView backButton,
            @NonNull MaterialButton downloadVideo, @NonNull MapView googleMap,
            @NonNull TextView mapStats, @NonNull MaterialButton replayButton,
            @NonNull MaterialButton shareVideo, @NonNull LinearLayout topBar,
            @NonNull TextView videoStatus) {
        this.rootView = rootView;
        this.actionPanel = actionPanel;
        this.backButton = backButton;
        this.downloadVideo = downloadVideo;
        this.googleMap = googleMap;
        this.mapStats = mapStats;
        this.replayButton = replayButton;
        this.shareVideo = shareVideo;
        this.topBar = topBar;
        this.videoStatus = videoStatus;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        // Callers attach this root to the screen; the other fields point into it.
        return rootView;
    }

    @NonNull
    public static ActivityRouteMapBinding inflate(@NonNull LayoutInflater inflater) {
        // Uses no parent and no attachment, so the root's layout_ attributes are not applied.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityRouteMapBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is used for layout parameters only. Attachment is done by hand below, so the
        // returned binding wraps the layout's root.
        View root = inflater.inflate(R.layout.activity_route_map, parent, false);
        if (attachToParent) {
            // Throws if attachToParent is true while parent is null.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityRouteMapBinding bind(@NonNull View rootView) {
        // A missing view breaks out with its id kept for the error message.
        int id;
        // A break leaves id set to the view that failed. A fall-through reaches the return.
        missingId: {
            // The order matters only for error reporting: the first missing id in this sequence is
            // named.
            id = R.id.actionPanel;
            LinearLayout actionPanel = ViewBindings.findChildViewById(rootView, id);
            if (actionPanel == null) {
                break missingId;
            }

            id = R.id.backButton;
            TextView backButton = ViewBindings.findChildViewById(rootView, id);
            if (backButton == null) {
                break missingId;
            }

            id = R.id.downloadVideo;
            MaterialButton downloadVideo = ViewBindings.findChildViewById(rootView, id);
            if (downloadVideo == null) {
                break missingId;
            }

            id = R.id.googleMap;
            // Typed as a MapView, so the map's view lifecycle is driven by whoever holds this
            // binding.
            MapView googleMap = ViewBindings.findChildViewById(rootView, id);
            if (googleMap == null) {
                break missingId;
            }

            id = R.id.mapStats;
            TextView mapStats = ViewBindings.findChildViewById(rootView, id);
            if (mapStats == null) {
                break missingId;
            }

            id = R.id.replayButton;
            MaterialButton replayButton = ViewBindings.findChildViewById(rootView, id);
            if (replayButton == null) {
                break missingId;
            }

            id = R.id.shareVideo;
            MaterialButton shareVideo = ViewBindings.findChildViewById(rootView, id);
            if (shareVideo == null) {
                break missingId;
            }

            id = R.id.topBar;
            LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
            if (topBar == null) {
                break missingId;
            }

            id = R.id.videoStatus;
            TextView videoStatus = ViewBindings.findChildViewById(rootView, id);
            if (videoStatus == null) {
                break missingId;
            }

            // All nine views were found. The cast assumes the layout root is a ConstraintLayout.
            return new ActivityRouteMapBinding((ConstraintLayout) rootView, actionPanel, backButton,
                    downloadVideo, googleMap, mapStats, replayButton, shareVideo, topBar, videoStatus);
        }
        // Looks up the readable name of the failing id for the exception text.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
