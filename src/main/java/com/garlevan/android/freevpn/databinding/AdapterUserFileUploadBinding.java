/*
 * Holds typed references into the upload row layout R.layout.adapter_user_file_upload: the root, a
 * background container, a checkbox image, title and subtitle text, and a progress bar named
 * uploadBar. inflate builds the view tree and delegates to bind. bind resolves the five children
 * by ID and returns a binding only when all are present; otherwise it throws a
 * NullPointerException that names the missing ID.
 */
package com.garlevan.android.freevpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garlevan.android.freevpn.R;

public final class AdapterUserFileUploadBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout background;

  @NonNull
  public final ImageView checkbox;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final ProgressBar uploadBar;

  /**
   * Private, so instances come only from bind, which has already checked every child argument for
   * null.
   */
  private AdapterUserFileUploadBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout background, @NonNull ImageView checkbox,
      @NonNull TextView subtitleText, @NonNull TextView titleText,
      @NonNull ProgressBar uploadBar) {
    this.rootView = rootView;
    this.background = background;
    this.checkbox = checkbox;
    this.subtitleText = subtitleText;
    this.titleText = titleText;
    this.uploadBar = uploadBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AdapterUserFileUploadBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience overload with no parent, so the inflated root is detached and has no
    // container-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AdapterUserFileUploadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.adapter_user_file_upload, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AdapterUserFileUploadBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Breaking out of this labeled block is the single failure path. Falling through to the return
    // means each child was found.
    missingId: {
      id = R.id.background;
      LinearLayout background = ViewBindings.findChildViewById(rootView, id);
      if (background == null) {
        break missingId;
      }

      id = R.id.checkbox;
      ImageView checkbox = ViewBindings.findChildViewById(rootView, id);
      if (checkbox == null) {
        break missingId;
      }

      id = R.id.subtitleText;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // uploadBar is the last lookup. When several children are missing, the error reports the
      // earliest one in this order, not uploadBar.
      id = R.id.uploadBar;
      ProgressBar uploadBar = ViewBindings.findChildViewById(rootView, id);
      if (uploadBar == null) {
        break missingId;
      }

      return new AdapterUserFileUploadBinding((LinearLayout) rootView, background, checkbox,
          subtitleText, titleText, uploadBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
