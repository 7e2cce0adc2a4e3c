/*
 * Wraps the row layout R.layout.adapter_app so callers get its root and three child views as typed
 * final fields instead of repeated lookups. Callers either inflate the layout, which passes the
 * new root to bind, or call bind directly on an existing view. bind checks every required child
 * and throws if one is absent, so a returned instance always holds non-null views.
 */
package com.garlevan.android.freevpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garlevan.android.freevpn.R;

public final class AdapterAppBinding implements ViewBinding {
  /**
   * Same object as background: bind casts the one root view into both fields.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout background;

  @NonNull
  public final ImageView checkbox;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final TextView titleText;

  private AdapterAppBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout background,
      @NonNull ImageView checkbox, @NonNull ImageView imageView, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.background = background;
    this.checkbox = checkbox;
    this.imageView = imageView;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AdapterAppBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with parent so the parent's layout params apply to the root, but never lets the
   * inflater attach it. Attaching happens here through addView, and only when attachToParent is
   * true, so parent must be non-null in that case.
   */
  @NonNull
  public static AdapterAppBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.adapter_app, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AdapterAppBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // The root itself serves as background, so no ID lookup is done for it. A root that is not a
      // LinearLayout fails here with ClassCastException, before any child is checked.
      LinearLayout background = (LinearLayout) rootView;

      id = R.id.checkbox;
      ImageView checkbox = ViewBindings.findChildViewById(rootView, id);
      if (checkbox == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      return new AdapterAppBinding((LinearLayout) rootView, background, checkbox, imageView,
          titleText);
    }
    // id still holds the last ID tried, so the message names the first missing child in lookup
    // order. For example, with checkbox found and imageView absent, it names the imageView ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
