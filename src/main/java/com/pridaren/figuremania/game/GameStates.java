/*
 * Round phases in order; next advances, ending at STATE_STOP.
 */
package com.pridaren.figuremania.game;

enum GameStates {
    STATE_INIT, STATE_PREPARE_STEP, STATE_PROCESS_STEP, STATE_RESULTS_STEP, STATE_STOP;

    public GameStates next() {
        return ordinal() < values().length - 1 ? values()[ordinal() + 1] : STATE_STOP;
    }
}
