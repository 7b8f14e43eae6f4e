package com.taldarel.support;

/**
 * A text attachment from the "text" array of the checkClientContent reply: its id, title and the
 * text InstNut shows.
 */
public class TextAttachment {

    private int attachmentId;
    private String title;
    private String content;

    public TextAttachment() {
    }

    public int getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(int attachmentId) {
        this.attachmentId = attachmentId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
