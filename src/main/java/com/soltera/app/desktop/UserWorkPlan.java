/*
 * Holds one imported plan row built through setters; name, work place and email start empty rather
 * than null.
 */
package com.soltera.app.desktop;

import java.util.HashMap;

/**
 * One user's row of an imported monthly shift plan. dayShift maps the day of the month ("1" to
 * "31") to that day's shift.
 */
public class UserWorkPlan {

    /**
     * Unlike the other text fields, userId starts null.
     */
    String userId;
    private String name = "";
    private String workPlace = "";
    private String email = "";
    /**
     * Starts empty. getDayShift returns this same map, not a copy, so writes through it change the
     * plan, and setDayShift replaces the map outright.
     */
    HashMap<String, String> dayShift = new HashMap<>();

    public UserWorkPlan() {
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getWorkPlace() {
        return workPlace;
    }

    public void setWorkPlace(String workPlace) {
        this.workPlace = workPlace;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public HashMap<String, String> getDayShift() {
        return dayShift;
    }

    public void setDayShift(HashMap<String, String> dayShift) {
        this.dayShift = dayShift;
    }

}
