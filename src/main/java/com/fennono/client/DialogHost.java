/*
 * Declares a host that keeps dialogs keyed by an integer id, shows, dismisses and watches them by
 * that id, and receives the positive or negative action for each id.
 */
package com.fennono.client;

import android.app.Dialog;
import android.content.DialogInterface;

public interface DialogHost {
    public void setDialogById(int id, Dialog dialog);
    
    public Dialog getDialogById(int id);
    
    public void dismissDialogById(int id);
    
    public void showDialogById(int id);
    
    public void setOnDialogDissmissListener(int id,
            DialogInterface.OnDismissListener listener);
    
    public void onPositiveAction(int id);
    
    public void onNegativeAction(int id);
}
