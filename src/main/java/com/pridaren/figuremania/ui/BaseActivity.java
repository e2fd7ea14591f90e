/*
 * Base for screens that route start, stop, post-create, key and menu events through one
 * ActivityHelper bound to the activity. Each key or menu event reaches the superclass only when
 * the helper returns false.
 */
package com.pridaren.figuremania.ui;

import android.os.Bundle;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pridaren.figuremania.util.ActivityHelper;

/**
 * Base activity: hands the lifecycle, key and menu calls to its own ActivityHelper.
 */
public class BaseActivity extends SherlockFragmentActivity {
    /**
     * The helper is built during construction, so it exists before any lifecycle call reaches it.
     */
    private final ActivityHelper mActivityHelper = ActivityHelper.getInstance(this);

    public ActivityHelper getActivityHelper() {
        return mActivityHelper;
    }

    /**
     * Whether the action bar shows the up arrow on this screen.
     */
    public boolean supportsUpArrowHistory() {
        return true;
    }

    @Override
    protected void onStart() {
        // The helper starts after the superclass and, in onStop, stops before it, so its work sits
        // inside the activity's started span.
        super.onStart();
        mActivityHelper.onStart();
    }

    @Override
    protected void onStop() {
        mActivityHelper.onStop();
        super.onStop();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mActivityHelper.onPostCreate(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // If the helper returns true, the key counts as handled and the superclass handler never
        // runs.
        return mActivityHelper.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return mActivityHelper.onKeyLongPress(keyCode, event) || super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return mActivityHelper.onCreateOptionsMenu(menu) || super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return mActivityHelper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
