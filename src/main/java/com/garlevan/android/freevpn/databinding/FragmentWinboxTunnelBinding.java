/*
 * Gives typed, final references to the views of one inflated layout, so callers reach each widget
 * through a field instead of repeated ID lookups. Both inflate overloads inflate the layout
 * resource, optionally add the root to a parent, and hand that root to bind. bind finds each
 * required child by ID in a fixed order and, only if all are found, passes them with the root to
 * the private constructor. A missing child stops construction with a NullPointerException naming
 * its ID, and a view of the wrong class fails as a ClassCastException. getRoot returns the root
 * the instance was built from.
 */
package com.garlevan.android.freevpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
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
 * Each view appears in five places that must stay in step: a field, a constructor parameter, an
 * assignment, a lookup in bind and an argument in the constructor call at the end of bind. Adding
 * or removing a view means editing all five, and keeping the alphabetical order used throughout is
 * the easiest way to keep them aligned.
 */
public final class FragmentWinboxTunnelBinding implements ViewBinding {
  /**
   * Private and typed as ConstraintLayout because bind casts the inflated root to that class;
   * callers reach it only through getRoot. If the layout's root element becomes another class,
   * that cast fails.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout advancedButtonBackground;

  @NonNull
  public final LinearLayout advancedLayout;

  @NonNull
  public final MaterialSwitch allowLanSwitch;

  @NonNull
  public final TextInputEditText allowedIpsText;

  /**
   * buttonAdvanced and buttonFileAccess are LinearLayouts rather than button widgets, so code that
   * uses them relies on the listener methods every View has, not on button-specific API.
   */
  @NonNull
  public final LinearLayout buttonAdvanced;

  @NonNull
  public final ImageView buttonAdvancedIcon;

  @NonNull
  public final MaterialButton buttonCreate;

  @NonNull
  public final MaterialButton buttonDisconnect;

  @NonNull
  public final LinearLayout buttonFileAccess;

  @NonNull
  public final ImageView buttonFileAccessIcon;

  @NonNull
  public final LinearLayout buttonsLayout;

  @NonNull
  public final MaterialSwitch canExpireSwitch;

  @NonNull
  public final LinearLayout changesLayout;

  @NonNull
  public final TextView clientAddress;

  @NonNull
  public final ImageView errorImage;

  /**
   * errorText1 to errorText4 are four separate TextView fields, not an array, so code that fills
   * them must handle each field by name.
   */
  @NonNull
  public final TextView errorText1;

  @NonNull
  public final TextView errorText2;

  @NonNull
  public final TextView errorText3;

  @NonNull
  public final TextView errorText4;

  @NonNull
  public final TextView expireDate;

  @NonNull
  public final LinearLayout expireLayout;

  @NonNull
  public final LinearLayout expireRoLayout;

  /**
   * Declared as AutoCompleteTextView, the type that bind assigns the lookup result to. If the
   * layout puts another class under this ID, the cast made for that assignment throws
   * ClassCastException inside bind.
   */
  @NonNull
  public final AutoCompleteTextView expireSpinner;

  @NonNull
  public final TextInputLayout expireSpinnerLayout;

  @NonNull
  public final LinearLayout fileAccessButtonBackground;

  @NonNull
  public final LinearLayout fileAccessContainer;

  @NonNull
  public final LinearLayout fileAccessLayout;

  @NonNull
  public final RadioButton fileAccessModeDisabled;

  @NonNull
  public final RadioButton fileAccessModeFull;

  /**
   * The three fileAccessMode radio buttons are exposed as separate fields beside this group, so a
   * caller can work with either the group or one particular button.
   */
  @NonNull
  public final RadioGroup fileAccessModeGroup;

  @NonNull
  public final RadioButton fileAccessModeRead;

  @NonNull
  public final TextInputEditText fileAccessPathText;

  @NonNull
  public final TextInputLayout fileAccessPathTextLayout;

  @NonNull
  public final TextInputEditText fileAccessTokenText;

  @NonNull
  public final TextInputLayout fileAccessTokenTextLayout;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView pubKey;

  @NonNull
  public final LinearLayout roFields;

  @NonNull
  public final LinearLayout s2CloudEnable;

  @NonNull
  public final LinearLayout s2DnsEnable;

  @NonNull
  public final LinearLayout s2Firewall;

  @NonNull
  public final TextView s2FirewallText;

  @NonNull
  public final LinearLayout s2PeerCreate;

  @NonNull
  public final LinearLayout s2Scheduler;

  @NonNull
  public final LinearLayout s2VpnEnable;

  @NonNull
  public final MaterialButton selectDateButton;

  @NonNull
  public final LinearLayout state1;

  /**
   * Unlike state1 and stateErr, which are LinearLayouts, this is a ScrollView. Changing its
   * element in the layout means changing this field type, the constructor parameter and the local
   * in bind together.
   */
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
  public final TextInputEditText tunnelDnsText;

  @NonNull
  public final TextInputLayout tunnelDnsTextLayout;

  @NonNull
  public final TextInputEditText tunnelNameText;

  @NonNull
  public final MaterialSwitch useRouterDns;

  /**
   * Private, so an instance exists only after bind has found every one of the 59 child views. The
   * annotations are not enforced here, so the non-null guarantee rests entirely on bind's checks.
   * Runs of parameters share a type, such as consecutive LinearLayouts or TextViews, so swapping
   * two arguments would still compile but store the wrong view in a field.
   */
  private FragmentWinboxTunnelBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout advancedButtonBackground, @NonNull LinearLayout advancedLayout,
      @NonNull MaterialSwitch allowLanSwitch, @NonNull TextInputEditText allowedIpsText,
      @NonNull LinearLayout buttonAdvanced, @NonNull ImageView buttonAdvancedIcon,
      @NonNull MaterialButton buttonCreate, @NonNull MaterialButton buttonDisconnect,
      @NonNull LinearLayout buttonFileAccess, @NonNull ImageView buttonFileAccessIcon,
      @NonNull LinearLayout buttonsLayout, @NonNull MaterialSwitch canExpireSwitch,
      @NonNull LinearLayout changesLayout, @NonNull TextView clientAddress,
      @NonNull ImageView errorImage, @NonNull TextView errorText1, @NonNull TextView errorText2,
      @NonNull TextView errorText3, @NonNull TextView errorText4, @NonNull TextView expireDate,
      @NonNull LinearLayout expireLayout, @NonNull LinearLayout expireRoLayout,
      @NonNull AutoCompleteTextView expireSpinner,
      @NonNull TextInputLayout expireSpinnerLayout,
      @NonNull LinearLayout fileAccessButtonBackground,
      @NonNull LinearLayout fileAccessContainer, @NonNull LinearLayout fileAccessLayout,
      @NonNull RadioButton fileAccessModeDisabled, @NonNull RadioButton fileAccessModeFull,
      @NonNull RadioGroup fileAccessModeGroup, @NonNull RadioButton fileAccessModeRead,
      @NonNull TextInputEditText fileAccessPathText,
      @NonNull TextInputLayout fileAccessPathTextLayout,
      @NonNull TextInputEditText fileAccessTokenText,
      @NonNull TextInputLayout fileAccessTokenTextLayout, @NonNull ProgressBar progressBar,
      @NonNull TextView pubKey, @NonNull LinearLayout roFields,
      @NonNull LinearLayout s2CloudEnable, @NonNull LinearLayout s2DnsEnable,
      @NonNull LinearLayout s2Firewall, @NonNull TextView s2FirewallText,
      @NonNull LinearLayout s2PeerCreate, @NonNull LinearLayout s2Scheduler,
      @NonNull LinearLayout s2VpnEnable, @NonNull MaterialButton selectDateButton,
      @NonNull LinearLayout state1, @NonNull ScrollView state2, @NonNull LinearLayout stateErr,
      @NonNull TextView statusText, @NonNull TextView statusText2, @NonNull TextView statusText4,
      @NonNull TextView subtitleText, @NonNull TextView titleText, @NonNull ImageView topImage,
      @NonNull TextInputEditText tunnelDnsText,
      @NonNull TextInputLayout tunnelDnsTextLayout,
      @NonNull TextInputEditText tunnelNameText, @NonNull MaterialSwitch useRouterDns) {
    // Plain reference copies with no checks; the views remain part of the hierarchy under
    // rootView, and the binding only points into it.
    this.rootView = rootView;
    this.advancedButtonBackground = advancedButtonBackground;
    this.advancedLayout = advancedLayout;
    this.allowLanSwitch = allowLanSwitch;
    this.allowedIpsText = allowedIpsText;
    this.buttonAdvanced = buttonAdvanced;
    this.buttonAdvancedIcon = buttonAdvancedIcon;
    this.buttonCreate = buttonCreate;
    this.buttonDisconnect = buttonDisconnect;
    this.buttonFileAccess = buttonFileAccess;
    this.buttonFileAccessIcon = buttonFileAccessIcon;
    this.buttonsLayout = buttonsLayout;
    this.canExpireSwitch = canExpireSwitch;
    this.changesLayout = changesLayout;
    this.clientAddress = clientAddress;
    this.errorImage = errorImage;
    this.errorText1 = errorText1;
    this.errorText2 = errorText2;
    this.errorText3 = errorText3;
    this.errorText4 = errorText4;
    this.expireDate = expireDate;
    this.expireLayout = expireLayout;
    this.expireRoLayout = expireRoLayout;
    this.expireSpinner = expireSpinner;
    this.expireSpinnerLayout = expireSpinnerLayout;
    this.fileAccessButtonBackground = fileAccessButtonBackground;
    this.fileAccessContainer = fileAccessContainer;
    this.fileAccessLayout = fileAccessLayout;
    this.fileAccessModeDisabled = fileAccessModeDisabled;
    this.fileAccessModeFull = fileAccessModeFull;
    this.fileAccessModeGroup = fileAccessModeGroup;
    this.fileAccessModeRead = fileAccessModeRead;
    this.fileAccessPathText = fileAccessPathText;
    this.fileAccessPathTextLayout = fileAccessPathTextLayout;
    this.fileAccessTokenText = fileAccessTokenText;
    this.fileAccessTokenTextLayout = fileAccessTokenTextLayout;
    this.progressBar = progressBar;
    this.pubKey = pubKey;
    this.roFields = roFields;
    this.s2CloudEnable = s2CloudEnable;
    this.s2DnsEnable = s2DnsEnable;
    this.s2Firewall = s2Firewall;
    this.s2FirewallText = s2FirewallText;
    this.s2PeerCreate = s2PeerCreate;
    this.s2Scheduler = s2Scheduler;
    this.s2VpnEnable = s2VpnEnable;
    this.selectDateButton = selectDateButton;
    this.state1 = state1;
    this.state2 = state2;
    this.stateErr = stateErr;
    this.statusText = statusText;
    this.statusText2 = statusText2;
    this.statusText4 = statusText4;
    this.subtitleText = subtitleText;
    this.titleText = titleText;
    this.topImage = topImage;
    this.tunnelDnsText = tunnelDnsText;
    this.tunnelDnsTextLayout = tunnelDnsTextLayout;
    this.tunnelNameText = tunnelNameText;
    this.useRouterDns = useRouterDns;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the same root object on every call; this is the ViewBinding contract, which lets
    // shared code take any binding and reach its top view.
    return rootView;
  }

  @NonNull
  public static FragmentWinboxTunnelBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater cannot build layout parameters for the root, so layout
    // attributes on the root element take effect only once a container supplies parameters when
    // the view is added.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWinboxTunnelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, even when attachToParent is true, because with true
    // LayoutInflater returns the parent instead of the inflated root, and bind would then search
    // and cast the wrong view. Passing parent still lets the inflater build the root's layout
    // parameters from its XML attributes.
    View root = inflater.inflate(R.layout.fragment_winbox_tunnel, parent, false);
    // attachToParent set to true needs a non-null parent, otherwise addView is called on null and
    // throws NullPointerException. The root is added before bind runs, so if bind then throws for
    // a missing view, the root stays attached to the parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind receives the inflated root, not the parent, so its lookups stay within this layout's
    // own views even when the parent holds other views with the same IDs.
    return bind(root);
  }

  /**
   * Works on any already inflated view, as long as it is a ConstraintLayout containing every ID
   * looked up below. Each call builds a new instance, so binding the same root twice yields two
   * objects that hold the same views.
   */
  @NonNull
  public static FragmentWinboxTunnelBinding bind(@NonNull View rootView) {
    // Looks up every required child view; the first one missing ends the search with its ID.
    int id;
    // The success path returns from inside this block, so execution reaches the code after it only
    // through a break. Each check uses break rather than throw, so one message-building path
    // serves all 59 lookups.
    missingId: {
      id = R.id.advancedButtonBackground;
      LinearLayout advancedButtonBackground = ViewBindings.findChildViewById(rootView, id);
      if (advancedButtonBackground == null) {
        break missingId;
      }

      id = R.id.advancedLayout;
      LinearLayout advancedLayout = ViewBindings.findChildViewById(rootView, id);
      if (advancedLayout == null) {
        break missingId;
      }

      // Worked trace: if both allowLanSwitch and useRouterDns are absent, id is set to
      // R.id.allowLanSwitch, this lookup returns null, and the break skips every later lookup, so
      // useRouterDns is never searched and the message names allowLanSwitch alone.
      id = R.id.allowLanSwitch;
      MaterialSwitch allowLanSwitch = ViewBindings.findChildViewById(rootView, id);
      if (allowLanSwitch == null) {
        break missingId;
      }

      id = R.id.allowedIpsText;
      TextInputEditText allowedIpsText = ViewBindings.findChildViewById(rootView, id);
      if (allowedIpsText == null) {
        break missingId;
      }

      id = R.id.buttonAdvanced;
      LinearLayout buttonAdvanced = ViewBindings.findChildViewById(rootView, id);
      if (buttonAdvanced == null) {
        break missingId;
      }

      id = R.id.buttonAdvancedIcon;
      ImageView buttonAdvancedIcon = ViewBindings.findChildViewById(rootView, id);
      if (buttonAdvancedIcon == null) {
        break missingId;
      }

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

      id = R.id.buttonFileAccess;
      LinearLayout buttonFileAccess = ViewBindings.findChildViewById(rootView, id);
      if (buttonFileAccess == null) {
        break missingId;
      }

      id = R.id.buttonFileAccessIcon;
      ImageView buttonFileAccessIcon = ViewBindings.findChildViewById(rootView, id);
      if (buttonFileAccessIcon == null) {
        break missingId;
      }

      id = R.id.buttonsLayout;
      LinearLayout buttonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonsLayout == null) {
        break missingId;
      }

      id = R.id.canExpireSwitch;
      MaterialSwitch canExpireSwitch = ViewBindings.findChildViewById(rootView, id);
      if (canExpireSwitch == null) {
        break missingId;
      }

      id = R.id.changesLayout;
      LinearLayout changesLayout = ViewBindings.findChildViewById(rootView, id);
      if (changesLayout == null) {
        break missingId;
      }

      id = R.id.clientAddress;
      TextView clientAddress = ViewBindings.findChildViewById(rootView, id);
      if (clientAddress == null) {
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
      AutoCompleteTextView expireSpinner = ViewBindings.findChildViewById(rootView, id);
      if (expireSpinner == null) {
        break missingId;
      }

      id = R.id.expireSpinnerLayout;
      TextInputLayout expireSpinnerLayout = ViewBindings.findChildViewById(rootView, id);
      if (expireSpinnerLayout == null) {
        break missingId;
      }

      id = R.id.fileAccessButtonBackground;
      LinearLayout fileAccessButtonBackground = ViewBindings.findChildViewById(rootView, id);
      if (fileAccessButtonBackground == null) {
        break missingId;
      }

      id = R.id.fileAccessContainer;
      LinearLayout fileAccessContainer = ViewBindings.findChildViewById(rootView, id);
      if (fileAccessContainer == null) {
        break missingId;
      }

      id = R.id.fileAccessLayout;
      LinearLayout fileAccessLayout = ViewBindings.findChildViewById(rootView, id);
      if (fileAccessLayout == null) {
        break missingId;
      }

      id = R.id.fileAccessModeDisabled;
      RadioButton fileAccessModeDisabled = ViewBindings.findChildViewById(rootView, id);
      if (fileAccessModeDisabled == null) {
        break missingId;
      }

      id = R.id.fileAccessModeFull;
      RadioButton fileAccessModeFull = ViewBindings.findChildViewById(rootView, id);
      if (fileAccessModeFull == null) {
        break missingId;
      }

      // The group is looked up between fileAccessModeFull and fileAccessModeRead because the order
      // follows the alphabetical field order, not the view hierarchy. Each lookup searches the
      // tree under rootView independently, so the order only decides which missing ID gets
      // reported.
      id = R.id.fileAccessModeGroup;
      RadioGroup fileAccessModeGroup = ViewBindings.findChildViewById(rootView, id);
      if (fileAccessModeGroup == null) {
        break missingId;
      }

      id = R.id.fileAccessModeRead;
      RadioButton fileAccessModeRead = ViewBindings.findChildViewById(rootView, id);
      if (fileAccessModeRead == null) {
        break missingId;
      }

      id = R.id.fileAccessPathText;
      TextInputEditText fileAccessPathText = ViewBindings.findChildViewById(rootView, id);
      if (fileAccessPathText == null) {
        break missingId;
      }

      id = R.id.fileAccessPathTextLayout;
      TextInputLayout fileAccessPathTextLayout = ViewBindings.findChildViewById(rootView, id);
      if (fileAccessPathTextLayout == null) {
        break missingId;
      }

      id = R.id.fileAccessTokenText;
      TextInputEditText fileAccessTokenText = ViewBindings.findChildViewById(rootView, id);
      if (fileAccessTokenText == null) {
        break missingId;
      }

      id = R.id.fileAccessTokenTextLayout;
      TextInputLayout fileAccessTokenTextLayout = ViewBindings.findChildViewById(rootView, id);
      if (fileAccessTokenTextLayout == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.pubKey;
      TextView pubKey = ViewBindings.findChildViewById(rootView, id);
      if (pubKey == null) {
        break missingId;
      }

      id = R.id.roFields;
      LinearLayout roFields = ViewBindings.findChildViewById(rootView, id);
      if (roFields == null) {
        break missingId;
      }

      // The resource ID keeps its underscore form, s2_cloudEnable, while the local and the field
      // are camelCase as s2CloudEnable. The other s2 views follow the same pattern, so search the
      // layout by the underscore form.
      id = R.id.s2_cloudEnable;
      LinearLayout s2CloudEnable = ViewBindings.findChildViewById(rootView, id);
      if (s2CloudEnable == null) {
        break missingId;
      }

      id = R.id.s2_dnsEnable;
      LinearLayout s2DnsEnable = ViewBindings.findChildViewById(rootView, id);
      if (s2DnsEnable == null) {
        break missingId;
      }

      id = R.id.s2_firewall;
      LinearLayout s2Firewall = ViewBindings.findChildViewById(rootView, id);
      if (s2Firewall == null) {
        break missingId;
      }

      id = R.id.s2_firewall_text;
      TextView s2FirewallText = ViewBindings.findChildViewById(rootView, id);
      if (s2FirewallText == null) {
        break missingId;
      }

      id = R.id.s2_peerCreate;
      LinearLayout s2PeerCreate = ViewBindings.findChildViewById(rootView, id);
      if (s2PeerCreate == null) {
        break missingId;
      }

      id = R.id.s2_scheduler;
      LinearLayout s2Scheduler = ViewBindings.findChildViewById(rootView, id);
      if (s2Scheduler == null) {
        break missingId;
      }

      id = R.id.s2_vpnEnable;
      LinearLayout s2VpnEnable = ViewBindings.findChildViewById(rootView, id);
      if (s2VpnEnable == null) {
        break missingId;
      }

      id = R.id.selectDateButton;
      MaterialButton selectDateButton = ViewBindings.findChildViewById(rootView, id);
      if (selectDateButton == null) {
        break missingId;
      }

      id = R.id.state1;
      LinearLayout state1 = ViewBindings.findChildViewById(rootView, id);
      if (state1 == null) {
        break missingId;
      }

      id = R.id.state2;
      // The local's declared class decides the cast, so the ScrollView type here must match both
      // the field and the layout element, or bind throws ClassCastException at this assignment.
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

      id = R.id.tunnelDnsText;
      TextInputEditText tunnelDnsText = ViewBindings.findChildViewById(rootView, id);
      if (tunnelDnsText == null) {
        break missingId;
      }

      id = R.id.tunnelDnsTextLayout;
      TextInputLayout tunnelDnsTextLayout = ViewBindings.findChildViewById(rootView, id);
      if (tunnelDnsTextLayout == null) {
        break missingId;
      }

      id = R.id.tunnelNameText;
      TextInputEditText tunnelNameText = ViewBindings.findChildViewById(rootView, id);
      if (tunnelNameText == null) {
        break missingId;
      }

      id = R.id.useRouterDns;
      MaterialSwitch useRouterDns = ViewBindings.findChildViewById(rootView, id);
      if (useRouterDns == null) {
        break missingId;
      }

      // Reached only after all 59 lookups passed, so every argument is non-null. The compiler does
      // not check the cast: a root that is not a ConstraintLayout throws ClassCastException here
      // even though every child was found. The arguments follow the constructor's parameter order
      // exactly.
      return new FragmentWinboxTunnelBinding((ConstraintLayout) rootView,
          advancedButtonBackground, advancedLayout, allowLanSwitch, allowedIpsText,
          buttonAdvanced, buttonAdvancedIcon, buttonCreate, buttonDisconnect, buttonFileAccess,
          buttonFileAccessIcon, buttonsLayout, canExpireSwitch, changesLayout, clientAddress,
          errorImage, errorText1, errorText2, errorText3, errorText4, expireDate, expireLayout,
          expireRoLayout, expireSpinner, expireSpinnerLayout, fileAccessButtonBackground,
          fileAccessContainer, fileAccessLayout, fileAccessModeDisabled, fileAccessModeFull,
          fileAccessModeGroup, fileAccessModeRead, fileAccessPathText, fileAccessPathTextLayout,
          fileAccessTokenText, fileAccessTokenTextLayout, progressBar, pubKey, roFields,
          s2CloudEnable, s2DnsEnable, s2Firewall, s2FirewallText, s2PeerCreate, s2Scheduler,
          s2VpnEnable, selectDateButton, state1, state2, stateErr, statusText, statusText2,
          statusText4, subtitleText, titleText, topImage, tunnelDnsText, tunnelDnsTextLayout,
          tunnelNameText, useRouterDns);
    }
    // getResourceName gives the full "package:type/entry" form. For example, it gives
    // "com.garlevan.android.freevpn:id/advancedLayout" when advancedLayout is the first absent
    // view. Only the first missing ID in the lookup order above is reported, even if several are
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is unchecked, so bind and both inflate overloads declare nothing. A
    // caller that must survive a layout lacking one of these views has to catch it explicitly, and
    // by then, if inflate was asked to attach, the root is already in the parent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
