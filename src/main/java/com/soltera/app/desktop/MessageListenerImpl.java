/*
 * Keeps only the most recent message passed in; it starts as an empty string.
 */
package com.soltera.app.desktop;

public class MessageListenerImpl implements MessageListener {

    public String message = "";

    @Override
    public void messageUpdate(String message) {
        this.message = message;
    }
}
