/*
 * Static helpers that run SQL over the shared Globals.connection JDBC connection and turn the rows
 * into model objects and JavaFX observable lists for the desktop screens. Each method builds its
 * SQL by concatenating values into a string, passing text values through sqlText. It then creates
 * a Statement, walks the ResultSet and closes the statement. Most methods catch SQLException, show
 * a JavaFX warning Alert with the localized message, and return whatever they had built: an empty
 * list, an empty string, null, or a default number. Writes that return no rows go through send.
 * Finding a free device slot, a free user id and who is present all combine a query with a search
 * or deduplication done in memory.
 */
package com.soltera.app.desktop;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;

public class DBUtils {        
    /**
     * Shared mutable text used only by saveWorkPlan, whose lambda cannot assign to a local
     * variable; every other method declares its own local query that hides this field.
     */
    private static  String query;

    // Escapes single quotes so the value can be placed inside an SQL string literal
    private static String sqlText(Object value) {
        // String.valueOf turns a null argument into the text null instead of throwing, so
        // sqlText(null) yields that word; O'Brien becomes O''Brien, which the database reads back
        // as one quote.
        return String.valueOf(value).replace("'", "''");
    }
                        
    /**
     * Links a user and a fingerprint template to one slot of a device by inserting a device_users
     * row, then shows an information Alert with the translated text. The int values are written
     * inside quotes, so the database must convert them to the column types.
     */
    static void saveUser2Device(int device, int user, int slot, int finger) {
        Statement stmt=null;        
        String query = "INSERT INTO device_users (device_id, user_id, slot, template_id)" +
                                        " VALUES ('"+device+"','"+user +"','"+slot+"','"+finger+"')";    
        try {
            stmt = Globals.connection.createStatement();
            stmt.execute(query);                          
            stmt.close();  
            // The success Alert appears only if execute did not throw; on failure the catch shows
            // the database message instead.
            Alert alert = new Alert(AlertType.INFORMATION, LangTranslator.translate("Fingerprints_send"));
            alert.show();
        }catch(SQLException ex){
            Alert alert = new Alert(AlertType.WARNING, ex.getLocalizedMessage());
                alert.show();
        }                    

    }
    
     /**
      * Reads every slot already used on the device and returns the lowest slot number from 1 up to
      * Globals.MAX_FINGERS - 1 that is not among them, or -1 when all are taken. If the query
      * fails, the list stays empty and the first candidate, 1, is returned.
      */
     static int getDeviceFreeSlot(int id) {
        Statement stmt=null;        
        String query = "SELECT * FROM device_users WHERE device_id = " + id + "";        
        ArrayList<Integer> slots = new ArrayList<>();
        try {
            stmt = Globals.connection.createStatement();
            ResultSet rs = stmt.executeQuery(query);
            while ( rs.next() ) {
                int slot = rs.getInt("slot");
                slots.add(slot);
            }
            stmt.close();             
        }catch(SQLException ex){
            Alert alert = new Alert(AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
        }  
        
        // Slot 0 and slot MAX_FINGERS are never offered. Example with MAX_FINGERS 5 and used slots
        // {1, 2, 4}: 1 and 2 are taken, 3 is free, so 3 is returned; with {1, 2, 3, 4} every
        // candidate is taken and the result is -1.
        for (int i = 1; i<Globals.MAX_FINGERS ; i++){
            if (checkFree(i,slots)){
                return i;
            }
        }
        return -1;
    
     } 
     
    /**
     * Linear scan over the raw list, so each call costs one pass over the used slots. An empty
     * list means every slot is free.
     */
    private static boolean checkFree(int slot, ArrayList slots) {
        for (int i = 0 ; i < slots.size(); i++){
                // slot is boxed to Integer, so equals compares values with the Integer elements
                // read from the slot column.
                if (slots.get(i).equals(slot)){
                    return false;
                }
        }
                
        return true;
    }
    

       
    /**
     * Lists the fingerprints stored on one device, with the owner's name and pin and the finger
     * number of the template. Both joins are inner joins, so a device_users row without a matching
     * users row or templates row does not appear. The deleted=false filter drops rows flagged as
     * deleted.
     */
    static ObservableList <UserFinger> getUsersInDevice (int device_id) {
        ObservableList <UserFinger> list = FXCollections.observableArrayList();
        Statement stmt=null;            
    
        
        String query = "SELECT device_users.id AS id, name, surname, templates.finger as template, slot, pin FROM device_users " +
                        "JOIN users ON(device_users.user_id = users.id) "+
                        "JOIN templates ON(device_users.template_id=templates.id) "+
                        "WHERE device_id="+device_id +
                        " AND deleted=false";
         
        try {
            stmt = Globals.connection.createStatement();
            ResultSet rs = stmt.executeQuery(query);
            while ( rs.next() ) {
                // The id passed on is device_users.id, the link row itself, not the user id;
                // getInt yields 0 for a SQL NULL template or slot.
                list.add(new UserFinger(rs.getInt("id"), rs.getString("name"), rs.getString("surname"), rs.getInt("template"), rs.getInt("slot"), rs.getString("pin")));                
                         
            }
            stmt.close();             
        }catch(SQLException ex){
            Alert alert = new Alert(AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
        } 
        
        return list;
    }
    /**
     * Removes every user and slot link of the given device in one statement; other devices are
     * untouched.
     */
    static void deleteAllFromDevice(int device) {
        Statement stmt=null;      
        String query = 
                        "DELETE FROM device_users WHERE device_id="+device;
        try {
            stmt = Globals.connection.createStatement();
            stmt.execute(query);
            stmt.close(); 
        }catch(SQLException ex){
            Alert alert = new Alert(AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
        } 

    }
    /**
     * Loads one device by primary key. Returns null when no row matches or the query fails; if
     * several rows came back, the last one read would win.
     */
    static Device getDeviceByID(int device) {
        Statement stmt=null;              
        Device dev = null;        
        String query = "SELECT * FROM devices WHERE id="+device;
        try {
            stmt = Globals.connection.createStatement();
            ResultSet rs = stmt.executeQuery(query);
            while ( rs.next() ) {
                // The id is read as text and parsed, so the column must hold a plain integer
                // string.
                dev = new Device (
                    Integer.parseInt(rs.getString("id")),
                    rs.getString("mac"),
                    rs.getString("name"),
                    rs.getString("type"),
                    rs.getString("ip_address"),
                    rs.getString("location"),
                    rs.getBoolean("online"));

                        
            }
            stmt.close(); 
        }catch(SQLException ex){
            Alert alert = new Alert(AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
        } 
        return dev;
    }
    
        /**
         * Same insert as saveUser2Device but without the success Alert. The readers below join
         * device_users.user_id to t_users.sap, so the user argument here is expected to be a sap
         * value.
         */
        static void saveTUser2Device(int device, int user, int slot, int finger) {
        Statement stmt=null; 
        String query = "INSERT INTO device_users (device_id, user_id, slot, template_id)" +
                                        " VALUES ('"+device+"','"+user +"','"+slot+"','"+finger+"')";        
        try {
            stmt = Globals.connection.createStatement();
            stmt.execute(query);                          
            stmt.close();  
        }catch(SQLException ex){
            Alert alert = new Alert(AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
        }                    

    }
    /**
     * Returns one entry per user present on the device, even when the user has several slots
     * there, because group by sap collapses those rows; entries come sorted by name ascending.
     */
    static ObservableList <TUserFinger> getTUsersInDevice(int device_id ) {
        ObservableList <TUserFinger> list = FXCollections.observableArrayList();
        Statement stmt=null;            
        String query = "SELECT name,sap FROM device_users " +
                        "JOIN t_users ON(device_users.user_id = t_users.sap) "+
                        "WHERE device_id="+device_id+" group by sap order by name asc";        
        try {        
            stmt = Globals.connection.createStatement();
            ResultSet rs = stmt.executeQuery(query);
            while ( rs.next() ) {
                 list.add(new TUserFinger(rs.getInt("sap"), rs.getString("name")));                         
            }
            stmt.close(); 
        }catch(SQLException ex){
            Alert alert = new Alert(AlertType.WARNING, ex.getLocalizedMessage());
                alert.show();
        }                    
        return list;
    }
    
    
      /**
       * Filtered variant for one device: a case-insensitive substring match on the user's name,
       * with one entry per slot row rather than per user. An empty filter gives the pattern %%,
       * which matches every non-null name. Example: filter an matches Ann and JOHANNA.
       */
      static ObservableList <TUserFinger> getTUsersInDevice(int device_id, String filter) {
        ObservableList <TUserFinger> list = FXCollections.observableArrayList();
        Statement stmt=null;            
    
        
        String query = "SELECT device_users.id AS id, name, templates.finger as template, slot, sap, pin FROM device_users " +
                        "JOIN t_users ON(device_users.user_id = t_users.sap) "+
                        "LEFT JOIN templates ON(device_users.template_id=templates.id) "+
                        "WHERE device_id="+device_id +
                        " AND LOWER(t_users.name) LIKE LOWER('%"+sqlText(filter)+"%')";

          
        System.out.println("q: "+query);
        try {
            stmt = Globals.connection.createStatement();
            ResultSet rs = stmt.executeQuery(query);
            while ( rs.next() ) {
                list.add(new TUserFinger(rs.getInt("id"),rs.getInt("sap"), rs.getString("name"), rs.getInt("template"), rs.getInt("slot")));                
                         
            }
            stmt.close();             
        }catch(SQLException ex){
           Alert alert = new Alert(AlertType.WARNING, ex.getLocalizedMessage());
                alert.show();
        } 
        
        return list;
    }

      /**
       * Runs any statement text. try-with-resources closes the Statement whether or not execute
       * throws. Failures are shown only as an Alert and not rethrown, so callers such as
       * saveNewUser carry on as if the write had worked.
       */
      static void send(String query) {
        try (Statement stmt = Globals.connection.createStatement()) {
            stmt.execute(query);                          
        }catch(SQLException ex){
            Alert alert = new Alert(AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
        }
    }
      
      
      /**
       * Deletes the links of one user on one device. Here the user id is written as an unquoted
       * number, while removeUserFromDevices quotes the sap text.
       */
      static void removeUserFromDevice(int user, int device) {
        Statement stmt=null;   
        String query = "DELETE FROM device_users WHERE user_id="+user+" AND device_id="+device;
        try {
            stmt = Globals.connection.createStatement();
            stmt.execute(query);                          
            stmt.close();  
        }catch(SQLException ex){
            Alert alert = new Alert(AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
        }
    }
      
     static boolean currentVersion() {
        String [] localV = Globals.VERSION.split("\\.");
        String remotev=null;
        Statement stmt=null;
        
        String query = "SELECT * FROM version LIMIT 1";
        
        return true;
    }
     
    /**
     * Inserts a new t_users row from the form object and sends it through send. getBeginDate,
     * getEndDate and getPin must be non-null, because equals is called on each one.
     */
    static void saveNewUser(TUser user) {
        
        String begin = user.getBeginDate();
        // The literal text NULL is a marker for no date: it is left unquoted so the database
        // stores SQL NULL, and any other value is escaped and quoted as a string.
        if (!begin.equals("NULL"))
            begin = "'"+sqlText(begin)+"'";
        String end = user.getEndDate();
        if (!end.equals("NULL"))
            end = "'"+sqlText(end)+"'";

        String pin;
        // An empty pin or the text null (lower case) becomes SQL NULL; any other pin is stored as
        // a quoted string.
        if (!user.getPin().equals("") && !user.getPin().equals("null"))
            pin = "'" + sqlText(user.getPin()) + "'";
        else pin = "NULL";
        String query = ""; 
        // With no sap given, the lowest unused id from getEmptyUserID is spliced in as an unquoted
        // number. Example: existing saps 0, 1, 3 give 2.
        if (user.getSap().equals("")) {
             // getEmptyUserID returns only digits, so concatenating it into the format string adds
             // no % sequences; loc_number is formatted unquoted and must be valid numeric SQL.
             query = String.format("INSERT INTO t_users(sap,name,loc_number,loc_name,sub_loc_name,status,"
                        + "pin,start_date,end_date,card,email,phone,address) VALUES ("+getEmptyUserID()+",'%s',%s,'%s','%s','%s',%s,%s,%s,'%s','%s','%s','%s'); \n",
                        sqlText(user.getName()),user.getLoc_number(),sqlText(user.getLocation()), sqlText(user.getDepartment()),sqlText(user.getStatus()), pin ,
                        begin,end,sqlText(user.getCardNumber()),sqlText(user.getEmail()),sqlText(user.getPhone()),sqlText(user.getAddress()));
        }else{
             query = String.format("INSERT INTO t_users(sap,name,loc_number,loc_name,sub_loc_name,status,"
                        + "pin,start_date,end_date,card,email,phone,address) VALUES ('%s','%s',%s,'%s','%s','%s',%s,%s,%s,'%s','%s','%s','%s'); \n",
                        sqlText(user.getSap()),sqlText(user.getName()),user.getLoc_number(),sqlText(user.getLocation()), sqlText(user.getDepartment()),sqlText(user.getStatus()), pin ,
                        begin,end,sqlText(user.getCardNumber()),sqlText(user.getEmail()),sqlText(user.getPhone()),sqlText(user.getAddress()));
        }
                  
            send(query);
    }

    /**
     * Inserts a location number and name, then calls TLocations.read; the read comes after the
     * insert so the new row can be among the data it loads.
     */
    static void saveNewLocation(String id , String name) {
        String query = "INSERT INTO t_locations (number, name) VALUES ('"+sqlText(id)+"','"+sqlText(name)+"')";
        send(query);
        TLocations.read();
    }
    /**
     * Inserts a department under a parent location, then calls TLocations.read in the same order
     * as saveNewLocation.
     */
    static void saveNewDepartment(String name, String parent) {
        String query = "INSERT INTO t_sub_locations (parent, name) VALUES ('"+sqlText(parent)+"','"+sqlText(name)+"')";
        send(query);
        TLocations.read();
    }
    
    
    /**
     * Rewrites one t_users row found by sap. The pin becomes SQL NULL when it is null, the text
     * NULL, or empty; note this differs from saveNewUser, which checks the lower-case text null.
     * Each SET part ends with a comma except the final sub_loc_name part, which keeps the list
     * valid.
     */
    static void updateUser(TUser user) {
       String query  = "UPDATE t_users SET name='"+sqlText(user.getName())+"',";
        if (user.getPin() != null && !user.getPin().equals("NULL") && !user.getPin().equals(""))
            query += "pin='"+sqlText(user.getPin())+"',";
        else
           query += "pin=NULL,";
 
        // loc_number is concatenated unquoted, so it must be numeric text; getBeginDate and
        // getEndDate must be non-null for the checks that follow.
        query += "loc_number="+user.getLoc_number()+",status='"+sqlText(user.getStatus())+"',phone='"+sqlText(user.getPhone())+"',email='"+sqlText(user.getEmail())+"',address='"+sqlText(user.getAddress())+"',loc_name='"+sqlText(user.getLocation())+"',";
        if (!user.getBeginDate().equals("NULL"))
             query += "start_date='"+sqlText(user.getBeginDate())+"', ";
        else query += "start_date=NULL, ";
        if (!user.getEndDate().equals("NULL"))
             query += "end_date='"+sqlText(user.getEndDate())+"', ";
        else query += "end_date=NULL, ";
        
        // The card column is written only when Globals.CARD is set; otherwise the stored card
        // value is left as it was.
        if (Globals.CARD)           
             query += "card='"+sqlText(user.getCardNumber())+"', ";

        query += "sub_loc_name='"+sqlText(user.getDepartment())+"'";

        
        // If no row has this sap, the update changes nothing, and the database reports no error
        // for that.
        query += "   WHERE sap='"+sqlText(user.getSap())+"'; \n";
        send(query);
    }
    
    
    /**
     * Returns true when at least one device_users row links this user's sap to the device, and
     * false when none does or the query fails.
     */
    static boolean checkUserInDevice(TUser user, Device device) {
        Statement stmt=null;
        String query = "SELECT * FROM device_users WHERE user_id='"+sqlText(user.getSap())+"' AND device_id="+device.getId();
        
        boolean result = false;
        try {
            stmt = Globals.connection.createStatement();
            ResultSet rs = stmt.executeQuery(query);
            while (rs.next()) {
                result = true;
            }
            stmt.close();             
        }catch(SQLException ex){
            Alert alert = new Alert(AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
        }
        return result;
            
    
    }
    
    /**
     * Removes the user's links on every device at once, matching on the quoted sap.
     */
    static void removeUserFromDevices(TUser user) {
        Statement stmt=null;    
        String query = "DELETE FROM device_users WHERE user_id='"+sqlText(user.getSap())+"'";
        try {
            stmt = Globals.connection.createStatement();
            stmt.execute(query);                          
            stmt.close();  
        }catch(SQLException ex){
            Alert alert = new Alert(AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
        }
    }
    
     /**
      * Asks PostgreSQL for the day-of-week number of the given date, where EXTRACT(dow) gives 0
      * for Sunday through 6 for Saturday. It then returns 32 numbers that count up from that value
      * and wrap from 7 back to 1. Errors are only logged, and the list is returned empty.
      */
     public static ArrayList getHollydays(String date) {
        ArrayList days = new ArrayList<Integer>();  
         try (Statement stmt = Globals.connection.createStatement()) {
             
                String query = "SELECT EXTRACT(dow from  '"+sqlText(date)+"'::timestamp)AS day;";
                ResultSet rs = stmt.executeQuery(query);
                // If the query returns no row, reading the column throws SQLException, and the
                // caller gets an empty list.
                rs.next();
                int weekday = rs.getInt("day");
                // Example starting at dow 5: 5, 6, 7, 1, 2, and so on. The value 7 is produced
                // before the wrap, and a starting 0 appears only in the first position.
                for (int i = 0; i<32; i++){
                    if (weekday > 7 ) weekday = 1;
                    days.add(weekday);
                    weekday++;
                }
            
         } catch (SQLException ex) {
             Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
         }
         return days;
    }



    /**
     * Returns the name of the single company row, or an empty string when the table is empty or
     * the query fails.
     */
    static String getCompany() {
        String str = "";
        Statement stmt=null;
        
        String query = "SELECT * FROM company LIMIT 1";
        try {
            stmt = Globals.connection.createStatement();
            ResultSet rs = stmt.executeQuery(query);
            while ( rs.next() ) {
                str = rs.getString("name");                                
            }
            stmt.close();             
        }catch(SQLException ex){
            Alert alert = new Alert(AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
        }  
        return str;
    }
    /**
     * The update has no WHERE clause, so it renames every row in company; getCompany reads only
     * one row.
     */
    static void setCompany(String name) {
        String query = "UPDATE company SET name='"+sqlText(name)+"' ;";
        send(query);
    }   
     /**
      * Finds the smallest non-negative sap not yet used, by reading all saps in ascending order
      * and returning the first index whose value differs from the index. Examples: [0, 1, 3] gives
      * 2, [1, 2] gives 0, and [0, 1, 2] gives 3, the list size. The result is that gap only when
      * the saps are distinct and non-negative. On a query failure the list is empty and the result
      * is 0.
      */
     private static String getEmptyUserID() {
            Statement stmt=null;
            String query = "SELECT * FROM t_users ORDER BY sap asc";
            ArrayList <Integer> saps = new ArrayList<>();
        try {
            stmt = Globals.connection.createStatement();
            ResultSet rs = stmt.executeQuery(query);     
            while ( rs.next() ) {
                saps.add(rs.getInt("sap"));
            }
            stmt.close();             
        }catch(SQLException ex){
            Alert alert = new Alert(AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
        } 
        int freeId= saps.size(); 
        for (int i = 0 ;  i<saps.size() ; i ++){
            // saps.get(i) is an Integer compared with the int i, so it is unboxed and the values
            // themselves are compared.
            if (saps.get(i) != i ){
                freeId = i;
                break;
            }
        }
        return String.valueOf(freeId);
    
    }

    /**
     * Returns the time of the newest log row with topic system whose message contains the mac, or
     * an empty string. LIKE 'system' has no wildcards, so it acts as an exact match.
     */
    static String getDeviceLastWill(String mac) {
        Statement stmt=null;  
        String str = "";
        String query = "SELECT * FROM log WHERE topic LIKE 'system' AND message LIKE '%"+sqlText(mac)+"%' ORDER BY id DESC LIMIT 1";
        try {
            stmt = Globals.connection.createStatement();
            ResultSet rs = stmt.executeQuery(query);
            while ( rs.next() ) {
                str = rs.getString("time");
                          
            }
            stmt.close();             
        }catch(SQLException ex){
            Alert alert = new Alert(AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
        }  
        return str;
    }
    
     /**
      * Same as getDeviceLastWill but across all topics, so it reports the time of the newest
      * message of any kind that mentions the mac.
      */
     static String getDeviceLastMessage(String mac) {
        Statement stmt=null;  
        String str = "";
        String query = "SELECT * FROM log WHERE message LIKE '%"+sqlText(mac)+"%' ORDER BY id DESC LIMIT 1";
        try {
            stmt = Globals.connection.createStatement();
            ResultSet rs = stmt.executeQuery(query);
            while ( rs.next() ) {
                str = rs.getString("time");
                          
            }
            stmt.close();             
        }catch(SQLException ex){
            Alert alert = new Alert(AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
        }  
        return str;
    }
     
     /**
      * Up to the 20 newest system-topic log rows mentioning the mac, newest first, each mapped to
      * a LogEvent with every field as text.
      */
     static ObservableList<?> getDeviceLastWills(String mac) {
        Statement stmt=null;  
        String query = "SELECT * FROM log WHERE topic LIKE 'system' AND message LIKE '%"+sqlText(mac)+"%' ORDER BY id DESC LIMIT 20";
        ObservableList <LogEvent> list = FXCollections.observableArrayList();        
        try {
            stmt = Globals.connection.createStatement();
            ResultSet rs = stmt.executeQuery(query);
            while ( rs.next() ) {
               LogEvent event = new LogEvent(
                       rs.getString("id"),
                       rs.getString("time"),
                       rs.getString("message"), 
                       rs.getString("topic"),
                       rs.getString("room"));
               list.add(event);
                          
            }
            stmt.close();             
        }catch(SQLException ex){
            Alert alert = new Alert(AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
        }          
        return list;
    }
    /**
     * Up to the 20 newest log rows of any topic that mention the mac, newest first.
     */
    static ObservableList<?> getDeviceLastMessages(String mac) {
        Statement stmt=null;  
        String query = "SELECT * FROM log WHERE message LIKE '%"+sqlText(mac)+"%' ORDER BY id DESC LIMIT 20";
        ObservableList <LogEvent> list = FXCollections.observableArrayList();        
        try {
            stmt = Globals.connection.createStatement();
            ResultSet rs = stmt.executeQuery(query);
            while ( rs.next() ) {
                LogEvent event = new LogEvent(
                       rs.getString("id"),
                       rs.getString("time"),
                       rs.getString("message"), 
                       rs.getString("topic"),
                       rs.getString("room"));
                list.add(event);
                          
            }
            stmt.close();             
        }catch(SQLException ex){
            Alert alert = new Alert(AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
        }          
        return list;
    }

    /**
     * Defines the user_in_device view, which pairs each device_users link with the user's sap and
     * the device name and mac. CREATE OR REPLACE lets this run again without error. The LEFT JOINs
     * keep links whose user or device row is gone, with nulls in those columns. The fragments
     * joined without newlines still start with spaces, so the tokens stay apart.
     */
    static void createView() {
        String query = "CREATE OR REPLACE VIEW public.user_in_device\n" +
                        " AS\n" +
                        " SELECT t_users.sap AS sap,\n" +
                        "    devices.name AS name,"
                + "    devices.mac AS mac"
                + "    FROM device_users\n" +
                        "     LEFT JOIN t_users ON device_users.user_id = t_users.sap\n" +
                        "     LEFT JOIN devices ON device_users.device_id = devices.id;\n";
        send(query);
    }
    

    /**
     * All device groups sorted by name, each with its name and id.
     */
    static ObservableList<DeviceGroup> getDevicesGroup() {
        Statement stmt=null;  
        String query = "SELECT * FROM devices_group ORDER BY name" ;
        ObservableList <DeviceGroup> list = FXCollections.observableArrayList();    
        try {
            stmt = Globals.connection.createStatement();
            ResultSet rs = stmt.executeQuery(query);
            while ( rs.next() ) {
                DeviceGroup group = new DeviceGroup(rs.getString("name"),rs.getInt("id"));
                list.add(group);
            }
            stmt.close();             
        }catch(SQLException ex){
            Alert alert = new Alert(AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
        }                    

        return list;
    }

    static void insertDeviceGroup(String name) {
        String query = "INSERT INTO devices_group (name) VALUES ('"+sqlText(name)+"');";
        send(query);
    }

    /**
     * Devices in one device group. The id passed on is the d_groups membership row id, not the
     * device id. The LEFT JOIN gives a null name when the device row no longer exists.
     */
    static ObservableList<GroupDevices> getGroupDevices(int grp) {
        Statement stmt=null;  
        String query = "SELECT name, d_groups.id as id "
                + " FROM d_groups "
                + "LEFT JOIN devices ON d_groups.device_id=devices.id "
                + "where device_g_id="+grp+" ";
        ObservableList <GroupDevices> list = FXCollections.observableArrayList();    
        try {
            stmt = Globals.connection.createStatement();
            ResultSet rs = stmt.executeQuery(query);
            while ( rs.next() ) {
                 GroupDevices group = new GroupDevices(rs.getString("name"),rs.getInt("id"));
                list.add(group);
            }
            stmt.close();             
        }catch(SQLException ex){
            Alert alert = new Alert(AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
        }                    

        return list;
    }

    /**
     * Members of a user group, taken from a_groups rows with users_g_id equal to grp. The join
     * uses t_users.id, not sap as the device_users queries do, and the id returned is the a_groups
     * row id.
     */
    static ObservableList<UsersGroup> getGroupUsers(int grp) {
        Statement stmt=null;  
        String query = "SELECT name, a_groups.id as id "
                + " FROM a_groups "
                + "LEFT JOIN t_users ON a_groups.user_id=t_users.id "
                + "where users_g_id="+grp+" ";
        ObservableList <UsersGroup> list = FXCollections.observableArrayList();    
        try {
            stmt = Globals.connection.createStatement();
            ResultSet rs = stmt.executeQuery(query);
            while ( rs.next() ) {
                UsersGroup group = new UsersGroup(rs.getInt("id"),rs.getString("name"));
                list.add(group);
            }
            stmt.close();             
        }catch(SQLException ex){
            Alert alert = new Alert(AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
        }                    

        return list;
    }
    
    /**
     * All access groups sorted by name, mapped to UsersGroup id and name pairs.
     */
    static ObservableList<UsersGroup> getUsersGroup() {
        Statement stmt=null;  
        String query = "SELECT * FROM access_group ORDER BY name";
        ObservableList <UsersGroup> list = FXCollections.observableArrayList();    
        try {
            stmt = Globals.connection.createStatement();
            ResultSet rs = stmt.executeQuery(query);
            while ( rs.next() ) {
                UsersGroup group = new UsersGroup(rs.getInt("id"),rs.getString("name"));
                list.add(group);
            }
            stmt.close();             
        }catch(SQLException ex){
            Alert alert = new Alert(AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
        }                    

        return list;
    }

    /**
     * Same join as getGroupUsers, but it selects a_groups rows by access_g_id instead of
     * users_g_id.
     */
    static ObservableList<UsersGroup> getGroupAccess(int grp) {
        Statement stmt=null;  
        String query = "SELECT name, a_groups.id as id "
                + " FROM a_groups "
                + "LEFT JOIN t_users ON a_groups.user_id=t_users.id "
                + "where access_g_id="+grp+" ";
        ObservableList <UsersGroup> list = FXCollections.observableArrayList();    
        try {
            stmt = Globals.connection.createStatement();
            ResultSet rs = stmt.executeQuery(query);
            while ( rs.next() ) {
                UsersGroup group = new UsersGroup(rs.getInt("id"),rs.getString("name"));
                list.add(group);
            }
            stmt.close();             
        }catch(SQLException ex){
            Alert alert = new Alert(AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
        }                    

        return list;    
    }

    /**
     * Loads every schedule rule with the names of its user and device groups. The LEFT JOINs keep
     * a rule whose group is missing, and its name is then null; by JDBC rules a NULL repeat reads
     * as 0 and a NULL access reads as false.
     */
    static ObservableList<ScheduleRule> getScheduleRules() {
         ObservableList <ScheduleRule> list = FXCollections.observableArrayList();   
        Statement stmt=null;               
        String query = "SELECT schedule.id,s_name AS name, start AS time,access,repeat," +
                    "access_group.name AS users," + 
                    "devices_group.name AS devices " + 
                    "FROM schedule " +
                    "LEFT JOIN access_group ON schedule.a_group=access_group.id " +
                    "LEFT JOIN devices_group ON schedule.d_group=devices_group.id ";        
        try {        
            stmt = Globals.connection.createStatement();
            ResultSet rs = stmt.executeQuery(query);
            while ( rs.next() ) {
                 ScheduleRule rule = new ScheduleRule(rs.getInt("id"),rs.getString("name"), rs.getString("time"), rs.getInt("repeat"),
                        rs.getString("users"), rs.getString("devices"), rs.getBoolean("access"));                        
                 list.add(rule);                         
            }
            stmt.close(); 
        }catch(SQLException ex){
            Alert alert = new Alert(AlertType.WARNING, ex.getLocalizedMessage());
                alert.show();
        }                    
        return list;
    }

    
    /**
     * Returns one more than the largest sap as text. The column label max is the name PostgreSQL
     * gives an unaliased max(). On an empty table max is NULL, getInt yields 0, and the result is
     * 1; for example, a largest sap of 41 gives 42. On failure the result is an empty string.
     */
    static String getLastFreeSAP() {
        Statement stmt=null;  
        String query = "select max(sap) from t_users;";
        String result = "";
        try {
            stmt = Globals.connection.createStatement();
            ResultSet rs = stmt.executeQuery(query);
            while ( rs.next() ) {
                result = (rs.getInt("max")+1)+"";
            }
            stmt.close(); 
        }catch(SQLException ex){
            Alert alert = new Alert(AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
        }                    
  
        return result;
    }

    /**
     * Works out who is currently inside a location. It reads the last day's entries in ascending
     * id order and keeps only the last entry per user_id in a map, so each user's newest event
     * wins. It then keeps users whose newest event is enter. Example: enter at id 10 and exit at
     * id 12 leaves exit, so that user is excluded.
     */
    public static ObservableList<TEntry> getUsersInLocation(String location) {
        Statement stmt=null;
        HashMap<String, TEntry> hm = new HashMap<>();
        String query = "SELECT * FROM entries where time > now() - interval '1 day'\n" +
        "\t\tand location like '"+sqlText(location)+"' order by id asc";
        // When Globals.WINBET is set, entries are also limited to devices whose name starts with a
        // fixed prefix, matched through the device mac. With both tables in SELECT *, getString on
        // a shared column name such as id or location returns the first matching column, which is
        // the one from entries.
        if (Globals.WINBET)
            query = "SELECT * FROM entries\n" +
                    "left join devices on public.devices.mac = device_mac\n" +
                    "where time > now() - interval '1 day'\n" +
                    "and devices.name like 'РВ%'\n" +
                    "and entries.location like '"+sqlText(location)+"' order by entries.id asc";
        System.out.println("q:"+query);
        ObservableList <TEntry> list = FXCollections.observableArrayList(); 
            try {
                stmt = Globals.connection.createStatement();
                ResultSet rs = stmt.executeQuery(query);
                while ( rs.next() ) {                                    
                    TEntry entry = new TEntry(
                        rs.getString("id"),
                        rs.getString("time"),
                        rs.getString("event"),
                        rs.getString("slot"),
                        rs.getString("user_id"),
                        TLocations.getName(rs.getString("location")),
                        rs.getString("location"),
                        rs.getString("genuine"),
                        rs.getString("user_col_id"),
                        rs.getString("device_mac")
                    );                
                    // Each later row overwrites the earlier one for the same user_id; HashMap also
                    // accepts a null user_id as a key.
                    hm.put(rs.getString("user_id"), entry);
                    }
                // The copy into the list happens inside the try, so any SQLException leaves the
                // list empty rather than partly filled.
                hm.forEach((k,e)-> list.add(e));
                stmt.close();             
            }catch(SQLException ex){
                System.out.println("ex:"+ex);
            }          
       // The result is a live filtered and sorted view using TEntry's natural ordering, so TEntry
       // must be Comparable; getEvent must be non-null for every entry.
       return list.filtered(p->p.getEvent().equals("enter")).sorted(); 
    }

    /**
     * Inserts a named anti-passback group through send.
     */
    static void insertAntipassGroup(String name) {
        String query = "INSERT INTO antipass_group (name) VALUES ('"+sqlText(name)+"');";
        send(query);    
    }

    /**
     * Devices assigned to the given group in ap_groups, with the ap_groups row id and the device
     * name, which is null if the device row is gone.
     */
    static ObservableList<GroupDevices> getAntipassGroups(int id) {
        Statement stmt=null;  
        String query = "SELECT name, ap_groups.id as id "
                + " FROM ap_groups "
                + "LEFT JOIN devices ON ap_groups.device_id=devices.id "
                + "where device_g_id="+id+" ";
        ObservableList <GroupDevices> list = FXCollections.observableArrayList();    
        try {
            stmt = Globals.connection.createStatement();
            ResultSet rs = stmt.executeQuery(query);
            while ( rs.next() ) {
                 GroupDevices group = new GroupDevices(rs.getString("name"),rs.getInt("id"));
                list.add(group);
            }
            stmt.close();             
        }catch(SQLException ex){
            Alert alert = new Alert(AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
        }                    

        return list;
    }

    /**
     * All antipass_group rows sorted by name, mapped to DeviceGroup.
     */
    static ObservableList<DeviceGroup> getAntipassGroups() {
        Statement stmt=null;  
        String query = "SELECT * FROM antipass_group ORDER BY name" ;
        ObservableList <DeviceGroup> list = FXCollections.observableArrayList();    
        try {
            stmt = Globals.connection.createStatement();
            ResultSet rs = stmt.executeQuery(query);
            while ( rs.next() ) {
                DeviceGroup group = new DeviceGroup(rs.getString("name"),rs.getInt("id"));
                list.add(group);
            }
            stmt.close();             
        }catch(SQLException ex){
            Alert alert = new Alert(AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
        }                    

        return list;
    }

    /**
     * Runs the same ap_groups query as getAntipassGroups(int), returning membership row ids and
     * device names for one group.
     */
    static ObservableList<GroupDevices> getAntipassGroupDevices(int id) {
        Statement stmt=null;  
        String query = "SELECT name, ap_groups.id as id "
                + " FROM ap_groups "
                + "LEFT JOIN devices ON ap_groups.device_id=devices.id "
                + "where device_g_id="+id+" ";
        ObservableList <GroupDevices> list = FXCollections.observableArrayList();    
        try {
            stmt = Globals.connection.createStatement();
            ResultSet rs = stmt.executeQuery(query);
            while ( rs.next() ) {
                 GroupDevices group = new GroupDevices(rs.getString("name"),rs.getInt("id"));
                list.add(group);
            }
            stmt.close();             
        }catch(SQLException ex){
            Alert alert = new Alert(AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
        }                    

        return list;
    }

   /**
    * Builds one device message per slot stored on the device, in the form
    * insert/slot/sap/pin/template/card and addressed to the device's mac. Example: slot 3, sap 15,
    * no pin, template abc and an empty card give insert/3/15/null/abc/null. If Devices.getMacById
    * returns an empty string, no query runs and the list is empty.
    */
   static ArrayList<Message> getActiveUsersInDevice(int device_id) {
        ArrayList<Message> list = new ArrayList<>();
        String query = "SELECT slot,sap,pin,template,card FROM device_users \n" +
                "LEFT JOIN t_users on sap=user_id \n" +
                "LEFT JOIN templates ON template_id=templates.id \n" +
                "WHERE device_id="+device_id;
        String mac = Devices.getMacById(device_id);
        System.out.println("query:"+query);
        if (mac.equals("")) return list;
        try {
            Statement stmt = Globals.connection.createStatement();
            ResultSet rs = stmt.executeQuery(query);
            while ( rs.next() ) {
                String slot = rs.getString("slot");
                String template;
                if (rs.getString("template") == null)
                    template = "";
                else template = rs.getString("template");
                String pin = rs.getString("pin");
                // A missing or empty pin or card is sent as the word null, so each message always
                // has six path parts.
                if (pin == null || pin.equals("")) pin = "null";
                String card = rs.getString("card");
                if (card == null || card.equals(""))
                    card = "null";
                // template is already non-null here; this turns an empty template into the word
                // null, as was done for pin and card.
                if (template == null || template.equals(""))
                    template = "null";
                // getInt yields 0 for sap when no t_users row matches the link's user_id.
                String message = "insert/"+ slot + "/" + rs.getInt("sap") + "/" + pin + "/" + template + "/" + card;
                list.add(new Message(mac,message));                
                         
            }
            stmt.close();             
        }catch(SQLException ex){
            Alert alert = new Alert(AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
        } 
        
        return list;
    }

    /**
     * Reads the same devices_group table as getDevicesGroup, but sorts by id and wraps each row in
     * GroupDevices instead of DeviceGroup.
     */
    static ObservableList<GroupDevices> getAccessGroups() {
        Statement stmt=null;  
        String query = "SELECT * FROM public.devices_group\n" +
                        "ORDER BY id ASC";
        ObservableList <GroupDevices> list = FXCollections.observableArrayList();    
        try {
            stmt = Globals.connection.createStatement();
            ResultSet rs = stmt.executeQuery(query);
            while ( rs.next() ) {
                 GroupDevices group = new GroupDevices(rs.getString("name"),rs.getInt("id"));
                list.add(group);
            }
            stmt.close();             
        }catch(SQLException ex){
            Alert alert = new Alert(AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
        }                    

        return list;
    }

    /**
     * Full Device objects for every member of the selected group. The device id comes from
     * d_groups.device_id, so it is filled in even when the LEFT JOIN finds no device row and the
     * other fields are null.
     */
    static List<Device> getDevicesInGroup(GroupDevices selectedGroup) {
        List <Device> list = new ArrayList<>();
        String query = "SELECT * FROM public.d_groups\n" +
                        " LEFT JOIN devices ON device_id=devices.id WHERE device_g_id="+selectedGroup.id+";";
         try {
            Statement stmt = Globals.connection.createStatement();
            ResultSet rs = stmt.executeQuery(query);
            while ( rs.next() ) {
                Device device = new Device (
                       Integer.parseInt(rs.getString("device_id")),
                       rs.getString("mac"),
                       rs.getString("name"),
                       rs.getString("type"),
                       rs.getString("ip_address"),
                       rs.getString("location"),
                       rs.getBoolean("online"));                
                       list.add(device);                       
            }
            stmt.close();             
        }catch(SQLException ex){
            Alert alert = new Alert(AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
        } 
        
        return list;
    }

    /**
     * Same presence logic as the single-argument overload, additionally joined to t_users and
     * limited to one department through sub_loc_name. With SELECT * over both tables,
     * getString("id") returns the first id column, the one from entries.
     */
    static ObservableList<TEntry> getUsersInLocation(String location, String department) {
        HashMap<String, TEntry> hm = new HashMap<>();
        String query = "SELECT * FROM entries left join t_users on user_id=sap  where time > now() - interval '1 day'\n" +
        " and location like '"+ sqlText(location) +"' \n" +
" and sub_loc_name='"+sqlText(department)+"' order by entries.id asc";
        ObservableList <TEntry> list = FXCollections.observableArrayList(); 
            try {
                Statement stmt = Globals.connection.createStatement();
                ResultSet rs = stmt.executeQuery(query);
                while ( rs.next() ) {                                    
                    TEntry entry = new TEntry(
                        rs.getString("id"),
                        rs.getString("time"),
                        rs.getString("event"),
                        rs.getString("slot"),
                        rs.getString("user_id"),
                        TLocations.getName(rs.getString("location")),
                        rs.getString("location"),
                        rs.getString("genuine"),
                        rs.getString("user_col_id"),
                        rs.getString("device_mac")
                    );                
                    hm.put(rs.getString("user_id"), entry);
                    }
                // The copy happens inside the try, so a failure gives an empty list; the filter
                // keeps users whose latest event in the last day is enter.
                hm.forEach((k,e)-> list.add(e));
                stmt.close();             
            }catch(SQLException ex){
                System.out.println("ex:"+ex);
            }          
       return list.filtered(p->p.getEvent().equals("enter")).sorted(); 
    }

    /**
     * Builds one string holding one upsert per plan and sends them all in one execute. On a
     * conflict with work_plan_pkey, the existing row is overwritten with the new values and
     * created is reset to NOW(). The static field is reset first so text from an earlier call is
     * not sent again.
     */
    public static void saveWorkPlan(List<UserWorkPlan> plans, int mnt, String year) {
        query = "";
             plans.forEach(u -> 
                query += "INSERT INTO work_plan (year,user_name,user_id,work_place,month,days,created,email) "
                        + "VALUES ('"+sqlText(year)+"','"+sqlText(u.getName())+"',"+u.getUserId()+",'"+sqlText(u.getWorkPlace())+"',"+mnt+",'"+u.getDayShift().toString()+"',NOW(),'"+sqlText(u.getEmail())+"') \n"
                        + "ON CONFLICT ON CONSTRAINT work_plan_pkey DO UPDATE SET "
                        + "year='"+sqlText(year) + "',month="+mnt+",user_name='"+sqlText(u.getName())+"',user_id="+u.getUserId()+",work_place='"+sqlText(u.getWorkPlace())+"',"
                        + "days='"+u.getDayShift().toString()+"',email='"+sqlText(u.getEmail())+"',created=NOW();"
            );
        send(query);
    }

}
