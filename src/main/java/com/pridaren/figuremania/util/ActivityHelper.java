/*
 * Each activity gets its own helper, which records the activity's started or stopped state in the
 * shared ApplicationContext. When every activity has stopped, the helper flushes and saves the
 * network queue and remembers the current user's email. In onStart it fills an action-bar list
 * spinner with user emails from a cursor loader, and picking an entry makes that user current. It
 * also answers option-menu clicks for home and the audio toggle, and key presses for the menu and
 * volume keys.
 */
package com.pridaren.figuremania.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pridaren.figuremania.ApplicationContext;
import com.pridaren.figuremania.R;
import com.pridaren.figuremania.sql.SpinnerCursorLoader;
import com.pridaren.figuremania.sql.models.User;
import com.pridaren.figuremania.ui.BaseActivity;
import com.pridaren.figuremania.ui.HomeActivity;

/**
 * Shared activity behaviour: action bar, user spinner, menu and key handling.
 */
public class ActivityHelper implements ActionBar.OnNavigationListener,
        LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * The activity this helper serves. Every action-bar, loader and menu call goes through it.
     */
    protected SherlockFragmentActivity mActivity;
    /**
     * Stays null until onStart, so onStop, key handling, menu creation and navigation callbacks
     * all rely on onStart having run first.
     */
    private ApplicationContext appContext = null;
    /**
     * Created once in populateSpinner and kept across restarts. It maps the cursor's "email"
     * column into text1 of each spinner row.
     */
    SimpleCursorAdapter usersAdapter = null;

    protected ActivityHelper(SherlockFragmentActivity activity) {
        mActivity = activity;
    }

    /**
     * A new helper is created on each call; nothing is shared between activities.
     */
    public static ActivityHelper getInstance(SherlockFragmentActivity activity) {
        return new ActivityHelper(activity);
    }

    /**
     * The state is recorded before the spinner is built. On a first start the adapter has no
     * cursor yet, so the selection only lands after onLoadFinished repeats updateSpinnerSelection.
     */
    public void onStart() {
        appContext = ApplicationContext.getInstance(mActivity.getApplicationContext());
        appContext.setActivityState(mActivity.getClass().getName(), "started");
        Context context = mActivity.getSupportActionBar().getThemedContext();
        populateSpinner(context);
        updateSpinnerSelection();
    }

    public void onStop() {
        appContext.setActivityState(mActivity.getClass().getName(), "stopped");
        // globalOnStop runs only when this stop leaves no activity in the started state.
        if(appContext.allActivitiesStopped()) {
            globalOnStop();
        }
    }

    private void globalOnStop() {
        // Pending messages are released before the queue is saved.
        appContext.getNetworkManager().releaseQueue(false);
        appContext.getNetworkManager().saveQueue();
        if(appContext.getCurrentUser() != null) {
            // The email is stored only when a user is current, so the last stored email is kept
            // otherwise.
            GameSettings.getInstance(mActivity).appPrefs.setStringSetting(GameSettings.Preferences.lastUserEmail, appContext.getCurrentUser().getEmail());
        }
    }

    /**
     * Called when the activity has been created.
     */
    public void onPostCreate(Bundle savedInstanceState) {
        FontUtils.setRobotoFont(mActivity, (ViewGroup)mActivity.getWindow().getDecorView());
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean processed = false;
        // Menu presses are consumed with no action. Volume keys change the music stream and show
        // the system volume UI. Any other key returns false so the caller can fall back to default
        // handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                processed = true;
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                appContext.getAudioHelper().getManager().adjustStreamVolume(
                        AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
                        AudioManager.FLAG_SHOW_UI);
                processed = true;
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                appContext.getAudioHelper().getManager().adjustStreamVolume(
                        AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
                        AudioManager.FLAG_SHOW_UI);

                processed = true;
                break;
        }
        return processed;
    }
    /**
     * Handles the long-press of the back button. Returns false if the action was not taken, true otherwise
     */
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Go to the home activity.
        boolean processed = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // On the home activity goHome does nothing, yet the long press is still reported as
            // handled.
            goHome();
            processed = true;
        }
        return processed;
    }

    /**
     * Called when an option menu item has been selected by the user. Returns true if the assignment has been processed, false otherwise
     * 
     * @param item The selected item
     * @return True if the click was processed, false otherwise.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Detect presses on our custom menu items and perform an action
        boolean processed = true;
        // Home goes to HomeActivity. The audio toggle flips the sound and then sets the icon from
        // the new mute state. Any other id returns false.
        switch (item.getItemId()) {
            case android.R.id.home:
                goHome();
                break;

            case R.id.audio_toggle:
                appContext.getAudioHelper().toggleSound();
                if(appContext.getAudioHelper().isSoundMuted()) {
                    item.setIcon(R.drawable.ab_audio_off);
                } else {
                    item.setIcon(R.drawable.ab_audio_on);
                }
            break;

            default:
                processed = false;
                break;
        }
        return processed;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate our menu from the resources by using the menu inflater.
        mActivity.getSupportMenuInflater().inflate(R.menu.actionbar_menu, menu);
        //Get the current item
        MenuItem audio = menu.findItem(R.id.audio_toggle);
        // The icon comes from the current mute state, so a rebuilt menu matches the sound setting.
        if(appContext.getAudioHelper().isSoundMuted()) {
            audio.setIcon(R.drawable.ab_audio_off);
        } else {
            audio.setIcon(R.drawable.ab_audio_on);
        }
        return true;
    }

    public void setupHomeActivity() {
    }

    public void setupSubActivity() {
    }

    /**
     * Display home activity
     */
    public void goHome() {
        if (!UIUtils.isHomeActivity(mActivity)) {
            Intent intent = new Intent(mActivity, HomeActivity.class);
            // CLEAR_TOP brings an existing HomeActivity to the front and finishes every activity
            // above it in the task.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mActivity.startActivity(intent);
        }
    }

    /**
     * Enables the up arrow for non-home activities that support it
     */
    public void setupActionBar() {
        if (!UIUtils.isHomeActivity(mActivity)) {
            // mActivity must be a BaseActivity here, or the cast throws ClassCastException.
            if(((BaseActivity)mActivity).supportsUpArrowHistory()) {
                mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

   @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
       // The email is read back by rendering the chosen adapter row and reading its text1. That
       // user then becomes current. Returning false reports the event as not consumed.
       View adapterView = usersAdapter.getView(itemPosition, null, null);
       TextView userEmail = (TextView) adapterView.findViewById(android.R.id.text1);
       appContext.setCurrentUser(appContext.getSqlHelper().findUserByEmail(userEmail.getText().toString()));
       return false;
   }
   
    private void populateSpinner(Context context) {
        // The adapter starts with no cursor; the loader supplies one through onLoadFinished.
        if(usersAdapter == null) {
            // Backing data
            usersAdapter = new SimpleCursorAdapter(mActivity, R.layout.actionbar_spinner, null, // Nullify cursor
                    new String[] { "email" },
                    new int[] { android.R.id.text1 });
        }
        // Load users to spinner asynchronously
        mActivity.getSupportLoaderManager().initLoader(0, null, this);
        usersAdapter.setDropDownViewResource(R.layout.actionbar_spinner_dropdown_item);
        mActivity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        mActivity.getSupportActionBar().setListNavigationCallbacks(usersAdapter, this);
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
       // The id and args are ignored; every loader reads users through the shared SQL helper.
       return new SpinnerCursorLoader(mActivity, appContext.getSqlHelper());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The new cursor is shown, and then the current user is reselected, since positions may
        // have changed.
        usersAdapter.swapCursor(data);
        updateSpinnerSelection();
    }

    /**
     * The rows are scanned in order, and the loop stops at the first email equal to the current
     * user's. For rows [a, b, c] and current user b, it stops at i = 1 and selects position 1.
     * With no current user or no match, the selection is left unchanged.
     */
    private void updateSpinnerSelection() {
        User currentUser = appContext.getCurrentUser();
        if(currentUser != null) {
            String email = currentUser.getEmail();
            int foundPosition = -1;
            for(int i = 0;i < usersAdapter.getCount() && foundPosition < 0;i++) {
                View adapterView = usersAdapter.getView(i, null, null);
                TextView userEmail = (TextView) adapterView.findViewById(android.R.id.text1);
                String rowText = userEmail.getText().toString();
                if(rowText.equals(email)) {
                    foundPosition = i;
                }
            }
            if(foundPosition >= 0) {
                mActivity.getSupportActionBar().setSelectedNavigationItem(foundPosition);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter drops its cursor so it no longer reads data the loader is releasing.
        usersAdapter.swapCursor(null);
    }
}
