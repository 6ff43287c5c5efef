/*
 * Holds one notification row for the desktop UI. Location, user, type and repeat are kept as the
 * numeric codes read from the database, and the getters turn them into display text: the location
 * name through TLocations, the time as "dd-MM-yyyy HH:mm", and type and repeat through fixed label
 * arrays. Setters take raw database values, such as a SQL Timestamp for the time.
 */
package com.soltera.app.desktop;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class NotificationEvent {
    private Integer id;
    private Integer location,user;
    private LocalDateTime time;
    private Integer type=0;
    private boolean archived=false;
    private Integer repeat=0;
    //email to send notifications
    private String email;
    private Integer interval=0;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Integer getId() {
        return id;
    }
    public void setId(Integer id) {
        this.id=id;
    }
    /**
     * Turns the stored location id into its string form and looks up the name through TLocations.
     * If no location was set, the toString call throws NullPointerException.
     */
    public String getLocation() {
        return TLocations.getName(location.toString());
    }
    public void setLocation(Integer location) {
        this.location=location;
    }
    public Integer getUser() {
        return user;
    }
    public void setUser(Integer user) {
        this.user=user;
    }
    /**
     * Puts the day first and uses a 24-hour clock. If no time was set, this throws
     * NullPointerException.
     */
    public String getTime() {
        return time.format(DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm"));
    }
    public void setTime(Timestamp timeStamp) {
        this.time = timeStamp.toLocalDateTime();
    }
    /**
     * Labels for type codes 0 to 3. getType uses the code directly as the array index, so the
     * default 0 picks the first label and any code outside 0–3 throws
     * ArrayIndexOutOfBoundsException.
     */
    String[] typeNames = {"закъснял","ранно напуснал","допуснат","отхвърлен"};

    public String getType() {
        return typeNames[type];
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }
    /**
     * Labels for repeat codes 0 to 4, used the same way as typeNames. The default 0 picks the
     * first label, and any code outside 0–4 throws ArrayIndexOutOfBoundsException.
     */
    String[] repeatNames={"без","дневно","седмично","месечно","интервал"};
    public String getRepeat() {
        return repeatNames[repeat];
    }

    public void setRepeat(Integer repeat) {
        System.out.println("repeat" + repeat);
        this.repeat = repeat;
    }

    public Integer getInterval() {
        return interval;
    }

    public void setInterval(Integer interval) {
        this.interval = interval;
    }

    @Override
    public String toString() {
        return "NotificationEvent{" + "id=" + id + ", location=" + location + ", user=" + user + ", time=" + time + ", type=" + type + ", archived=" + archived + ", repeat=" + repeat + ", email=" + email + ", interval=" + interval + ", tt=" + typeNames + ", rr=" + repeatNames + '}';
    }

}
