/*
 * Sign-up fields, nickname included, set once by the constructor; the class offers no method to
 * read or change them.
 */
package com.pridaren.figuremania.net.models;

/**
 * Sign-up request sent to the server.
 */
public class RegRequest {
    private String email;
    private String nickName;
    private String password;
    private String phoneNumber;

    public RegRequest(String email, String nickName, String password, String phoneNumber) {
        this.email = email;
        this.nickName = nickName;
        this.password = password;
        this.phoneNumber = phoneNumber;
    }
}
