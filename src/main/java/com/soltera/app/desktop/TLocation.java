package com.soltera.app.desktop;

/**
 * One row of t_locations: a name and its number, which the code calls id.
 */
public class TLocation {

    private String name;
    private String id;

    public TLocation(String name, String id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }

}
