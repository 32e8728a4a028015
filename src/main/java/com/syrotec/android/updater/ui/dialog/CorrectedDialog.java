package com.syrotec.android.updater.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Dialog that consumes the search key; other key presses go to the base handling.
 */
public class CorrectedDialog extends Dialog {
    public CorrectedDialog(Context context) {
        super(context);
    }

    protected CorrectedDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public CorrectedDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Consumes the search key. Every other key goes to the base key handling, which tracks Back so
     * that a cancelable dialog is cancelled when Back is released.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_SEARCH || super.onKeyDown(keyCode, event);
    }
}
