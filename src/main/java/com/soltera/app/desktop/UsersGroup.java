package com.soltera.app.desktop;

/**
 * An access_group row, or a user in one by the id of its a_groups row. Lists show it by name.
 */
public class UsersGroup {

    private int id;
    private String name;

    public UsersGroup(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

}
