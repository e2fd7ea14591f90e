/*
 * Phone activity whose single pane is a RegisterDialogFragment, with nothing to release when the
 * pane is destroyed.
 */
package com.pridaren.figuremania.ui.phone;

import com.actionbarsherlock.app.SherlockFragment;
import com.pridaren.figuremania.ui.BaseSinglePaneActivity;
import com.pridaren.figuremania.ui.RegisterDialogFragment;

public class RegisterDialogActivity extends BaseSinglePaneActivity {
    public RegisterDialogActivity() {
    }

    @Override
    protected SherlockFragment onCreatePane() {
        return new RegisterDialogFragment();
    }

    @Override
    protected void onDestroyPane() {
    }
}
