package com.pridaren.figuremania.game;

/**
 * onProgressChanged and onGameFinished arrive on the UI thread; the others may not.
 */
public interface GameCallbacks {

    void onStepChanged(int stepNumber);

    void onStepSucceded(int stepNumber, long stepTimeMs);

    void onStepFailed(int stepNumber, long stepTimeMs);

    void onProgressChanged(int percentage);

    void onGameFinished(int totalSteps, long totalTimeSeconds);
}
