package in.dorsanex.effortplus;

import android.content.Context;

/**
 * Marks the sync run a screen waits on: the online-form submission makes one while it imports the
 * records the server sent back (AdvancedFormActivity), and BaseActivity's sync-error dialog
 * clears it when the user closes the dialog.
 */
public class DialogHolder {

    /** The run being waited on; null when none. */
    public static volatile DialogHolder currentSync;

    /** The context is the caller's; the holder keeps nothing of it. */
    public DialogHolder(Context context) {
        currentSync = this;
    }
}
