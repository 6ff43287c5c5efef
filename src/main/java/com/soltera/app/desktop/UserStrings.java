/*
 * Holds one user's name, pin, uid, numeric id, account id and job details for display. All nine
 * fields are set only by the constructor and have no setters, so an instance does not change after
 * it is built. The getters differ in how they treat null names.
 */
package com.soltera.app.desktop;

public class UserStrings
{

    private final String firstName;
    private final String lastName;
    private final String pin;
    private final String uid;
    private final int id;
    private final String acc_id;

    private String position;
    private String department;
    private String location;

    public UserStrings(String firstName, String lastName, String pin, String uid, int id, String acc_id, String position, String department, String location)
    {
        this.firstName = firstName;
        this.lastName = lastName;
        this.pin = pin;
        this.uid = uid;
        this.id = id;
        this.acc_id = acc_id;
        this.position = position;
        this.department = department;
        this.location = location;

    }

    public String getAcc_id()
    {
        return acc_id;
    }

    public String getFirstName()
    {
        // Concatenating with "" turns a null first name into the text "null", not "".
        return "" + firstName;

    }

    public String getLastName()
    {
        // A null last name comes back as "", so callers can join names without a null check.
        if (lastName == null)
        {
            return "";
        }
        return lastName;

    }

    public String getPin()
    {
        return pin;
    }

    public String getUid()
    {
        return uid;
    }

    public int getId()
    {
        return id;
    }

    public String getPosition()
    {
        return position;
    }

    public String getDepartment()
    {
        return department;
    }

    public String getLocation()
    {
        return location;
    }

    @Override
    public String toString()
    {
        return "UserStrings{" + "firstName=" + firstName + ", lastName=" + lastName + ", pin=" + pin + ", uid=" + uid + ", id=" + id + ", acc_id=" + acc_id + ", position=" + position + ", department=" + department + ", location=" + location + '}';
    }

    

}
