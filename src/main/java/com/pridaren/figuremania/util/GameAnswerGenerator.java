/*
 * Produces distractor answers near a correct one for the game. Each value returned is remembered
 * until the cache is cleared, so answers for the same question don't repeat.
 */
package com.pridaren.figuremania.util;

import java.util.ArrayList;
import java.util.Random;

/**
 * A single shared instance, whose cache is emptied every time getInstance is called.
 */
public class GameAnswerGenerator {
    private static GameAnswerGenerator instance = null;
    ArrayList<Integer> answersCache = new ArrayList<Integer>();

    private GameAnswerGenerator() {
        
    }
    
    public static GameAnswerGenerator getInstance() {
        if(instance == null) {
            instance = new GameAnswerGenerator();
        }
        instance.clearCache();
        return instance;
    }

    public void clearCache() {
        answersCache.clear();
    }
    
    public int generateWrongAnswer(int correctAnswer, int range) {
        Random random = new Random();
        boolean wrongAnswerFound = false;
        int result = correctAnswer;
        // The lower bound is clamped to 1, and candidates are drawn uniformly from [minResult,
        // correctAnswer + range]. For correct 3 and range 5, min becomes 1 and max 8, so
        // nextInt(8) + 1 gives 1 to 8. Draws repeat until one is neither 3 nor already cached.
        int minResult = correctAnswer - range;
        if(minResult < 1) {
            minResult = 1;
        }
        int maxResult = correctAnswer + range;
        while(!wrongAnswerFound) {
            result = random.nextInt((maxResult - minResult) + 1) + minResult;
            if(result != correctAnswer && !answersCache.contains(result)) {
                wrongAnswerFound = true;
            }
        }
        answersCache.add(result);
        return result;
    }
}
