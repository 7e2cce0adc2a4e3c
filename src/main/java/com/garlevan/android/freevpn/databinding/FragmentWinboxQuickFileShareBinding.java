/*
 * Ties the fragment_winbox_quick_file_share layout to typed references for its named views.
 * inflate builds the view tree and hands its root to bind, or a caller can call bind on a tree it
 * already has. bind finds each required view under the root and passes them all to the private
 * constructor. Every field then points into the one tree returned by getRoot, so views are neither
 * copied nor rebuilt. A required view that cannot be found stops construction with an exception,
 * so an existing instance never holds a null field.
 */
package com.garlevan.android.freevpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.garlevan.android.freevpn.R;

/**
 * Holds references only. With the constructor private, bind is the only way to get an instance,
 * and it has checked every reference, so callers can use the public fields without null checks.
 */
public final class FragmentWinboxQuickFileShareBinding implements ViewBinding {
  /**
   * This is the same object passed to bind, cast to ConstraintLayout, and it is what getRoot
   * returns.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton buttonCreate;

  @NonNull
  public final MaterialButton buttonDisconnect;

  @NonNull
  public final LinearLayout buttonsLayout;

  @NonNull
  public final LinearLayout changesLayout;

  @NonNull
  public final ImageView copyButton;

  @NonNull
  public final ImageView errorImage;

  @NonNull
  public final TextView errorText1;

  @NonNull
  public final TextView errorText2;

  @NonNull
  public final TextView errorText3;

  @NonNull
  public final TextView errorText4;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final LinearLayout s2PeerCreate;

  @NonNull
  public final LinearLayout s2VpnEnable;

  @NonNull
  public final LinearLayout state1;

  @NonNull
  public final ScrollView state2;

  @NonNull
  public final LinearLayout stateErr;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView statusText2;

  @NonNull
  public final TextView statusText4;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final ImageView topImage;

  @NonNull
  public final TextInputEditText tunnelNameText;

  /**
   * Parameters are positional, so the call at the end of bind must list the views in this same
   * order. Nine of them are TextView, so a swapped pair would still compile and put the wrong view
   * in a field.
   */
  private FragmentWinboxQuickFileShareBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton buttonCreate, @NonNull MaterialButton buttonDisconnect,
      @NonNull LinearLayout buttonsLayout, @NonNull LinearLayout changesLayout,
      @NonNull ImageView copyButton, @NonNull ImageView errorImage, @NonNull TextView errorText1,
      @NonNull TextView errorText2, @NonNull TextView errorText3, @NonNull TextView errorText4,
      @NonNull ProgressBar progressBar, @NonNull LinearLayout s2PeerCreate,
      @NonNull LinearLayout s2VpnEnable, @NonNull LinearLayout state1, @NonNull ScrollView state2,
      @NonNull LinearLayout stateErr, @NonNull TextView statusText, @NonNull TextView statusText2,
      @NonNull TextView statusText4, @NonNull TextView subtitleText, @NonNull TextView titleText,
      @NonNull ImageView topImage, @NonNull TextInputEditText tunnelNameText) {
    this.rootView = rootView;
    this.buttonCreate = buttonCreate;
    this.buttonDisconnect = buttonDisconnect;
    this.buttonsLayout = buttonsLayout;
    this.changesLayout = changesLayout;
    this.copyButton = copyButton;
    this.errorImage = errorImage;
    this.errorText1 = errorText1;
    this.errorText2 = errorText2;
    this.errorText3 = errorText3;
    this.errorText4 = errorText4;
    this.progressBar = progressBar;
    this.s2PeerCreate = s2PeerCreate;
    this.s2VpnEnable = s2VpnEnable;
    this.state1 = state1;
    this.state2 = state2;
    this.stateErr = stateErr;
    this.statusText = statusText;
    this.statusText2 = statusText2;
    this.statusText4 = statusText4;
    this.subtitleText = subtitleText;
    this.titleText = titleText;
    this.topImage = topImage;
    this.tunnelNameText = tunnelNameText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the stored root rather than a new view, so repeated calls give the same instance.
    return rootView;
  }

  /**
   * With a null parent, the inflater creates no layout params for the root, and the caller must
   * attach the root itself.
   */
  @NonNull
  public static FragmentWinboxQuickFileShareBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWinboxQuickFileShareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false even when attaching. The parent is passed only so the root gets
    // layout params that fit it. A true value would make inflate return the parent instead of the
    // layout's own root, which bind needs to cast.
    View root = inflater.inflate(R.layout.fragment_winbox_quick_file_share, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the attach, so if a view is missing, the root is already in parent when the
    // exception is thrown.
    return bind(root);
  }

  /**
   * rootView must be a ConstraintLayout, or the cast in the final return throws
   * ClassCastException. Each view found by ID must match its field's type, or the assignment from
   * the generic lookup throws ClassCastException.
   */
  @NonNull
  public static FragmentWinboxQuickFileShareBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; on a miss, id holds the missing one.
    int id;
    // The labeled block lets each of the twenty-three failed checks break to one shared error path
    // below, instead of repeating the throw each time.
    missingId: {
      // Lookups run in this fixed order and stop at the first miss, so only one view is named. For
      // example, with buttonDisconnect and copyButton both absent, the error names
      // buttonDisconnect.
      id = R.id.buttonCreate;
      MaterialButton buttonCreate = ViewBindings.findChildViewById(rootView, id);
      if (buttonCreate == null) {
        break missingId;
      }

      id = R.id.buttonDisconnect;
      MaterialButton buttonDisconnect = ViewBindings.findChildViewById(rootView, id);
      if (buttonDisconnect == null) {
        break missingId;
      }

      id = R.id.buttonsLayout;
      LinearLayout buttonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonsLayout == null) {
        break missingId;
      }

      id = R.id.changesLayout;
      LinearLayout changesLayout = ViewBindings.findChildViewById(rootView, id);
      if (changesLayout == null) {
        break missingId;
      }

      id = R.id.copyButton;
      ImageView copyButton = ViewBindings.findChildViewById(rootView, id);
      if (copyButton == null) {
        break missingId;
      }

      id = R.id.errorImage;
      ImageView errorImage = ViewBindings.findChildViewById(rootView, id);
      if (errorImage == null) {
        break missingId;
      }

      id = R.id.errorText1;
      TextView errorText1 = ViewBindings.findChildViewById(rootView, id);
      if (errorText1 == null) {
        break missingId;
      }

      id = R.id.errorText2;
      TextView errorText2 = ViewBindings.findChildViewById(rootView, id);
      if (errorText2 == null) {
        break missingId;
      }

      id = R.id.errorText3;
      TextView errorText3 = ViewBindings.findChildViewById(rootView, id);
      if (errorText3 == null) {
        break missingId;
      }

      id = R.id.errorText4;
      TextView errorText4 = ViewBindings.findChildViewById(rootView, id);
      if (errorText4 == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // The layout must declare the ID s2_peerCreate, spelled as here, even though the field is
      // s2PeerCreate.
      id = R.id.s2_peerCreate;
      LinearLayout s2PeerCreate = ViewBindings.findChildViewById(rootView, id);
      if (s2PeerCreate == null) {
        break missingId;
      }

      id = R.id.s2_vpnEnable;
      LinearLayout s2VpnEnable = ViewBindings.findChildViewById(rootView, id);
      if (s2VpnEnable == null) {
        break missingId;
      }

      id = R.id.state1;
      LinearLayout state1 = ViewBindings.findChildViewById(rootView, id);
      if (state1 == null) {
        break missingId;
      }

      id = R.id.state2;
      ScrollView state2 = ViewBindings.findChildViewById(rootView, id);
      if (state2 == null) {
        break missingId;
      }

      id = R.id.stateErr;
      LinearLayout stateErr = ViewBindings.findChildViewById(rootView, id);
      if (stateErr == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.statusText2;
      TextView statusText2 = ViewBindings.findChildViewById(rootView, id);
      if (statusText2 == null) {
        break missingId;
      }

      id = R.id.statusText4;
      TextView statusText4 = ViewBindings.findChildViewById(rootView, id);
      if (statusText4 == null) {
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

      id = R.id.topImage;
      ImageView topImage = ViewBindings.findChildViewById(rootView, id);
      if (topImage == null) {
        break missingId;
      }

      id = R.id.tunnelNameText;
      TextInputEditText tunnelNameText = ViewBindings.findChildViewById(rootView, id);
      if (tunnelNameText == null) {
        break missingId;
      }

      // Control reaches this line only when all twenty-three lookups returned non-null views.
      return new FragmentWinboxQuickFileShareBinding((ConstraintLayout) rootView, buttonCreate,
          buttonDisconnect, buttonsLayout, changesLayout, copyButton, errorImage, errorText1,
          errorText2, errorText3, errorText4, progressBar, s2PeerCreate, s2VpnEnable, state1,
          state2, stateErr, statusText, statusText2, statusText4, subtitleText, titleText, topImage,
          tunnelNameText);
    }
    // Control reaches this line only through a break, with id still set to the failed lookup.
    // getResourceName turns id into a name in package:type/entry form, for example one ending in
    // id/buttonDisconnect.
    String missingId = rootView.getResources().getResourceName(id);
    // The message is the prefix plus that name. No partly filled binding is ever returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
