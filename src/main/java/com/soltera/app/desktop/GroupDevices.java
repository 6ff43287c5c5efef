package com.soltera.app.desktop;

/**
 * A device in a group, by device name and the id of its link row (d_groups or ap_groups); also
 * used for whole devices_group rows.
 */
public class GroupDevices extends DeviceGroup {

    public GroupDevices(String name, int id) {
        super(name, id);
    }

}
