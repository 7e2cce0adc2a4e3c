/*
 * Binds fragment_user_tunnels without any variables. mapBindings fills twelve slots, with the root
 * ConstraintLayout in slot 0 and eleven views found by id in slots 1 to 11, and the constructor
 * hands them to the superclass. With nothing to observe, the rebind methods below have no work to
 * do.
 */
package com.garlevan.android.freevpn.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.garlevan.android.freevpn.R;

/**
 * fragment_user_tunnels declares no variables: the views are found by id, the root by its tag.
 */
public class FragmentUserTunnelsBindingImpl extends FragmentUserTunnelsBinding {
  @Nullable
  private static final IncludedLayouts sIncludes = null;

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    // Slot numbers follow the superclass constructor's argument order below, and the count passed
    // to mapBindings, 12, is one more than the highest slot.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.bthIcon, 1);
    sViewsWithIds.put(R.id.imageView3, 2);
    sViewsWithIds.put(R.id.linearLayout, 3);
    sViewsWithIds.put(R.id.popupLayout, 4);
    sViewsWithIds.put(R.id.recyclerView, 5);
    sViewsWithIds.put(R.id.scrollButton, 6);
    sViewsWithIds.put(R.id.settings, 7);
    sViewsWithIds.put(R.id.titleText, 8);
    sViewsWithIds.put(R.id.tunnelCreate, 9);
    sViewsWithIds.put(R.id.tunnelJoin, 10);
    sViewsWithIds.put(R.id.view2, 11);
  }

  public FragmentUserTunnelsBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
  }

  private FragmentUserTunnelsBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    super(bindingComponent, root, 0, (ImageView) bindings[1], (ConstraintLayout) bindings[0],
        (ImageView) bindings[2], (LinearLayout) bindings[3], (LinearLayout) bindings[4],
        (RecyclerView) bindings[5], (MaterialButton) bindings[6], (ImageView) bindings[7],
        (TextView) bindings[8], (MaterialButton) bindings[9], (MaterialButton) bindings[10],
        (View) bindings[11]);
    // The root was located by its tag, which is cleared once it has been mapped.
    this.container.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    // There are no dirty flags to set; the rebind this requests only runs the empty
    // executeBindings.
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    // Always false, since no variable or observed field can ever be pending.
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    // No variables exist, so every id is rejected.
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
  }
}
