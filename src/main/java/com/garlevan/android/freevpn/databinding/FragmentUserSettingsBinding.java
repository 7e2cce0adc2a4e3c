/*
 * Holds typed references to twenty-seven child views of the fragment_user_settings layout, plus
 * its ConstraintLayout root: seven MaterialSwitch toggles, two MaterialButtons, and the layouts,
 * texts and separator views around them. The two inflate overloads create the view tree and then
 * call bind; bind can also be called directly on a tree inflated elsewhere. bind looks up every id
 * in a fixed order and constructs the object only if all of them exist, so a caller never receives
 * a binding with an absent view. Apart from holding the root and the references, the class keeps
 * no state. Reading or changing switch states and attaching listeners is left to whoever owns the
 * binding.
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
import com.garlevan.android.freevpn.R;

public final class FragmentUserSettingsBinding implements ViewBinding {
  /**
   * Private and returned by getRoot. It is the view given to bind, so calling getRoot on a binding
   * returns that same root.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout advancedStatsLayout;

  /**
   * Only a reference to the switch is held. The binding does not read, store or restore its
   * checked state.
   */
  @NonNull
  public final MaterialSwitch advancedStatsSwitch;

  @NonNull
  public final TextView appVersionText;

  @NonNull
  public final LinearLayout autoConnectLayout;

  /**
   * Declared as plain View, like bypassSep, ipv6sep, logsSep and zombieModeSep. Only View members
   * are available on it without a cast, and bind accepts a view of any class under these ids.
   */
  @NonNull
  public final View autoConnectSep;

  @NonNull
  public final MaterialSwitch autoConnectSwitch;

  /**
   * Holds the view found under R.id.azombieModeLayout; like every field here, its name matches the
   * id it was looked up by.
   */
  @NonNull
  public final LinearLayout azombieModeLayout;

  @NonNull
  public final MaterialButton buttonCancel;

  @NonNull
  public final MaterialButton buttonSave;

  @NonNull
  public final LinearLayout buttonsLayout;

  @NonNull
  public final LinearLayout bypassLayout;

  @NonNull
  public final View bypassSep;

  @NonNull
  public final MaterialSwitch bypassSwitch;

  @NonNull
  public final MaterialSwitch dlogSwitch;

  @NonNull
  public final LinearLayout holePunchLayout;

  @NonNull
  public final MaterialSwitch holePunchSwitch;

  @NonNull
  public final LinearLayout ipv6Layout;

  @NonNull
  public final View ipv6sep;

  @NonNull
  public final MaterialSwitch ipv6switch;

  @NonNull
  public final LinearLayout linearLayout5;

  @NonNull
  public final LinearLayout logsLayout;

  @NonNull
  public final View logsSep;

  @NonNull
  public final TextView logsText;

  @NonNull
  public final TextView titleText;

  /**
   * Holds the view found under R.id.verstionLayout. The id used by bind has the same spelling as
   * this field.
   */
  @NonNull
  public final LinearLayout verstionLayout;

  @NonNull
  public final View zombieModeSep;

  @NonNull
  public final MaterialSwitch zombieSwitch;

  /**
   * Private, so bind is the only route to an instance and every argument has already been checked
   * for null. The parameter order must match the argument order in bind's constructor call
   * exactly, since many parameters share a type and a swap would still compile.
   */
  private FragmentUserSettingsBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout advancedStatsLayout, @NonNull MaterialSwitch advancedStatsSwitch,
      @NonNull TextView appVersionText, @NonNull LinearLayout autoConnectLayout,
      @NonNull View autoConnectSep, @NonNull MaterialSwitch autoConnectSwitch,
      @NonNull LinearLayout azombieModeLayout, @NonNull MaterialButton buttonCancel,
      @NonNull MaterialButton buttonSave, @NonNull LinearLayout buttonsLayout,
      @NonNull LinearLayout bypassLayout, @NonNull View bypassSep,
      @NonNull MaterialSwitch bypassSwitch, @NonNull MaterialSwitch dlogSwitch,
      @NonNull LinearLayout holePunchLayout, @NonNull MaterialSwitch holePunchSwitch,
      @NonNull LinearLayout ipv6Layout, @NonNull View ipv6sep,
      @NonNull MaterialSwitch ipv6switch, @NonNull LinearLayout linearLayout5,
      @NonNull LinearLayout logsLayout, @NonNull View logsSep, @NonNull TextView logsText,
      @NonNull TextView titleText, @NonNull LinearLayout verstionLayout,
      @NonNull View zombieModeSep, @NonNull MaterialSwitch zombieSwitch) {
    this.rootView = rootView;
    this.advancedStatsLayout = advancedStatsLayout;
    this.advancedStatsSwitch = advancedStatsSwitch;
    this.appVersionText = appVersionText;
    this.autoConnectLayout = autoConnectLayout;
    this.autoConnectSep = autoConnectSep;
    this.autoConnectSwitch = autoConnectSwitch;
    this.azombieModeLayout = azombieModeLayout;
    this.buttonCancel = buttonCancel;
    this.buttonSave = buttonSave;
    this.buttonsLayout = buttonsLayout;
    this.bypassLayout = bypassLayout;
    this.bypassSep = bypassSep;
    this.bypassSwitch = bypassSwitch;
    this.dlogSwitch = dlogSwitch;
    this.holePunchLayout = holePunchLayout;
    this.holePunchSwitch = holePunchSwitch;
    this.ipv6Layout = ipv6Layout;
    this.ipv6sep = ipv6sep;
    this.ipv6switch = ipv6switch;
    this.linearLayout5 = linearLayout5;
    this.logsLayout = logsLayout;
    this.logsSep = logsSep;
    this.logsText = logsText;
    this.titleText = titleText;
    this.verstionLayout = verstionLayout;
    this.zombieModeSep = zombieModeSep;
    this.zombieSwitch = zombieSwitch;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent and without attaching. The returned root has no container layout
   * params until the caller adds it somewhere.
   */
  @NonNull
  public static FragmentUserSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentUserSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params to the inflater. Attachment happens below and only on
    // request, so bind always runs on a root that this method created.
    View root = inflater.inflate(R.layout.fragment_user_settings, parent, false);
    // A true attachToParent needs a non-null parent, because addView is called on it without a
    // check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Any view works as long as its subtree contains all twenty-seven ids and its own class is
   * ConstraintLayout. The order of the lookups decides which id is reported when several are
   * missing.
   */
  @NonNull
  public static FragmentUserSettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.advancedStatsLayout;
      // findChildViewById looks the id up among rootView's descendants. If a view exists there but
      // has a different class, the cast to the variable's type throws ClassCastException instead
      // of reaching the null check.
      LinearLayout advancedStatsLayout = ViewBindings.findChildViewById(rootView, id);
      if (advancedStatsLayout == null) {
        break missingId;
      }

      id = R.id.advancedStatsSwitch;
      MaterialSwitch advancedStatsSwitch = ViewBindings.findChildViewById(rootView, id);
      if (advancedStatsSwitch == null) {
        break missingId;
      }

      id = R.id.appVersionText;
      TextView appVersionText = ViewBindings.findChildViewById(rootView, id);
      if (appVersionText == null) {
        break missingId;
      }

      id = R.id.autoConnectLayout;
      LinearLayout autoConnectLayout = ViewBindings.findChildViewById(rootView, id);
      if (autoConnectLayout == null) {
        break missingId;
      }

      id = R.id.autoConnectSep;
      // Because this variable is a plain View, a view of any class under autoConnectSep passes.
      // Only a missing id stops binding here.
      View autoConnectSep = ViewBindings.findChildViewById(rootView, id);
      if (autoConnectSep == null) {
        break missingId;
      }

      id = R.id.autoConnectSwitch;
      MaterialSwitch autoConnectSwitch = ViewBindings.findChildViewById(rootView, id);
      if (autoConnectSwitch == null) {
        break missingId;
      }

      id = R.id.azombieModeLayout;
      LinearLayout azombieModeLayout = ViewBindings.findChildViewById(rootView, id);
      if (azombieModeLayout == null) {
        break missingId;
      }

      id = R.id.buttonCancel;
      MaterialButton buttonCancel = ViewBindings.findChildViewById(rootView, id);
      if (buttonCancel == null) {
        break missingId;
      }

      id = R.id.buttonSave;
      MaterialButton buttonSave = ViewBindings.findChildViewById(rootView, id);
      if (buttonSave == null) {
        break missingId;
      }

      id = R.id.buttonsLayout;
      LinearLayout buttonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonsLayout == null) {
        break missingId;
      }

      id = R.id.bypassLayout;
      LinearLayout bypassLayout = ViewBindings.findChildViewById(rootView, id);
      if (bypassLayout == null) {
        break missingId;
      }

      id = R.id.bypassSep;
      View bypassSep = ViewBindings.findChildViewById(rootView, id);
      if (bypassSep == null) {
        break missingId;
      }

      id = R.id.bypassSwitch;
      MaterialSwitch bypassSwitch = ViewBindings.findChildViewById(rootView, id);
      if (bypassSwitch == null) {
        break missingId;
      }

      // dlogSwitch sits between bypassSwitch and holePunchLayout in lookup order, which follows
      // the alphabetical order of the ids rather than the on-screen order.
      id = R.id.dlogSwitch;
      MaterialSwitch dlogSwitch = ViewBindings.findChildViewById(rootView, id);
      if (dlogSwitch == null) {
        break missingId;
      }

      id = R.id.holePunchLayout;
      LinearLayout holePunchLayout = ViewBindings.findChildViewById(rootView, id);
      if (holePunchLayout == null) {
        break missingId;
      }

      id = R.id.holePunchSwitch;
      MaterialSwitch holePunchSwitch = ViewBindings.findChildViewById(rootView, id);
      if (holePunchSwitch == null) {
        break missingId;
      }

      id = R.id.ipv6Layout;
      LinearLayout ipv6Layout = ViewBindings.findChildViewById(rootView, id);
      if (ipv6Layout == null) {
        break missingId;
      }

      id = R.id.ipv6sep;
      View ipv6sep = ViewBindings.findChildViewById(rootView, id);
      if (ipv6sep == null) {
        break missingId;
      }

      id = R.id.ipv6switch;
      MaterialSwitch ipv6switch = ViewBindings.findChildViewById(rootView, id);
      if (ipv6switch == null) {
        break missingId;
      }

      // linearLayout5 is required like every other id. Removing it from the layout makes bind
      // throw, even though no other code here touches it.
      id = R.id.linearLayout5;
      LinearLayout linearLayout5 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout5 == null) {
        break missingId;
      }

      id = R.id.logsLayout;
      LinearLayout logsLayout = ViewBindings.findChildViewById(rootView, id);
      if (logsLayout == null) {
        break missingId;
      }

      id = R.id.logsSep;
      View logsSep = ViewBindings.findChildViewById(rootView, id);
      if (logsSep == null) {
        break missingId;
      }

      id = R.id.logsText;
      TextView logsText = ViewBindings.findChildViewById(rootView, id);
      if (logsText == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.verstionLayout;
      LinearLayout verstionLayout = ViewBindings.findChildViewById(rootView, id);
      if (verstionLayout == null) {
        break missingId;
      }

      id = R.id.zombieModeSep;
      View zombieModeSep = ViewBindings.findChildViewById(rootView, id);
      if (zombieModeSep == null) {
        break missingId;
      }

      id = R.id.zombieSwitch;
      MaterialSwitch zombieSwitch = ViewBindings.findChildViewById(rootView, id);
      if (zombieSwitch == null) {
        break missingId;
      }

      // Reached only after all twenty-seven lookups succeeded. The cast throws ClassCastException
      // if the root is not a ConstraintLayout.
      return new FragmentUserSettingsBinding((ConstraintLayout) rootView, advancedStatsLayout,
          advancedStatsSwitch, appVersionText, autoConnectLayout, autoConnectSep, autoConnectSwitch,
          azombieModeLayout, buttonCancel, buttonSave, buttonsLayout, bypassLayout, bypassSep,
          bypassSwitch, dlogSwitch, holePunchLayout, holePunchSwitch, ipv6Layout, ipv6sep,
          ipv6switch, linearLayout5, logsLayout, logsSep, logsText, titleText, verstionLayout,
          zombieModeSep, zombieSwitch);
    }
    // id names the first absent view in lookup order. For example, if every view up to
    // linearLayout5 is found but logsLayout is missing, id equals R.id.logsLayout and the message
    // names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
