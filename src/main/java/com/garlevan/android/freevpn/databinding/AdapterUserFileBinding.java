/*
 * Binds the file row layout R.layout.adapter_user_file, exposing its root plus eight children:
 * title, size and date text, an icon, two image buttons and a progress bar. Callers go through
 * inflate, which creates the view tree and hands it to bind, or call bind on a view inflated
 * elsewhere. bind looks up each child by ID in a fixed order and fails fast with a
 * NullPointerException naming the first absent one. Every field of a returned binding is therefore
 * non-null.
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

public final class AdapterUserFileBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Unlike in AdapterAppBinding, background here is looked up as a child by R.id.background rather
   * than taken from the root.
   */
  @NonNull
  public final LinearLayout background;

  @NonNull
  public final TextView dateText;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final ImageView rightButton;

  @NonNull
  public final ImageView shareButton;

  @NonNull
  public final TextView sizeText;

  @NonNull
  public final TextView titleText;

  private AdapterUserFileBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout background,
      @NonNull TextView dateText, @NonNull ImageView icon, @NonNull ProgressBar progressBar,
      @NonNull ImageView rightButton, @NonNull ImageView shareButton, @NonNull TextView sizeText,
      @NonNull TextView titleText) {
    this.rootView = rootView;
    this.background = background;
    this.dateText = dateText;
    this.icon = icon;
    this.progressBar = progressBar;
    this.rightButton = rightButton;
    this.shareButton = shareButton;
    this.sizeText = sizeText;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AdapterUserFileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AdapterUserFileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so its layout params shape the root, while attaching is left to the
    // addView below. attachToParent true with a null parent throws there.
    View root = inflater.inflate(R.layout.adapter_user_file, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AdapterUserFileBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Lookup order is background, dateText, icon, progressBar, rightButton, shareButton,
      // sizeText, titleText. id is updated before each lookup so the error path knows which one
      // failed.
      id = R.id.background;
      LinearLayout background = ViewBindings.findChildViewById(rootView, id);
      if (background == null) {
        break missingId;
      }

      id = R.id.dateText;
      TextView dateText = ViewBindings.findChildViewById(rootView, id);
      if (dateText == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.rightButton;
      ImageView rightButton = ViewBindings.findChildViewById(rootView, id);
      if (rightButton == null) {
        break missingId;
      }

      id = R.id.shareButton;
      ImageView shareButton = ViewBindings.findChildViewById(rootView, id);
      if (shareButton == null) {
        break missingId;
      }

      id = R.id.sizeText;
      TextView sizeText = ViewBindings.findChildViewById(rootView, id);
      if (sizeText == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // Reached only when all eight lookups returned non-null. The root cast is the last step and
      // throws ClassCastException if the layout's root is not a LinearLayout.
      return new AdapterUserFileBinding((LinearLayout) rootView, background, dateText, icon,
          progressBar, rightButton, shareButton, sizeText, titleText);
    }
    // getResourceName turns the numeric ID into a package:type/entry name. For example, a missing
    // sizeText gives a message ending in id/sizeText.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
