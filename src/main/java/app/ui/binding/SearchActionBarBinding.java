/*
 * Binds a search action bar made of a back image, a go image and an androidx SearchView inside a
 * LinearLayout root. It has no inflate methods: bind is its only entry. SearchActivityBinding
 * calls bind on the view at its search_actionbar ID, so this bar is bound as part of that screen's
 * layout.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.wbtrans.usapp.omni.R;

public final class SearchActionBarBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final ImageView back;

  @NonNull
  public final ImageView searchGo;

  @NonNull
  public final SearchView searchWord;

  public SearchActionBarBinding(@NonNull LinearLayout rootView, @NonNull ImageView back,
      @NonNull ImageView searchGo, @NonNull SearchView searchWord) {
    this.rootView = rootView;
    this.back = back;
    this.searchGo = searchGo;
    this.searchWord = searchWord;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchActionBarBinding bind(@NonNull View rootView) {
    int id;
    // IDs are checked in the order back, search_go, search_word. The first one missing ends the
    // block and is reported by resource name in the NullPointerException. If all are found, the
    // root is cast to LinearLayout last.
    missingId: {
      id = R.id.back;
      ImageView back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.search_go;
      ImageView searchGo = ViewBindings.findChildViewById(rootView, id);
      if (searchGo == null) {
        break missingId;
      }

      id = R.id.search_word;
      SearchView searchWord = ViewBindings.findChildViewById(rootView, id);
      if (searchWord == null) {
        break missingId;
      }

      return new SearchActionBarBinding((LinearLayout) rootView, back, searchGo, searchWord);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
