/*
 * Holds one device for the device tables: getters and setters for the stored columns, plus display
 * getters that turn the location number into a name and the online flag into a dot. The
 * two-argument constructor leaves type, IP address and location null and online false.
 */
package com.soltera.app.desktop;

/**
 * One row of devices. The MAC is also the device's MQTT topic; id is -1 for a device that is not
 * stored yet, and location holds the location number.
 */
public class Device {

    private int id;
    private String mac;
    private String name;
    private String type;
    private String ip_address;
    private String location;
    private boolean online;

    public Device(int id, String mac, String name, String type, String ip_address, String location, boolean online) {
        this.id = id;
        this.mac = mac;
        this.name = name;
        this.type = type;
        this.ip_address = ip_address;
        this.location = location;
        this.online = online;
    }

    public Device(String name, String mac) {
        this.id = -1;
        this.name = name;
        this.mac = mac;
    }

    public int getId() {
        return id;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIp_address() {
        return ip_address;
    }

    public void setIp_address(String ip_address) {
        this.ip_address = ip_address;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Looks up the name from the stored location number on every read rather than keeping a copy.
     */
    public String getLoc_name() {
        return TLocations.getName(location);
    }

    /**
     * Returns a filled dot for an online device and an empty string otherwise, so a table column
     * can show status as text.
     */
    public String getOnline() {
        return online ? "●" : "";
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    /**
     * Lists and combo boxes of devices show only the device name.
     */
    @Override
    public String toString() {
        return name;
    }

}
