/*
 * One top-winners row, set only by the constructor and read through getters, so an instance does
 * not change after it is created.
 */
package com.pridaren.figuremania.sql.models;

/**
 * One row of the top-winners table; time is in milliseconds.
 */
public class TopWinner {
    private String uuid;
    private String username;
    private int steps;
    private long time;

    /**
     * Time is a long, so millisecond values beyond int range, such as 3000000000, still fit.
     */
    public TopWinner(String uuid, String username, int steps, long time) {
        this.uuid = uuid;
        this.username = username;
        this.steps = steps;
        this.time = time;
    }

    public String getUuid() {
        return uuid;
    }

    public String getUsername() {
        return username;
    }

    public int getSteps() {
        return steps;
    }

    public long getTime() {
        return time;
    }
}
