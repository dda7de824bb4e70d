/*
 * Hands out MQTT message ids from one static counter shared by all callers, and logs each new id.
 */
package com.zenledex.lib.mqtt;

public class MessageIdGenerator {
    private static int lastMessageId = 0;
    final public static int INVALID_MESSAGE_ID = 0;

    public static int generateMessageId() {
        ++lastMessageId;
        // Wraps back to 1 at 65520, so ids run from 1 to 65519 and never equal INVALID_MESSAGE_ID.
        // For example, after 65519 the next id is 1.
        if(lastMessageId >= 65536 - 16){
            lastMessageId = 1;
        }

        MqttTrace.d("new messageId:" + lastMessageId);

        return lastMessageId;
    }

    /**
     * Skips one id by advancing the counter and discarding the result.
     */
    public static void increaseMessageId(){
        MqttTrace.d("");
        generateMessageId();
    }
}
