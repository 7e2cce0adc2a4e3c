/*
 * Gives typed access to the log row layout R.layout.adapter_log: its LinearLayout root and the
 * TextViews dateText, messageText and tagText. Both inflate overloads end in bind, which resolves
 * the children by ID. It either returns a binding with all three non-null or throws an exception
 * naming the absent one.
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

public final class AdapterLogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView dateText;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final TextView tagText;

  private AdapterLogBinding(@NonNull LinearLayout rootView, @NonNull TextView dateText,
      @NonNull TextView messageText, @NonNull TextView tagText) {
    this.rootView = rootView;
    this.dateText = dateText;
    this.messageText = messageText;
    this.tagText = tagText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AdapterLogBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is left
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AdapterLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.adapter_log, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AdapterLogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Children are looked up in field order dateText, messageText, tagText. The first null stops
      // the search and skips the construction below.
      id = R.id.dateText;
      TextView dateText = ViewBindings.findChildViewById(rootView, id);
      if (dateText == null) {
        break missingId;
      }

      id = R.id.messageText;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      id = R.id.tagText;
      TextView tagText = ViewBindings.findChildViewById(rootView, id);
      if (tagText == null) {
        break missingId;
      }

      // The root is cast only here, after all lookups succeed. A non-LinearLayout root with every
      // child present therefore fails with ClassCastException rather than with the missing-ID
      // error.
      return new AdapterLogBinding((LinearLayout) rootView, dateText, messageText, tagText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
