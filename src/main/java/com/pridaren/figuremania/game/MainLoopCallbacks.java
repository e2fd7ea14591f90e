package com.pridaren.figuremania.game;

interface MainLoopCallbacks {

    void onStepChanged(int currentStep);

    void onStepSucceded(int stepNumber, long time);

    void onStepFailed(int stepNumber, long time);

    /**
     * The value passed is elapsed milliseconds of the current step; Game scales it.
     */
    void onProgressChanged(long percentage);

    void onGameFinished(int totalSteps, long totalTimeSeconds);
}
