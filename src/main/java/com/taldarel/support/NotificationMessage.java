package com.taldarel.support;

/**
 * One received notification as NotificationMessageView shows it: title, text and the time it
 * came, already formatted for display.
 */
public class NotificationMessage {

    private String title;
    private String content;
    private String timeString;

    public NotificationMessage(String title, String content, String timeString) {
        this.title = title;
        this.content = content;
        this.timeString = timeString;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getTimeString() {
        return timeString;
    }
}
