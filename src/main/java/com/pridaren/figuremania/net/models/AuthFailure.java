package com.pridaren.figuremania.net.models;

/**
 * The server's error answer.
 */
public class AuthFailure {
    private String error;

    public String getError() {
        return error;
    }
}
