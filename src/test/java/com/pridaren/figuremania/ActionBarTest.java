/*
 * Robolectric tests of the action bar and keys on the app's screens, and of the network queue
 * surviving an app restart. They drive HomeActivity and RulesActivity through the user list, the
 * audio toggle, the up arrow, a long back press and the volume keys. They then check the current
 * user, the mute state, the started intents and the music volume. The queue tests save and restore
 * NetworkManager's queue through SqlHelper and check what reaches the test game server.
 */
package com.pridaren.figuremania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.android.internal.view.menu.ActionMenuItemView;
import com.pridaren.figuremania.audio.AudioHelper;
import com.pridaren.figuremania.net.MessageBuilder;
import com.pridaren.figuremania.net.NetworkManager;
import com.pridaren.figuremania.net.NetworkMessage;
import com.pridaren.figuremania.sql.models.User;
import com.pridaren.figuremania.ui.HomeActivity;
import com.pridaren.figuremania.ui.phone.RulesActivity;

import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class ActionBarTest extends AppTestCase {

    @Test
    public void theUserListShowsTheStoredEmailsAndPickingOneMakesThatUserCurrent() {
        // Two users are stored and the second is made current before Home starts, so Home's list
        // should open on index 1.
        ApplicationContext app = ApplicationContext.getInstance(RuntimeEnvironment.getApplication());
        app.getSqlHelper().addUser("first@example.com", UUID.randomUUID().toString(), "First");
        app.getSqlHelper().addUser("second@example.com", UUID.randomUUID().toString(), "Second");
        app.setCurrentUser(app.getSqlHelper().findUserByEmail("second@example.com"));
        HomeActivity home = HomeActivityTest.startFromLauncher();
        ActionBar bar = home.getSupportActionBar();
        // The user list may fill after Home starts, so the test waits for both entries and runs
        // the looper before reading the selection.
        waitFor("the users", 5000, () -> bar.getNavigationItemCount() == 2);
        shadowOf(home.getMainLooper()).idle();
        assertEquals(1, bar.getSelectedNavigationIndex());

        // Choosing entry 0 makes the first stored user current once the looper has run the
        // selection.
        bar.setSelectedNavigationItem(0);
        shadowOf(home.getMainLooper()).idle();
        assertEquals("first@example.com", app.getCurrentUser().getEmail());
    }

    @Test
    public void theAudioItemMutesAndUnmutesAndShowsItsState() throws Exception {
        HomeActivity home = HomeActivityTest.startFromLauncher();
        shadowOf(home.getMainLooper()).idle();
        ActionMenuItemView audio = (ActionMenuItemView) home.getWindow().getDecorView().findViewById(R.id.audio_toggle);
        AudioHelper sound = ApplicationContext.getInstance(home).getAudioHelper();
        // The icon's source resource shows the state: ab_audio_on while sound plays, ab_audio_off
        // while muted.
        assertEquals(R.drawable.ab_audio_on, shadowOf(audio.getItemData().getIcon()).getCreatedFromResId());

        audio.performClick();
        assertTrue(sound.isSoundMuted());
        assertEquals(R.drawable.ab_audio_off, shadowOf(audio.getItemData().getIcon()).getCreatedFromResId());
        // A sound requested while muted must not reach the sound pool.
        sound.playSound(AudioHelper.Sounds.SOUND_SUCCESS);
        assertFalse(played(R.raw.snd_success));

        audio.performClick();
        assertFalse(sound.isSoundMuted());
        assertEquals(R.drawable.ab_audio_on, shadowOf(audio.getItemData().getIcon()).getCreatedFromResId());
    }

    @Test
    public void upAndLongBackGoHomeVolumeKeysSetTheMusicVolumeAndTheMenuKeyIsTaken() {
        RulesActivity rules = Robolectric.buildActivity(RulesActivity.class).setup().get();
        assertTrue((rules.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // The up arrow and a long back press each start Home with CLEAR_TOP, so an existing Home
        // is brought back rather than stacked.
        shadowOf(rules).clickMenuItem(android.R.id.home);
        assertWentHome(shadowOf(rules).getNextStartedActivity());
        assertTrue(rules.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertWentHome(shadowOf(rules).getNextStartedActivity());

        AudioManager audio = (AudioManager) rules.getSystemService(Context.AUDIO_SERVICE);
        // AppTestCase sets the music volume to 7, so the down key gives 6 and the up key returns
        // it to 7; each key reports itself as handled.
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        assertTrue(rules.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(volume - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(rules.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(rules.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
    }

    /**
     * Checks only the target class and the CLEAR_TOP bit; other flags may be set too.
     */
    private static void assertWentHome(Intent intent) {
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void theLastStopSavesTheQueueAndTheUserAndTheNextStartRestoresThem() throws Exception {
        // The user is signed up at the test server with a 0-step result, then stored locally under
        // the same uuid and made current.
        String uuid = seedPlayer("back@example.com", "Back", 0, 1000L);
        ApplicationContext app = ApplicationContext.getInstance(RuntimeEnvironment.getApplication());
        app.getSqlHelper().addUser(new User("back@example.com", uuid, "Back"));
        app.setCurrentUser(app.getSqlHelper().findUserByEmail("back@example.com"));
        ActivityController<RulesActivity> rules = Robolectric.buildActivity(RulesActivity.class).setup();
        NetworkMessage first = MessageBuilder.getInstance().buildResultMessage(uuid, 9, 2000L);
        // clean() is called between the two builds here, unlike in the restore test below.
        MessageBuilder.getInstance().clean();
        NetworkMessage second = MessageBuilder.getInstance().buildResultMessage(uuid, 11, 3000L);
        QueueEvents queue = new QueueEvents(Arrays.asList(first, second));
        app.getNetworkManager().subscribe(queue);
        app.getNetworkManager().putMessage(first);
        app.getNetworkManager().putMessage(second);

        // Stopping the last activity while the server is down saves the queue; after queueFailed,
        // one message is stored.
        stopServer();
        rules.pause().stop();
        waitFor("the first result to fail", 5000, () -> queue.events.contains("queueFailed"));
        assertEquals(1, app.getSqlHelper().getNetworkMessages().getCount());

        // Clearing every singleton acts like a new process: the restarted app must restore the
        // current user and take the stored queue out of the table.
        resetAppAndStartServer();
        HomeActivity home = HomeActivityTest.startFromLauncher();
        ApplicationContext restarted = ApplicationContext.getInstance(home);
        assertEquals("back@example.com", restarted.getCurrentUser().getEmail());
        assertEquals(0, restarted.getSqlHelper().getNetworkMessages().getCount());
        // The restored message is then sent, so the server's best for the user becomes 11, the
        // steps of the second result.
        waitFor("the saved result to reach the stand-in", 5000, () -> serverBest(uuid) == 11);
    }

    @Test
    public void restoringEmptiesTheStoredQueueAndAMessagePutTwiceIsKeptOnce() {
        NetworkManager manager = ApplicationContext.getInstance(RuntimeEnvironment.getApplication()).getNetworkManager();
        NetworkMessage message = MessageBuilder.getInstance().buildResultMessage("", 4, 5000L);
        manager.putMessage(message);
        manager.putMessage(MessageBuilder.getInstance().buildResultMessage("", 5, 6000L));
        // Two result messages built without clean() in between leave a single row after saveQueue.
        manager.saveQueue();
        assertEquals(1, sql().getNetworkMessages().getCount());

        // restoreQueue empties the table, so the next saveQueue writes the kept message once, not
        // twice.
        manager.restoreQueue();
        assertEquals(0, sql().getNetworkMessages().getCount());
        manager.saveQueue();
        Cursor saved = sql().getNetworkMessages();
        saved.moveToFirst();
        // The saved row holds the send-results URI, POST, the first message's data and 0 in
        // fdelete.
        assertEquals(NetworkManager.NetworkURIs.SEND_RESULTS_URI, saved.getString(saved.getColumnIndex("uri")));
        assertEquals("POST", saved.getString(saved.getColumnIndex("method")));
        assertEquals(message.getData(), saved.getString(saved.getColumnIndex("data")));
        assertEquals(0, saved.getInt(saved.getColumnIndex("fdelete")));
        saved.close();
    }
}
