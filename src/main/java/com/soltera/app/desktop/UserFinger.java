package com.soltera.app.desktop;

/**
 * A user of the old users table assigned to a device, with the finger of its template, the slot
 * and the PIN.
 */
public class UserFinger {

    private int id;
    private String name;
    private String surname;
    private int template;
    private int slot;
    private String pin;

    public UserFinger(int id, String name, String surname, int template, int slot, String pin) {
        this.id = id;
        this.name = name;
        this.surname = surname;
        this.template = template;
        this.slot = slot;
        this.pin = pin;
    }

}
