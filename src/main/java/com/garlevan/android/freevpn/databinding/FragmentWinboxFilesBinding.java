/*
 * Checks that fragment_winbox_files contains nine required views and keeps them together with its
 * ConstraintLayout root. inflate creates the tree and passes it to bind. bind looks each view up
 * by id in a fixed order, then either builds the binding or throws, naming the first id it could
 * not find. The fields are final, so a binding never points at a different view tree.
 */
package com.garlevan.android.freevpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.garlevan.android.freevpn.R;

/**
 * Binding for the fragment_winbox_files layout. Every field is non-null once bind returns.
 */
public final class FragmentWinboxFilesBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the inflated view itself, not a parent it was added to.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout backLayout;

  @NonNull
  public final TextView backPathText;

  @NonNull
  public final MaterialButton buttonDisconnect;

  @NonNull
  public final MaterialButton buttonNewDir;

  @NonNull
  public final MaterialButton buttonSelect;

  @NonNull
  public final LinearLayout pathLayout;

  @NonNull
  public final TextView pathText;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SwipeRefreshLayout swipeContainer;

  private FragmentWinboxFilesBinding(@NonNull ConstraintLayout rootView, @NonNull LinearLayout backLayout, @NonNull TextView backPathText, @NonNull MaterialButton buttonDisconnect, @NonNull MaterialButton buttonNewDir, @NonNull MaterialButton buttonSelect, @NonNull LinearLayout pathLayout, @NonNull TextView pathText, @NonNull RecyclerView recyclerView, @NonNull SwipeRefreshLayout swipeContainer) {
    this.rootView = rootView;
    this.backLayout = backLayout;
    this.backPathText = backPathText;
    this.buttonDisconnect = buttonDisconnect;
    this.buttonNewDir = buttonNewDir;
    this.buttonSelect = buttonSelect;
    this.pathLayout = pathLayout;
    this.pathText = pathText;
    this.recyclerView = recyclerView;
    this.swipeContainer = swipeContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWinboxFilesBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root's layout attributes are not turned into layout params and the
    // view stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWinboxFilesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches the view by itself. When attachToParent is true the view is added
    // afterwards, so parent must then be non-null.
    View root = inflater.inflate(R.layout.fragment_winbox_files, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWinboxFilesBinding bind(@NonNull View rootView) {
    // Holds the id being looked up, so after a break it names the view that was missing.
    int id;
    // Every failed lookup breaks out of this block to the shared throw, and only a complete set of
    // views reaches the return.
    missingId: {
      // Lookups run in alphabetical id order. If both pathText and recyclerView were absent, id
      // would be R.id.pathText at the break, and only that view would be reported.
      id = R.id.backLayout;
      LinearLayout backLayout = ViewBindings.findChildViewById(rootView, id);
      if (backLayout == null) {
        break missingId;
      }

      id = R.id.backPathText;
      TextView backPathText = ViewBindings.findChildViewById(rootView, id);
      if (backPathText == null) {
        break missingId;
      }

      id = R.id.buttonDisconnect;
      MaterialButton buttonDisconnect = ViewBindings.findChildViewById(rootView, id);
      if (buttonDisconnect == null) {
        break missingId;
      }

      id = R.id.buttonNewDir;
      MaterialButton buttonNewDir = ViewBindings.findChildViewById(rootView, id);
      if (buttonNewDir == null) {
        break missingId;
      }

      id = R.id.buttonSelect;
      MaterialButton buttonSelect = ViewBindings.findChildViewById(rootView, id);
      if (buttonSelect == null) {
        break missingId;
      }

      id = R.id.pathLayout;
      LinearLayout pathLayout = ViewBindings.findChildViewById(rootView, id);
      if (pathLayout == null) {
        break missingId;
      }

      id = R.id.pathText;
      TextView pathText = ViewBindings.findChildViewById(rootView, id);
      if (pathText == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.swipeContainer;
      SwipeRefreshLayout swipeContainer = ViewBindings.findChildViewById(rootView, id);
      if (swipeContainer == null) {
        break missingId;
      }

      // A rootView that is not a ConstraintLayout fails here with ClassCastException, even though
      // all nine views were found.
      return new FragmentWinboxFilesBinding((ConstraintLayout) rootView, backLayout, backPathText, buttonDisconnect, buttonNewDir, buttonSelect, pathLayout, pathText, recyclerView, swipeContainer);
    }
    // getResourceName gives the full package:type/entry name, which is appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
