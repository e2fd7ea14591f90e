/*
 * Holds one process-wide instance, created by the first getInstance call, which sets up the
 * database, audio and network helpers and restores the last user from saved settings. It also
 * keeps a state string for each activity declared in the package, so callers can ask whether all
 * of them are stopped. It can also read the raw public key resource on request. getInitedInstance
 * returns null until getInstance has run once.
 */
package com.pridaren.figuremania;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.pridaren.figuremania.audio.AudioHelper;
import com.pridaren.figuremania.net.NetworkManager;
import com.pridaren.figuremania.sql.SqlHelper;
import com.pridaren.figuremania.sql.models.User;
import com.pridaren.figuremania.util.GameSettings;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Top level Application context singleton. Is used to access application state
 */
public class ApplicationContext {
    // Instance of the class
    protected static ApplicationContext instance = null;

    private Context context = null;

    /**
     * Keys are the activity class names from the package info, each seeded with "stopped";
     * setActivityState can also add names that were not seeded.
     */
    private HashMap<String, String> activitiesState = new HashMap<String, String>();

    private AudioHelper audioHelper;

    /**
     * Static, but it is assigned only in init, which runs once when the single instance is built.
     */
    protected static SqlHelper sqlHelper;

    NetworkManager networkManager = null;

    User currentUser = null;

    private ApplicationContext(Context context) {
        this.context = context;
        init();
    }

    /**
     * The context is used only on the first call; later calls return the existing instance and
     * ignore their argument.
     */
    public static ApplicationContext getInstance(Context context) {
        if(instance == null) {
            instance = new ApplicationContext(context);
        }
        return instance;
    }

    public static ApplicationContext getInitedInstance() {
        return instance;
    }

    /**
     * The order matters: networkManager and the user lookup both need sqlHelper, so it is assigned
     * first. If the package lookup fails, the map stays empty and allActivitiesStopped then
     * returns true.
     */
    private void init() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    "com.pridaren.figuremania", PackageManager.GET_ACTIVITIES);
            for(ActivityInfo a : info.activities) {
                activitiesState.put(a.name, "stopped");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        sqlHelper = SqlHelper.getInstance(context);

        audioHelper = AudioHelper.getInstance(context);

        networkManager = NetworkManager.getInstance(sqlHelper);

        String lastUserEmail = GameSettings.getInstance(context).appPrefs.getStringSetting(GameSettings.Preferences.lastUserEmail);

        // The result is stored as is, so the current user is whatever findUserByEmail returns for
        // the saved email.
        User lastUser = sqlHelper.findUserByEmail(lastUserEmail);
        setCurrentUser(lastUser);
    }

    /**
     * Uses the non-short-circuit & so every value is compared; an empty map gives true, and
     * {"A":"stopped","B":"running"} gives false.
     */
    public boolean allActivitiesStopped() {
        boolean allStopped = true;

        for(String s : activitiesState.values()) {
            allStopped = allStopped & s.equals("stopped");
        }
        return allStopped;
    }

    public void setActivityState(String activityName, String state) {
        activitiesState.put(activityName, state);
    }

    public SqlHelper getSqlHelper() {
        return sqlHelper;
    }

    public AudioHelper getAudioHelper() {
        return audioHelper;
    }

    public NetworkManager getNetworkManager() {
        return networkManager;
    }

    public void setCurrentUser(User user) {
        this.currentUser = user;
    }

    public User getCurrentUser() {
        return currentUser;
    }

    /**
     * The buffer is sized from available() and filled by a single read; it stays null if
     * available() throws.
     */
    public byte[] getPublicKey() {
        InputStream stream = context.getResources().openRawResource(R.raw.pub);
        byte[] buffer = null;
        try {
            buffer = new byte[stream.available()];
            stream.read(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (stream != null ) {
                    stream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return buffer;
    }
}
