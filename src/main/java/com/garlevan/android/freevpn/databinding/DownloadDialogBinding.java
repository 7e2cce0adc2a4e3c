/*
 * Holds direct references to the views of the download_dialog layout: a LinearLayout root, four
 * TextViews, a ProgressBar and a Button. Both inflate overloads build the view tree and pass its
 * root to bind. bind looks up each child by id in a fixed order and creates the instance only when
 * all six are found, so callers can use the public final fields without null checks. getRoot
 * returns the same LinearLayout that bind received, for the caller to attach or show.
 */
package com.garlevan.android.freevpn.databinding;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garlevan.android.freevpn.R;

public final class DownloadDialogBinding implements ViewBinding {
    /**
     * The outermost view of the layout, kept private and exposed only through getRoot.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView bytesText;

    @NonNull
    public final Button cancel;

    @NonNull
    public final ProgressBar percentBar;

    @NonNull
    public final TextView percentText;

    @NonNull
    public final TextView subtitle;

    @NonNull
    public final TextView title;

    /**
     * Private so that instances come only from bind, which has already checked that every argument
     * is non-null.
     */
    private DownloadDialogBinding(@NonNull LinearLayout rootView, @NonNull TextView bytesText,
            @NonNull Button cancel, @NonNull ProgressBar percentBar, @NonNull TextView percentText,
            @NonNull TextView subtitle, @NonNull TextView title) {
        this.rootView = rootView;
        this.bytesText = bytesText;
        this.cancel = cancel;
        this.percentBar = percentBar;
        this.percentText = percentText;
        this.subtitle = subtitle;
        this.title = title;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DownloadDialogBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes no parent, so the root is neither attached nor given layout params from a
        // container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DownloadDialogBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false even when attaching, because LayoutInflater would otherwise return
        // the parent instead of the inflated root, and bind must receive the layout root itself.
        View root = inflater.inflate(R.layout.download_dialog, parent, false);
        if (attachToParent) {
            // When attachToParent is true, parent must be non-null, or addView throws
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    @SuppressLint("ResourceType")
    @NonNull
    public static DownloadDialogBinding bind(@NonNull View rootView) {
        // Each lookup records its id so that the first missing view can be reported.
        int id;
        missingId: {
            id = R.id.bytes_text;
            TextView bytesText = ViewBindings.findChildViewById(rootView, id);
            if (bytesText == null) {
                break missingId;
            }

            id = R.id.cancel;
            Button cancel = ViewBindings.findChildViewById(rootView, id);
            if (cancel == null) {
                break missingId;
            }

            id = R.id.percent_bar;
            ProgressBar percentBar = ViewBindings.findChildViewById(rootView, id);
            if (percentBar == null) {
                break missingId;
            }

            id = R.id.percent_text;
            TextView percentText = ViewBindings.findChildViewById(rootView, id);
            if (percentText == null) {
                break missingId;
            }

            id = R.id.subtitle;
            TextView subtitle = ViewBindings.findChildViewById(rootView, id);
            if (subtitle == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            // Reached only when all six lookups succeeded; the cast throws ClassCastException if
            // the given root is not a LinearLayout.
            return new DownloadDialogBinding((LinearLayout) rootView, bytesText, cancel,
                    percentBar, percentText, subtitle, title);
        }
        // Reached only through a break, so id still holds the failed lookup; e.g. with no
        // percent_bar child, id is R.id.percent_bar and the message ends with that id's full
        // resource name, of the form package:id/percent_bar.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
