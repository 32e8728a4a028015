package com.syrotec.android.updater.ui.dialog;

import android.content.Context;
import android.os.Bundle;

import com.syrotec.android.updater.R;

public abstract class CertificateWarningDialog  extends GenericOkDialog {

    String warning;

    /**
     * Returns the warning passed to the constructor, so the base dialog shows it instead of a
     * string resource.
     */
    @Override
    protected String getStringText() {
        return warning;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after the base onCreate, which makes the dialog non-cancelable, so this one can
        // still be dismissed. Back then closes it as OK does.
        setCancelable(true);
        setOnCancelListener(dialog -> doOnClick());
    }

    public CertificateWarningDialog(Context context, String warning) {
        super(context);
        this.warning = warning;
    }

    @Override
    protected int getText() {
        return 0;
    }

    @Override
    protected int getOkText() {
            return R.string.application__common__ok;
        }
}
