/*
 * An immutable pair of an MQTT topic and its payload text: the public final fields are also
 * exposed through getters, and toString prints both for logging.
 */
package com.soltera.app.desktop;

/**
 * An MQTT message: the topic and the payload text.
 */
public class Message {

    public final String topic;
    public final String message;

    public Message(String topic, String message) {
        this.topic = topic;
        this.message = message;
    }

    public String getTopic() {
        return topic;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "Message{" + "topic=" + topic + ", message=" + message + '}';
    }

}
