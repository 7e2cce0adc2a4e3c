/*
 * Declares the data-binding contract for the layout R.layout.adapter_user_tunnel_v2: twenty-three
 * typed view references plus ten bindable String properties such as name, status, endpoint and
 * uptime. Unlike the plain view bindings, this class is abstract and extends ViewDataBinding.
 * Instances therefore come from the library's inflateInternal and bind helpers, which map the
 * layout ID to the concrete subclass. Each property has an abstract setter for that subclass to
 * implement and a concrete getter that reads the matching protected m-prefixed field. The
 * non-deprecated inflate and bind overloads route to deprecated ones, supplying
 * DataBindingUtil.getDefaultComponent() as the binding component.
 */
package com.garlevan.android.freevpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.garlevan.android.freevpn.R;

public abstract class AdapterUserTunnelV2Binding extends ViewDataBinding {
  @NonNull
  public final LinearLayout adapterLayout;

  @NonNull
  public final RelativeLayout background;

  @NonNull
  public final ImageView fileAccessLButton;

  @NonNull
  public final ImageView fileAccessRButton;

  @NonNull
  public final ImageView shieldImage;

  @NonNull
  public final View shieldPadding;

  @NonNull
  public final ImageView tunnelActionsButton;

  @NonNull
  public final LinearLayout tunnelAdvancedStats;

  @NonNull
  public final MaterialButton tunnelConnectButton;

  @NonNull
  public final TextView tunnelDownloaded;

  @NonNull
  public final TextView tunnelEndpointText;

  @NonNull
  public final LinearLayout tunnelHeaderLayout;

  @NonNull
  public final ImageView tunnelIcon;

  @NonNull
  public final TextView tunnelNameText;

  @NonNull
  public final TextView tunnelSharesCount;

  @NonNull
  public final LinearLayout tunnelSharesLayout;

  @NonNull
  public final TextView tunnelStateText;

  @NonNull
  public final LinearLayout tunnelStatusLayout;

  @NonNull
  public final TextView tunnelSubtitle;

  @NonNull
  public final LinearLayout tunnelTrafficLayout;

  @NonNull
  public final TextView tunnelUploaded;

  @NonNull
  public final TextView tunnelUptimeText;

  @NonNull
  public final TextView tunnelViaText;

  /**
   * These bindable fields back the ten getters. They are protected so the subclass's setters can
   * store into them, and a getter returns null while its field is unset.
   */
  @Bindable
  protected String mBtn;

  @Bindable
  protected String mCount;

  @Bindable
  protected String mEndpoint;

  @Bindable
  protected String mName;

  @Bindable
  protected String mRx;

  @Bindable
  protected String mStatus;

  @Bindable
  protected String mSubtitle;

  @Bindable
  protected String mTx;

  @Bindable
  protected String mUptime;

  @Bindable
  protected String mVia;

  /**
   * Receives every view already resolved from _root. The three leading arguments go to
   * ViewDataBinding, and the rest are stored as final fields in declaration order.
   */
  protected AdapterUserTunnelV2Binding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout adapterLayout, RelativeLayout background, ImageView fileAccessLButton,
      ImageView fileAccessRButton, ImageView shieldImage, View shieldPadding,
      ImageView tunnelActionsButton, LinearLayout tunnelAdvancedStats,
      MaterialButton tunnelConnectButton, TextView tunnelDownloaded, TextView tunnelEndpointText,
      LinearLayout tunnelHeaderLayout, ImageView tunnelIcon, TextView tunnelNameText,
      TextView tunnelSharesCount, LinearLayout tunnelSharesLayout, TextView tunnelStateText,
      LinearLayout tunnelStatusLayout, TextView tunnelSubtitle, LinearLayout tunnelTrafficLayout,
      TextView tunnelUploaded, TextView tunnelUptimeText, TextView tunnelViaText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.adapterLayout = adapterLayout;
    this.background = background;
    this.fileAccessLButton = fileAccessLButton;
    this.fileAccessRButton = fileAccessRButton;
    this.shieldImage = shieldImage;
    this.shieldPadding = shieldPadding;
    this.tunnelActionsButton = tunnelActionsButton;
    this.tunnelAdvancedStats = tunnelAdvancedStats;
    this.tunnelConnectButton = tunnelConnectButton;
    this.tunnelDownloaded = tunnelDownloaded;
    this.tunnelEndpointText = tunnelEndpointText;
    this.tunnelHeaderLayout = tunnelHeaderLayout;
    this.tunnelIcon = tunnelIcon;
    this.tunnelNameText = tunnelNameText;
    this.tunnelSharesCount = tunnelSharesCount;
    this.tunnelSharesLayout = tunnelSharesLayout;
    this.tunnelStateText = tunnelStateText;
    this.tunnelStatusLayout = tunnelStatusLayout;
    this.tunnelSubtitle = tunnelSubtitle;
    this.tunnelTrafficLayout = tunnelTrafficLayout;
    this.tunnelUploaded = tunnelUploaded;
    this.tunnelUptimeText = tunnelUptimeText;
    this.tunnelViaText = tunnelViaText;
  }

  /**
   * Abstract: the concrete binding decides how a new value reaches the views, and getBtn only
   * reflects it if that setter writes mBtn.
   */
  public abstract void setBtn(@Nullable String btn);

  @Nullable
  public String getBtn() {
    return mBtn;
  }

  public abstract void setCount(@Nullable String count);

  @Nullable
  public String getCount() {
    return mCount;
  }

  public abstract void setEndpoint(@Nullable String endpoint);

  @Nullable
  public String getEndpoint() {
    return mEndpoint;
  }

  public abstract void setName(@Nullable String name);

  @Nullable
  public String getName() {
    return mName;
  }

  public abstract void setRx(@Nullable String rx);

  @Nullable
  public String getRx() {
    return mRx;
  }

  public abstract void setStatus(@Nullable String status);

  @Nullable
  public String getStatus() {
    return mStatus;
  }

  public abstract void setSubtitle(@Nullable String subtitle);

  @Nullable
  public String getSubtitle() {
    return mSubtitle;
  }

  public abstract void setTx(@Nullable String tx);

  @Nullable
  public String getTx() {
    return mTx;
  }

  public abstract void setUptime(@Nullable String uptime);

  @Nullable
  public String getUptime() {
    return mUptime;
  }

  /**
   * Like the other nine setters, setVia is left to the concrete subclass. getVia reads mVia
   * directly and does no recomputation.
   */
  public abstract void setVia(@Nullable String via);

  @Nullable
  public String getVia() {
    return mVia;
  }

  @NonNull
  public static AdapterUserTunnelV2Binding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attach; the default component from DataBindingUtil is forwarded to the
    // component overload below.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static AdapterUserTunnelV2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static AdapterUserTunnelV2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Passes the layout ID explicitly so inflateInternal can create and bind the matching
    // subclass. root and attachToRoot behave as in LayoutInflater.inflate.
    return ViewDataBinding.<AdapterUserTunnelV2Binding>inflateInternal(inflater, R.layout.adapter_user_tunnel_v2, root, attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static AdapterUserTunnelV2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<AdapterUserTunnelV2Binding>inflateInternal(inflater, R.layout.adapter_user_tunnel_v2, null, false, component);
  }

  @NonNull
  public static AdapterUserTunnelV2Binding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static AdapterUserTunnelV2Binding bind(@NonNull View view, @Nullable Object component) {
    // The static ViewDataBinding.bind returns a general binding for the layout ID, so the cast is
    // needed. The view must be the root of an adapter_user_tunnel_v2 layout for it to yield this
    // type.
    return (AdapterUserTunnelV2Binding)bind(component, view, R.layout.adapter_user_tunnel_v2);
  }
}
