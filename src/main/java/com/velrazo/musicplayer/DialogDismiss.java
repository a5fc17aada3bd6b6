/*
 * Declares one callback, dismissDialog, for code that can close a dialog when asked.
 */
package com.velrazo.musicplayer;

public interface DialogDismiss {

    void dismissDialog();
}
