/*
 * Sign-in fields set once by the constructor; the class offers no method to read or change them.
 */
package com.pridaren.figuremania.net.models;

/**
 * Sign-in request sent to the server.
 */
public class AuthRequest {
    private String email;
    private String password;
    private String phoneNumber;

    public AuthRequest(String email, String password, String phoneNumber) {
        this.email = email;
        this.password = password;
        this.phoneNumber = phoneNumber;
    }
}
