/*
 * Ties the fragment_winbox_shares layout, whose root is a CoordinatorLayout, to typed references
 * for thirteen named views. inflate builds the view tree and passes its root to bind. bind
 * searches under that root for each required ID and stops at the first one it cannot find. Only
 * when all thirteen are present does it call the private constructor. Each field then refers into
 * the single tree returned by getRoot, so changes made through the fields show up in that tree
 * directly.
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
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;
import com.garlevan.android.freevpn.R;

/**
 * The fields are final and set once. With the constructor private, bind is the only way to get an
 * instance, so none of the fields can be null.
 */
public final class FragmentWinboxSharesBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final MaterialButton buttonAdd;

  @NonNull
  public final MaterialButton buttonDisconnect;

  @NonNull
  public final LinearLayout buttonsLayout;

  @NonNull
  public final AppBarLayout collapsingToolbarAppbarlayout;

  /**
   * This field is typed as LinearLayout. The view with ID collapsing_toolbar_image_view must be a
   * LinearLayout, or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final LinearLayout collapsingToolbarImageView;

  @NonNull
  public final CollapsingToolbarLayout collapsingToolbarLayout;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final TabLayout tabsLayout;

  @NonNull
  public final LinearLayout titleLayout;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final ImageView topImage;

  @NonNull
  public final LinearLayout tunnelIconHints;

  /**
   * The order must match the positional call at the end of bind. Four parameters are LinearLayout,
   * so swapping two of them would compile and put the wrong view in a field.
   */
  private FragmentWinboxSharesBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialButton buttonAdd, @NonNull MaterialButton buttonDisconnect,
      @NonNull LinearLayout buttonsLayout, @NonNull AppBarLayout collapsingToolbarAppbarlayout,
      @NonNull LinearLayout collapsingToolbarImageView,
      @NonNull CollapsingToolbarLayout collapsingToolbarLayout, @NonNull RecyclerView recyclerView,
      @NonNull TextView subtitleText, @NonNull TabLayout tabsLayout,
      @NonNull LinearLayout titleLayout, @NonNull TextView titleText, @NonNull ImageView topImage,
      @NonNull LinearLayout tunnelIconHints) {
    this.rootView = rootView;
    this.buttonAdd = buttonAdd;
    this.buttonDisconnect = buttonDisconnect;
    this.buttonsLayout = buttonsLayout;
    this.collapsingToolbarAppbarlayout = collapsingToolbarAppbarlayout;
    this.collapsingToolbarImageView = collapsingToolbarImageView;
    this.collapsingToolbarLayout = collapsingToolbarLayout;
    this.recyclerView = recyclerView;
    this.subtitleText = subtitleText;
    this.tabsLayout = tabsLayout;
    this.titleLayout = titleLayout;
    this.titleText = titleText;
    this.topImage = topImage;
    this.tunnelIconHints = tunnelIconHints;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    // Returns the same CoordinatorLayout that bind received, not a copy.
    return rootView;
  }

  @NonNull
  public static FragmentWinboxSharesBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent and no attach, the root comes back detached and without layout params derived
    // from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWinboxSharesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the call returns the layout root rather than parent. The attach
    // below is done separately, so bind receives the CoordinatorLayout itself.
    View root = inflater.inflate(R.layout.fragment_winbox_shares, parent, false);
    // parent must be non-null whenever attachToParent is true. The root is added before bind, so a
    // bind failure leaves it attached.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a CoordinatorLayout, since the return casts it, and each view found must
   * match its field's type.
   */
  @NonNull
  public static FragmentWinboxSharesBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; on a miss, id holds the missing one.
    int id;
    // A break skips the return and falls through to the error code below, with id set to the
    // lookup that failed.
    missingId: {
      id = R.id.buttonAdd;
      MaterialButton buttonAdd = ViewBindings.findChildViewById(rootView, id);
      if (buttonAdd == null) {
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

      // The layout must keep underscored ID spellings such as collapsing_toolbar_appbarlayout,
      // while the fields use camel case.
      id = R.id.collapsing_toolbar_appbarlayout;
      AppBarLayout collapsingToolbarAppbarlayout = ViewBindings.findChildViewById(rootView, id);
      if (collapsingToolbarAppbarlayout == null) {
        break missingId;
      }

      id = R.id.collapsing_toolbar_image_view;
      LinearLayout collapsingToolbarImageView = ViewBindings.findChildViewById(rootView, id);
      if (collapsingToolbarImageView == null) {
        break missingId;
      }

      id = R.id.collapsing_toolbar_layout;
      CollapsingToolbarLayout collapsingToolbarLayout = ViewBindings.findChildViewById(rootView, id);
      if (collapsingToolbarLayout == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.subtitleText;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.tabsLayout;
      TabLayout tabsLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabsLayout == null) {
        break missingId;
      }

      id = R.id.titleLayout;
      LinearLayout titleLayout = ViewBindings.findChildViewById(rootView, id);
      if (titleLayout == null) {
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

      id = R.id.tunnelIconHints;
      LinearLayout tunnelIconHints = ViewBindings.findChildViewById(rootView, id);
      if (tunnelIconHints == null) {
        break missingId;
      }

      // Control reaches this line only after all thirteen lookups returned non-null views.
      return new FragmentWinboxSharesBinding((CoordinatorLayout) rootView, buttonAdd,
          buttonDisconnect, buttonsLayout, collapsingToolbarAppbarlayout, collapsingToolbarImageView,
          collapsingToolbarLayout, recyclerView, subtitleText, tabsLayout, titleLayout, titleText,
          topImage, tunnelIconHints);
    }
    // Turns the failed ID into its package:type/entry resource name for the message, for example
    // one ending in id/recyclerView when that lookup fails.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
