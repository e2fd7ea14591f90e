/*
 * Phone activity whose single pane is a GameFragment. It needs no teardown when the pane is
 * destroyed.
 */
package com.pridaren.figuremania.ui.phone;

import com.actionbarsherlock.app.SherlockFragment;
import com.pridaren.figuremania.ui.BaseSinglePaneActivity;
import com.pridaren.figuremania.ui.GameFragment;

public class GameActivity extends BaseSinglePaneActivity {
    public GameActivity() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected SherlockFragment onCreatePane() {
        return new GameFragment();
    }

    @Override
    public boolean supportsUpArrowHistory() {
        // Returning false keeps ActivityHelper.setupActionBar from enabling the up arrow on this
        // screen.
        return false;
    }

    @Override
    protected void onDestroyPane() {
    }
}
