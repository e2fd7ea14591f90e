/*
 * Runs one arithmetic round on an AsyncTask whose background loop drives a state machine. Each
 * step is prepared, then waits for an answer or a timeout, then the result is checked and the
 * round either advances or stops. Callers provide the answer through setStepResult and move the
 * state forward with nextGameState, and they get step, progress and finish events through
 * GameCallbacks. After each success, the step time shrinks by the difficulty's multiplier. start
 * may be called only once, because an AsyncTask executes once.
 */
package com.pridaren.figuremania.game;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pridaren.figuremania.util.GameAnswerGenerator;
import com.pridaren.figuremania.util.GameSettings;

import java.util.Random;

public class Game implements MainLoopCallbacks {

    private Context mContext;

    private GameSettings gameSettings;

    private GameSettings.Difficulty currentDifficulty;

    /**
     * volatile because the background loop reads it while other threads change it.
     */
    private volatile GameStates currentGameState = GameStates.STATE_INIT;

    private int stepCorrectAnswer;

    private int stepResult;

    /**
     * Milliseconds, compared against currentTimeMillis differences; example: 5000 with a
     * multiplier of 0.1 becomes 4500.
     */
    private long currentStepTime;

    private GameCallbacks gameCallbacks;

    private MainLoop loop;

    private GameAnswerGenerator generator = GameAnswerGenerator.getInstance();

    public Game(Context context, GameCallbacks callback) {
        setGameState(GameStates.STATE_INIT);

        this.mContext = context;
        this.gameCallbacks = callback;

        initDefaults();
        loop = new MainLoop(this);
    }

    public void start() {
        loop.start();
    }

    private void initDefaults() {

        gameSettings = GameSettings.getInstance(mContext);
        currentDifficulty = gameSettings.getDifficulty();
        currentStepTime = currentDifficulty.getInitialStepTime();
    }

    private void setGameState(GameStates state) {
        currentGameState = state;
    }

    public GameStates getGameState() {
        return currentGameState;
    }

    public void setStepResult(int result) {
        stepResult = result;
    }

    public int getStepResult() {
        return stepResult;
    }

    public boolean checkResult(int result) {
        return stepCorrectAnswer == result;
    }

    public int getCurrentStepAnswer() {
        return stepCorrectAnswer;
    }

    public int getCurrentStep() {
        return loop.getCurrentStep();
    }

    public void nextGameState() {
        setGameState(getGameState().next());
    }

    /**
     * This is the loop's exit test; it is met when the step count reaches the difficulty total or
     * the state is STATE_STOP.
     */
    public boolean isGameFinished() {
        return (loop.getCurrentStep() >= currentDifficulty.getTotalSteps() ||
                getGameState() == GameStates.STATE_STOP);
    }

    /**
     * Retries until both operands are non-zero; with a maximum of 10, arg1=3 limits arg2 to 0..6,
     * so the sum stays at most 9.
     */
    public String generateStepEquation() {
        Random r = new Random();
        int arg1 = 0;
        int arg2 = 0;
        while (arg1 == 0 || arg2 == 0) {
            arg1 = r.nextInt(currentDifficulty.getMaxEquationResult());
            arg2 = r.nextInt(currentDifficulty.getMaxEquationResult() - arg1);
        }
        // checkResult compares answers against this value, so an equation must be generated before
        // results are checked.
        stepCorrectAnswer = arg1 + arg2;
        StringBuffer buffer = new StringBuffer();
        buffer.append(arg1).append(" + ").append(arg2);
        return buffer.toString();
    }

    public int generateAnswer() {
        return generator.generateWrongAnswer(stepCorrectAnswer, currentDifficulty.getAnswerGenerateRange());
    }

    @Override
    public void onStepChanged(int stepNumber) {
        generator = GameAnswerGenerator.getInstance();
        gameCallbacks.onStepChanged(stepNumber);
    }

    @Override
    public void onStepSucceded(int stepNumber, long time) {
        // nextStep also calls this before step 0, so the step time already shrinks once (5000 to
        // 4500 at a multiplier of 0.1) before the first step.
        currentStepTime = Math.round(currentStepTime - currentStepTime * currentDifficulty.getStepTimeMultiplyer());
        gameCallbacks.onStepSucceded(stepNumber, time);
    }

    @Override
    public void onStepFailed(int stepNumber, long time) {
        setGameState(GameStates.STATE_STOP);
        gameCallbacks.onStepFailed(stepNumber, time);
    }

    @Override
    public void onProgressChanged(long value) {
        // Scales elapsed time to 0..15000 of the step time: 2250 ms of 4500 ms reports 7500.
        gameCallbacks.onProgressChanged(Math.round((15000*value)/currentStepTime));
    }

    public void finish() {
        loop.stop();
    }

    @Override
    public void onGameFinished(int stepNumber, long time) {
        gameCallbacks.onGameFinished(stepNumber, time);
    }

    /**
     * doInBackground runs on a worker thread, while progress updates and onPostExecute are
     * delivered on the main thread.
     */
    private class MainLoop extends AsyncTask<Void, Long, Integer> {

        private MainLoopCallbacks callbacks;
        /**
         * Starts at -1 so that the first nextStep makes it 0.
         */
        private int currentStep = -1;
        private long stepStartTime = 0;
        private boolean isStepPrepared = false;

        public MainLoop(MainLoopCallbacks callbacks) {
            this.callbacks = callbacks;
        }

        /**
         * The worker may spin in STATE_INIT, which the switch ignores, until nextStep sets
         * STATE_PREPARE_STEP.
         */
        public void start() {
            this.execute();
            Log.d("MainLoop", "executed");
            nextStep();
        }

        public void stop() {
            this.cancel(true);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Nothing in here moves STATE_PREPARE_STEP forward; the loop spins, without sleeping,
            // until a caller uses nextGameState to reach STATE_PROCESS_STEP.
            while(!isGameFinished() && !isCancelled()) {
                switch (getGameState()) {
                    case STATE_PREPARE_STEP: {
                        Log.d("MainLoop", "STATE_PREPARE_STEP");
                        if(! isStepPrepared) {
                            stepStartTime = System.currentTimeMillis();
                            // Runs on the worker thread, so GameCallbacks.onStepChanged is called
                            // off the main thread.
                            onStepChanged(currentStep);
                            isStepPrepared = true;
                        }
                        break;
                    }
                    case STATE_PROCESS_STEP: {
                        Log.d("MainLoop", "STATE_PROCESS_STEP");
                        long time = System.currentTimeMillis() - stepStartTime;
                        // Ends on timeout, when the state changes or when finish() cancels the loop,
                        // publishing progress about every 10 ms.
                        while(time < currentStepTime && getGameState() == GameStates.STATE_PROCESS_STEP && !isCancelled()) {
                            publishProgress(time);
                            time = System.currentTimeMillis() - stepStartTime;
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // On a timeout this moves to STATE_RESULTS_STEP; if a caller has already
                        // moved the state on, it is left unchanged.
                        if(getGameState() == GameStates.STATE_PROCESS_STEP) {
                            nextGameState();
                        }
                        break;
                    }
                    case STATE_RESULTS_STEP: {
                        Log.d("MainLoop", "STATE_RESULTS_STEP");
                        // Both operands are non-zero, so the answer is at least 2; the reset value
                        // of -1 therefore fails a step that gets no answer.
                        if(checkResult(getStepResult())) {
                            nextStep();
                        } else {
                            // Sets STATE_STOP, which ends the loop; the time passed here is the
                            // wall clock, not the time elapsed in the step.
                            onStepFailed(getCurrentStep(), System.currentTimeMillis());
                        }
                        break;
                    }
                }
            }
            // The step index reached, which onPostExecute passes on as totalSteps.
            return currentStep;
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            callbacks.onProgressChanged(values[0]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            this.stop();
            callbacks.onGameFinished(result, System.currentTimeMillis());
            super.onPostExecute(result);
        }

        /**
         * Runs on the main thread from start and on the worker thread after a correct answer; the
         * state is set last so the loop sees the reset result and the new index.
         */
        public void nextStep() {
            Log.d("MainLoop", "nextStep()");
            onStepSucceded(currentStep, System.currentTimeMillis());
            isStepPrepared = false;
            setStepResult(-1);
            currentStep++;
            setGameState(GameStates.STATE_PREPARE_STEP);
        }

        public int getCurrentStep() {
            return currentStep;
        }
    }
}
