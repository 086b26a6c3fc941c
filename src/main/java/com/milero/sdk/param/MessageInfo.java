/*
 * Holds one message as MessageStore reads it, with no logic of its own. Fields start at null or 0
 * until set, so a fresh instance counts as unread.
 */
package com.milero.sdk.param;

/**
 * A message to the user, shown in the float window's message tab. state 0 is unread, 1 read.
 */
public class MessageInfo {
    /**
     * A text key, matching the id primary key in MessageStore.
     */
    private String id;
    private String title;
    private String message; // HTML body
    /**
     * Copied from the msg_type column as is; the shown code gives its values no meaning.
     */
    private int msgType;
    private long createTime; // epoch seconds
    private int state;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
