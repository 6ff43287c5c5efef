/*
 * Holds one old_entries row for display. The time and creation getters reformat the stored
 * timestamp text, and the location getter swaps the number for its name; the other fields come
 * back as stored.
 */
package com.soltera.app.desktop;

/**
 * One row of old_entries: an entry as it was before an administrator changed or deleted it.
 * Times are shown as dd-MM-yyyy HH:mm and the location by its name.
 */
public class LogChange {

    private int id;
    private String time;
    private String event;
    private String slot;
    private String user_id;
    private String location;
    private String administrator;
    private String creation;
    private String original_id;

    public LogChange(int id, String time, String event, String slot, String user_id, String location,
            String administrator, String creation, String original_id) {
        this.id = id;
        this.time = time;
        this.event = event;
        this.slot = slot;
        this.user_id = user_id;
        this.location = location;
        this.administrator = administrator;
        this.creation = creation;
        this.original_id = original_id;
    }

    // "yyyy-MM-dd HH:mm:ss" becomes "dd-MM-yyyy HH:mm"
    private static String format(String time) {
        // Null, or text shorter than the 16 characters needed to reach the minutes, is returned
        // unchanged instead of letting substring throw.
        if (time == null || time.length() < 16) {
            return time;
        }
        // For "2021-03-05 14:07:33", characters 8-10 give "05", 5-7 give "03", 0-4 give "2021" and
        // 10-16 keep " 14:07", which yields "05-03-2021 14:07".
        return time.substring(8, 10) + "-" + time.substring(5, 7) + "-" + time.substring(0, 4) + time.substring(10, 16);
    }

    public int getId() {
        return id;
    }

    public String getTime() {
        return format(time);
    }

    public String getEvent() {
        return event;
    }

    public String getSlot() {
        return slot;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getLocation() {
        String name = TLocations.getName(location);
        // When the lookup gives an empty name, the stored number is shown instead of a blank cell.
        if (name.equals("")) {
            return location;
        }
        return name;
    }

    public String getAdministrator() {
        return administrator;
    }

    public String getCreation() {
        return format(creation);
    }

    public String getOriginal_id() {
        return original_id;
    }

}
