/*
 * Single shared FIFO of topic messages; LinkedList is unsynchronized, so callers on different
 * threads must coordinate access themselves.
 */
package com.soltera.app.desktop;

import java.util.LinkedList;
import java.util.Queue;

public class MessageQueue {
static final public Queue<TopicMessage> messages = new LinkedList<>();
}
