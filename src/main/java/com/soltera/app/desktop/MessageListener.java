/*
 * Callback contract for anything that wants each new message text.
 */
package com.soltera.app.desktop;

public interface MessageListener {
    public void messageUpdate(String message);
}
