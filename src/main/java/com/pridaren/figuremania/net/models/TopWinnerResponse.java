/*
 * Mutable holder for one top winner entry: uuid, username in u, steps in s and time in t, with a
 * getter and setter for each. The constructor assigns uuid through setUuid and sets the other
 * three directly.
 */
package com.pridaren.figuremania.net.models;

public class TopWinnerResponse {
    private String uuid;
    private String u;
    private int s;
    private long t;

    public TopWinnerResponse(String uuid, String username, int steps, long time) {
        this.u = username;
        this.s = steps;
        this.t = time;
        setUuid(uuid);
    }

    public void setU(String username) {
        this.u = username;
    }

    public String getU(){
        return u;
    }


    public void setS(int steps) {
        this.s = steps;
    }

    public int getS(){
        return s;
    }


    public void setT(long time) {
        this.t = time;
    }

    public long getT(){
        return t;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid(){
        return uuid;
    }
}
