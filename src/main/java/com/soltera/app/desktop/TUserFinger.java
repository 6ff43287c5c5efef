package com.soltera.app.desktop;

/**
 * A t_users user assigned to a device, with the device_users id, the finger of its template and
 * the slot when they are known.
 */
public class TUserFinger {

    private int id;
    private int sap;
    private String name;
    private int finger;
    private int slot;

    public TUserFinger(int sap, String name) {
        this.sap = sap;
        this.name = name;
    }

    public TUserFinger(int id, int sap, String name, int finger, int slot) {
        this.id = id;
        this.sap = sap;
        this.name = name;
        this.finger = finger;
        this.slot = slot;
    }

    public int getId() {
        return id;
    }

    public int getSap() {
        return sap;
    }

    public String getName() {
        return name;
    }

    public int getFinger() {
        return finger;
    }

    public int getSlot() {
        return slot;
    }

}
