/*
 * Carries one outgoing publish request: the topic, the message text, a message id and an optional
 * context object supplied by the caller. Every field has a setter, and nothing is validated, so a
 * null topic or message and any id are stored as given.
 */
package com.zenledex.lib.mqtt;

public class PublishObject {

    private int messageId;
    private String topic;
    private String message;
    /**
     * Not read by this class. It is stored and returned unchanged, and toString prints it through
     * its own toString.
     */
    private Object userContext;

    /**
     * Leaves userContext null.
     */
    public PublishObject(final String topic, final String message, final int messageId) {
        this.messageId = messageId;
        this.topic = topic;
        this.message = message;
        this.userContext = null;
    }

    public PublishObject(final String topic, final String message, final int messageId, Object userContext) {
        this.messageId = messageId;
        this.topic = topic;
        this.message = message;
        this.userContext = userContext;
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getUserContext() {
        return userContext;
    }

    public void setUserContext(Object userContext) {
        this.userContext = userContext;
    }

    /**
     * Includes the full message text unmasked.
     */
    @Override
    public String toString() {
        return "PublishObject{" +
                "messageId=" + messageId +
                ", topic='" + topic + '\'' +
                ", message='" + message + '\'' +
                ", userContext=" + userContext +
                '}';
    }
}
