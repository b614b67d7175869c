/*
 * Sets the title, message and both buttons in the constructor, so callers only create the dialog
 * and show it.
 */
package com.fennono.client.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.fennono.client.R;

/**
 * Asks the user to confirm a message; the action runs only when OK is pressed.
 */
public class WarningDialog extends AlertDialog {

    /**
     * onConfirm is called without a null check, so it must not be null.
     */
    public WarningDialog(Context context, int messageResId, final Runnable onConfirm) {
        super(context);
        setTitle(R.string.tip);
        setMessage(context.getText(messageResId));
        setButton(BUTTON_POSITIVE, context.getText(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onConfirm.run();
            }
        });
        // A null listener still closes the dialog, because AlertDialog buttons dismiss it after
        // any click.
        setButton(BUTTON_NEGATIVE, context.getText(R.string.cancel), (DialogInterface.OnClickListener) null);
    }
}
