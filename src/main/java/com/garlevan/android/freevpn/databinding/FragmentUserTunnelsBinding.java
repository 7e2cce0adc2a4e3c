/*
 * Declares typed references to twelve views of the fragment_user_tunnels layout on top of
 * ViewDataBinding, which supplies the binding machinery. The class is abstract, so its factories
 * never construct it directly. The inflate overloads hand the layout id to
 * ViewDataBinding.inflateInternal, and the bind overloads hand it to ViewDataBinding.bind. The
 * object that comes back is a subclass instance typed as this class. Overloads without a component
 * argument use DataBindingUtil.getDefaultComponent().
 */
package com.garlevan.android.freevpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.garlevan.android.freevpn.R;

public abstract class FragmentUserTunnelsBinding extends ViewDataBinding {
  @NonNull
  public final ImageView bthIcon;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final ImageView imageView3;

  @NonNull
  public final LinearLayout linearLayout;

  @NonNull
  public final LinearLayout popupLayout;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final MaterialButton scrollButton;

  @NonNull
  public final ImageView settings;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final MaterialButton tunnelCreate;

  @NonNull
  public final MaterialButton tunnelJoin;

  @NonNull
  public final View view2;

  /**
   * Protected, so only subclasses call it. The first three arguments go to ViewDataBinding
   * unchanged, and the remaining views are stored in final fields.
   */
  protected FragmentUserTunnelsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      @NonNull ImageView bthIcon, @NonNull ConstraintLayout container, @NonNull ImageView imageView3,
      @NonNull LinearLayout linearLayout, @NonNull LinearLayout popupLayout,
      @NonNull RecyclerView recyclerView, @NonNull MaterialButton scrollButton,
      @NonNull ImageView settings, @NonNull TextView titleText, @NonNull MaterialButton tunnelCreate,
      @NonNull MaterialButton tunnelJoin, @NonNull View view2) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bthIcon = bthIcon;
    this.container = container;
    this.imageView3 = imageView3;
    this.linearLayout = linearLayout;
    this.popupLayout = popupLayout;
    this.recyclerView = recyclerView;
    this.scrollButton = scrollButton;
    this.settings = settings;
    this.titleText = titleText;
    this.tunnelCreate = tunnelCreate;
    this.tunnelJoin = tunnelJoin;
    this.view2 = view2;
  }

  @NonNull
  public static FragmentUserTunnelsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Passes the process-wide default component, which is null unless
    // DataBindingUtil.setDefaultComponent was called.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentUserTunnelsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The explicit type argument makes inflateInternal's generic result this class, so no cast is
    // needed here.
    return ViewDataBinding.<FragmentUserTunnelsBinding>inflateInternal(inflater, R.layout.fragment_user_tunnels, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentUserTunnelsBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): no parent and no attaching.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentUserTunnelsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentUserTunnelsBinding>inflateInternal(inflater, R.layout.fragment_user_tunnels, null, false, component);
  }

  @NonNull
  public static FragmentUserTunnelsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentUserTunnelsBinding bind(@NonNull View view, @Nullable Object component) {
    // ViewDataBinding.bind returns the base type, so the cast is needed. The layout id selects
    // which binding is created for view.
    return (FragmentUserTunnelsBinding)bind(component, view, R.layout.fragment_user_tunnels);
  }
}
