/*
 * Hosts the federated login screen and carries an UpdateType through it. getIntent stores the type
 * under "UPDATE_TYPE_EXTRA", onChildCreate hides the inherited settings button and reads the type
 * back, and getUpdateType exposes it within the package so it can be returned with the login
 * result.
 */
package com.syrotec.android.updater.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.syrotec.android.updater.R;
import com.syrotec.android.updater.model.UpdateType;

public class FederatedLoginActivity extends BaseActionbarActivity {


    private UpdateType updateType;




    /* ============================================================================================ */
    /* =============================================================================== onChildCreate */

    // --------------------------------------------------------------------------------- onChildCreate
    @Override
    protected void onChildCreate(Bundle savedInstanceState) {

        // ------------------------------------------------------------------------------- Settings button
        findViewById(R.id.actionbarSettingsButton).setVisibility(View.GONE);

        // The key must match the one written by getIntent; the value is null if the activity was
        // started without it.
        updateType = (UpdateType) getIntent().getSerializableExtra("UPDATE_TYPE_EXTRA");
    }

    /**
     * Package-private; the fragment's JavaScript bridge reads it when it builds the result intent.
     */
    UpdateType getUpdateType() {
        return updateType;
    }

    /* ============================================================================================ */
    /* ===================================================================== Static factory method */

    public static Intent getIntent(Context context, UpdateType updateType){
        Intent intent = new Intent(context, FederatedLoginActivity.class);
        intent.putExtra("UPDATE_TYPE_EXTRA", updateType);
        return intent;
    }


    /* ============================================================================================ */
    /* ================================================================ getXmlLayoutWithActionbar */

    @Override
    protected int getXmlLayoutWithActionbar() {
        // This layout must contain the action bar views the base class looks up, including the
        // settings button hidden above.
        return R.layout.authentication__federated_login__activity;
    }
}
