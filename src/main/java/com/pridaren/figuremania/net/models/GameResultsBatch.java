package com.pridaren.figuremania.net.models;

import java.util.ArrayList;

/**
 * The encrypted game results sent to the server in one message.
 */
public class GameResultsBatch {
    private ArrayList<String> results = new ArrayList<String>();

    public void add(String result) {
        results.add(result);
    }
}
