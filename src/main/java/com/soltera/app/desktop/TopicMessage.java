package com.soltera.app.desktop;

/**
 * A message received from the broker, queued in MessageQueue for the UI thread.
 */
public class TopicMessage extends Message {

    public TopicMessage(String topic, String message) {
        super(topic, message);
    }

}
