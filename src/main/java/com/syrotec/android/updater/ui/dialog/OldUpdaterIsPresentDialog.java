/*
 * Two-button dialog whose actions the caller supplies through the two setters. The constructor
 * builds the view and makes the dialog non-cancelable, so the setters work right after
 * construction and Back cannot close it.
 */
package com.syrotec.android.updater.ui.dialog;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.syrotec.android.updater.R;

public class OldUpdaterIsPresentDialog extends CorrectedDialog {
    private Button goToUninstallButton;
    private Button closeUpdaterButton;

    /**
     * Builds the view immediately; the setters would fail on null buttons if called before this
     * constructor had completed.
     */
    public OldUpdaterIsPresentDialog(Context context) {
        super(context, R.style.ThemedDialog);
        initialize(context);
    }

    public void setProceedButtonListener(View.OnClickListener listener) {
        goToUninstallButton.setOnClickListener(listener);
    }

    public void setCloseUpdaterButtonListener(View.OnClickListener listener) {
        closeUpdaterButton.setOnClickListener(listener);
    }

    /**
     * The context parameter is not read; the layout comes from the dialog's own context.
     */
    private void initialize(Context context) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.screen__main__dialog_oldupdaterispresent);
        goToUninstallButton = (Button) findViewById(R.id.proceedUninstallButton);
        closeUpdaterButton = (Button) findViewById(R.id.closeUpdaterButton);
        setCancelable(false);
    }

}
