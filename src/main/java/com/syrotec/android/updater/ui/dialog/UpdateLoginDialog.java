/*
 * Login prompt for an update. The constructor builds the view, prefills the user name and shows
 * the unauthorized marker only when the flag is set. onCreate focuses the first field still to be
 * filled and raises the soft keyboard after a delay. Callers attach their own button actions and
 * read the entered values through getLogin and getPassword, typically inside those listeners.
 */
package com.syrotec.android.updater.ui.dialog;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.syrotec.android.updater.R;

public class UpdateLoginDialog extends CorrectedDialog {
    private EditText loginEditText;
    private EditText passwordEditText;
    private Button updateButton;
    private Button cancelButton;

    /**
     * A true isUnauthorized shows the marker; a false one removes it from the layout with GONE.
     */
    public UpdateLoginDialog(Context context, String updateLogin, boolean isUnauthorized) {
        super(context, R.style.ThemedDialog);
        initialize(context, updateLogin, isUnauthorized);
    }

    public void setUpdateButtonListener(View.OnClickListener listener) {
        updateButton.setOnClickListener(listener);
    }

    public void setCancelButtonListener(View.OnClickListener listener) {
        cancelButton.setOnClickListener(listener);
    }

    private void initialize(Context context, String updateLogin, boolean isUnauthorized) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.screen__main__dialog_updatelogin);
        View markerUnauthorized = findViewById(R.id.updaterIsUnauthorizedTextView);
        markerUnauthorized.setVisibility(isUnauthorized? View.VISIBLE
                : View.GONE);
        loginEditText = (EditText) findViewById(R.id.updateLoginUserNameEditText);
        // A null login shows as empty text, which later sends focus to this field.
        loginEditText.setText(updateLogin);
        passwordEditText = (EditText) findViewById(R.id.updateLoginPasswordEditText);
        // Gives the password field the default typeface, overriding any typeface that its layout
        // or input type applies.
        passwordEditText.setTypeface(Typeface.DEFAULT);
        updateButton = (Button) findViewById(R.id.updateButton);
        cancelButton = (Button) findViewById(R.id.cancelButton);
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        EditText editTextToFocus;
        // An empty login focuses the login field. A login such as "op" that is already prefilled
        // focuses the password field instead.
        if (loginEditText.getText().toString().isEmpty()) {
            editTextToFocus = loginEditText;
        } else {
            editTextToFocus = passwordEditText;
        }
        editTextToFocus.requestFocus();
        // The keyboard request is delayed 200 ms and targets the field chosen above.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                imm.showSoftInput(editTextToFocus, 0);
            }
        }, 200);
    }

    /**
     * Returns the current text at the moment of the call and does not trim it, so surrounding
     * spaces are kept.
     */
    public String getLogin() {
        return loginEditText.getText().toString();
    }

    public String getPassword() {
        return  passwordEditText.getText().toString();
    }
}
