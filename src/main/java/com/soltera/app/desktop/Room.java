/*
 * Holds a room's name, its device's MAC and a power flag. Only the flag can change, through
 * setIsPowered, so a button can be refreshed when its power state changes.
 */
package com.soltera.app.desktop;

/**
 * An energy device shown as a room button, with whether its power is on.
 */
public class Room {

    private String name;
    private boolean isPowered;
    private String mac;

    public Room(String name, boolean isPowered, String mac) {
        this.name = name;
        this.isPowered = isPowered;
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        return mac;
    }

    public boolean isIsPowered() {
        return isPowered;
    }

    public void setIsPowered(boolean isPowered) {
        this.isPowered = isPowered;
    }

    @Override
    public String toString() {
        return "Room{" + "name=" + name + ", isPowered=" + isPowered + ", mac=" + mac + '}';
    }

}
