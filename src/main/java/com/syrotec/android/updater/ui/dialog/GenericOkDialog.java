/*
 * Base for single-button message dialogs. onCreate inflates a shared layout and fills it through
 * overridable hooks for the message, the button label and an optional detail text, and routes OK
 * to the subclass's doOnClick. When getDetailMessage returns text, a details button appears;
 * pressing it reveals that text and hides itself.
 */
package com.syrotec.android.updater.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.syrotec.android.updater.R;

public abstract class GenericOkDialog extends CorrectedDialog {
    protected TextView  genericTextView;
    protected TextView genericAdditionalTextView;
    protected Button detailsButton;
    protected Button okButton;

    public GenericOkDialog(Context context) {
        super(context, R.style.ThemedDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.component__dialog);
        genericTextView = (TextView)findViewById(R.id.genericMessage);
        genericAdditionalTextView = (TextView)findViewById(R.id.genericAdditionalMessage);
        detailsButton = (Button)findViewById(R.id.detailsButton);
        okButton = (Button)findViewById(R.id.okButton);

        detailsButton.setOnClickListener(view -> {
            genericAdditionalTextView.setVisibility(View.VISIBLE);
            detailsButton.setVisibility(View.GONE);
        });

        okButton.setOnClickListener(view -> doOnClick());

        okButton.setText(getOkText());

        String stringText = getStringText();
        // A null string means the resource id from getText is used. A subclass that returns 0 from
        // getText, as CertificateWarningDialog does, therefore needs a non-null string.
        if (stringText == null) {
            genericTextView.setText(getText());
        } else {
            genericTextView.setText(stringText);
        }
        String detailMessage = getDetailMessage();
        if (detailMessage != null) {
            detailsButton.setVisibility(View.VISIBLE);
            genericAdditionalTextView.setText(detailMessage);
        }

        // Set last, after all views are wired. A subclass that wants Back to work has to call
        // setCancelable(true) after super.onCreate.
        setCancelable(false);

    }

    protected abstract void doOnClick();

    protected String getDetailMessage() {
        return null;
    }

    protected abstract int getText();

    protected int getOkText() {
        return R.string.component__dialog__ok;
    }

    protected String getStringText() {
        return null;
    }
}
