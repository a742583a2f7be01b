/*
 * Data binding mapper with no layouts of its own. Both tables are empty, so getLayoutId returns 0
 * for every tag and both getDataBinder variants return null. The only BR name is "_all" under id
 * 0, and lookups are left to the base adapters mapper that collectDependencies returns.
 */
package com.cyriro.hghkf;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  public static final SparseIntArray tagRequiredIds = new SparseIntArray(0);

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Ids other than 0 get null from the SparseArray.
    return BrIdNames.brIdNames.get(localId);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    // Throws only for layouts listed in tagRequiredIds, which has no entries as built.
    if (tagRequiredIds.get(layoutId) > 0) {
      if (view.getTag() == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null ;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag maps to 0, the same result as an unknown tag.
    if (tag == null) {
      return 0;
    }
    final Integer tmpVal = LayoutIds.entries.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views,
      int layoutId) {
    // A null or empty array returns null before views[0] is read.
    if (views == null || views.length == 0) {
      return null;
    }
    if (tagRequiredIds.get(layoutId) > 0) {
      if (views[0].getTag() == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  public abstract static class BrIdNames {
    public static final SparseArray<String> brIdNames;
    static {
      brIdNames = new SparseArray<String>(1);
      brIdNames.put(0, "_all");
    }
  }

  public abstract static class LayoutIds {
    public static final HashMap<String, Integer> entries;
    static {
      entries = new HashMap<String, Integer>(0);
    }
  }
}
