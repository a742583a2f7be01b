/*
 * Binds activity_home: a LinearLayout root holding a bottom-bar container and a ViewPager. The
 * one-argument inflate creates a detached tree, and the three-argument form can add it to a
 * parent. Both end in bind, which must find both children under the root by ID before it
 * constructs the binding.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.wbtrans.usapp.omni.R;

public final class HomeActivityBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final LinearLayout bottomBarParent;

  @NonNull
  public final ViewPager viewPager;

  public HomeActivityBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout bottomBarParent, @NonNull ViewPager viewPager) {
    this.rootView = rootView;
    this.bottomBarParent = bottomBarParent;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while not attaching lets LayoutInflater build layout params from the parent.
    // The actual add is left to the explicit addView below.
    View root = inflater.inflate(R.layout.activity_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeActivityBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup assigns id before searching, so on a null result the break leaves the failing ID
    // for the message. Lookups run in order, so only the first missing view is reported.
    missingId: {
      id = R.id.home_bottombar_parent;
      LinearLayout bottomBarParent = ViewBindings.findChildViewById(rootView, id);
      if (bottomBarParent == null) {
        break missingId;
      }

      id = R.id.home_viewpager;
      ViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after both children were found, so a wrong root type
      // surfaces as ClassCastException, not as a missing ID.
      return new HomeActivityBinding((LinearLayout) rootView, bottomBarParent, viewPager);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
