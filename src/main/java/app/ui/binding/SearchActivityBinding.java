/*
 * Binds activity_search, gathering the hot-search area, search index list, history list, pager,
 * swipe layout and the nested action bar into one object. bind looks up each child by ID in a
 * fixed order and hands the action bar's own children to SearchActionBarBinding.bind. It throws,
 * naming the first ID it cannot find. The constructor stores the action bar container twice, as
 * actionBarContainer and statusBar.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.cyriro.hghkf.Widget.SwipeView.SwipeRefreshLayout;
import com.google.android.flexbox.FlexboxLayout;
import com.wbtrans.usapp.omni.R;

public final class SearchActivityBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final LinearLayout hotSearchParent;

  @NonNull
  public final LinearLayout searchIndex;

  @NonNull
  public final ScrollView scrollIndex;

  @NonNull
  public final FlexboxLayout hotSearch;

  /**
   * Holds a nested binding rather than a view. Its root is the view found at search_actionbar, and
   * its own children are resolved by SearchActionBarBinding.bind.
   */
  @NonNull
  public final SearchActionBarBinding actionBar;

  @NonNull
  public final LinearLayout actionBarContainer;

  /** The bar's container, padded by SearchActivity to clear the status bar. */
  @NonNull
  public final LinearLayout statusBar;

  @NonNull
  public final ViewPager viewPager;

  @NonNull
  public final LinearLayout historyLayout;

  @NonNull
  public final LinearLayout historySearch;

  @NonNull
  public final ImageView removeAllHistory;

  @NonNull
  public final SwipeRefreshLayout swipeLayout;

  public SearchActivityBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout hotSearchParent, @NonNull LinearLayout searchIndex,
      @NonNull ScrollView scrollIndex, @NonNull FlexboxLayout hotSearch,
      @NonNull SearchActionBarBinding actionBar, @NonNull LinearLayout actionBarContainer,
      @NonNull ViewPager viewPager, @NonNull LinearLayout historyLayout,
      @NonNull LinearLayout historySearch, @NonNull ImageView removeAllHistory,
      @NonNull SwipeRefreshLayout swipeLayout) {
    this.rootView = rootView;
    this.hotSearchParent = hotSearchParent;
    this.searchIndex = searchIndex;
    this.scrollIndex = scrollIndex;
    this.hotSearch = hotSearch;
    this.actionBar = actionBar;
    this.actionBarContainer = actionBarContainer;
    // statusBar has no constructor parameter of its own; it is set to the same view as
    // actionBarContainer, so both fields always refer to one object.
    this.statusBar = actionBarContainer;
    this.viewPager = viewPager;
    this.historyLayout = historyLayout;
    this.historySearch = historySearch;
    this.removeAllHistory = removeAllHistory;
    this.swipeLayout = swipeLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SearchActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attaching disabled so that bind always receives the layout's own root. With
    // attachToParent true, parent must not be null or addView throws.
    View root = inflater.inflate(R.layout.activity_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchActivityBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.activity_hot_search_parent;
      LinearLayout hotSearchParent = ViewBindings.findChildViewById(rootView, id);
      if (hotSearchParent == null) {
        break missingId;
      }

      id = R.id.activity_search_index;
      LinearLayout searchIndex = ViewBindings.findChildViewById(rootView, id);
      if (searchIndex == null) {
        break missingId;
      }

      id = R.id.activity_search_scroll_index;
      ScrollView scrollIndex = ViewBindings.findChildViewById(rootView, id);
      if (scrollIndex == null) {
        break missingId;
      }

      id = R.id.hot_search;
      FlexboxLayout hotSearch = ViewBindings.findChildViewById(rootView, id);
      if (hotSearch == null) {
        break missingId;
      }

      id = R.id.search_actionbar;
      // Fetched as a plain View because its type is checked only when the nested binding casts its
      // own root.
      View actionBar = ViewBindings.findChildViewById(rootView, id);
      if (actionBar == null) {
        break missingId;
      }
      // The nested bind runs before search_actionbar_container is looked up. If the bar lacks one
      // of its own children, that call throws with the bar child's ID, and the lookups after this
      // line never run.
      SearchActionBarBinding binding_actionBar = SearchActionBarBinding.bind(actionBar);

      id = R.id.search_actionbar_container;
      LinearLayout actionBarContainer = ViewBindings.findChildViewById(rootView, id);
      if (actionBarContainer == null) {
        break missingId;
      }

      id = R.id.search_activity_viewpager;
      ViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      id = R.id.search_history_layout;
      LinearLayout historyLayout = ViewBindings.findChildViewById(rootView, id);
      if (historyLayout == null) {
        break missingId;
      }

      id = R.id.search_history_search;
      LinearLayout historySearch = ViewBindings.findChildViewById(rootView, id);
      if (historySearch == null) {
        break missingId;
      }

      id = R.id.search_remove_all_history;
      ImageView removeAllHistory = ViewBindings.findChildViewById(rootView, id);
      if (removeAllHistory == null) {
        break missingId;
      }

      id = R.id.search_swipe_layout_hot_search;
      // The type here is the SwipeRefreshLayout imported from com.cyriro.hghkf, not androidx's. A
      // view of another class at this ID would fail the implicit cast from the generic lookup.
      SwipeRefreshLayout swipeLayout = ViewBindings.findChildViewById(rootView, id);
      if (swipeLayout == null) {
        break missingId;
      }

      // Every part passed here was found non-null or built from a found view, so a binding
      // returned by bind has no null fields. The root cast happens only at this point.
      return new SearchActivityBinding((LinearLayout) rootView, hotSearchParent, searchIndex,
          scrollIndex, hotSearch, binding_actionBar, actionBarContainer, viewPager, historyLayout,
          historySearch, removeAllHistory, swipeLayout);
    }
    // Reached only through a break, with id holding the first ID whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
