/*
 * Turns an inflated layout's root view into its generated binding class for two layouts, and
 * converts between layout tags, layout resource ids and bindable property ids. The data binding
 * runtime asks this mapper by layout id. INTERNAL_LAYOUT_ID_LOOKUP narrows the resource id to a
 * small local id, and the view's tag must then match the expected string. Other mappers are
 * supplied through collectDependencies.
 */
package com.garlevan.android.freevpn;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.garlevan.android.freevpn.databinding.AdapterUserTunnelV2BindingImpl;
import com.garlevan.android.freevpn.databinding.FragmentUserTunnelsBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_ADAPTERUSERTUNNELV2 = 1;

  private static final int LAYOUT_FRAGMENTUSERTUNNELS = 2;

  /**
   * Maps a resource id to a local id; SparseIntArray.get yields 0 for an id not put here, which is
   * why the callers test for a value above 0.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(2);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.adapter_user_tunnel_v2, LAYOUT_ADAPTERUSERTUNNELV2);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_user_tunnels, LAYOUT_FRAGMENTUSERTUNNELS);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ADAPTERUSERTUNNELV2: {
          // The tag must match exactly; a view of a known layout with any other tag throws instead
          // of yielding null.
          if ("layout/adapter_user_tunnel_v2_0".equals(tag)) {
            return new AdapterUserTunnelV2BindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for adapter_user_tunnel_v2 is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTUSERTUNNELS: {
          if ("layout/fragment_user_tunnels_0".equals(tag)) {
            return new FragmentUserTunnelsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_user_tunnels is invalid. Received: " + tag);
        }
      }
    }
    // Null means the layout id is not one of the two layouts registered above.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // Null or empty view arrays give null before any lookup.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    // Every path ends in null here; for a known layout the first view only has to carry a tag, or
    // a RuntimeException is thrown.
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // Reverse of the tag check: "layout/fragment_user_tunnels_0" gives
    // R.layout.fragment_user_tunnels, while a null or unknown tag gives 0.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Ids outside 0..12 give null, since SparseArray.get returns null for absent keys.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // Adds the base-adapters mapper so bindings that it knows about are resolved too.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  private static class InnerBrLookup {
    /**
     * Mirrors the BR constants, so a change in BR needs the same change here.
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(13);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "btn");
      sKeys.put(2, "count");
      sKeys.put(3, "endpoint");
      sKeys.put(4, "name");
      sKeys.put(5, "rx");
      sKeys.put(6, "state");
      sKeys.put(7, "status");
      sKeys.put(8, "subtitle");
      sKeys.put(9, "tx");
      sKeys.put(10, "uid");
      sKeys.put(11, "uptime");
      sKeys.put(12, "via");
    }
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(2);

    static {
      sKeys.put("layout/adapter_user_tunnel_v2_0", com.garlevan.android.freevpn.R.layout.adapter_user_tunnel_v2);
      sKeys.put("layout/fragment_user_tunnels_0", com.garlevan.android.freevpn.R.layout.fragment_user_tunnels);
    }
  }
}
