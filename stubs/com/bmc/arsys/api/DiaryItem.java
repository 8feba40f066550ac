/*
 * Stand-in for the BMC Remedy AR System Java API (com.bmc.arsys.api): only the members this project
 * calls. One entry of a diary field.
 */
package com.bmc.arsys.api;

public class DiaryItem {

    private final String text;
    private final String user;
    private final Timestamp timestamp;

    public DiaryItem(String text, String user, Timestamp timestamp) {
        this.text = text;
        this.user = user;
        this.timestamp = timestamp;
    }

    public String getText() {
        return text;
    }

    public String getUser() {
        return user;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }
}
