/*
 * Plain holder filled by NetworkMessage.asDbMessage and read back by the NetworkMessage
 * constructor that takes it; it has no setters.
 */
package com.pridaren.figuremania.sql.models;

/**
 * A queued network message as it is stored in the nmessages table.
 */
public class DBNetworkMessage {
    /**
     * This field has no getter, and asDbMessage passes 0 for it.
     */
    private int id;
    private String uri;
    private String data;
    private String method;
    /**
     * Carries NetworkMessage's deleteOnFailure flag.
     */
    private boolean failDelete;

    public DBNetworkMessage(int id, String uri, String data, String method, boolean failDelete) {
        this.id = id;
        this.uri = uri;
        this.data = data;
        this.method = method;
        this.failDelete = failDelete;
    }

    public String getUri() {
        return uri;
    }

    public String getData() {
        return data;
    }

    public String getMethod() {
        return method;
    }

    public boolean getFailDelete() {
        return failDelete;
    }
}
