package com.pridaren.figuremania.sql.models;

/**
 * One user setting: an option and its value.
 */
public class Settings {
    private String option;
    private String value;

    public String getOption() {
        return option;
    }

    public String getValue() {
        return value;
    }
}
