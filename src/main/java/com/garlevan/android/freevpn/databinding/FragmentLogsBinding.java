/*
 * Gives typed access to the views of the fragment_logs layout: a ConstraintLayout root holding
 * three MaterialButtons, the LinearLayout that contains them, and a RecyclerView. Both inflate
 * overloads create the tree and pass its root to bind. bind finds the five children by id, in
 * field order, and builds the instance only if none is missing. Otherwise it throws with the name
 * of the first absent id. The fields are final and non-null once built, and getRoot returns the
 * same root object that bind received.
 */
package com.garlevan.android.freevpn.databinding;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.garlevan.android.freevpn.R;

public final class FragmentLogsBinding implements ViewBinding {
    /**
     * The layout's outermost view, reachable only through getRoot.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final MaterialButton buttonBack;

    @NonNull
    public final MaterialButton buttonClear;

    @NonNull
    public final MaterialButton buttonPrint;

    @NonNull
    public final LinearLayout buttonsLayout;

    @NonNull
    public final RecyclerView recyclerView;

    /**
     * Private, so each instance comes from bind after all five views have been found.
     */
    private FragmentLogsBinding(@NonNull ConstraintLayout rootView,
            @NonNull MaterialButton buttonBack, @NonNull MaterialButton buttonClear,
            @NonNull MaterialButton buttonPrint, @NonNull LinearLayout buttonsLayout,
            @NonNull RecyclerView recyclerView) {
        this.rootView = rootView;
        this.buttonBack = buttonBack;
        this.buttonClear = buttonClear;
        this.buttonPrint = buttonPrint;
        this.buttonsLayout = buttonsLayout;
        this.recyclerView = recyclerView;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentLogsBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root gets no layout params from a container and stays detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentLogsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates with attachToRoot false so the returned view is the layout root, not the
        // parent; attaching is done separately below.
        View root = inflater.inflate(R.layout.fragment_logs, parent, false);
        if (attachToParent) {
            // Requires a non-null parent whenever attachToParent is true, since addView is called
            // on it.
            parent.addView(root);
        }
        return bind(root);
    }

    @SuppressLint("ResourceType")
    @NonNull
    public static FragmentLogsBinding bind(@NonNull View rootView) {
        // Each lookup records its id so that the first missing view can be reported.
        int id;
        missingId: {
            id = R.id.buttonBack;
            MaterialButton buttonBack = ViewBindings.findChildViewById(rootView, id);
            if (buttonBack == null) {
                break missingId;
            }

            id = R.id.buttonClear;
            MaterialButton buttonClear = ViewBindings.findChildViewById(rootView, id);
            if (buttonClear == null) {
                break missingId;
            }

            id = R.id.buttonPrint;
            MaterialButton buttonPrint = ViewBindings.findChildViewById(rootView, id);
            if (buttonPrint == null) {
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

            // The cast fails with ClassCastException if the root handed to bind is not a
            // ConstraintLayout.
            return new FragmentLogsBinding((ConstraintLayout) rootView, buttonBack, buttonClear,
                    buttonPrint, buttonsLayout, recyclerView);
        }
        // id keeps the value of the lookup that broke out of the block; e.g. if buttonPrint is
        // absent, the first two lookups pass and the message names the buttonPrint id.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
