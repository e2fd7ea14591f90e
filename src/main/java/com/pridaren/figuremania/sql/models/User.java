package com.pridaren.figuremania.sql.models;

/**
 * A stored user: the table's row id, the e-mail, the server's uid and the username.
 */
public class User {
    private int id;
    private String email;
    private String uid;
    private String username;

    public User(int id, String email, String uid, String username) {
        this.id = id;
        this.email = email;
        this.uid = uid;
        this.username = username;
    }

    public User(String email, String uid, String username) {
        this(0, email, uid, username);
    }

    public int getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getUid() {
        return uid;
    }

    public String getUsername() {
        return username;
    }
}
