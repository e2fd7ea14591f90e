/*
 * Checks Game's arithmetic, its state order, its step timing and its loop, using callbacks logged
 * into a shared list. newGame wires up a GameCallbacks that records each event. On every step
 * change, it also calls nextGameState itself, so the game moves on without a player's answer. The
 * tests then either compare the event log or call the callbacks on Game directly.
 */
package com.pridaren.figuremania.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.pridaren.figuremania.AppTestCase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class GameRulesTest extends AppTestCase {
    /**
     * Synchronized so that callbacks from the game loop and the test thread can add to and read
     * the list at the same time.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * The callbacks read this field when they run, which is after newGame has assigned it.
     */
    private Game game;

    private Game newGame() {
        game = new Game(RuntimeEnvironment.getApplication(), new GameCallbacks() {
            public void onStepChanged(int stepNumber) {
                events.add("step " + stepNumber);
                game.nextGameState();
            }
            public void onStepSucceded(int stepNumber, long stepTimeMs) {}
            public void onStepFailed(int stepNumber, long stepTimeMs) {
                events.add("failed " + stepNumber);
            }
            public void onProgressChanged(int percentage) {
                events.add("progress " + percentage);
            }
            public void onGameFinished(int totalSteps, long totalTimeSeconds) {
                events.add("finished " + totalSteps);
            }
        });
        return game;
    }

    @Test
    public void equationsStayInRangeAndWrongAnswersDifferFromTheRightOneAndEachOther() {
        Game game = newGame();
        // 500 rounds give the random generator many chances to break the range rule or the
        // uniqueness rule.
        for (int i = 0; i < 500; i++) {
            // Equations have the form "a + b"; the regex splits on the plus together with the
            // spaces around it.
            String[] args = game.generateStepEquation().split(" \\+ ");
            int left = Integer.parseInt(args[0]);
            int right = Integer.parseInt(args[1]);
            int sum = game.getCurrentStepAnswer();
            // Both operands are at least 1 and the sum stays below 30; for example, 12 + 9 gives
            // an answer of 21.
            assertTrue(left >= 1 && right >= 1 && left + right == sum && sum < 30);
            assertTrue(game.checkResult(sum));

            game.onStepChanged(i);
            Set<Integer> answers = new HashSet<Integer>();
            for (int k = 0; k < 3; k++) {
                int wrong = game.generateAnswer();
                assertNotEquals(sum, wrong);
                // Wrong answers lie within 5 of the sum and never fall below 1; for a sum of 3,
                // that is 1 to 8, excluding 3.
                assertTrue(wrong >= Math.max(1, sum - 5) && wrong <= sum + 5);
                answers.add(wrong);
            }
            // The set must hold three values, so no wrong answer repeats within a step.
            assertEquals(3, answers.size());
        }
    }

    @Test
    public void statesRunInOrderAndStopStays() {
        GameStates state = GameStates.STATE_INIT;
        List<GameStates> order = new ArrayList<GameStates>();
        for (int i = 0; i < 5; i++) {
            // Five calls from STATE_INIT pass through the four later states and then stay on
            // STATE_STOP.
            state = state.next();
            order.add(state);
        }
        assertEquals("[STATE_PREPARE_STEP, STATE_PROCESS_STEP, STATE_RESULTS_STEP, STATE_STOP, STATE_STOP]",
                order.toString());
    }

    @Test
    public void eachStepShrinksTheStepTimeByItsMultiplier() {
        Game game = newGame();
        game.onStepSucceded(-1, 0);
        // 6900 is 7500 × 0.92 and 6348 is 7500 × 0.92 × 0.92. The expected log reports both as
        // 7500, which matches a step time that shrinks by that factor after each success.
        game.onProgressChanged(6900);
        game.onStepSucceded(0, 0);
        game.onProgressChanged(6348);
        assertEquals("[progress 7500, progress 7500]", events.toString());
    }

    @Test
    public void runningOutOfTimeFailsTheStepAndEndsTheGame() {
        newGame().start();
        // No answer is ever given, so step 0 runs out of time; the 20000 ms limit covers the whole
        // step.
        waitFor("the step to time out", 20000, () -> events.contains("finished 0"));
        // How many progress events arrive depends on timing, so they are removed before the log is
        // compared.
        events.removeIf(event -> event.startsWith("progress"));
        assertEquals("[step 0, failed 0, finished 0]", events.toString());
        assertEquals(GameStates.STATE_STOP, game.getGameState());
    }

    @Test
    public void finishingMidStepStopsTheLoopWithoutFailingTheStep() throws Exception {
        newGame().start();
        waitFor("step 0", 5000, () -> events.contains("step 0"));
        game.finish();
        // loop is a private field; reflection reaches its AsyncTask so the test can wait on the
        // task's status.
        Field loop = Game.class.getDeclaredField("loop");
        loop.setAccessible(true);
        AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) loop.get(game);
        // Waiting for FINISHED means any late failed or finished event would already be in the log
        // when it is checked.
        waitFor("the loop to stop", 20000, () -> task.getStatus() == AsyncTask.Status.FINISHED);
        events.removeIf(event -> event.startsWith("progress"));
        // Only step 0 is logged: finish stops the game without reporting a failed step and without
        // calling onGameFinished.
        assertEquals("[step 0]", events.toString());
    }
}
