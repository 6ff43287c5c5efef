package com.soltera.app.desktop;

/**
 * An entry joined with the old users table, with the name of the device that made it.
 */
public class Entry {

    private String id;
    private String time;
    private String surname;
    private String name;
    private String device_name;

    public Entry(String id, String time, String surname, String name, String device_name) {
        this.id = id;
        this.time = time;
        this.surname = surname;
        this.name = name;
        this.device_name = device_name;
    }

}
