/*
 * Loads people from t_users joined with t_users_pin into static caches, and keeps those caches,
 * the database and connected devices in step when a PIN changes. The no-argument readTUsers
 * rebuilds four structures: allusers with every row, tusers with status "3" users at locations
 * TLocations.haveAccess allows, listFired with all other statuses, and sapUser keyed by sap. The
 * filtered overloads rebuild only tusers or only listFired, from narrower queries.
 * Templates.read() runs before each load so every TUser gets a current template flag. isPinExist
 * and isIdExist read allusers, so they reflect the last full load, and setPIN writes both tables,
 * reloads, then publishes a change message over MQTT.
 */
package com.soltera.app.desktop;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;

import org.eclipse.paho.client.mqttv3.MqttException;

public class TUsers {

    /**
     * Users with status "3" at permitted locations; every readTUsers overload clears and refills
     * it.
     */
    public static ArrayList<TUser> tusers = new ArrayList<>();
    /**
     * Every row of the last full load, whatever its status or location; only the no-argument
     * readTUsers fills it.
     */
    public static ArrayList<TUser> allusers = new ArrayList<>();
    /**
     * Keyed by sap and not cleared by any load, so an entry stays until a later load puts the same
     * sap.
     */
    public static HashMap<String, TUser> sapUser = new HashMap<>();
    private static ObservableList<TUser> list = FXCollections.observableArrayList();
    /**
     * The same instance is refilled by the full load and by both readFiredTUsers variants, so
     * views bound to it follow each reload.
     */
    private static ObservableList<TUser> listFired = FXCollections.observableArrayList();
    /**
     * A static field because the lambda in getNumberedObservableList cannot assign to a local
     * variable.
     */
    private static int position;

    public static ArrayList<TUser> getTUsers() {
        return allusers;
    }

    public static ArrayList<TUser> readTUsers() {
        
        Templates.read();
        Statement stmt = null;
        tusers.clear();
        allusers.clear();
        listFired.clear();
        
        String query = "SELECT * FROM t_users "
                + "LEFT JOIN t_users_pin ON t_users.sap=t_users_pin.sap "                
                + "ORDER BY t_users.name ASC";
        
        try {
            stmt = Globals.connection.createStatement();
            ResultSet rs = stmt.executeQuery(query);
            // Two separate one-based counters number the active list and the other list: statuses
            // 3, 1, 3 give the active users numbers 1 and 2 and the other user number 1.
            int i = 0;
            int f = 0;
            while (rs.next()) {
                
                TUser user = new TUser(rs.getString("sap"),
                        rs.getString("name"),
                        rs.getString("loc_number"),
                        rs.getString("status"),
                        rs.getString("loc_name"),
                        rs.getString("sub_loc_name"),
                        rs.getString("pin"),
                        Templates.haveTemplates(rs.getString("sap")),
                        rs.getString("start_date"),
                        rs.getString("end_date"),
                        rs.getString("id"));
                
                user.setAddress(rs.getString("address"));
                user.setPhone(rs.getString("phone"));
                user.setEmail(rs.getString("email"));
                
                // The card column is read only when Globals.CARD is set; otherwise no card is
                // assigned here.
                if(Globals.CARD){
                    user.setCardNumber(rs.getString("card"));
                }
                                
                // Status is compared as text with "3"; users at locations outside the
                // administrator's list are left out of tusers but still go into allusers and
                // listFired.
                if (TLocations.haveAccess(rs.getInt("loc_number")) && user.getStatus().equals("3")) {
                    i++;
                    user.setColumn_number(i);
                    tusers.add(user);
                }                               
                
                allusers.add(user);
                
                if (!user.getStatus().equals("3")) {
                    f++;
                    user.setColumn_number(f);
                    listFired.add(user);
                }
                // A repeated sap replaces the earlier entry.
                sapUser.put(rs.getString("sap"), user);
            }
            stmt.close();
        } catch (SQLException ex) {
            // The alert does not stop the method: the lists keep the rows read before the failure,
            // and tusers is still returned.
            Alert alert = new Alert(Alert.AlertType.WARNING,  ex.getLocalizedMessage());
            alert.show();
        }
        return tusers;
    }
    
    public static TUser getBySAP(String id){
        TUser user=  sapUser.get(id);
        if(user == null){
            user = new TUser();
        }
        // Returns the map entry itself, so an unknown id gives null; TEntry relies on that to
        // choose its placeholder name.
        return sapUser.get(id);
    }

    /**
     * @return the tusers
     */
    public static ArrayList<TUser> readFromBuffer() {

        // Reads nothing from the database and returns the list from the last load.
        return tusers;
    }

    static ObservableList<TUser> getObservableList() {
        // A new list is made on each call, but it holds the same TUser objects as tusers.
        ObservableList<TUser> list_users = FXCollections.observableArrayList();
        tusers.forEach(u -> {
            list_users.add(u);
        });
        return list_users;
    }

    static void readTUsers(String location, String department, String filter) {

        Templates.read();
        PreparedStatement stmt = null;
        tusers.clear();
        
        // A null location or department becomes an empty string, so the checks below and the LIKE
        // patterns still work.
        if (location == null) {
            location = "";
        }
        
        if (department == null) {
            department = "";
        }
        
        String query = "";
        ArrayList<String> params = new ArrayList<>();
        query = "SELECT * FROM t_users "
                + "LEFT JOIN t_users_pin ON t_users.sap=t_users_pin.sap "
                + "WHERE status=3 AND ";
                
               // The department filter is added only together with a location. The location is
               // inserted into the text as a loc_number value, while only department and name go
               // through placeholders.
               if (!location.equals("")) {               
                    query+="loc_number = "+location+" AND "
                    + "LOWER(sub_loc_name) LIKE LOWER(?) AND ";                
                    // params must follow the order of the ? marks: department first when present,
                    // then the name filter.
                    params.add("%"+department+"%");
               }
        query+="LOWER(name) LIKE LOWER(?) LIMIT " + Globals.LIST_LIMIT;
        params.add("%"+filter+"%");

            System.out.println("location query "+query);
            // A numeric filter replaces the whole query with an exact sap or card match and drops
            // the parameters, so location and department no longer apply; filter must not be null.
            if(isNumeric(filter)){
                 query = "SELECT * FROM t_users "
                    + "LEFT JOIN t_users_pin ON t_users.sap=t_users_pin.sap "
                    + "WHERE status=3 AND (t_users.sap="+filter+" OR t_users.card like '"+filter+"')"
                         + "LIMIT " + Globals.LIST_LIMIT;                  
                 params.clear();
               }
        
            try {
                stmt = Globals.connection.prepareStatement(query);
                for (int p = 0; p < params.size(); p++) {
                    stmt.setString(p + 1, params.get(p));
                }
                ResultSet rs = stmt.executeQuery();
                int i=0;
                while (rs.next()) {
                    // Rows at locations the administrator cannot see are skipped before numbering,
                    // so the column numbers stay consecutive.
                    if (TLocations.haveAccess(rs.getInt("loc_number"))) {
                    i++;
                    TUser user = new TUser(rs.getString("sap"),
                            rs.getString("name"),
                            rs.getString("loc_number"),
                            rs.getString("status"),
                            rs.getString("loc_name"),
                            rs.getString("sub_loc_name"),
                            rs.getString("pin"),
                            Templates.haveTemplates(rs.getString("sap")),
                            rs.getString("start_date"),
                            rs.getString("end_date"),
                            rs.getString("id"));
                    user.setAddress(rs.getString("address"));
                    user.setPhone(rs.getString("phone"));
                    user.setEmail(rs.getString("email"));
                    user.setColumn_number(i);
                        if(Globals.CARD){
                    user.setCardNumber(rs.getString("card"));
                        }
                    if (TLocations.haveAccess(rs.getInt("loc_number")) && user.getStatus().equals("3")) {
                        tusers.add(user);
                    }
                    }
                }
                stmt.close();

            } catch (SQLException ex) {
                Alert alert = new Alert(Alert.AlertType.WARNING,  ex.getLocalizedMessage());
                alert.show();
            }       
      

    }
    
    static void setPIN(TUser user, String pin, MQTTConnection mcon ){

        // Checks against allusers from the last full load, ignoring this user's own entry.
        if (isPinExist(user.getSap(), pin)) {
            Alert alert = new Alert(Alert.AlertType.WARNING,  LangTranslator.translate("PIN_used_by_another_user"));
            alert.show();
            return;
        }
      
        try {
            PreparedStatement stmt = Globals.connection.prepareStatement(
                    "UPDATE t_users SET pin=? WHERE sap=?");
            stmt.setString(1, pin);
            // The sap is parsed as a long; a non-numeric sap throws NumberFormatException, which
            // the SQLException handler does not catch.
            stmt.setLong(2, Long.parseLong(user.getSap()));
            stmt.executeUpdate();
            stmt.close();
            // t_users_pin gets an UPDATE when it already has a row for this sap and an INSERT
            // otherwise.
            if (existSAP(user.getSap())) {
                stmt = Globals.connection.prepareStatement(
                        "UPDATE t_users_pin SET pin=? WHERE sap=?");
                stmt.setString(1, pin);
                stmt.setLong(2, Long.parseLong(user.getSap()));
            } else {
                stmt = Globals.connection.prepareStatement(
                        "INSERT INTO t_users_pin (sap, pin) VALUES (?,?)");
                stmt.setLong(1, Long.parseLong(user.getSap()));
                stmt.setString(2, pin);
            }
            stmt.executeUpdate();
            stmt.close();
            // the PIN checks read allusers, so it must hold the new PIN
            readTUsers();
        } catch (SQLException ex) {
            Logger.getLogger(TUsers.class.getName()).log(Level.SEVERE, null, ex);
            Alert alert = new Alert(Alert.AlertType.WARNING,  ex.getLocalizedMessage());
            alert.show();
            // Returning here means the MQTT message goes out only after both writes succeed.
            return;
        }
                    // The message has the form change_code/sap/pin/card; a null card number
                    // appears in it as the text "null".
                    String message = "change_code/"+user.getSap()+"/"+pin+"/"+user.getCardNumber();
                    String topic = "all";                    
                    // QoS 1 asks the broker for at-least-once delivery, and retained false means
                    // the broker does not keep the message for later subscribers.
                    int qos = 1;
                    boolean retained = false;
                        try {
                            mcon.client.publish(topic, message.getBytes(), qos, retained);
                        } catch (MqttException ex) {
                            // Publish failures are only logged, and the database already holds the
                            // new PIN.
                            Logger.getLogger(TUsers.class.getName()).log(Level.SEVERE, null, ex);
                        }
                                    
    }

    private static boolean existSAP(String sap) {
        
        PreparedStatement stmt = null;
        int count = 0;
        String query = "SELECT COUNT(*) FROM t_users_pin WHERE sap = ?";
        try {
            stmt = Globals.connection.prepareStatement(query);
            stmt.setLong(1, Long.parseLong(sap));
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                count = rs.getInt(1);
            }
            stmt.close();
        } catch (SQLException ex) {
            Logger.getLogger(TUsers.class.getName()).log(Level.SEVERE, null, ex);  
            // A failed query leaves -1, so the method returns false and setPIN takes the INSERT
            // path.
            count = -1;
        }
        if (count > 0) {
            return true;
        }

        return false;
    }
    
    public static boolean isPinExist(String sap, String pin) {
        for (TUser user : allusers) {
            // Skipping the user's own sap lets them save the PIN they already have: if user 100
            // holds 1234, the check is false for sap 100 and true for sap 200.
            if (!user.getSap().equals(sap)) {
                if (user.getPin() != null) {
                    if (user.getPin().equals(pin)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean isNumeric(String str) {
        try {
            // Double.parseDouble also accepts forms such as "12.5", "-3", "1e3", "NaN" and
            // surrounding whitespace, so these all count as numeric.
            Double.parseDouble(str);
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    static void deleteUser(TUser user) {
        
        // Dependent rows in t_users_pin, templates and device_users are removed before the t_users
        // row. All four statements go in one DBUtils.send call, and the caches are not updated.
        String query = "DELETE FROM t_users_pin WHERE sap="+user.getSap()+";\n";
        query += "DELETE FROM templates WHERE templates.user="+user.getSap()+";\n";
        query += "DELETE FROM device_users WHERE user_id="+user.getSap()+";\n";
        query += "DELETE FROM t_users WHERE sap="+user.getSap();        
        
        DBUtils.send(query);
        
    }

    static void setOnWork(TUser user) {
        // 3 is the status value that the loaders treat as active.
        String query = "UPDATE t_users SET status=3 WHERE sap='"+user.getSap()+"'";        
        DBUtils.send(query);
    }

    static ObservableList<TUser> readFiredTUsers() {
        // After the full reload, listFired holds non-active users from every location, because the
        // full load does not check access for that list.
        readTUsers();
        return listFired;
    }


    static void removePin(TUser user) {
        String query = "DELETE FROM t_users_pin WHERE sap="+user.getSap()+"; \n";
        // Clears the PIN in both tables; the caches keep the old PIN until the next full load, so
        // isPinExist still finds it.
        query += "UPDATE t_users SET pin=NULL WHERE sap='"+user.getSap()+"' ; \n";
        DBUtils.send(query);        
    }

    static boolean isIdExist(String id) {
        // Uses allusers, so only ids from the last full load are found.
        for (TUser user : allusers) {
            if (user.getSap().equals(id)) {
                return true;
            }
        }
        return false;
    }

    static ObservableList<TUser> getNumberedObservableList() {
        ObservableList<TUser> list = getObservableList();
        position = 1;
        // Renumbers from 1 in tusers order, which also changes the shared TUser objects.
        list.forEach(u -> {u.setColumn_number(position++);});
        return list;
    }
    
    static void readFiredTUsers(String location, String department, String filter){
         Templates.read();
        PreparedStatement stmt = null;
        listFired.clear();
        
         if (location == null) {
            location = "";
        }
        
        if (department == null) {
            department = "";
        }
        String query = "";
        ArrayList<String> params = new ArrayList<>();
        // Here location is matched against loc_name with LIKE, unlike the loc_number match in the
        // three-argument readTUsers, and all three filters always apply.
        query = "SELECT * FROM t_users "
                + "LEFT JOIN t_users_pin ON t_users.sap=t_users_pin.sap "
                 + "WHERE status!=3 AND "
                    + "loc_name LIKE ? AND "
                    + "LOWER(sub_loc_name) LIKE LOWER(?) AND "
                    + "LOWER(name) LIKE LOWER(?)"
                    + " LIMIT 2000";
        params.add("%"+location+"%");
        params.add("%"+department+"%");
        params.add("%"+filter+"%");
        // A numeric filter matches the sap only, not the card.
        if(isNumeric(filter)){
            query = "SELECT * FROM t_users "
                    + "LEFT JOIN t_users_pin ON t_users.sap=t_users_pin.sap "
                    + "WHERE status!=3 AND t_users.sap="+filter+""
                    + " LIMIT 2000";                  
            params.clear();
        }  
                System.out.println("qf: "+query);
            try {
                stmt = Globals.connection.prepareStatement(query);
                for (int p = 0; p < params.size(); p++) {
                    stmt.setString(p + 1, params.get(p));
                }
                ResultSet rs = stmt.executeQuery();
                int i=0;
                while (rs.next()) {
                    if (TLocations.haveAccess(rs.getInt("loc_number"))) {
                    i++;
                    // Address, phone, email and card are not set on these users.
                    TUser user = new TUser(rs.getString("sap"),
                            rs.getString("name"),
                            rs.getString("loc_number"),
                            rs.getString("status"),
                            rs.getString("loc_name"),
                            rs.getString("sub_loc_name"),
                            rs.getString("pin"),
                            Templates.haveTemplates(rs.getString("sap")),
                            rs.getString("start_date"),
                            rs.getString("end_date"),
                            rs.getString("id"));    
                    user.setColumn_number(i);
                    if (TLocations.haveAccess(rs.getInt("loc_number"))) {
                        listFired.add(user);
                    }
                }
                }
                stmt.close();

            } catch (SQLException ex) {
                Alert alert = new Alert(Alert.AlertType.WARNING,  ex.getLocalizedMessage());
                alert.show();
            }
    }

    static ObservableList<TUser> getFiredObservableList() {
        return listFired;
    }

    static boolean isPinExist(String pin) {
        for (TUser user: allusers){
            if(user.getPin()!=null && user.getPin().equals(pin)){
                return true;
            }
        }
        return false;
    }

 

    static ObservableList<Device> getDevicesForUser(String sap) {
        // A null sap returns null rather than an empty list.
        if(sap == null) return null;
        Statement stmt = null;
        ObservableList<Device> list = FXCollections.observableArrayList();
        DBUtils.createView();  
        
        // GROUP BY name,mac gives one Device for each distinct pair of name and MAC.
        String query = "SELECT name,mac FROM user_in_device\n" +                      
                "WHERE sap="+sap+"\n" +
                "GROUP BY name,mac\n" +
                "ORDER BY name ASC;";
        try {
            stmt = Globals.connection.createStatement();
            ResultSet rs = stmt.executeQuery(query);
            while (rs.next()) {                
                    list.add(new Device(
                            rs.getString("name"), 
                            rs.getString("mac")
                    ));
            }
            stmt.close();
        } catch (SQLException ex) {
            // Errors are only logged, and the devices read before the failure are returned.
            Logger.getLogger(TUsers.class.getName()).log(Level.SEVERE, null, ex);
        }
        list.forEach(d->{
            System.out.println("d"+d);
        });
        return list;
    }

    static void setCard(String selected_user, String card) {
        // Writes only to the database; cached TUser objects keep their old card until the next
        // load.
        String query = "UPDATE t_users SET card=? WHERE sap=?";
        System.out.println("set card : "+query);
        try {
            PreparedStatement stmt = Globals.connection.prepareStatement(query);
            stmt.setString(1, card);
            stmt.setLong(2, Long.parseLong(selected_user));
            stmt.executeUpdate();
            stmt.close();
        } catch (SQLException ex) {
            // Failures are logged without an alert.
            Logger.getLogger(TUsers.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    static void readTUsers(String location, String department, String filter, String order) {

        Templates.read();
        PreparedStatement stmt = null;
        tusers.clear();
        
        if (location == null) {
            location = "";
        }
        
        if (department == null) {
            department = "";
        }
        
        String query = "";
        ArrayList<String> params = new ArrayList<>();
        // order is appended as-is after ORDER BY t_users.id, so it must be a valid sort direction
        // such as ASC or DESC.
        query = "SELECT * FROM t_users "
                + "LEFT JOIN t_users_pin ON t_users.sap=t_users_pin.sap "
                + "WHERE status=3 AND "
                
                + "loc_name LIKE ? AND "
                    + "LOWER(sub_loc_name) LIKE LOWER(?) AND "
                    + "LOWER(name) LIKE LOWER(?) "
                + "ORDER BY t_users.id "+order
                + " LIMIT 2000";
        // All three patterns always apply here, and location is matched against loc_name.
        params.add("%"+location+"%");
        params.add("%"+department+"%");
        params.add("%"+filter+"%");
        
            // A numeric filter keeps the ordering but switches to an exact sap or card match with
            // no parameters.
            if(isNumeric(filter)){
                 query = "SELECT * FROM t_users "
                    + "LEFT JOIN t_users_pin ON t_users.sap=t_users_pin.sap "
                    + "WHERE status=3 AND (t_users.sap="+filter+" OR t_users.card like '"+filter+"') "
                         + "ORDER BY t_users.id "+order
                         + " LIMIT 2000";                  
                 params.clear();
               }            
            try {
                stmt = Globals.connection.prepareStatement(query);
                for (int p = 0; p < params.size(); p++) {
                    stmt.setString(p + 1, params.get(p));
                }
                ResultSet rs = stmt.executeQuery();
                int i=0;
                while (rs.next()) {
                    if (TLocations.haveAccess(rs.getInt("loc_number"))) {
                    i++;
                    TUser user = new TUser(rs.getString("sap"),
                            rs.getString("name"),
                            rs.getString("loc_number"),
                            rs.getString("status"),
                            rs.getString("loc_name"),
                            rs.getString("sub_loc_name"),
                            rs.getString("pin"),
                            Templates.haveTemplates(rs.getString("sap")),
                            rs.getString("start_date"),
                            rs.getString("end_date"),
                            rs.getString("id"));
                    user.setAddress(rs.getString("address"));
                    user.setPhone(rs.getString("phone"));
                    user.setEmail(rs.getString("email"));
                    user.setColumn_number(i);
                        if(Globals.CARD){
                    user.setCardNumber(rs.getString("card"));
                        }
                    if (TLocations.haveAccess(rs.getInt("loc_number")) && user.getStatus().equals("3")) {
                        tusers.add(user);
                    }
                    }
                }
                stmt.close();

            } catch (SQLException ex) {
                Alert alert = new Alert(Alert.AlertType.WARNING,  ex.getLocalizedMessage());
                alert.show();
            }       
    
    }
}
