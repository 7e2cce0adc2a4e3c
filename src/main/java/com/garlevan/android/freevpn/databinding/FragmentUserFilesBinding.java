/*
 * Holds typed references to seventeen child views of the fragment_user_files layout, plus its
 * ConstraintLayout root. Callers get an instance in one of two ways: one of the two inflate
 * overloads creates the view tree, or bind receives a tree that was inflated elsewhere. Both paths
 * end in bind, which looks up each id under the root. It builds the object only when all of them
 * are found. Every field is final and set once in the private constructor, so an instance keeps
 * pointing at the same views for its lifetime. A missing id ends binding with an exception, so no
 * partly filled object is ever returned.
 */
package com.garlevan.android.freevpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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

public final class FragmentUserFilesBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which ViewBinding requires. It is the same
   * object that was passed to bind, cast to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout backLayout;

  @NonNull
  public final ImageView backPathIcon;

  @NonNull
  public final TextView backPathText;

  @NonNull
  public final MaterialButton buttonAdd;

  @NonNull
  public final MaterialButton buttonDisconnect;

  @NonNull
  public final MaterialButton buttonNewDir;

  @NonNull
  public final LinearLayout buttonsLayout;

  @NonNull
  public final ImageButton cancelUploadButton;

  @NonNull
  public final LinearLayout pathLayout;

  @NonNull
  public final TextView pathText;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final LinearLayout state2;

  @NonNull
  public final SwipeRefreshLayout swipeContainer;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final ProgressBar totalProgressBar;

  @NonNull
  public final TextView uploadText;

  @NonNull
  public final LinearLayout uploadsLayout;

  /**
   * Private, so instances come only from bind after every lookup has succeeded. It stores the
   * references and performs no checks of its own.
   */
  private FragmentUserFilesBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout backLayout, @NonNull ImageView backPathIcon,
      @NonNull TextView backPathText, @NonNull MaterialButton buttonAdd,
      @NonNull MaterialButton buttonDisconnect, @NonNull MaterialButton buttonNewDir,
      @NonNull LinearLayout buttonsLayout, @NonNull ImageButton cancelUploadButton,
      @NonNull LinearLayout pathLayout, @NonNull TextView pathText,
      @NonNull RecyclerView recyclerView, @NonNull LinearLayout state2,
      @NonNull SwipeRefreshLayout swipeContainer, @NonNull TextView titleText,
      @NonNull ProgressBar totalProgressBar, @NonNull TextView uploadText,
      @NonNull LinearLayout uploadsLayout) {
    this.rootView = rootView;
    this.backLayout = backLayout;
    this.backPathIcon = backPathIcon;
    this.backPathText = backPathText;
    this.buttonAdd = buttonAdd;
    this.buttonDisconnect = buttonDisconnect;
    this.buttonNewDir = buttonNewDir;
    this.buttonsLayout = buttonsLayout;
    this.cancelUploadButton = cancelUploadButton;
    this.pathLayout = pathLayout;
    this.pathText = pathText;
    this.recyclerView = recyclerView;
    this.state2 = state2;
    this.swipeContainer = swipeContainer;
    this.titleText = titleText;
    this.totalProgressBar = totalProgressBar;
    this.uploadText = uploadText;
    this.uploadsLayout = uploadsLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is not
   * attached. The caller must add getRoot() to a view tree itself.
   */
  @NonNull
  public static FragmentUserFilesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentUserFilesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only so the inflater can build layout params for the root. Attaching is
    // left false here so the root is not added before bind has checked it, and the explicit
    // addView below does the attaching instead.
    View root = inflater.inflate(R.layout.fragment_user_files, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view whose subtree holds these ids, whether it was inflated here or elsewhere.
   * Lookups run in a fixed order and stop at the first id that is absent.
   */
  @NonNull
  public static FragmentUserFilesBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.backLayout;
      // findChildViewById searches the descendants of rootView for the id. Its result is cast to
      // the variable's type, so a view of another class under this id fails with
      // ClassCastException rather than returning null.
      LinearLayout backLayout = ViewBindings.findChildViewById(rootView, id);
      if (backLayout == null) {
        break missingId;
      }

      id = R.id.backPathIcon;
      ImageView backPathIcon = ViewBindings.findChildViewById(rootView, id);
      if (backPathIcon == null) {
        break missingId;
      }

      id = R.id.backPathText;
      TextView backPathText = ViewBindings.findChildViewById(rootView, id);
      if (backPathText == null) {
        break missingId;
      }

      id = R.id.buttonAdd;
      MaterialButton buttonAdd = ViewBindings.findChildViewById(rootView, id);
      if (buttonAdd == null) {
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

      id = R.id.buttonsLayout;
      LinearLayout buttonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonsLayout == null) {
        break missingId;
      }

      id = R.id.cancelUploadButton;
      ImageButton cancelUploadButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelUploadButton == null) {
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

      id = R.id.state2;
      LinearLayout state2 = ViewBindings.findChildViewById(rootView, id);
      if (state2 == null) {
        break missingId;
      }

      id = R.id.swipeContainer;
      SwipeRefreshLayout swipeContainer = ViewBindings.findChildViewById(rootView, id);
      if (swipeContainer == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.totalProgressBar;
      ProgressBar totalProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (totalProgressBar == null) {
        break missingId;
      }

      id = R.id.uploadText;
      TextView uploadText = ViewBindings.findChildViewById(rootView, id);
      if (uploadText == null) {
        break missingId;
      }

      id = R.id.uploadsLayout;
      LinearLayout uploadsLayout = ViewBindings.findChildViewById(rootView, id);
      if (uploadsLayout == null) {
        break missingId;
      }

      // The cast assumes the layout root is a ConstraintLayout. A root of any other class throws
      // ClassCastException here, even after all children were found.
      return new FragmentUserFilesBinding((ConstraintLayout) rootView, backLayout, backPathIcon,
          backPathText, buttonAdd, buttonDisconnect, buttonNewDir, buttonsLayout,
          cancelUploadButton, pathLayout, pathText, recyclerView, state2, swipeContainer, titleText,
          totalProgressBar, uploadText, uploadsLayout);
    }
    // id still holds the value assigned just before the failed lookup. For example, if
    // backPathText is absent, id equals R.id.backPathText and the message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
