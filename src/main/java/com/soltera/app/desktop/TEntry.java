/*
 * Holds one access-log record built from raw database strings and turns it into display values.
 * The constructor looks up the person's name and department through TUsers.getBySAP and the device
 * name through Devices.getDeviceByMac. TUsers and Devices should therefore be loaded before
 * records are built; otherwise the fixed placeholder text and "-" are kept. The constructor parses
 * the first 19 characters of the time text into local and timeMillis, while the field time keeps
 * the full text for getTimeDB and getSAPTime.
 */
package com.soltera.app.desktop;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class TEntry {
    
    private String id;
    private String time;
    private String event;
    private String slot;
    private String user_id;
    private String device_location;
    private String user_location;
    private String location_number;
    private String user_name;
    private String department;
    private String genuine;
    /**
     * "-" is kept when no device matches the MAC passed to the constructor.
     */
    private String device_name = "-";
    private long timeMillis;
    /**
     * Set only by the constructor, from the first 19 characters of time; getTime, getYear,
     * getMonth and getDay all read it.
     */
    public LocalDateTime local;

    public long getTimeMillis() {
        return timeMillis;
    }

    public String getDevice_name() {
        return device_name;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    public String getDevice_location() {
        return device_location;
    }

    public String getUser_location() {
        return user_location;
    }
    
    public String getGenuine() {
        // Only the value "f" yields the "->" marker and any other value gives an empty string;
        // genuine must be non-null here.
        if(genuine.equals("f")){
            return "->";
        }
        return "";
    }

    public void setGenuine(String genuine) {
        this.genuine = genuine;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTime() {
        return local.format(DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm"));
    }
    public String getTimeDB() {
        // Cuts the stored text to 16 characters, so yyyy-MM-dd HH:mm:ss.SSS becomes yyyy-MM-dd
        // HH:mm; text shorter than 16 characters throws StringIndexOutOfBoundsException.
        return time.substring(0, 16);
    }
    
    public String getYear(){
        return ""+local.getYear();
    }
    public String getMonth(){
        // Values are not zero-padded: month five gives "5", not "05".
        return ""+local.getMonthValue();
    }
    public String getDay(){
        return ""+local.getDayOfMonth();
    }
    
    
    public String getSAPTime() {
        String ftime = time.substring(0, 19);
        // Removes dashes, colons and the space, so yyyy-MM-dd HH:mm:ss becomes the 14 digits
        // yyyyMMddHHmmss.
        ftime = ftime.replaceAll("[-: ]", "");
        return ftime;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getSlot() {
        return slot;
    }

    public void setSlot(String slot) {
        this.slot = slot;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }
    
    public String getUser_name(){
        return user_name;
    }

    public String getDepartment() {
        return department;
    }

    public String getLocation_number() {
        return location_number;
    }

    public void setLocation_number(String location_number) {
        this.location_number = location_number;
    }

    public TEntry(        
        String id,
        String time,
        String event,
        String slot,
        String user_id,
        String location, 
        String location_number,
        String genuine,
        String user_location,
        String device_mac) {
        this.id = id;
        this.time = time;
        this.event = event;
        this.slot = slot;
        this.user_id = user_id;
        this.device_location = location;
        this.location_number = location_number;
        this.genuine = genuine;        
        this.user_location = user_location;
        // Null here means the id is not in TUsers' map, because getBySAP passes the map lookup
        // through unchanged.
        TUser user = TUsers.getBySAP(user_id);
            if(user!=null){
            this.user_name = TUsers.getBySAP(user_id).getName();
            this.department = TUsers.getBySAP(user_id).getDepartment();
        }else{
            this.user_name = "? изтрит";
            this.department = "? изтрит";
        }
        
        if(Devices.getDeviceByMac(device_mac)!= null){
            device_name = Devices.getDeviceByMac(device_mac).getName();
        }
        
        // This reassigns the parameter, not the field, so this.time still holds the full text for
        // getTimeDB and getSAPTime.
        time = time.substring(0, 19);       

        // Globals.DATE_FORMAT must match the 19-character text, or parse throws
        // DateTimeParseException and construction fails.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(Globals.DATE_FORMAT);
        LocalDateTime data = LocalDateTime.parse(time, formatter);        
        // data.toString() is ISO-8601 text with a "T" separator that omits ":ss" when the seconds
        // are zero; TimeUtils.convertMilis receives that form.
        this.timeMillis = TimeUtils.convertMilis(data.toString());
        
        String dt = time.substring(0, 19);
        // Parsed a second time with a fixed pattern, so the time text must also be in yyyy-MM-dd
        // HH:mm:ss form.
        this.local = LocalDateTime.parse(dt, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));        
    }

    public String getEventBG() {
        // Only the codes "enter", "exit" and "access" get translated labels; anything else shows
        // "?", and a null event throws.
        if(event.equals("enter")) return LangTranslator.translate("Enter");
        if(event.equals("exit")) return LangTranslator.translate("Exit");
        if(event.equals("access")) return LangTranslator.translate("Access");
        return "?";
    }    
    
    @Override
    public String toString() {
        // device_name, timeMillis and local are left out of this text.
        return "TEntry{" + "id=" + id + ", time=" + time + ", event=" + event + ", slot=" + slot + ", user_id=" + user_id + ", device_location=" + device_location + ", user_location=" + user_location + ", location_number=" + location_number + ", user_name=" + user_name + ", department=" + department + ", genuine=" + genuine + '}';
    }
    
    
}
