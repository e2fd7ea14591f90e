package com.pridaren.figuremania.net.models;

/**
 * The server's answer to a sign-in or sign-up: the user's name and key.
 */
public class AuthResponse {
    private String username;
    private String uuid;

    public String getUsername() {
        return username;
    }

    public String getUuid() {
        return uuid;
    }
}
