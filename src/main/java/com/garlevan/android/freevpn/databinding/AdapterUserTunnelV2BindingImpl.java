/*
 * Shows one tunnel row from ten nullable strings, each owned by one bit of mDirtyFlags. A setter
 * writes its field, sets its bit under the object lock, notifies listeners of the BR id and
 * requests a rebind. executeBindings later takes the bits and writes only the marked views. The
 * views come from the array that mapBindings fills once, in the constructor.
 */
package com.garlevan.android.freevpn.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.google.android.material.button.MaterialButton;
import com.garlevan.android.freevpn.BR;
import com.garlevan.android.freevpn.R;

/**
 * Views tagged binding_1 to binding_10 show the ten string variables; the other views are found by
 * id. Each setter marks its bit dirty and the next executeBindings writes the changed texts.
 */
public class AdapterUserTunnelV2BindingImpl extends AdapterUserTunnelV2Binding {
  @Nullable
  private static final IncludedLayouts sIncludes = null;

  /**
   * The twelve views found by id take slots 11 to 22. Slot 0 is the root and slots 1 to 10 are the
   * tagged texts, which is why mapBindings is given 23 slots.
   */
  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.background, 11);
    sViewsWithIds.put(R.id.fileAccessLButton, 12);
    sViewsWithIds.put(R.id.fileAccessRButton, 13);
    sViewsWithIds.put(R.id.shieldImage, 14);
    sViewsWithIds.put(R.id.shieldPadding, 15);
    sViewsWithIds.put(R.id.tunnelActionsButton, 16);
    sViewsWithIds.put(R.id.tunnelAdvancedStats, 17);
    sViewsWithIds.put(R.id.tunnelHeaderLayout, 18);
    sViewsWithIds.put(R.id.tunnelIcon, 19);
    sViewsWithIds.put(R.id.tunnelSharesLayout, 20);
    sViewsWithIds.put(R.id.tunnelStatusLayout, 21);
    sViewsWithIds.put(R.id.tunnelTrafficLayout, 22);
  }

  /**
   * Bits 0 to 9 belong to the ten variables. Starting with every bit set keeps hasPendingBindings
   * true until the constructor's invalidateAll narrows the value to 0x3ff.
   */
  private long mDirtyFlags = 0xffffffffffffffffL;

  public AdapterUserTunnelV2BindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 23, sIncludes, sViewsWithIds));
  }

  private AdapterUserTunnelV2BindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // The third argument, 0, is the number of observed fields, so nothing is ever registered for
    // field changes and onFieldChange has nothing to handle.
    super(bindingComponent, root, 0, (LinearLayout) bindings[0], (RelativeLayout) bindings[11],
        (ImageView) bindings[12], (ImageView) bindings[13], (ImageView) bindings[14],
        (View) bindings[15], (ImageView) bindings[16], (LinearLayout) bindings[17],
        (MaterialButton) bindings[10], (TextView) bindings[5], (TextView) bindings[8],
        (LinearLayout) bindings[18], (ImageView) bindings[19], (TextView) bindings[1],
        (TextView) bindings[9], (LinearLayout) bindings[20], (TextView) bindings[3],
        (LinearLayout) bindings[21], (TextView) bindings[2], (LinearLayout) bindings[22],
        (TextView) bindings[6], (TextView) bindings[4], (TextView) bindings[7]);
    // These views are already in the array, so the tags that mapBindings matched on are cleared
    // from the root and from the ten text views.
    this.adapterLayout.setTag(null);
    for (int i = 1; i <= 10; i++) {
      ((View) bindings[i]).setTag(null);
    }
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized (this) {
      // This sets exactly bits 0 to 9, so the next pass rewrites all ten texts, and a null value
      // leaves its view empty.
      mDirtyFlags = 0x3ffL;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized (this) {
      return mDirtyFlags != 0;
    }
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    // The value must be a String or null. An id other than the ten known ones returns false, so
    // the caller learns the variable was not applied.
    String value = (String) variable;
    switch (variableId) {
      case BR.btn: setBtn(value); return true;
      case BR.count: setCount(value); return true;
      case BR.endpoint: setEndpoint(value); return true;
      case BR.name: setName(value); return true;
      case BR.rx: setRx(value); return true;
      case BR.status: setStatus(value); return true;
      case BR.subtitle: setSubtitle(value); return true;
      case BR.tx: setTx(value); return true;
      case BR.uptime: setUptime(value); return true;
      case BR.via: setVia(value); return true;
    }
    return false;
  }

  /**
   * Setters assign their field before calling here, so the rebind requested at the end reads the
   * new value. The bit is set under the same lock that executeBindings uses.
   */
  private void changed(long flag, int brId) {
    synchronized (this) {
      mDirtyFlags |= flag;
    }
    notifyPropertyChanged(brId);
    requestRebind();
  }

  /**
   * Example: calling setName and then setTx before a frame leaves mDirtyFlags at 0x8 | 0x80 =
   * 0x88, and one pass updates only tunnelNameText and tunnelUploaded.
   */
  public void setBtn(@Nullable String btn) { mBtn = btn; changed(0x1L, BR.btn); }
  public void setCount(@Nullable String count) { mCount = count; changed(0x2L, BR.count); }
  public void setEndpoint(@Nullable String endpoint) { mEndpoint = endpoint; changed(0x4L, BR.endpoint); }
  public void setName(@Nullable String name) { mName = name; changed(0x8L, BR.name); }
  public void setRx(@Nullable String rx) { mRx = rx; changed(0x10L, BR.rx); }
  public void setStatus(@Nullable String status) { mStatus = status; changed(0x20L, BR.status); }
  public void setSubtitle(@Nullable String subtitle) { mSubtitle = subtitle; changed(0x40L, BR.subtitle); }
  public void setTx(@Nullable String tx) { mTx = tx; changed(0x80L, BR.tx); }
  public void setUptime(@Nullable String uptime) { mUptime = uptime; changed(0x100L, BR.uptime); }
  public void setVia(@Nullable String via) { mVia = via; changed(0x200L, BR.via); }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags;
    // Reading and zeroing the flags in one locked step matters when a setter runs while the views
    // are being written. That setter sets its bit again, and its value is applied on the next pass
    // instead of being lost.
    synchronized (this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    // Names differ between variable and view: count feeds tunnelSharesCount, rx feeds
    // tunnelDownloaded, tx feeds tunnelUploaded, status feeds tunnelStateText and btn feeds
    // tunnelConnectButton.
    if ((dirtyFlags & 0x1L) != 0) tunnelConnectButton.setText(mBtn);
    if ((dirtyFlags & 0x2L) != 0) tunnelSharesCount.setText(mCount);
    if ((dirtyFlags & 0x4L) != 0) tunnelEndpointText.setText(mEndpoint);
    if ((dirtyFlags & 0x8L) != 0) tunnelNameText.setText(mName);
    if ((dirtyFlags & 0x10L) != 0) tunnelDownloaded.setText(mRx);
    if ((dirtyFlags & 0x20L) != 0) tunnelStateText.setText(mStatus);
    if ((dirtyFlags & 0x40L) != 0) tunnelSubtitle.setText(mSubtitle);
    if ((dirtyFlags & 0x80L) != 0) tunnelUploaded.setText(mTx);
    if ((dirtyFlags & 0x100L) != 0) tunnelUptimeText.setText(mUptime);
    if ((dirtyFlags & 0x200L) != 0) tunnelViaText.setText(mVia);
  }
}
