/*
 * Wraps a player UUID as its string form, or an empty string when it is null.
 */
package com.pridaren.figuremania.net.models;

import java.util.UUID;

public class TopResultsRequest {

    private String uuid;

    public TopResultsRequest(UUID uuid){
        this.uuid = (uuid == null)?"":uuid.toString();
    }
}
