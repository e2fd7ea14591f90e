/*
 * Runs one round of the game on screen: a countdown at the start, then the play layout whose
 * answer buttons feed the Game object. onStart starts a timer that counts from 3 to 0 on the UI
 * thread. After that, onCountdownFinished swaps the activity's content for the game layout and
 * starts a Game with this fragment as its callbacks. The Game then drives the screen through the
 * step, progress and finish callbacks, and onClick reports the chosen number back. On finish, the
 * result is queued for the network, stored in local top winners and returned to the caller as
 * intent extras; pausing before that sends the user home.
 */
package com.pridaren.figuremania.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.pridaren.figuremania.ApplicationContext;
import com.pridaren.figuremania.R;
import com.pridaren.figuremania.audio.AudioHelper;
import com.pridaren.figuremania.game.Game;
import com.pridaren.figuremania.game.GameCallbacks;
import com.pridaren.figuremania.net.MessageBuilder;
import com.pridaren.figuremania.net.NetworkMessage;
import com.pridaren.figuremania.sql.SqlHelper;
import com.pridaren.figuremania.sql.models.TopWinner;
import com.pridaren.figuremania.sql.models.User;
import com.pridaren.figuremania.util.ActivityHelper;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Game fragment
 *
 */
public class GameFragment extends SherlockFragment implements GameCallbacks, View.OnClickListener {


    /**
     * Keys for the result intent: EXTRA_RESULT carries the steps reached, and EXTRA_TO_FIRST how
     * many steps short of the top local score the player is.
     */
    public interface GameResultCodes{
        static final int RESULT_OK = 0;
        static final String EXTRA_RESULT = "extra_result";
        static final String EXTRA_TO_FIRST = "extra_to_first";
    }


    private static final int COUNTDOWN_DELAY = 1000;

    private LayoutInflater viewInflater;
    private ViewGroup mGroupRoot;

    /**
     * Set only in onGameFinished, so onPause can tell a normal finish from the user leaving
     * mid-game.
     */
    private boolean isGameFinishing = false;

    private Button leftButton;
    private Button rightButton;
    private Button downButton;
    private Button upButton;
    private Button redButton;
    private Button[] answerButtons;

    private Timer countdownTimer;
    private ProgressBar levelProgress;
    private TextView stepNumber;
    private TextView equation;
    
    private Game game = null;
    private ActivityHelper activityHelper = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        viewInflater = inflater;
        // Inflated without a parent, so the layout params are set by hand to fill the container.
        mGroupRoot = (ViewGroup) inflater.inflate(R.layout.fragment_countdown,
                null);
        LinearLayout countdownLayout = (LinearLayout)mGroupRoot.findViewById(R.id.countdown_layout);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        countdownLayout.setLayoutParams(params);
        return mGroupRoot;
    }

    @Override
    public void onStart() {
        super.onStart();
        activityHelper = ((BaseActivity)getActivity()).getActivityHelper();
        // The countdown starts again on every onStart.
        startCountdown((TextView) mGroupRoot.findViewById(R.id.countdown));
    }

    @Override
    public void onPause() {
        ApplicationContext.getInstance(getActivity()).getAudioHelper().stopAllSounds();
        // Leaving before the game finishes abandons it: the game and timer are stopped and the
        // user is sent home.
        if (!isGameFinishing) {
            closeGame();
            activityHelper.goHome();
        }
        super.onPause();
    }

    /**
     * Plays the countdown sound and shows the countdown in the given view.
     */
    private void startCountdown(final TextView counter) {
        countdownTimer = new Timer();

        ApplicationContext.getInstance(getActivity()).getAudioHelper().playSound(AudioHelper.Sounds.SOUND_COUNTDOWN);
        countdownTimer.scheduleAtFixedRate(new TimerTask() {

            // Each tick pre-decrements, so starting at 4 shows 3, 2, 1 and 0 at about 0.8 s, 1.8
            // s, 2.8 s and 3.8 s; the tick that shows 0 starts the game.
            int currentCountdown = 4;
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // Ticks already posted to the UI thread do nothing once the timer has been
                        // cancelled and nulled.
                        if(countdownTimer != null){
                            counter.setText(Integer.toString(--currentCountdown));
                            if (currentCountdown <= 0) {
                                onCountdownFinished();
                            }
                        }
                    }
                });
            }
        }, 800, COUNTDOWN_DELAY);
    }

    /**
     * Replaces the countdown with the game layout and starts the game.
     */
    private void onCountdownFinished() {
        try {
            // Blocks the UI thread for 800 ms so the final 0 stays visible before the game layout
            // replaces it.
            Thread.sleep(800);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if(countdownTimer != null){
            countdownTimer.cancel();
            countdownTimer = null;
        }
        // A new root is inflated and later set as the whole activity content, not as the
        // fragment's view.
        mGroupRoot = (ViewGroup) viewInflater.inflate(R.layout.fragment_game, null);
        redButton = (Button) mGroupRoot.findViewById(R.id.game_btnRed);

        leftButton = (Button) mGroupRoot.findViewById(R.id.game_btnLeft);
        rightButton = (Button) mGroupRoot.findViewById(R.id.game_btnRight);
        downButton = (Button) mGroupRoot.findViewById(R.id.game_btnDown);
        upButton = (Button) mGroupRoot.findViewById(R.id.game_btnUp);

        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        downButton.setOnClickListener(this);
        upButton.setOnClickListener(this);

        // setupStepUI picks its random index from this array, so the array's order decides which
        // button that index means.
        answerButtons = new Button[]{leftButton, rightButton, downButton, upButton};

        levelProgress = (ProgressBar) mGroupRoot.findViewById(R.id.game_progress);
        // 15000 is the full scale that updateStepProgress subtracts the game's progress values
        // from.
        levelProgress.setMax(15000);

        ShapeDrawable pgDrawable = new ShapeDrawable(new RoundRectShape(new float[] { 5,5, 5,5, 5,5, 5,5 }, null, null));
        pgDrawable.getPaint().setColor(Color.parseColor("#FFBD0F"));
        ClipDrawable progress = new ClipDrawable(pgDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        levelProgress.setProgressDrawable(progress);
        levelProgress.setBackgroundDrawable(getResources().getDrawable(
                android.R.drawable.progress_horizontal));

        // The bar starts full and empties as step progress grows.
        levelProgress.setProgress(levelProgress.getMax());

        stepNumber = (TextView) mGroupRoot.findViewById(R.id.game_step_number);
        equation = (TextView)mGroupRoot.findViewById(R.id.game_eq);
        getActivity().setContentView(mGroupRoot);

        // The views are bound before the game starts because its callbacks update them.
        game = new Game(this.getActivity(), this);
        game.start();
    }

    /**
     * Shows the step number, equation and answers, placing the correct answer on a random button.
     */
    public void setupStepUI(int stepNumber){
        this.stepNumber.setText(Integer.toString(stepNumber));

        String equation = game.generateStepEquation();
        this.equation.setText(equation);

        // A value from 0 to 99, taken modulo 4, picks the button: a Math.random() of 0.537 gives
        // 53, and 53 % 4 = 1, so rightButton gets the correct answer.
        final int correctAnswerIndex = (int)(Math.random() * 100) % answerButtons.length;

        for (int i = 0; i < answerButtons.length; i++) {
            Button btn = answerButtons[i];
            int answer = game.getCurrentStepAnswer();

            // Every other button gets an answer generated by the game.
            if (i != correctAnswerIndex) {
                answer = game.generateAnswer();
            }
            btn.setText(Integer.toString(answer));
        }
        levelProgress.setProgress(levelProgress.getMax());
    }

    /**
     * Shows the remaining step time.
     */
    public void updateStepProgress(int progress){
        // Shows the time left: progress 5000 on the 15000 scale leaves 10000 filled.
        levelProgress.setProgress(levelProgress.getMax() - progress);
    }

    @Override
    public void onStepChanged(final int stepNumber) {
        // View updates must run on the UI thread; the game advances only after the new step is
        // shown.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                setupStepUI(stepNumber);
                game.nextGameState();
            }
        });
    }

    @Override
    public void onStepSucceded(int stepNumber, long time) {
        ApplicationContext appContext = ApplicationContext.getInstance(getActivity());
        // Negative step numbers play no sound.
        if(stepNumber >= 0){
            appContext.getAudioHelper().playSound(AudioHelper.Sounds.SOUND_SUCCESS);
        }
    }

    @Override
    public void onStepFailed(int stepNumber, long time) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // Lights the red button; the failure sound and the pause then run on the calling
                // thread.
                redButton.setBackgroundResource(R.drawable.red_btn_on);
            }
        });

        ApplicationContext.getInstance(getActivity()).getAudioHelper().playSound(AudioHelper.Sounds.SOUND_FAILURE);

        try {
            // Blocks whichever thread called this for one second before control returns to the
            // game.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onProgressChanged(int value) {
        updateStepProgress(value);
    }

    private void saveResults(int steps, long time){
        User currentUser = ApplicationContext.getInstance(getActivity()).getCurrentUser();

        // With no current user the network message still goes out with an empty uuid, but no local
        // top winner row is written.
        String uuid = "";
        if(currentUser != null){
            uuid = currentUser.getUid();
        }
        NetworkMessage resultMessageBatch = MessageBuilder.getInstance().buildResultMessage(uuid, steps, time);
        ApplicationContext.getInstance(getActivity()).getNetworkManager().putMessage(resultMessageBatch);

        SqlHelper sqlHelper = ApplicationContext.getInstance(getActivity()).getSqlHelper();
        if(null != currentUser){
            sqlHelper.addTopWinner(new TopWinner(uuid, currentUser.getUsername(), steps, time));
        }
    }

    @Override
    public void onStop() {
        closeGame();
        super.onStop();
    }

    /**
     * Each part is nulled after it is stopped, so when onPause and onStop both call this, the
     * second call does nothing.
     */
    public void closeGame(){
        if(game != null){
            game.finish();
            game = null;
        }
        if(countdownTimer != null){
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    @Override
    public void onGameFinished(int steps, long time) {
        ApplicationContext appContext = ApplicationContext.getInstance(getActivity());
        saveResults(steps, time);
        Intent resultsIntent = new Intent();
        resultsIntent.putExtra(GameResultCodes.EXTRA_RESULT, steps);
        // The cursor is sorted by steps descending, so its first row is the best local score; with
        // no rows the gap is measured from 0.
        Cursor top = appContext.getSqlHelper().getTopWinnersCursor();

        int topResultSteps = 0;
        if(top.moveToFirst()){
            topResultSteps = top.getInt(top.getColumnIndex(SqlHelper.KEYS.KEY_STEPS));
        }
        top.close();

        // Steps needed to reach first place, never negative: with a top of 12, 9 steps gives 3 and
        // 15 steps gives 0. saveResults ran first, so a logged-in user's own score is already in
        // the list.
        resultsIntent.putExtra(GameResultCodes.EXTRA_TO_FIRST, Math.max(topResultSteps - steps, 0));
        // For an activity embedded in a parent, the result is set on the parent so that it reaches
        // the caller.
        if (getActivity().getParent() == null) {
            getActivity().setResult(Activity.RESULT_OK, resultsIntent);
        } else {
            getActivity().getParent().setResult(Activity.RESULT_OK, resultsIntent);
        }
        // Set before finish so that the onPause which follows neither closes the game nor goes
        // home.
        isGameFinishing = true;
        getActivity().finish();
    }

    @Override
    public void onClick(View v) {
        String value = ((TextView)v).getText().toString();
        // The button's text is the answer it shows; it is parsed back to an int and passed to the
        // game before the game advances.
        game.setStepResult(Integer.parseInt(value));
        game.nextGameState();
    }

}
