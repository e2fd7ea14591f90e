/*
 * Phone activity whose single pane is a WinnersFragment, with no teardown needed when that pane is
 * destroyed.
 */
package com.pridaren.figuremania.ui.phone;

import com.actionbarsherlock.app.SherlockFragment;
import com.pridaren.figuremania.ui.BaseSinglePaneActivity;
import com.pridaren.figuremania.ui.WinnersFragment;

public class WinnersActivity extends BaseSinglePaneActivity {
    public WinnersActivity() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected SherlockFragment onCreatePane() {
        return new WinnersFragment();
    }

    @Override
    protected void onDestroyPane() {
    }
}
