/*
 * Phone activity whose single pane is a RegistrationFragment. It adds nothing on post-create and
 * does no cleanup when the pane is destroyed.
 */
package com.pridaren.figuremania.ui.phone;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;
import com.pridaren.figuremania.ui.BaseSinglePaneActivity;
import com.pridaren.figuremania.ui.RegistrationFragment;

public class RegistrationActivity extends BaseSinglePaneActivity {

    public RegistrationActivity() {
    }

    @Override
    protected SherlockFragment onCreatePane() {
        return new RegistrationFragment();
    }

    /**
     * Nothing is added here; the call passes straight to the base class.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }


    @Override
    protected void onDestroyPane() {
    }
}
