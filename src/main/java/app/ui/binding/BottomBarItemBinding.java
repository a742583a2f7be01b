/*
 * Holds typed references to the views of the item_bottombar layout: an image, a text view, and the
 * root LinearLayout, which is also exposed as textContainer. Both inflate overloads build the tree
 * from that layout and pass its root to bind. bind looks up each required child by ID, then either
 * builds the binding or throws, naming the first ID it could not find.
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

public final class BottomBarItemBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final ImageView image;

  @NonNull
  public final LinearLayout textContainer;

  @NonNull
  public final TextView text;

  public BottomBarItemBinding(@NonNull LinearLayout rootView, @NonNull ImageView image,
      @NonNull LinearLayout textContainer, @NonNull TextView text) {
    this.rootView = rootView;
    this.image = image;
    this.textContainer = textContainer;
    this.text = text;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomBarItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomBarItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation always passes false for attaching, and the view is added by hand afterwards, so
    // bind receives the item's own root and never the parent. If attachToParent is true and parent
    // is null, addView throws NullPointerException.
    View root = inflater.inflate(R.layout.item_bottombar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomBarItemBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets any failed lookup break out while id still holds the ID that failed.
    // The code after the block turns that ID into its resource name for the exception message.
    missingId: {
      id = R.id.item_buttombar_image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      // textContainer is the root itself cast, not a looked-up child, so rootView and
      // textContainer are the same object. A root that is not a LinearLayout throws
      // ClassCastException here.
      LinearLayout textContainer = (LinearLayout) rootView;

      id = R.id.item_buttombar_text;
      TextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      return new BottomBarItemBinding((LinearLayout) rootView, image, textContainer, text);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
