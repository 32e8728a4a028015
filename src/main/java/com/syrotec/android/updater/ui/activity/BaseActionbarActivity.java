package com.syrotec.android.updater.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.syrotec.android.updater.R;
import com.syrotec.android.updater.UpdaterApplication;

/**
 * 
 * Base activity for implementation custom action bar with implemented settings button in whole application
 * 
 *
 */
public abstract class BaseActionbarActivity extends FragmentActivity {

    private ImageView settingsButton;




    /* ============================================================================================ */
    /* =============================================================================== onCraete */

    // --------------------------------------------------------------------------------- onCraete
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getXmlLayoutWithActionbar());
        setActionBar();

        onChildCreate(savedInstanceState);
    }



    // ----------------------------------------------------------------------------- onChildCreate
    protected abstract void onChildCreate(Bundle savedInstanceState);



    /* ============================================================================================ */
    /* ================================================================= Show/hide settings button */

    // ---------------------------------------------------------------------------------------

    /**
     * If need, main settings button could be shown
     *
     * @param visibility visibility of button
     */
    protected final void setSettingsButtonVisibility(boolean visibility) {
        int actualVisibility = visibility ? View.VISIBLE : View.GONE;
        settingsButton.setVisibility(actualVisibility);
    }



    /* ============================================================================================ */
    /* ================================================================= Layout xml to be inflated */

    // ----------------------------------------------------------------- getXmlLayoutWithActionbar

    /**
     * Its implementation should return layout xml id for layout to be inflated into this.
     * This layout must contain action bar.
     *
     * @return layout xml id with actionbar
     */
    protected abstract int getXmlLayoutWithActionbar();



    /* ============================================================================================ */
    /* ===================================================================== Updater Application */

    /**
     * Returns updater application casted from Application to {@link UpdaterApplication}
     * @return updater application
     */
    protected UpdaterApplication getUpdaterApplication() {
        return (UpdaterApplication) getApplication();
    }



    /* ============================================================================================ */
    /* ============================================================================ Implementation */

    private void setActionBar() {
        settingsButton = findViewById(R.id.actionbarSettingsButton);

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSettingsActivity();
            }
        });
    }



    // ---------------------------------------------------------------------------------------

    /**
     * Method is invoked when settings button is pressed. There can be implementation starting settings activity from subclass.
     * Default implementation is no operation.
     */
    protected void startSettingsActivity(){

    }

}
