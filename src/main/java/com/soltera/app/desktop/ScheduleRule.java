/*
 * Holds one schedule row for the schedule table. The getters turn stored values into display text:
 * the time is cut to minutes, the repeat code and access flag become translated words, and missing
 * group names become empty strings.
 */
package com.soltera.app.desktop;

/**
 * One row of schedule with the names of its users and devices groups. repeat is 0 once, 1 daily,
 * 2 weekly or 3 monthly.
 */
public class ScheduleRule {

    private int id;
    private String name;
    private String time;
    private int repeat;
    private String users;
    private String devices;
    private boolean access;

    public ScheduleRule(int id, String name, String time, int repeat, String users, String devices, boolean access) {
        this.id = id;
        this.name = name;
        this.time = time;
        this.repeat = repeat;
        this.users = users;
        this.devices = devices;
        this.access = access;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTime() {
        // Keeps the first 16 characters, so "2021-05-04 07:30:00" shows as "2021-05-04 07:30";
        // null or shorter text is returned as is.
        if (time == null || time.length() < 16) {
            return time;
        }
        return time.substring(0, 16);
    }

    public String getRepeat() {
        switch (repeat) {
            case 0:
                return LangTranslator.translate("Once");
            case 1:
                return LangTranslator.translate("Daily");
            case 2:
                return LangTranslator.translate("Weekly");
            case 3:
                return LangTranslator.translate("Monthly");
            // Any code outside 0 to 3 gives an empty cell rather than an error.
            default:
                return "";
        }
    }

    public String getUsers() {
        return users == null ? "" : users;
    }

    public String getDevices() {
        return devices == null ? "" : devices;
    }

    public String getAccess() {
        return LangTranslator.translate(access ? "Granted" : "Denied");
    }

}
