/*
 * Binds the dialog_route_video layout, a LinearLayout root with four child views including a
 * VideoView, to typed fields. inflate creates the tree, and bind finds each child by id in order.
 * bind throws a NullPointerException naming the first id it cannot find, so every field of a
 * returned binding is set.
 */
package hk.ellevan.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import hk.ellevan.app.R;

/**
 * Its fields stay tied to the single tree given to bind.
 */
public final class DialogRouteVideoBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final MaterialButton downloadVideo;

    @NonNull
    public final VideoView routeVideo;

    @NonNull
    public final MaterialButton shareVideo;

    @NonNull
    public final TextView videoInfo;

    /**
     * Private, so only bind creates instances, after all four views were found.
     */
    private DialogRouteVideoBinding(@NonNull LinearLayout rootView,
            @NonNull MaterialButton downloadVideo, @NonNull VideoView routeVideo,
            @NonNull MaterialButton shareVideo, @NonNull TextView videoInfo) {
        this.rootView = rootView;
        this.downloadVideo = downloadVideo;
        this.routeVideo = routeVideo;
        this.shareVideo = shareVideo;
        this.videoInfo = videoInfo;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogRouteVideoBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogRouteVideoBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Always inflated unattached, so bind wraps the layout root; parent is needed only when
        // attachToParent is true.
        View root = inflater.inflate(R.layout.dialog_route_video, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogRouteVideoBinding bind(@NonNull View rootView) {
        // A missing view breaks out with its id kept for the error message.
        int id;
        // A break carries the current id to the error path below.
        missingId: {
            id = R.id.downloadVideo;
            MaterialButton downloadVideo = ViewBindings.findChildViewById(rootView, id);
            if (downloadVideo == null) {
                break missingId;
            }

            id = R.id.routeVideo;
            VideoView routeVideo = ViewBindings.findChildViewById(rootView, id);
            if (routeVideo == null) {
                break missingId;
            }

            id = R.id.shareVideo;
            MaterialButton shareVideo = ViewBindings.findChildViewById(rootView, id);
            if (shareVideo == null) {
                break missingId;
            }

            id = R.id.videoInfo;
            TextView videoInfo = ViewBindings.findChildViewById(rootView, id);
            if (videoInfo == null) {
                break missingId;
            }

            // The cast assumes a LinearLayout root, and throws ClassCastException otherwise.
            return new DialogRouteVideoBinding((LinearLayout) rootView, downloadVideo, routeVideo,
                    shareVideo, videoInfo);
        }
        // The exception names the missing view by resource name rather than by number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
