/*
 * Exposes the views of the fragment_user_accept_file_share layout as typed fields: a
 * ConstraintLayout root, two MaterialButtons, two LinearLayouts, a RecyclerView and a TextView.
 * Both inflate overloads create the tree and pass its root to bind. bind looks up the six children
 * by id, in the same order as the fields, and constructs the binding only if every lookup
 * succeeds. If one fails, it throws a NullPointerException that names the first missing id. Since
 * every field is final and checked, callers can use them directly. getRoot returns the root that
 * bind received.
 */
package com.garlevan.android.freevpn.databinding;

import android.annotation.SuppressLint;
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
import com.garlevan.android.freevpn.R;

public final class FragmentUserAcceptFileShareBinding implements ViewBinding {
    /**
     * The layout root; getRoot is the only way to reach it.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final MaterialButton buttonCancel;

    @NonNull
    public final MaterialButton buttonConnect;

    @NonNull
    public final LinearLayout buttonsLayout;

    /**
     * A second LinearLayout, separate from buttonsLayout, with its own id; the two are distinct
     * views.
     */
    @NonNull
    public final LinearLayout loadingLayout;

    @NonNull
    public final RecyclerView recyclerView;

    @NonNull
    public final TextView titleText;

    /**
     * Private, so a binding exists only after bind has found all six child views.
     */
    private FragmentUserAcceptFileShareBinding(@NonNull ConstraintLayout rootView,
            @NonNull MaterialButton buttonCancel, @NonNull MaterialButton buttonConnect,
            @NonNull LinearLayout buttonsLayout, @NonNull LinearLayout loadingLayout,
            @NonNull RecyclerView recyclerView, @NonNull TextView titleText) {
        this.rootView = rootView;
        this.buttonCancel = buttonCancel;
        this.buttonConnect = buttonConnect;
        this.buttonsLayout = buttonsLayout;
        this.loadingLayout = loadingLayout;
        this.recyclerView = recyclerView;
        this.titleText = titleText;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentUserAcceptFileShareBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is used, so the root is left detached and gets no container layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentUserAcceptFileShareBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so that the call returns the inflated layout root; with true it
        // would return the parent, and bind would search the wrong view.
        View root = inflater.inflate(R.layout.fragment_user_accept_file_share, parent, false);
        if (attachToParent) {
            // attachToParent true needs a non-null parent, because addView is called on it
            // directly.
            parent.addView(root);
        }
        return bind(root);
    }

    @SuppressLint("ResourceType")
    @NonNull
    public static FragmentUserAcceptFileShareBinding bind(@NonNull View rootView) {
        // Each lookup records its id so that the first missing view can be reported.
        int id;
        missingId: {
            id = R.id.buttonCancel;
            MaterialButton buttonCancel = ViewBindings.findChildViewById(rootView, id);
            if (buttonCancel == null) {
                break missingId;
            }

            id = R.id.buttonConnect;
            MaterialButton buttonConnect = ViewBindings.findChildViewById(rootView, id);
            if (buttonConnect == null) {
                break missingId;
            }

            id = R.id.buttonsLayout;
            LinearLayout buttonsLayout = ViewBindings.findChildViewById(rootView, id);
            if (buttonsLayout == null) {
                break missingId;
            }

            id = R.id.loadingLayout;
            LinearLayout loadingLayout = ViewBindings.findChildViewById(rootView, id);
            if (loadingLayout == null) {
                break missingId;
            }

            id = R.id.recyclerView;
            RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
            if (recyclerView == null) {
                break missingId;
            }

            id = R.id.titleText;
            TextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }

            // The ConstraintLayout cast throws ClassCastException if bind is given a root of
            // another type.
            return new FragmentUserAcceptFileShareBinding((ConstraintLayout) rootView, buttonCancel,
                    buttonConnect, buttonsLayout, loadingLayout, recyclerView, titleText);
        }
        // id still holds the value from the failed lookup; e.g. with buttonsLayout absent, the two
        // button lookups succeed and the message names the buttonsLayout id, not a later one.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
