/*
 * Binds the activity_main layout to typed fields. inflate builds the view tree, and bind looks up
 * eleven child views by id under its root. Each lookup is checked in turn, and the first id that
 * is not found stops binding with a NullPointerException naming that id. A returned object
 * therefore always has every field set. The root itself must be a ConstraintLayout, because bind
 * casts it.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import hk.ellevan.app.R;

/**
 * Every field is final and set once by the constructor, so each one refers to a view of the single
 * tree this object was bound to.
 */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * Private, and reachable only through getRoot, typed as the layout's root class.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final RecyclerView activityList;

    @NonNull
    public final LinearLayout header;

    @NonNull
    public final MaterialButton importButton;

    @NonNull
    public final TextView listTitle;

    @NonNull
    public final LinearLayout livePanel;

    @NonNull
    public final TextView liveStats;

    @NonNull
    public final MaterialButton recordButton;

    @NonNull
    public final LinearLayout summaryCard;

    @NonNull
    public final TextView summaryDistance;

    @NonNull
    public final TextView summaryTime;

    @NonNull
    public final TextView summaryTrips;

    /**
     * Private, so instances come only from bind, after every lookup has succeeded.
     */
    private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull RecyclerView activityList,
            @NonNull LinearLayout header, @NonNull MaterialButton importButton,
            @NonNull TextView listTitle, @NonNull LinearLayout livePanel, @NonNull TextView liveStats,
            @NonNull MaterialButton recordButton, @NonNull LinearLayout summaryCard,
            @NonNull TextView summaryDistance, @NonNull TextView summaryTime,
            @NonNull TextView summaryTrips) {
        this.rootView = rootView;
        this.activityList = activityList;
        this.header = header;
        this.importButton = importButton;
        this.listTitle = listTitle;
        this.livePanel = livePanel;
        this.liveStats = liveStats;
        this.recordButton = recordButton;
        this.summaryCard = summaryCard;
        this.summaryDistance = summaryDistance;
        this.summaryTime = summaryTime;
        this.summaryTrips = summaryTrips;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        // This is the view a caller passes to setContentView or adds to a container.
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the layout_ attributes on the root are not resolved against any
        // container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The view is always inflated unattached and added below only on request, so bind gets the
        // layout's own root rather than the parent. parent must be non-null when attachToParent is
        // true.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // A missing view breaks out with its id kept for the error message.
        int id;
        // Each break jumps past the return to the error path, with id still holding the view that
        // was missing.
        missingId: {
            // The lookups run in this fixed order, so when several views are missing only the
            // first is reported.
            id = R.id.activityList;
            // findChildViewById searches below rootView and returns null instead of throwing when
            // the id is absent.
            RecyclerView activityList = ViewBindings.findChildViewById(rootView, id);
            if (activityList == null) {
                break missingId;
            }

            id = R.id.header;
            LinearLayout header = ViewBindings.findChildViewById(rootView, id);
            if (header == null) {
                break missingId;
            }

            id = R.id.importButton;
            MaterialButton importButton = ViewBindings.findChildViewById(rootView, id);
            if (importButton == null) {
                break missingId;
            }

            id = R.id.listTitle;
            TextView listTitle = ViewBindings.findChildViewById(rootView, id);
            if (listTitle == null) {
                break missingId;
            }

            id = R.id.livePanel;
            LinearLayout livePanel = ViewBindings.findChildViewById(rootView, id);
            if (livePanel == null) {
                break missingId;
            }

            id = R.id.liveStats;
            TextView liveStats = ViewBindings.findChildViewById(rootView, id);
            if (liveStats == null) {
                break missingId;
            }

            id = R.id.recordButton;
            MaterialButton recordButton = ViewBindings.findChildViewById(rootView, id);
            if (recordButton == null) {
                break missingId;
            }

            id = R.id.summaryCard;
            LinearLayout summaryCard = ViewBindings.findChildViewById(rootView, id);
            if (summaryCard == null) {
                break missingId;
            }

            id = R.id.summaryDistance;
            TextView summaryDistance = ViewBindings.findChildViewById(rootView, id);
            if (summaryDistance == null) {
                break missingId;
            }

            id = R.id.summaryTime;
            TextView summaryTime = ViewBindings.findChildViewById(rootView, id);
            if (summaryTime == null) {
                break missingId;
            }

            id = R.id.summaryTrips;
            TextView summaryTrips = ViewBindings.findChildViewById(rootView, id);
            if (summaryTrips == null) {
                break missingId;
            }

            // Reached only when all eleven lookups succeed. The cast throws ClassCastException if
            // the root is not a ConstraintLayout.
            return new ActivityMainBinding((ConstraintLayout) rootView, activityList, header, importButton,
                    listTitle, livePanel, liveStats, recordButton, summaryCard, summaryDistance, summaryTime,
                    summaryTrips);
        }
        // Turns the numeric id into its full resource name, so the message shows which view the
        // layout lacks.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
