/*
 * Keeps a static cache of locations read from t_locations, limited to the ones the current
 * administrator may see. read() clears the name list, both TLocation lists and the name-to-number
 * map, then refills them in name order, filtering each row through haveAccess.
 * Globals.ADMINISTRATOR_LOCATIONS must therefore be set before read() runs. The lookup methods
 * scan or index that cache. geAdmintLocations and the delete methods go to the database directly
 * and leave the cache unchanged until read() runs again.
 */
package com.soltera.app.desktop;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;

public class TLocations {
    
    /**
     * Holds the same rows as locations_observable but as separate TLocation instances; getIndex,
     * getIndexByID and getName scan this list.
     */
    private static ArrayList<TLocation> locations = new ArrayList<>();
    /**
     * Maps a location name to its number; both getParent and getID read it.
     */
    private static HashMap<String,String> hm_lacations = new HashMap<>();
    /**
     * Maps a number back to its name, filled by read() alongside hm_lacations.
     */
    private static HashMap<String,String> hm_num_name = new HashMap<>();

    /**
     * Returned directly by getObservableList, so controls bound to it see read() clear and refill
     * it.
     */
    static ObservableList<String> list_locations = FXCollections.observableArrayList();
    static ObservableList<TLocation> locations_observable = FXCollections.observableArrayList();
    
    public  static void read() {

        locations.clear();
        list_locations.clear();
        locations_observable.clear();
        hm_lacations.clear();
        
        String query = "SELECT * FROM t_locations ORDER BY name ASC";
         
        try{
            
            Statement stmt = Globals.connection.createStatement();
            ResultSet rs = stmt.executeQuery(query);
       
            while (rs.next()) {
                
                // Rows for locations outside the administrator's list are skipped entirely, so
                // they appear in none of the collections.
                if(haveAccess(rs.getInt("number"))){
                
                    hm_lacations.put(rs.getString("name"), rs.getString("number"));
                    hm_num_name.put(rs.getString("number"), rs.getString("name"));

                    list_locations.add(rs.getString("name"));
                    locations_observable.add(new TLocation(rs.getString("name"), rs.getString("number")));
                    locations.add(new TLocation(rs.getString("name"), rs.getString("number")));

                }
            }

            rs.close();
            stmt.close();
                
        } catch (SQLException ex) {
            Alert alert = new Alert(Alert.AlertType.WARNING,  ex.getLocalizedMessage());
            alert.show();
        }
        
    }
    public static ObservableList<String> getObservableList(){
        return list_locations;
    }

    public static ObservableList<TLocation> getObservableListTLocations() {
        return locations_observable;
    }
    
    public static String getParent(String name){
        
        return hm_lacations.get(name);
        
    }
    
    /**
     * Returns the zero-based position in name order, or 100000 when no name matches.
     */
    static int getIndex(String location){
        int i = 0;
        for (TLocation loc : locations) {
            if(loc.getName().equals(location))
                return i;
            i++;
        }
        return 100000;
    }
    
    static String getID(String name){
        return hm_lacations.get(name);
    }
    
    /**
     * Matches on the id and returns -1 when nothing matches, unlike getIndex.
     */
    static int getIndexByID(String location){
        int i = 0;
        for (TLocation loc : locations) {
            if(loc.getId().equals(location))
                return i;
            i++;
        }
        return -1;
    }
    
    /**
     * Returns an empty string for an id that is not in the cache.
     */
    static String getName(String location){
        for (TLocation loc : locations) {
            if(loc.getId().equals(location))
                return loc.getName();
        }
        return "";
    }
    
    static ObservableList<TLocation> geAdmintLocations(Administrator admin){
        ObservableList<TLocation> loc = FXCollections.observableArrayList();
        // The LEFT JOIN keeps admin_locations rows that have no matching t_locations row; those
        // rows give a null name and number.
        String query = "SELECT * from admin_locations LEFT JOIN t_locations ON admin_locations.location_id=t_locations.number WHERE admin_id="+admin.getId()+" ORDER BY t_locations.name";
        try{
            
            Statement stmt = Globals.connection.createStatement();
            ResultSet rs = stmt.executeQuery(query);
       
            while (rs.next()) {                
                loc.add(new TLocation(rs.getString("name"), rs.getString("number")));
            }

            rs.close();
            stmt.close();
                
        } catch (SQLException ex) {
            // After the alert, the list built up to the failure is still returned.
            Alert alert = new Alert(Alert.AlertType.WARNING,  ex.getLocalizedMessage());
            alert.show();
        }
        return loc;
    }
    
    static void deleteAdminLocation(Administrator admin, TLocation location){
        // Removes only the link row; the cached lists keep the location until read() runs again.
        String query = "DELETE FROM admin_locations WHERE admin_id="+admin.getId()+" AND location_id="+ location.getId();        
        System.out.println("qqq "+ query);
        DBUtils.send(query);
    }
    
    
    // An empty administrator location list grants access to every location
    static boolean haveAccess(int location){        
            // With ADMINISTRATOR_LOCATIONS holding 3 and 7, location 7 passes and location 5 is
            // refused.
            if (Globals.ADMINISTRATOR_LOCATIONS.size() != 0 && !Globals.ADMINISTRATOR_LOCATIONS.contains(location)){
                return false;
            }
        return true;
    }

    static ObservableList<TLocation> getLocations() {
        return locations_observable;
    }

    static void deleteLocation(TLocation location) {
        // Deletes by number only; the caches are not touched.
        String query = "DELETE FROM t_locations WHERE number="+ location.getId();
        DBUtils.send(query);
    }
}
