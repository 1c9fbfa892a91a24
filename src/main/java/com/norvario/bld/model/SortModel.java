package com.norvario.bld.model;

/**
 * One row of the city/district list: its name, area code and the letter (or group name) it is
 * sorted under.
 */
public class SortModel {
    private String name;
    private int code;
    private String sortLetters;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }
}
