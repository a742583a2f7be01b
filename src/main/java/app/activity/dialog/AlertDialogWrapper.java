/*
 * A thin layer over the AndroidX AlertDialog and its Builder, in which each method passes its
 * arguments straight to the wrapped object and adds no logic of its own. The nested builder
 * wrapper collects the title, message, view, items and buttons, and create() then builds the
 * AlertDialog and wraps it. The dialog wrapper then takes listeners, buttons and show() or
 * dismiss() calls. Builder settings must be made before create(), because later builder calls do
 * not reach a dialog that is already built.
 */
package app.activity.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

public class AlertDialogWrapper {
    /**
     * Public and final, so callers can call AlertDialog methods that are not forwarded here
     * directly on this field.
     */
    public final AlertDialog dialog;

    // The second parameter is not used.
    public AlertDialogWrapper(AlertDialog dialog, DialogCallback callback) {
        // Delegates to the one-argument constructor, which is the only place the dialog field is
        // assigned.
        this(dialog);
    }

    public void setCancelable(boolean cancelable) {
        this.dialog.setCancelable(cancelable);
    }

    public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
    }

    public void setMessage(CharSequence text) {
        this.dialog.setMessage(text);
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        this.dialog.setOnCancelListener(onCancelListener);
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.dialog.setOnDismissListener(onDismissListener);
    }

    public void setTitle(CharSequence text) {
        this.dialog.setTitle(text);
    }

    public void setView(View view) {
        this.dialog.setView(view);
    }

    public void show() {
        this.dialog.show();
    }

    /**
     * The int is an AlertDialog button slot such as DialogInterface.BUTTON_POSITIVE, and setting
     * the same slot again replaces its label and listener.
     */
    public void setButton(int i, CharSequence charSequence, DialogInterface.OnClickListener onClickListener) {
        this.dialog.setButton(i, charSequence, onClickListener);
    }

    /**
     * Returns null until the dialog has been shown, because AlertDialog creates its buttons during
     * show().
     */
    public Button getButton(int i) {
        return this.dialog.getButton(i);
    }

    /**
     * Cancelling fires the cancel listener and then dismisses, so the dismiss listener runs after
     * either call.
     */
    public void cancel() {
        this.dialog.cancel();
    }

    public void dismiss() {
        this.dialog.dismiss();
    }

    public AlertDialogWrapper(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public static class AlertDialogBuilderWrapper {
        public final AlertDialog.Builder builder;

        public AlertDialogBuilderWrapper(Context context) {
            this.builder = new AlertDialog.Builder(context);
        }

        public void setPositiveButton(CharSequence text, DialogInterface.OnClickListener onClickListener) {
            this.builder.setPositiveButton(text, onClickListener);
        }

        public void setTitle(CharSequence value) {
            this.builder.setTitle(value);
        }

        public void setView(View view) {
            this.builder.setView(view);
        }

        public void setNegativeButton(CharSequence text, DialogInterface.OnClickListener onClickListener) {
            this.builder.setNegativeButton(text, onClickListener);
        }

        public void setMessage(CharSequence value) {
            this.builder.setMessage(value);
        }

        public AlertDialogWrapper create() {
            // Uses the two-argument constructor with a null callback, and the built dialog is not
            // shown yet.
            return new AlertDialogWrapper(this.builder.create(), null);
        }

        public void setItems(CharSequence[] items, DialogInterface.OnClickListener onClickListener) {
            this.builder.setItems(items, onClickListener);
        }
    }
}
