/*
 * Holds one finished game's username, step count and time in fields u, s and t.
 */
package com.pridaren.figuremania.net.models;

public class GameResult {
    private String u;
    private int s;
    private long t;

    public GameResult(String username, int steps, long time){
        this.u = username;
        this.s = steps;
        this.t = time;
    }
}
