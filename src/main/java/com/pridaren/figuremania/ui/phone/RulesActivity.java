/*
 * Phone activity whose single pane is a RulesFragment. It adds nothing to post-create and has
 * nothing to release when the pane is destroyed.
 */
package com.pridaren.figuremania.ui.phone;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;
import com.pridaren.figuremania.ui.BaseSinglePaneActivity;
import com.pridaren.figuremania.ui.RulesFragment;

public class RulesActivity extends BaseSinglePaneActivity {

    public RulesActivity() {
    }

    @Override
    protected SherlockFragment onCreatePane() {
        return new RulesFragment();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onDestroyPane() {
    }
}
