package com.soltera.app.desktop;

/**
 * A named group with its id, such as a devices_group or antipass_group row. Lists show it by
 * name.
 */
public class DeviceGroup {

    final String name;
    final int id;

    public DeviceGroup(String name, int id) {
        this.name = name;
        this.id = id;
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
