/*
 * Callbacks a UI component exposes for dialogs, its resumed state and time limits.
 */
package com.fennono.client;

import android.content.Context;

public interface UI {
    public Context getDialogContext();

    public boolean isResumed_private();

    public void onAppTimeIsUp();
}
