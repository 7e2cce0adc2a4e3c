/*
 * Resolves the eighteen required views of dialog_file_share beneath a LinearLayout root and stores
 * them in final fields. A binding is created through inflate, which builds the tree and optionally
 * adds it to a parent, and then through bind, which looks the ids up one at a time in alphabetical
 * order. Any absent id ends the lookups and becomes a NullPointerException naming that id's
 * resource, so no binding with a missing view can exist.
 */
package com.garlevan.android.freevpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.garlevan.android.freevpn.R;

/**
 * Binding for the dialog_file_share layout. Every field is non-null once bind returns.
 */
public final class DialogFileShareBinding implements ViewBinding {
  /**
   * Held privately and exposed through getRoot; it is the view that was passed to bind.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The public fields below are assigned once in the constructor and never change afterwards.
   */
  @NonNull
  public final MaterialButton buttonClose;

  @NonNull
  public final MaterialButton buttonDelete;

  @NonNull
  public final MaterialButton buttonSave;

  @NonNull
  public final MaterialSwitch canUploadSwitch;

  @NonNull
  public final TextView changedText;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final LinearLayout errorView;

  @NonNull
  public final TextView expireDate;

  @NonNull
  public final LinearLayout expireLayout;

  @NonNull
  public final LinearLayout expireRoLayout;

  @NonNull
  public final MaterialAutoCompleteTextView expireSpinner;

  @NonNull
  public final TextInputLayout expireSpinnerLayout;

  @NonNull
  public final LinearLayout inputFields;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextInputLayout textInputLayoutUrl;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextInputEditText urlText;

  /**
   * Only bind calls this, after every lookup has succeeded, so none of the arguments can be null.
   */
  private DialogFileShareBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton buttonClose, @NonNull MaterialButton buttonDelete, @NonNull MaterialButton buttonSave, @NonNull MaterialSwitch canUploadSwitch, @NonNull TextView changedText, @NonNull TextView errorText, @NonNull LinearLayout errorView, @NonNull TextView expireDate, @NonNull LinearLayout expireLayout, @NonNull LinearLayout expireRoLayout, @NonNull MaterialAutoCompleteTextView expireSpinner, @NonNull TextInputLayout expireSpinnerLayout, @NonNull LinearLayout inputFields, @NonNull TextView messageText, @NonNull ProgressBar progressBar, @NonNull TextInputLayout textInputLayoutUrl, @NonNull TextView titleText, @NonNull TextInputEditText urlText) {
    this.rootView = rootView;
    this.buttonClose = buttonClose;
    this.buttonDelete = buttonDelete;
    this.buttonSave = buttonSave;
    this.canUploadSwitch = canUploadSwitch;
    this.changedText = changedText;
    this.errorText = errorText;
    this.errorView = errorView;
    this.expireDate = expireDate;
    this.expireLayout = expireLayout;
    this.expireRoLayout = expireRoLayout;
    this.expireSpinner = expireSpinner;
    this.expireSpinnerLayout = expireSpinnerLayout;
    this.inputFields = inputFields;
    this.messageText = messageText;
    this.progressBar = progressBar;
    this.textInputLayoutUrl = textInputLayoutUrl;
    this.titleText = titleText;
    this.urlText = urlText;
  }

  /**
   * Returns the stored LinearLayout, the same object that bind received.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFileShareBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's own layout attributes are not turned into layout
    // params and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFileShareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, and parent only informs the layout params. Attaching is
    // done by addView instead, so a true attachToParent requires a non-null parent.
    View root = inflater.inflate(R.layout.dialog_file_share, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs the same checks whether or not the view was added to parent.
    return bind(root);
  }

  @NonNull
  public static DialogFileShareBinding bind(@NonNull View rootView) {
    // Declared outside the block so the throw after it can read the id that failed.
    int id;
    // A labelled block: each break jumps past the return to the throw, so only a full set of
    // eighteen views builds a binding.
    missingId: {
      id = R.id.buttonClose;
      // findChildViewById searches the views beneath rootView for the id and yields null when none
      // matches.
      MaterialButton buttonClose = ViewBindings.findChildViewById(rootView, id);
      if (buttonClose == null) {
        break missingId;
      }

      // Example: with buttonClose found but buttonDelete absent, id equals R.id.buttonDelete at
      // the break. buttonSave and the later views are never searched, and the message names
      // buttonDelete's resource.
      id = R.id.buttonDelete;
      MaterialButton buttonDelete = ViewBindings.findChildViewById(rootView, id);
      if (buttonDelete == null) {
        break missingId;
      }

      id = R.id.buttonSave;
      MaterialButton buttonSave = ViewBindings.findChildViewById(rootView, id);
      if (buttonSave == null) {
        break missingId;
      }

      id = R.id.canUploadSwitch;
      MaterialSwitch canUploadSwitch = ViewBindings.findChildViewById(rootView, id);
      if (canUploadSwitch == null) {
        break missingId;
      }

      id = R.id.changedText;
      TextView changedText = ViewBindings.findChildViewById(rootView, id);
      if (changedText == null) {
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

      id = R.id.expireDate;
      TextView expireDate = ViewBindings.findChildViewById(rootView, id);
      if (expireDate == null) {
        break missingId;
      }

      id = R.id.expireLayout;
      LinearLayout expireLayout = ViewBindings.findChildViewById(rootView, id);
      if (expireLayout == null) {
        break missingId;
      }

      id = R.id.expireRoLayout;
      LinearLayout expireRoLayout = ViewBindings.findChildViewById(rootView, id);
      if (expireRoLayout == null) {
        break missingId;
      }

      id = R.id.expireSpinner;
      MaterialAutoCompleteTextView expireSpinner = ViewBindings.findChildViewById(rootView, id);
      if (expireSpinner == null) {
        break missingId;
      }

      id = R.id.expireSpinnerLayout;
      TextInputLayout expireSpinnerLayout = ViewBindings.findChildViewById(rootView, id);
      if (expireSpinnerLayout == null) {
        break missingId;
      }

      id = R.id.inputFields;
      LinearLayout inputFields = ViewBindings.findChildViewById(rootView, id);
      if (inputFields == null) {
        break missingId;
      }

      id = R.id.messageText;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.textInputLayoutUrl;
      TextInputLayout textInputLayoutUrl = ViewBindings.findChildViewById(rootView, id);
      if (textInputLayoutUrl == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // This is the last lookup, so reaching its check means the seventeen views before it were
      // all found.
      id = R.id.urlText;
      TextInputEditText urlText = ViewBindings.findChildViewById(rootView, id);
      if (urlText == null) {
        break missingId;
      }

      // The cast needs the root itself to be a LinearLayout. Any other root type fails with
      // ClassCastException even after all the lookups have succeeded.
      return new DialogFileShareBinding((LinearLayout) rootView, buttonClose, buttonDelete, buttonSave, canUploadSwitch, changedText, errorText, errorView, expireDate, expireLayout, expireRoLayout, expireSpinner, expireSpinnerLayout, inputFields, messageText, progressBar, textInputLayoutUrl, titleText, urlText);
    }
    // getResourceName turns the numeric id into its package:type/entry name for a readable
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
