/*
 * Carries one row of a working-hours report as text: user number and name, hours, rest, a marker,
 * and two bad-entry and bad-exit values. The constructor fills every field. Only hours, rest, user
 * number, user name and marker have setters, so the two bad values stay as built.
 */
package com.soltera.app.desktop;

public class WorkingHours {

    private String user_number;
    private String user_name;
    private String hours;
    private String rest;
    private String marker;
    private String bad_in;
    private String bad_out;

    /**
     * The parameter order passes marker before rest, unlike the field order, so callers must pass
     * the arguments in this sequence.
     */
    public WorkingHours(String user_number, String user_name, String hours,String marker, String rest, String bad_in, String bad_out) {
        this.user_number = user_number;
        this.user_name = user_name;
        this.hours = hours;
        this.marker = marker;
        this.rest = rest;
        this.bad_in = bad_in;
        this.bad_out = bad_out;
    }

    /**
     * getBad_entry and getBad_in return the same field, as do getBad_exit and getBad_out, so the
     * one value is readable under either name.
     */
    public String getBad_entry() {
        return bad_in;
    }

    public String getBad_exit() {
        return bad_out;
    }

    public String getBad_in() {
        return bad_in;
    }

    public String getBad_out() {
        return bad_out;
    }

    public String getRest() {
        return rest;
    }

    public void setRest(String rest) {
        this.rest = rest;
    }

    public String getUser_number() {
        return user_number;
    }

    public void setUser_number(String user_number) {
        this.user_number = user_number;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getHours() {
        return hours;
    }

    public void setHours(String hours) {
        this.hours = hours;
    }

    public String getMarker() {
        return marker;
    }

    public void setMarker(String marker) {
        this.marker = marker;
    }

    @Override
    public String toString() {
        return "WorkingHours{" + "user_number=" + user_number + ", user_name=" + user_name + ", hours=" + hours + ", rest=" + rest + ", marker=" + marker + ", bad_in=" + bad_in + ", bad_out=" + bad_out + '}';
    }


}
