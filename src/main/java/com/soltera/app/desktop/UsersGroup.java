package com.soltera.app.desktop;

/**
 * An access_group row, or a user in one by the id of its a_groups row: a named group with its id
 * like DeviceGroup, built with the id first. Lists show it by name.
 */
public class UsersGroup extends DeviceGroup {

    public UsersGroup(int id, String name) {
        super(name, id);
    }

}
