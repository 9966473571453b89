// Stand-in for the provisioning proxy library's message to the user (see Agent).
package com.calnelio.tsm.agentlibrary.notification;

public class UserInfo {
    private final String title;
    private final String text;

    public UserInfo(String title, String text) {
        this.title = title;
        this.text = text;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }
}
