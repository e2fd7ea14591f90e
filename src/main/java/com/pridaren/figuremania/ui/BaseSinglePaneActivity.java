/*
 * Gives single-fragment activities a shared layout and action bar. It adds the subclass's fragment
 * from onCreatePane into root_container on first creation and calls onDestroyPane on every stop.
 */
package com.pridaren.figuremania.ui;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;
import com.pridaren.figuremania.R;

/**
 * Base activity for single pane fragment activities.
 *
 */
public abstract class BaseSinglePaneActivity extends BaseActivity {
    private SherlockFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_pane_empty);
        getActivityHelper().setupActionBar();
        // Create fragment UI content.
        if (savedInstanceState == null) {

            // Skipped when state is restored, since the fragment manager re-adds the fragment
            // then; mFragment stays null in that case.
            mFragment = onCreatePane();

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.root_container, mFragment)
                    .commit();
        }
    }

    @Override
    protected void onStop() {
        onDestroyPane();
        super.onStop();
    }

    protected abstract SherlockFragment onCreatePane();

    protected abstract void onDestroyPane();
}
