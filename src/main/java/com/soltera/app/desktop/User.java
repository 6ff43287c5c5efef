package com.soltera.app.desktop;

/**
 * A user of the old users table.
 */
public class User {

    private int id;

    public int getId() {
        return id;
    }

}
