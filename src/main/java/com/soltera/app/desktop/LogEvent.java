package com.soltera.app.desktop;

/**
 * One row of the log table. time is the raw "yyyy-MM-dd HH:mm:ss" text, shown split into a
 * dd-MM-yyyy date and an HH:mm:ss hour.
 */
public class LogEvent {

    private String id;
    private String time;
    private String message;
    private String topic;
    private String room;

    public LogEvent(String id, String time, String message, String topic, String room) {
        this.id = id;
        this.time = time;
        this.message = message;
        this.topic = topic;
        this.room = room;
    }

    public String getId() {
        return id;
    }

    public String getDate() {
        if (time == null || time.length() < 10) {
            return time;
        }
        return time.substring(8, 10) + "-" + time.substring(5, 7) + "-" + time.substring(0, 4);
    }

    public String getHour() {
        if (time == null || time.length() < 19) {
            return "";
        }
        return time.substring(11, 19);
    }

    public String getTopic() {
        return topic;
    }

    public String getMessage() {
        return message;
    }

    public String getRoom() {
        return room;
    }

}
