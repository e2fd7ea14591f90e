/*
 * Robolectric tests of starting and playing a game from Home. The first checks that, with no
 * current user, start opens RegisterDialogActivity with request 888 and each answer leads on to
 * registration or the game. With a current user, the game starts at once with request 999. The
 * second seeds two players at the test game server and answers three sums right and one wrong. It
 * then checks the countdown, the sounds, the result intent, Home's congrats panel, the local best
 * and the result the server receives.
 */
package com.pridaren.figuremania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pridaren.figuremania.sql.models.User;
import com.pridaren.figuremania.ui.HomeActivity;
import com.pridaren.figuremania.ui.phone.GameActivity;
import com.pridaren.figuremania.ui.phone.RegisterDialogActivity;
import com.pridaren.figuremania.ui.phone.RegistrationActivity;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class GameTest extends AppTestCase {
    /**
     * In each step exactly one of these four buttons shows the sum; the others count as wrong
     * answers.
     */
    private static final int[] ANSWER_BUTTONS = {R.id.game_btnLeft, R.id.game_btnRight, R.id.game_btnDown, R.id.game_btnUp};

    @Test
    public void startAsksToRegisterWithoutAUserAndPlaysAtOnceWithOne() {
        HomeActivity home = HomeActivityTest.startFromLauncher();
        // OK on the register dialog leads to registration, and cancel leads to the game without a
        // user.
        assertEquals(RegistrationActivity.class.getName(),
                answerRegisterDialog(home, R.id.reg_dialog_btn_ok).getComponent().getClassName());
        assertEquals(GameActivity.class.getName(),
                answerRegisterDialog(home, R.id.reg_dialog_btn_cancel).getComponent().getClassName());
        // The game started after cancel is requested with code 999, the same code as a direct
        // start.
        assertEquals(999, shadowOf(home).getNextStartedActivityForResult().requestCode);

        ApplicationContext.getInstance(home).setCurrentUser(new User("u@example.com", UUID.randomUUID().toString(), "U"));
        home.findViewById(R.id.btn_start).performClick();
        IntentForResult game = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(GameActivity.class.getName(), game.intent.getComponent().getClassName());
        assertEquals(999, game.requestCode);
    }

    /**
     * Presses start, checks the dialog request code 888, runs the dialog with that intent, presses
     * the button and hands the dialog's result to Home. It returns Home's next started activity
     * without taking it off the list.
     */
    private static Intent answerRegisterDialog(HomeActivity home, int button) {
        home.findViewById(R.id.btn_start).performClick();
        IntentForResult ask = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(RegisterDialogActivity.class.getName(), ask.intent.getComponent().getClassName());
        assertEquals(888, ask.requestCode);
        Activity dialog = Robolectric.buildActivity(RegisterDialogActivity.class, ask.intent).setup().get();
        dialog.findViewById(button).performClick();
        assertTrue(dialog.isFinishing());
        shadowOf(home).receiveResult(ask.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        return shadowOf(home).peekNextStartedActivity();
    }

    @Test
    public void aGameRunsFromCountdownToTheCongratsPanelAndItsResultIsKeptAndSent() throws Exception {
        // The leader's 40 steps stay above this game's 3, so Home hides the leader message and
        // shows a distance instead.
        seedPlayer("leader@example.com", "Leader", 40, 2000000000L);
        String uuid = seedPlayer("player@example.com", "Player", 0, 1000000000L);
        ApplicationContext app = ApplicationContext.getInstance(RuntimeEnvironment.getApplication());
        User player = new User("player@example.com", uuid, "Player");
        app.getSqlHelper().addUser(player);
        app.setCurrentUser(player);
        HomeActivity home = HomeActivityTest.startFromLauncher();
        // Waits until Home's top-list load has stored a local best for the player.
        waitFor("Home's top list", 5000, () -> app.getSqlHelper().getUserBest(uuid) != null);

        home.findViewById(R.id.btn_start).performClick();
        IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        GameActivity game = Robolectric.buildActivity(GameActivity.class, started.intent).setup().get();
        TextView countdown = (TextView) game.findViewById(R.id.countdown);
        // Keeps each distinct countdown text once, in first-seen order, from the empty start down
        // to 0.
        Set<String> shown = new LinkedHashSet<String>();
        waitFor("the game screen", 8000, () -> {
            shown.add(countdown.getText().toString());
            return game.findViewById(R.id.game_eq) != null;
        });
        shown.add(countdown.getText().toString());
        assertEquals("[, 3, 2, 1, 0]", shown.toString());
        assertTrue(played(R.raw.snd_countdown));

        // Three right answers and then a wrong one end the game with a result of 3.
        for (int step = 0; step < 4; step++) {
            String number = String.valueOf(step);
            waitFor("step " + step, 5000, () -> number.equals(text(game, R.id.game_step_number)));
            // The equation reads like "4 + 5"; its sum, 9, must be on exactly one button.
            String[] sum = text(game, R.id.game_eq).split(" \\+ ");
            String answer = String.valueOf(Integer.parseInt(sum[0]) + Integer.parseInt(sum[1]));
            View right = null;
            View wrong = null;
            for (int id : ANSWER_BUTTONS) {
                if (answer.equals(text(game, id))) {
                    assertEquals(null, right);
                    right = game.findViewById(id);
                } else {
                    wrong = game.findViewById(id);
                }
            }
            // Only on the first step, the time bar must first fill and then shrink while the test
            // waits.
            if (step == 0) {
                ProgressBar bar = (ProgressBar) game.findViewById(R.id.game_progress);
                waitFor("the time bar", 5000, () -> bar.getProgress() > 0);
                int full = bar.getProgress();
                waitFor("the time bar to shrink", 5000, () -> bar.getProgress() < full);
            }
            (step < 3 ? right : wrong).performClick();
        }
        waitFor("the game to end", 8000, game::isFinishing);
        assertTrue(played(R.raw.snd_success));
        assertTrue(played(R.raw.snd_failure));
        Button red = (Button) game.findViewById(R.id.game_btnRed);
        assertEquals(R.drawable.red_btn_on, shadowOf(red.getBackground()).getCreatedFromResId());

        Cursor top = app.getSqlHelper().getTopWinnersCursor();
        top.moveToFirst();
        // The distance is measured to the top row's steps: with the leader's 40 on top, it is 40 -
        // 3 = 37.
        int toLeader = top.getInt(top.getColumnIndex("steps")) - 3;
        top.close();
        assertEquals(Activity.RESULT_OK, shadowOf(game).getResultCode());
        Intent result = shadowOf(game).getResultIntent();
        assertEquals(3, result.getIntExtra("extra_result", -1));
        assertEquals(toLeader, result.getIntExtra("extra_to_first", -1));
        // Handing the result to Home shows the congrats panel with both messages.
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertEquals(View.VISIBLE, home.findViewById(R.id.congratsLayout).getVisibility());
        assertEquals("You made 3 steps!", text(home, R.id.msg_finished_in));
        assertEquals(toLeader + " steps to the leader", text(home, R.id.msg_to_leader));
        assertEquals(View.GONE, home.findViewById(R.id.msg_leader).getVisibility());

        assertEquals(3, app.getSqlHelper().getUserBest(uuid).getSteps());
        // The local best is 3 at once; releaseQueue(false) is called before the server is checked
        // for the result.
        app.getNetworkManager().releaseQueue(false);
        waitFor("the stand-in to hold the result", 5000, () -> serverBest(uuid) == 3);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
