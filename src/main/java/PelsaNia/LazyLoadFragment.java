/*
 * Defers a fragment's data load until its view exists and it has been reported visible to the
 * user. onCreateView and setUserVisibleHint each set one flag and call lazyLoad, so whichever of
 * the two comes last triggers loadData. Subclasses supply the layout, the view setup and the load
 * itself.
 */
package PelsaNia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public abstract class LazyLoadFragment extends Fragment {

  public View rootView;
  public boolean viewCreated = false;
  public boolean visibleToUser = false;
  public boolean dataLoaded = false;


  public final void lazyLoad() {

    // dataLoaded is set only here, so this path loads at most once per instance.
    if (viewCreated && visibleToUser && !dataLoaded) {
      loadData();
      dataLoaded = true;
    }
  }

  public abstract int getLayoutId();

  public abstract void initViews(View rootView);

  public abstract void loadData();

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // A view kept from an earlier call is returned unchanged, so initViews runs only on the first
    // inflate.
    if (rootView != null) {
      return rootView;
    }
    rootView = inflater.inflate(getLayoutId(), container, false);
    initViews(rootView);
    viewCreated = true;
    lazyLoad();
    return rootView;
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {

    super.setUserVisibleHint(isVisibleToUser);
    if (isVisibleToUser) {
      visibleToUser = true;
      lazyLoad();
    } else {
      visibleToUser = false;
    }
  }
}
