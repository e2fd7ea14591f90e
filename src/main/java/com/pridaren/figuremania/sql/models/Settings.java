package com.pridaren.figuremania.sql.models;

/**
 * One user setting: an option and its value.
 */
public class Settings {
    private String option;
    private String value;

    public Settings(String option, String value) {
        this.option = option;
        this.value = value;
    }

    public String getOption() {
        return option;
    }

    public String getValue() {
        return value;
    }
}
