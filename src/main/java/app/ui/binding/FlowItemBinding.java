/*
 * Wraps item_flow, whose root view is itself the text, so rootView and text refer to the same
 * TextView. The one inflate overload inflates the layout detached, adds it to the parent when
 * asked, and then binds it.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.wbtrans.usapp.omni.R;

public final class FlowItemBinding implements ViewBinding {
  @NonNull
  public final TextView rootView;

  @NonNull
  public final TextView text;

  public FlowItemBinding(@NonNull TextView rootView, @NonNull TextView text) {
    this.rootView = rootView;
    this.text = text;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static FlowItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_flow, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FlowItemBinding bind(@NonNull View rootView) {
    // The explicit check reports a null root as a NullPointerException named "rootView" before the
    // cast. A root that is not a TextView fails with ClassCastException on the next line instead.
    if (rootView == null) { throw new NullPointerException("rootView"); }

    TextView text = (TextView) rootView;
    return new FlowItemBinding((TextView) rootView, text);
  }
}
