/*
 * Binds one search-history row from item_search_history: a text view for the entry and an image
 * used as its delete button, inside a LinearLayout root. The inflate overloads inflate the layout
 * detached, optionally add it to a parent, and pass it to bind, which resolves both children by
 * ID. The root is also stored as container, so rootView and container are the same view.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.wbtrans.usapp.omni.R;

public final class SearchHistoryItemBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final TextView info;

  @NonNull
  public final ImageView deleteButton;

  public SearchHistoryItemBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout container, @NonNull TextView info, @NonNull ImageView deleteButton) {
    this.rootView = rootView;
    this.container = container;
    this.info = info;
    this.deleteButton = deleteButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchHistoryItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SearchHistoryItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent false the parent may be null, in which case the row gets no layout
    // params from it. With attachToParent true a null parent throws at addView.
    View root = inflater.inflate(R.layout.item_search_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchHistoryItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // This cast runs before id is first assigned. A root that is not a LinearLayout throws
      // ClassCastException here and never reaches the missing-ID path.
      LinearLayout container = (LinearLayout) rootView;

      // The info text is checked before the delete button, so if both are missing only
      // item_history_search_info is reported.
      id = R.id.item_history_search_info;
      TextView info = ViewBindings.findChildViewById(rootView, id);
      if (info == null) {
        break missingId;
      }

      id = R.id.search_history_delete;
      ImageView deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      // Only reached when both children were found, so bind never returns a binding with a null
      // info or deleteButton.
      return new SearchHistoryItemBinding((LinearLayout) rootView, container, info, deleteButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
