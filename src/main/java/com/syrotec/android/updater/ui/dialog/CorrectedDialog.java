package com.syrotec.android.updater.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Dialog that consumes the search key; other key presses are reported as not handled.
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
     * Consumes only the search key. The base key handling is never called here, so every other key
     * comes back as unhandled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_SEARCH;
    }
}
