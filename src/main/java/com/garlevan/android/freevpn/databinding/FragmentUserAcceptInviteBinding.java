/*
 * Holds typed references to the views of the fragment_user_accept_invite layout: a
 * ConstraintLayout root, two MaterialButtons, a LinearLayout, a RecyclerView and a TextView. Both
 * inflate overloads produce the tree and pass its root to bind. bind searches for the five
 * children by id, in field order, and returns a binding only if all are present. If any is
 * missing, it throws and names the first missing id. After construction, each field is final and
 * non-null, and getRoot returns the same root.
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

public final class FragmentUserAcceptInviteBinding implements ViewBinding {
    /**
     * The outermost view, kept private behind getRoot.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final MaterialButton buttonCancel;

    @NonNull
    public final MaterialButton buttonConnect;

    @NonNull
    public final LinearLayout buttonsLayout;

    @NonNull
    public final RecyclerView recyclerView;

    @NonNull
    public final TextView titleText;

    /**
     * Private constructor; bind calls it only after its five null checks have passed.
     */
    private FragmentUserAcceptInviteBinding(@NonNull ConstraintLayout rootView,
            @NonNull MaterialButton buttonCancel, @NonNull MaterialButton buttonConnect,
            @NonNull LinearLayout buttonsLayout, @NonNull RecyclerView recyclerView,
            @NonNull TextView titleText) {
        this.rootView = rootView;
        this.buttonCancel = buttonCancel;
        this.buttonConnect = buttonConnect;
        this.buttonsLayout = buttonsLayout;
        this.recyclerView = recyclerView;
        this.titleText = titleText;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentUserAcceptInviteBinding inflate(@NonNull LayoutInflater inflater) {
        // Uses no parent, so the view is not attached and gets no parent layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentUserAcceptInviteBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false keeps the return value as the inflated root, which bind needs; attaching
        // happens in the next step if requested.
        View root = inflater.inflate(R.layout.fragment_user_accept_invite, parent, false);
        if (attachToParent) {
            // If attachToParent is true, parent must not be null, or this call throws
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    @SuppressLint("ResourceType")
    @NonNull
    public static FragmentUserAcceptInviteBinding bind(@NonNull View rootView) {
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

            // Reached only when every lookup succeeded; a root that is not a ConstraintLayout
            // makes the cast throw ClassCastException.
            return new FragmentUserAcceptInviteBinding((ConstraintLayout) rootView, buttonCancel,
                    buttonConnect, buttonsLayout, recyclerView, titleText);
        }
        // Only a break reaches here, so id is the failed lookup; e.g. with no titleText child, the
        // first four lookups pass and the message names the titleText id.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
