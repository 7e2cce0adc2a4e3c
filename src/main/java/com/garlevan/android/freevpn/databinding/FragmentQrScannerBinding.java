/*
 * Binds the fragment_qr_scanner layout to typed fields: a ConstraintLayout root, an ImageView, two
 * TextViews, an AutoFitSurfaceView and four plain Views. Both inflate overloads build the tree and
 * pass its root to bind. bind casts that root once and looks up the eight children by id, in a
 * fixed order. It returns an instance only when all eight are present, and otherwise reports the
 * first missing one. The background field and getRoot refer to the same root view, so changes made
 * through either affect the whole screen.
 */
package com.garlevan.android.freevpn.databinding;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garlevan.android.freevpn.R;
import com.garlevan.android.freevpn.views.AutoFitSurfaceView;

public final class FragmentQrScannerBinding implements ViewBinding {
    /**
     * Returned by getRoot; bind stores the same object in background.
     */
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Not found by id: bind assigns the root itself here, so background is identical to getRoot().
     */
    @NonNull
    public final ConstraintLayout background;

    @NonNull
    public final ImageView imageView2;

    @NonNull
    public final TextView infoText;

    @NonNull
    public final TextView statusText;

    @NonNull
    public final AutoFitSurfaceView surfaceView;

    /**
     * The four View fields are found by separate ids and have no subtype, so only View methods are
     * available on them without a cast.
     */
    @NonNull
    public final View viewGrayBottom;

    @NonNull
    public final View viewGrayLeft;

    @NonNull
    public final View viewGrayRight;

    @NonNull
    public final View viewGrayTop;

    /**
     * Private; bind is the only caller, and it passes the root twice, as rootView and as
     * background.
     */
    private FragmentQrScannerBinding(@NonNull ConstraintLayout rootView,
            @NonNull ConstraintLayout background, @NonNull ImageView imageView2,
            @NonNull TextView infoText, @NonNull TextView statusText,
            @NonNull AutoFitSurfaceView surfaceView, @NonNull View viewGrayBottom,
            @NonNull View viewGrayLeft, @NonNull View viewGrayRight,
            @NonNull View viewGrayTop) {
        this.rootView = rootView;
        this.background = background;
        this.imageView2 = imageView2;
        this.infoText = infoText;
        this.statusText = statusText;
        this.surfaceView = surfaceView;
        this.viewGrayBottom = viewGrayBottom;
        this.viewGrayLeft = viewGrayLeft;
        this.viewGrayRight = viewGrayRight;
        this.viewGrayTop = viewGrayTop;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentQrScannerBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent, so the root is not attached and gets no container layout
        // params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentQrScannerBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false so LayoutInflater returns the layout root itself; when it is
        // true, the parent is returned instead.
        View root = inflater.inflate(R.layout.fragment_qr_scanner, parent, false);
        if (attachToParent) {
            // A null parent with attachToParent true makes this addView call throw
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    @SuppressLint("ResourceType")
    @NonNull
    public static FragmentQrScannerBinding bind(@NonNull View rootView) {
        // Each lookup records its id so that the first missing view can be reported.
        int id;
        missingId: {
            // The cast runs before any lookup, so a root that is not a ConstraintLayout throws
            // ClassCastException before any missing child could be reported.
            final ConstraintLayout background = (ConstraintLayout) rootView;

            id = R.id.imageView2;
            ImageView imageView2 = ViewBindings.findChildViewById(rootView, id);
            if (imageView2 == null) {
                break missingId;
            }

            id = R.id.infoText;
            TextView infoText = ViewBindings.findChildViewById(rootView, id);
            if (infoText == null) {
                break missingId;
            }

            id = R.id.statusText;
            TextView statusText = ViewBindings.findChildViewById(rootView, id);
            if (statusText == null) {
                break missingId;
            }

            id = R.id.surfaceView;
            AutoFitSurfaceView surfaceView = ViewBindings.findChildViewById(rootView, id);
            if (surfaceView == null) {
                break missingId;
            }

            id = R.id.viewGrayBottom;
            View viewGrayBottom = ViewBindings.findChildViewById(rootView, id);
            if (viewGrayBottom == null) {
                break missingId;
            }

            id = R.id.viewGrayLeft;
            View viewGrayLeft = ViewBindings.findChildViewById(rootView, id);
            if (viewGrayLeft == null) {
                break missingId;
            }

            id = R.id.viewGrayRight;
            View viewGrayRight = ViewBindings.findChildViewById(rootView, id);
            if (viewGrayRight == null) {
                break missingId;
            }

            id = R.id.viewGrayTop;
            View viewGrayTop = ViewBindings.findChildViewById(rootView, id);
            if (viewGrayTop == null) {
                break missingId;
            }

            // Reached only after all eight lookups return non-null views; rootView and background
            // are the same object.
            return new FragmentQrScannerBinding((ConstraintLayout) rootView, background, imageView2,
                    infoText, statusText, surfaceView, viewGrayBottom, viewGrayLeft, viewGrayRight,
                    viewGrayTop);
        }
        // Only a break reaches this point, so id names the first child not found; e.g. if only
        // viewGrayLeft is missing, the first five lookups pass and the message names the
        // viewGrayLeft id.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
