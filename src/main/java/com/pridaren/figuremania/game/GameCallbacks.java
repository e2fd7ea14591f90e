/*
 * Receives step, progress (0..15000 of step time) and finish events from Game.
 */
package com.pridaren.figuremania.game;

public interface GameCallbacks {

    void onStepChanged(int stepNumber);

    void onStepSucceded(int stepNumber, long time);

    void onStepFailed(int stepNumber, long time);

    void onProgressChanged(int progress);

    void onGameFinished(int totalSteps, long time);
}
