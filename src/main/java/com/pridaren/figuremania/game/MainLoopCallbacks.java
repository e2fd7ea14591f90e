/*
 * Events the background loop raises to Game, with progress given as raw elapsed milliseconds.
 */
package com.pridaren.figuremania.game;

interface MainLoopCallbacks {

    void onStepChanged(int currentStep);

    void onStepSucceded(int stepNumber, long time);

    void onStepFailed(int stepNumber, long time);

    void onProgressChanged(long elapsedTime);

    void onGameFinished(int totalSteps, long time);
}
