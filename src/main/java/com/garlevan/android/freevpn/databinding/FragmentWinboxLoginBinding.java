/*
 * Collects the thirteen required views of fragment_winbox_login under its ConstraintLayout root
 * and fails fast when the layout lacks one. Both inflate methods lead into bind, the only place a
 * binding is created. bind resolves each id beneath the root, stops at the first absent one and
 * turns that id into a resource name for a NullPointerException. After construction the binding
 * only hands out the views it was given.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.garlevan.android.freevpn.R;

/**
 * Binding for the fragment_winbox_login layout. Every field is non-null once bind returns.
 */
public final class FragmentWinboxLoginBinding implements ViewBinding {
  /**
   * Not public; callers reach the root through getRoot, which returns it as a ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextInputEditText addressText;

  @NonNull
  public final MaterialButton buttonCancel;

  @NonNull
  public final MaterialButton buttonConnect;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final LinearLayout errorView;

  @NonNull
  public final TextInputEditText loginText;

  @NonNull
  public final TextInputEditText passwordText;

  @NonNull
  public final MaterialSwitch rememberSwitch;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextInputLayout textInputLayoutAddress;

  @NonNull
  public final TextInputLayout textInputLayoutPassword;

  @NonNull
  public final TextInputLayout textInputLayoutUsername;

  @NonNull
  public final TextView titleText;

  /**
   * Private, so bind is the only path in, and every argument has already been checked for null.
   */
  private FragmentWinboxLoginBinding(@NonNull ConstraintLayout rootView, @NonNull TextInputEditText addressText, @NonNull MaterialButton buttonCancel, @NonNull MaterialButton buttonConnect, @NonNull TextView errorText, @NonNull LinearLayout errorView, @NonNull TextInputEditText loginText, @NonNull TextInputEditText passwordText, @NonNull MaterialSwitch rememberSwitch, @NonNull TextView statusText, @NonNull TextInputLayout textInputLayoutAddress, @NonNull TextInputLayout textInputLayoutPassword, @NonNull TextInputLayout textInputLayoutUsername, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.addressText = addressText;
    this.buttonCancel = buttonCancel;
    this.buttonConnect = buttonConnect;
    this.errorText = errorText;
    this.errorView = errorView;
    this.loginText = loginText;
    this.passwordText = passwordText;
    this.rememberSwitch = rememberSwitch;
    this.statusText = statusText;
    this.textInputLayoutAddress = textInputLayoutAddress;
    this.textInputLayoutPassword = textInputLayoutPassword;
    this.textInputLayoutUsername = textInputLayoutUsername;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWinboxLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as calling the three-argument form with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWinboxLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching, and parent, when given, only supplies
    // layout params. The explicit addView below attaches the view when asked, which a null parent
    // cannot do.
    View root = inflater.inflate(R.layout.fragment_winbox_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs on the view whether or not it was attached, so the same lookups apply in both
    // cases.
    return bind(root);
  }

  @NonNull
  public static FragmentWinboxLoginBinding bind(@NonNull View rootView) {
    // Reassigned before every lookup, so it always holds the id of the last view searched.
    int id;
    // A labelled block: a break leaves it and falls through to the throw, skipping the return.
    missingId: {
      // Order matters only for the error. With addressText present but buttonCancel missing, id is
      // R.id.buttonCancel when the block is left, and no later view is checked.
      id = R.id.addressText;
      TextInputEditText addressText = ViewBindings.findChildViewById(rootView, id);
      if (addressText == null) {
        break missingId;
      }

      id = R.id.buttonCancel;
      MaterialButton buttonCancel = ViewBindings.findChildViewById(rootView, id);
      if (buttonCancel == null) {
        break missingId;
      }

      id = R.id.buttonConnect;
      MaterialButton buttonConnect = ViewBindings.findChildViewById(rootView, id);
      if (buttonConnect == null) {
        break missingId;
      }

      id = R.id.errorText;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.errorView;
      LinearLayout errorView = ViewBindings.findChildViewById(rootView, id);
      if (errorView == null) {
        break missingId;
      }

      id = R.id.loginText;
      TextInputEditText loginText = ViewBindings.findChildViewById(rootView, id);
      if (loginText == null) {
        break missingId;
      }

      id = R.id.passwordText;
      TextInputEditText passwordText = ViewBindings.findChildViewById(rootView, id);
      if (passwordText == null) {
        break missingId;
      }

      id = R.id.rememberSwitch;
      MaterialSwitch rememberSwitch = ViewBindings.findChildViewById(rootView, id);
      if (rememberSwitch == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.textInputLayoutAddress;
      TextInputLayout textInputLayoutAddress = ViewBindings.findChildViewById(rootView, id);
      if (textInputLayoutAddress == null) {
        break missingId;
      }

      id = R.id.textInputLayoutPassword;
      TextInputLayout textInputLayoutPassword = ViewBindings.findChildViewById(rootView, id);
      if (textInputLayoutPassword == null) {
        break missingId;
      }

      id = R.id.textInputLayoutUsername;
      TextInputLayout textInputLayoutUsername = ViewBindings.findChildViewById(rootView, id);
      if (textInputLayoutUsername == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups have succeeded; the cast requires the root itself
      // to be a ConstraintLayout.
      return new FragmentWinboxLoginBinding((ConstraintLayout) rootView, addressText, buttonCancel, buttonConnect, errorText, errorView, loginText, passwordText, rememberSwitch, statusText, textInputLayoutAddress, textInputLayoutPassword, textInputLayoutUsername, titleText);
    }
    // The message carries the resource name rather than the raw integer id, so the missing entry
    // can be read directly.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
