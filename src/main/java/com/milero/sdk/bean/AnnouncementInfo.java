package com.milero.sdk.bean;

/**
 * A popup announcement from the server's notice answer; show is true when it is meant for this
 * game.
 */
public class AnnouncementInfo {
    private String title;
    private String content; // HTML
    private boolean show;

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

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }
}
