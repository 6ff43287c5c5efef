package com.soltera.app.desktop;

/**
 * A message that listeners can watch.
 */
public class ObservableMessage {

}
