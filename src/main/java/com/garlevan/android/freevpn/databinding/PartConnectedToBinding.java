/*
 * Binds the part_connected_to layout, which has a LinearLayout root, to its two TextViews
 * routerIpText and textView6. inflate builds the tree and passes the root to bind. bind finds both
 * views under it in order and throws a NullPointerException naming the first one missing. Only
 * then does the private constructor store the references, so getRoot and both fields point into
 * the same tree.
 */
package com.garlevan.android.freevpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garlevan.android.freevpn.R;

public final class PartConnectedToBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView routerIpText;

  @NonNull
  public final TextView textView6;

  /**
   * Both parameters are TextView, so the call in bind must keep this order. If the two were
   * swapped, each field would silently hold the other's view.
   */
  private PartConnectedToBinding(@NonNull LinearLayout rootView, @NonNull TextView routerIpText,
      @NonNull TextView textView6) {
    this.rootView = rootView;
    this.routerIpText = routerIpText;
    this.textView6 = textView6;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PartConnectedToBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PartConnectedToBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the LinearLayout root is returned, not parent. A true
    // attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.part_connected_to, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PartConnectedToBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; on a miss, id holds the missing one.
    int id;
    // If routerIpText is present and textView6 is absent, control breaks out with id equal to
    // R.id.textView6, and the message ends with that ID's resource name.
    missingId: {
      id = R.id.routerIpText;
      TextView routerIpText = ViewBindings.findChildViewById(rootView, id);
      if (routerIpText == null) {
        break missingId;
      }

      id = R.id.textView6;
      TextView textView6 = ViewBindings.findChildViewById(rootView, id);
      if (textView6 == null) {
        break missingId;
      }

      return new PartConnectedToBinding((LinearLayout) rootView, routerIpText, textView6);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
