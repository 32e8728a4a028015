/*
 * Confirmation dialog for a full update that enables OK only when the typed text matches a string
 * resource exactly. The constructor loads that text and builds the whole view, so the two listener
 * setters and reset can be called right after construction. onCreate raises the soft keyboard
 * after a short delay. Back cannot cancel the dialog, so only the caller's button listeners decide
 * what happens next.
 */
package com.syrotec.android.updater.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.syrotec.android.updater.R;

public class FullUpdateSureDialog extends CorrectedDialog {
    /**
     * Resource text the user must retype; it is read once, in the constructor.
     */
    private final String fullUpdateText;
    private EditText retypeEditText;
    private Button okButton;
    private Button cancelButton;

    /**
     * The setters dereference buttons that initialize assigns, so they depend on this constructor
     * having completed.
     */
    public FullUpdateSureDialog(Context context) {
        super(context, R.style.ThemedDialog);
        fullUpdateText = context.getResources().getString(R.string.screen__main__warningFullUpdateReinstall);
        initialize(context);
    }

    public void setOkDoFullUpdateButtonListener(View.OnClickListener listener) {
        okButton.setOnClickListener(listener);
    }

    public void setCancelDoFullUpdateButtonListener(View.OnClickListener listener) {
        cancelButton.setOnClickListener(listener);
    }

    /**
     * Changing the text fires the watcher, so OK is re-evaluated against the empty input.
     */
    public void reset() {
        retypeEditText.setText("");
    }

    private void initialize(Context context) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.screen__main__dialog_fullupdate);
        retypeEditText = (EditText) findViewById(R.id.fullUpdateRetypeEditText);
        retypeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Exact, case-sensitive comparison. Any extra space or case difference keeps OK
                // disabled.
                // okButton is assigned later in initialize, but the watcher fires only on edits,
                // which happen after that.
                okButton.setEnabled(s.toString().equals(fullUpdateText));
            }



            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
        });
        okButton = (Button) findViewById(R.id.fullUpdateOkButton);
        cancelButton = (Button) findViewById(R.id.fullUpdateCancelButton);
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Posted 100 ms later on the creating thread's looper, so that the keyboard request comes
        // after onCreate has returned rather than during window setup.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                imm.showSoftInput(retypeEditText, 0);
            }
        }, 100);
    }
}
