/*
 * Binds one search-index row from item_search_index: two images and a text view under a
 * LinearLayout root. The inflate overloads inflate the layout detached, optionally add it to a
 * parent, and hand it to bind. bind checks the info image, the input image and the text in that
 * order, then casts the root and builds the binding.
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

public final class SearchIndexItemBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final ImageView infoIcon;

  @NonNull
  public final ImageView inputIcon;

  @NonNull
  public final TextView text;

  public SearchIndexItemBinding(@NonNull LinearLayout rootView, @NonNull ImageView infoIcon,
      @NonNull ImageView inputIcon, @NonNull TextView text) {
    this.rootView = rootView;
    this.infoIcon = infoIcon;
    this.inputIcon = inputIcon;
    this.text = text;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchIndexItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, LayoutInflater does not turn the root's layout attributes into layout
    // params. The returned row carries none until a parent supplies them on adding.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SearchIndexItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_search_index, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchIndexItemBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out with id still set to that child's ID, so the message after the
    // block names the first child missing in the order info, input, text.
    missingId: {
      id = R.id.item_search_index_info;
      ImageView infoIcon = ViewBindings.findChildViewById(rootView, id);
      if (infoIcon == null) {
        break missingId;
      }

      id = R.id.item_search_index_input;
      ImageView inputIcon = ViewBindings.findChildViewById(rootView, id);
      if (inputIcon == null) {
        break missingId;
      }

      id = R.id.item_search_index_text;
      TextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      // The LinearLayout cast comes after all three lookups. A wrong root type therefore throws
      // ClassCastException only when every child was found.
      return new SearchIndexItemBinding((LinearLayout) rootView, infoIcon, inputIcon, text);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
