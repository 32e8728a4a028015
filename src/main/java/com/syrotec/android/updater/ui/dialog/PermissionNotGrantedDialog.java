/*
 * Two-button dialog with caller-supplied actions for opening the app's details or closing the
 * updater. The constructor inflates the layout, binds both buttons and disables cancelling, so
 * both setters can be called right after construction, and Back cannot close the dialog.
 */
package com.syrotec.android.updater.ui.dialog;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.syrotec.android.updater.R;

public class PermissionNotGrantedDialog extends CorrectedDialog {
    private Button goToAppDetailButton;
    private Button closeUpdaterButton;

    public PermissionNotGrantedDialog(Context context) {
        super(context, R.style.ThemedDialog);
        initialize();
    }

    public void setGoToAppDetailButtonListener(View.OnClickListener listener) {
        goToAppDetailButton.setOnClickListener(listener);
    }

    public void setCloseUpdaterButtonListener(View.OnClickListener listener) {
        closeUpdaterButton.setOnClickListener(listener);
    }

    /**
     * Runs before the dialog is shown. requestWindowFeature must come before setContentView, or
     * the platform rejects it.
     */
    private void initialize() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.screen__main__dialog_permissionnotgranted);
        goToAppDetailButton = (Button) findViewById(R.id.goToAppDetailButton);
        closeUpdaterButton = (Button) findViewById(R.id.closeUpdaterButton);
        setCancelable(false);
    }
}
