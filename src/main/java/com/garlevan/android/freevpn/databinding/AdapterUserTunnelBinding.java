/*
 * Exposes the tunnel row layout R.layout.adapter_user_tunnel as typed fields: the LinearLayout
 * root and eight children. These are title and subtitle text, a checkbox, a rightButton, and a
 * share-count group made of a layout, a text and a plain View named shareCountRightPadding.
 * Instances are built only by bind, reached directly or from inflate. bind checks each child in a
 * fixed order and throws on the first absent one, so a returned binding always has every field
 * non-null.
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

public final class AdapterUserTunnelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout background;

  @NonNull
  public final ImageView checkbox;

  @NonNull
  public final ImageView rightButton;

  @NonNull
  public final LinearLayout shareCountLayout;

  /**
   * Typed as a plain View, so no widget-specific API is available on it without a cast.
   */
  @NonNull
  public final View shareCountRightPadding;

  @NonNull
  public final TextView shareCountText;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final TextView titleText;

  /**
   * Argument order follows field order, and bind passes the values by position, so adding a view
   * means updating the fields, this constructor and bind together.
   */
  private AdapterUserTunnelBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout background, @NonNull ImageView checkbox,
      @NonNull ImageView rightButton, @NonNull LinearLayout shareCountLayout,
      @NonNull View shareCountRightPadding, @NonNull TextView shareCountText,
      @NonNull TextView subtitleText, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.background = background;
    this.checkbox = checkbox;
    this.rightButton = rightButton;
    this.shareCountLayout = shareCountLayout;
    this.shareCountRightPadding = shareCountRightPadding;
    this.shareCountText = shareCountText;
    this.subtitleText = subtitleText;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AdapterUserTunnelBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflate with no parent; the caller must attach getRoot() itself if needed.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AdapterUserTunnelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here so the parent only supplies layout params. The explicit addView
    // below performs the attach, and only when asked.
    View root = inflater.inflate(R.layout.adapter_user_tunnel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AdapterUserTunnelBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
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

      id = R.id.rightButton;
      ImageView rightButton = ViewBindings.findChildViewById(rootView, id);
      if (rightButton == null) {
        break missingId;
      }

      // shareCountLayout, shareCountRightPadding and shareCountText are each required. A layout
      // that omits any of them makes bind throw instead of returning a partial binding.
      id = R.id.shareCountLayout;
      LinearLayout shareCountLayout = ViewBindings.findChildViewById(rootView, id);
      if (shareCountLayout == null) {
        break missingId;
      }

      id = R.id.shareCountRightPadding;
      View shareCountRightPadding = ViewBindings.findChildViewById(rootView, id);
      if (shareCountRightPadding == null) {
        break missingId;
      }

      id = R.id.shareCountText;
      TextView shareCountText = ViewBindings.findChildViewById(rootView, id);
      if (shareCountText == null) {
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

      return new AdapterUserTunnelBinding((LinearLayout) rootView, background, checkbox,
          rightButton, shareCountLayout, shareCountRightPadding, shareCountText, subtitleText,
          titleText);
    }
    // id names the first missing child. For example, if checkbox is found but rightButton is not,
    // the lookup stops there and the message carries the rightButton resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
