/*
 * Base for dialogs shown on the UI thread. The Dialog is built lazily on first use from a layout
 * the subclass supplies, then handed to onDialogLoaded for extra setup. show posts this Runnable
 * to the container's UI thread, and its run shows the dialog; the text and button helpers look up
 * views in the same cached dialog. UI phrases come from one fixed resource bundle.
 */
package oracle.adfmf.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import oracle.adfmf.Container;
import oracle.adfmf.util.Utility;

public abstract class ADFDialog implements Runnable {

    protected ADFDialog(Context context) {
        // Save the context.
        ctx = context;
    }
    
    protected String uiPhrase(String messageKey) {
        final String bundleName = "oracle.adfmf.resource.ANDInfoBundle";

        // UI phrases will only have tokens to replace.  Pass no optional data to
        // be put inline.
        Object args[] = new Object[0];

        return Utility.getResourceString(bundleName, messageKey, args);
    }

    protected Dialog getDialog() {
        // Create and inflate the dialog if we need to.
        if (dialog == null) {
            // If creation or inflation throws, the trace is printed and onDialogLoaded still runs,
            // with a dialog that is either null or has no content.
            try {
                // Create the dialog.
                dialog = new Dialog(ctx);

                // Inflate the layout.
                dialog.setContentView(getDialogLayoutResource());
            } catch (Throwable t) {
                t.printStackTrace();
            }

            // Call the callback to allow subclasses to do whatever additional
            // setup they have.
            onDialogLoaded(dialog);
        }

        // Return the dialog.
        return dialog;
    }

    /**
     * Does not show directly; queues this object's run on the container's UI thread.
     */
    public void show() {
        Container.getContainer().runOnUiThread(this);
    }

    @Override
    public void run() {
        Dialog dialog = getDialog();
        dialog.show();
    }

    public void dismiss() {
        Dialog dialog = getDialog();
        // Uses hide, so the dialog instance is kept and the next show reuses it without inflating
        // again.
        dialog.hide();
    }

    /**
     * Returns null when no view in the dialog has the given id.
     */
    protected String getTextFieldValue(int resourceId) {
        Dialog dialog = getDialog();
        EditText valueEdit = dialog.findViewById(resourceId);
        return valueEdit != null ? valueEdit.getText().toString(): null;
    }

    protected void setTextOnControl(int resourceId, String newValue){
        final Dialog dialog = getDialog();
        final View ctrl = dialog.findViewById(resourceId);
        if (ctrl instanceof TextView) {
            ((TextView) ctrl).setText(newValue);
        } else if (ctrl instanceof EditText) {
            ((EditText) ctrl).setText(newValue);
        } else if (ctrl instanceof Button) {
            ((Button) ctrl).setText(newValue); 
        }
    }
    
    protected void setDialogTitle(String title) {
        Dialog dialog = getDialog();
        dialog.setTitle(title);
    }

    /**
     * Reads the dialog field directly rather than through getDialog, so the dialog must already
     * have been built.
     */
    protected void setButtonText(int id, String text) {
        Button button = dialog.findViewById(id);
        if (button != null)
            button.setText(text);
    }

    protected void setOnClickListenerForButton(int id, View.OnClickListener clickListener) {
        Button button = dialog.findViewById(id);
        if (button != null)
            button.setOnClickListener(clickListener);
    }

    protected Context getContext() {
        return ctx;
    }

    protected abstract int getDialogLayoutResource();

    protected abstract void onDialogLoaded(Dialog dialog);

    // Private
    //
    Context ctx;
    Dialog dialog;
}
