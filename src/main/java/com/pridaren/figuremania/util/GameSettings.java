/*
 * Holds the app's preference wrapper as a process-wide singleton. It maps the stored difficulty
 * number to a Difficulty object that supplies game parameters. Every stored value, known or not,
 * currently yields a DifficultyNormal, so the parameters are always max result 30, answer range 5,
 * step-time multiplier 0.08, 50 total steps and initial step time 15000.
 */
package com.pridaren.figuremania.util;

import android.content.Context;

public class GameSettings {
    /**
     * Key names used with appPrefs.
     */
    public static interface Preferences {
        public static final String lastUserEmail = "lastUserEmail";
        public static final String difficulty = "difficulty";
    }

    public GameSharedPreferences appPrefs;
    /**
     * The first caller's context builds the instance; later calls ignore their context argument.
     */
    private static GameSettings instance = null;
    
    /**
     * Numbers stored under the difficulty key.
     */
    public static interface Difficulties {
        public static final int EASY = 0;
        public static final int NORMAL = 1;
        public static final int HEAVY = 2;
        public static final int EXTREME = 3;
    }
    
    public static GameSettings getInstance(Context context) {
        if(instance == null) {
            instance = new GameSettings(context);
        }
        return instance;
    }
    
    private GameSettings(Context context) {
        appPrefs = new GameSharedPreferences(context);
    }
    
    /**
     * Game parameters that depend on the chosen difficulty.
     */
    public abstract class Difficulty {
        public abstract int getMaxEquationResult();
        public abstract int getAnswerGenerateRange();
        public abstract float getStepTimeMultiplyer();
        public abstract int getTotalSteps();
        public abstract int getInitialStepTime();
    }
    
    /**
     * A non-static inner class, so an instance needs an enclosing GameSettings; getDifficultyDesc
     * supplies it.
     */
    public class DifficultyNormal extends Difficulty {
        public DifficultyNormal() {
        }
        private int maxEquationResult = 30;
        private int answerGenerateRange = 5;
        private float stepTimeMultiplyer = 0.08f;
        private int totalSteps = 50;
        private int initialStepTime = 15000;
        @Override
        public int getMaxEquationResult() {
            return maxEquationResult;
        }
        
        public int getAnswerGenerateRange() {
            return answerGenerateRange;
        }
        @Override
        public float getStepTimeMultiplyer() {
            return stepTimeMultiplyer;
        }
        @Override
        public int getTotalSteps() {
            return totalSteps;
        }
        @Override
        public int getInitialStepTime() {
            return initialStepTime;
        }
    }
    
    private Difficulty getDifficultyDesc(int difficulty) {
        Difficulty difficultyDesc;
        // Both branches build a fresh DifficultyNormal, so EASY, HEAVY, EXTREME and any unexpected
        // number all behave as NORMAL.
        switch(difficulty) {
        case Difficulties.NORMAL: 
            difficultyDesc = new DifficultyNormal();
            break;
        default:
            //Default to normal
            difficultyDesc = new DifficultyNormal();
            break;
        }
        return difficultyDesc;
    }

    public Difficulty getDifficulty() {
        // The setting is read on each call, so a setDifficulty takes effect at the next
        // getDifficulty.
        int storedDifficulty = appPrefs.getIntSetting(Preferences.difficulty);
        return getDifficultyDesc(storedDifficulty);
    }
    
    public void setDifficulty(int difficulty) {
        // The number is stored as given; unknown values fall to normal only when read back.
        appPrefs.setIntSetting(Preferences.difficulty, difficulty);
    }
}
