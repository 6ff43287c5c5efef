/*
 * Describes one numbered shift by its start and end hour and minute strings plus a rest-time
 * string. Start and end are converted to milliseconds since midnight once, in the constructor.
 * forSave turns the shift back into a single line "H:M H:M rest".
 */
package com.soltera.app.desktop;

class Shift {

    private int number;
    private String begin_hour, end_hour, begin_minutes, end_minutes;
    //milliseconds since midnight
    private Integer start_milis, end_milis;
    private String rest_time;

    public Shift(int number, String begin_hour, String end_hour, String begin_minutes, String end_minutes, String rest) {
        this.rest_time = rest;
        this.number = number;
        this.begin_hour = begin_hour;
        this.end_hour = end_hour;
        this.begin_minutes = begin_minutes;
        this.end_minutes = end_minutes;
        int minuteMillis = 60000;
        // For example, 8:30 gives 60000*(8*60+30)=30,600,000 and 17:00 gives 61,200,000. Hour and
        // minute strings must be integers, or parseInt throws NumberFormatException. There is no
        // wrap past midnight, so an end earlier than the start gives end_milis below start_milis.
        start_milis = minuteMillis * (Integer.parseInt(begin_hour) * 60 + Integer.parseInt(begin_minutes));
        end_milis = minuteMillis * (Integer.parseInt(end_hour) * 60 + Integer.parseInt(end_minutes));
    }

    public Integer getStart_milis() {
        return start_milis;
    }

    public Integer getEnd_milis() {
        return end_milis;
    }

    public int getNumber() {
        return number;
    }

    public String getBegin_hour() {
        return begin_hour;
    }

    public String getEnd_hour() {
        return end_hour;
    }

    public String getBegin_minutes() {
        return begin_minutes;
    }

    public String getEnd_minutes() {
        return end_minutes;
    }

    public String getRest_time() {
        return rest_time;
    }

    /**
     * Only the rest time can change after construction. Hours and minutes have no setters, so the
     * derived millisecond values cannot fall out of step with them.
     */
    public void setRest_time(String rest_time) {
        this.rest_time = rest_time;
    }

    @Override
    public String toString() {
        return "Shift{" + "number=" + number + ", begin_hour=" + begin_hour + ", end_hour=" + end_hour + ", begin_minutes=" + begin_minutes + ", end_minutes=" + end_minutes + ", start_milis=" + start_milis + ", end_milis=" + end_milis + ", rest_time=" + rest_time + '}';
    }

    /**
     * Strings are written exactly as stored, with no zero-padding. For example,
     * "08","00","16","30" and rest "30" give "08:00 16:30 30".
     */
    public String forSave() {
        return "" + begin_hour + ":" + begin_minutes + " " + end_hour + ":" + end_minutes + " " + rest_time;
    }

}
