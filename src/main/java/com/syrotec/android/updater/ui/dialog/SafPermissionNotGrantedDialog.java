/*
 * Non-cancelable dialog with a caller-set message and two caller-supplied button actions. The
 * constructor inflates the layout and binds the message view and both buttons, so setMessage and
 * the two listener setters can be called right after construction and before show. Back cannot
 * close the dialog.
 */
package com.syrotec.android.updater.ui.dialog;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.syrotec.android.updater.R;

public class SafPermissionNotGrantedDialog extends CorrectedDialog {
    private Button goToPickerButton;
    private Button closeUpdaterButton;
    private TextView message;

    public SafPermissionNotGrantedDialog(Context context) {
        super(context, R.style.ThemedDialog);
        initialize();
    }

    /**
     * Replaces whatever text the layout gives the message view; it can be called again to change
     * the text while the dialog is shown.
     */
    public void setMessage(String text) {
        message.setText(text);
    }

    public void setOnGoToPickerButtonClicked(View.OnClickListener listener) {
        goToPickerButton.setOnClickListener(listener);
    }

    public void setOnCloseUpdaterButtonClicked(View.OnClickListener listener) {
        closeUpdaterButton.setOnClickListener(listener);
    }

    /**
     * requestWindowFeature has to run before setContentView; the remaining order does not matter.
     */
    private void initialize() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.screen__main__dialog_safpermissionnotgranted);
        setCancelable(false);
        message = findViewById(R.id.message);
        goToPickerButton = findViewById(R.id.goToPickerButton);
        closeUpdaterButton = (Button) findViewById(R.id.closeUpdaterButton);
    }
}
