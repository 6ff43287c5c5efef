/*
 * Keeps an in-memory cache of rows from the devices table and writes changes back to that table.
 * readDeviceList refills four static collections together: the device list, the name list, the
 * list of devices of type inside and the name-to-MAC map, keeping only rows whose location
 * TLocations.haveAccess accepts. Most lookups and list builders read that cache without touching
 * the database, so their results are as current as the last readDeviceList call. saveDevice
 * validates a device and then inserts or updates it, while remove deletes a row without refreshing
 * the cache.
 */
package com.soltera.app.desktop;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;

public class Devices {

    /**
     * readDeviceList clears and refills this list in place and returns this same object, so any
     * caller holding it sees each reload.
     */
    public static ArrayList<Device> devices = new ArrayList<Device>();
    private static ObservableList<String> list = FXCollections.observableArrayList();
    private static ObservableList<Device> insides = FXCollections.observableArrayList();
    /**
     * Maps device name to MAC; it is never cleared, so names from earlier reads keep their entry,
     * and when two devices share a name the later row in name order wins.
     */
    private static HashMap<String, String> h_mac_list = new HashMap<String, String>();

    /**
     * The three lists are cleared before the query, so on an SQL error the caller gets a warning
     * alert and only the rows read before the failure.
     */
    public static ArrayList<Device> readDeviceList() {

        list.clear();
        devices.clear();
        insides.clear();
        String query = "SELECT * FROM devices ORDER BY name ASC";
        try (Statement stmt = Globals.connection.createStatement()) {
            ResultSet rs = stmt.executeQuery(query);
            while (rs.next()) {
               // Rows whose location fails the access check are left out of every cached
               // collection.
               if(TLocations.haveAccess(rs.getInt("location"))){
                    Device device = new Device(Integer.parseInt(rs.getString("id")), rs.getString("mac"),
                        rs.getString("name"), rs.getString("type"), rs.getString("ip_address"), rs.getString("location"), rs.getBoolean("online"));
                    list.add(rs.getString("name"));
                    h_mac_list.put(rs.getString("name"), rs.getString("mac"));
                    if (rs.getString("type").equals("inside")) {
                        insides.add(device);
                    }
                    devices.add(device);
                }  
            }
        } catch (SQLException ex) {
            Alert alert = new Alert(Alert.AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
        }
        return devices;
    }

    public static String getDeviceNameByMac(String mac) {
        for (Device dev : devices) {
            if (dev.getMac().equals(mac)) {
                return dev.getName();
            }
        }
        // A MAC not in the cache yields "?" rather than null.
        return "?";
    }
    
    public static Device getDeviceByMac(String mac) {
        for (Device dev : devices) {
            if (dev.getMac().equals(mac)) {
                return dev;
            }
        }
        return null;
    }
    
    public static  Device getDevice(int index){
        // The index is into the cached list in name order; an out-of-range index throws
        // IndexOutOfBoundsException.
        return  devices.get(index);
    }
    
    public static  Device getDeviceByID(int id){
        for (int i = 0; i < devices.size(); i++) {
             if(devices.get(i).getId()==id){
                return devices.get(i);
             }
        }
        return  null;
    }

    /**
     * Checks run in a fixed order and stop at the first failure, each showing a translated warning
     * and returning false: location, MAC, name, type, then duplicate MAC. The duplicate check
     * looks only at the cache and only for new devices, so readDeviceList must be current for it
     * to see existing MACs.
     */
    public static boolean saveDevice(Device device) {
        if (device.getLocation()==null) {
            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate("Missing_location"));
            alert.show();
            return false;
        }

        if ("".equals(device.getMac())) {
            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate("Missing_MAC"));
            alert.show();

            return false;
        }

        if ("".equals(device.getName())) {
            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate("Missing_device_description"));
            alert.show();
            return false;
        }
        
        if ("".equals(device.getType())) {
            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate("Missing_device_type"));
            alert.show();
            return false;
        }

        if (device.getId() == -1 && macExist(device)) {
            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate("Existing_MAC"));
            alert.show();

            return false;
        }

        // id -1 marks a device that is not stored yet
        if (device.getId() == -1) {

            return save2DB(device);
        } else {
            return updateDB(device);
        }

    }

    /**
     * MACs are compared by exact string equality, so two MACs differing only in letter case count
     * as different.
     */
    private static boolean macExist(Device device) {
        for (Device dev : devices) {
            if (dev.getMac().equals(device.getMac())) {
                return true;
            }
        }
        return false;
    }

    private static boolean save2DB(Device device) {
        String query = "INSERT INTO devices (name, ip_address, type, mac,location) VALUES (?,?,?,?,? )";
        try (PreparedStatement stmt = Globals.connection.prepareStatement(query)) {
            // untyped parameters let the server infer column types as for quoted literals
            stmt.setObject(1, device.getName(), Types.OTHER);
            stmt.setObject(2, device.getIp_address(), Types.OTHER);
            stmt.setObject(3, device.getType(), Types.OTHER);
            stmt.setObject(4, device.getMac(), Types.OTHER);
            stmt.setObject(5, device.getLocation(), Types.OTHER);
            stmt.execute();

            return true;
        } catch (SQLException ex) {
            Alert alert = new Alert(AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
            return false;
        }
    }

    /**
     * Writes name, IP address, type and location of the row with this id; the MAC is not written,
     * so an update leaves it unchanged.
     */
    private static boolean updateDB(Device device) {
        String query = "UPDATE devices SET name = ? ,ip_address = ?, type=?, location=? WHERE id="
                + device.getId();
        try (PreparedStatement stmt = Globals.connection.prepareStatement(query)) {
            stmt.setObject(1, device.getName(), Types.OTHER);
            stmt.setObject(2, device.getIp_address(), Types.OTHER);
            stmt.setObject(3, device.getType(), Types.OTHER);
            stmt.setObject(4, device.getLocation(), Types.OTHER);
            stmt.execute();
            return true;
        } catch (SQLException ex) {
            Alert alert = new Alert(AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
            return false;
        }
    }

    /**
     * Shows a confirmation after the delete; the cache is untouched, so readDeviceList must run
     * again before lookups stop returning the device.
     */
    public static void remove(int id) {
        String query = "DELETE FROM devices WHERE id = " + id;
        try (Statement stmt = Globals.connection.createStatement()) {
            stmt.execute(query);
            Alert alert = new Alert(AlertType.INFORMATION, LangTranslator.translate("Device_deleted"));
            alert.show();
        } catch (SQLException ex) {
            Alert alert = new Alert(AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
        }
    }

    /**
     * Only access, olock, attendance and inside devices, as named by the Globals type constants,
     * go on to the slot lookup; any other type shows a warning and returns -1. The slot number is
     * whatever DBUtils.getDeviceFreeSlot returns for the device id.
     */
    public static int findEmptySlot(Device device) {
        if (device.getType().equals(Globals.ACCESS_DEVICE) || device.getType().equals(Globals.OLOCK_DEVICE) || device.getType().equals(Globals.ATTENDANCE_DEVICE) || device.getType().equals(Globals.INSIDE_DEVICE) ) {
        } else {
            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate("No_device_selected"));
            alert.show();
            return -1;
        }
        return DBUtils.getDeviceFreeSlot(device.getId());
    }

    /**
     * Filters the cache, not the database, into the caller's list, which is cleared first.
     */
    public static void readAccessDevices(ObservableList<Device> adevices) {
        adevices.clear();
        for (Device device : devices) {
            if (device.getType().equals("inside") || device.getType().equals("access") || device.getType().equals("olock") || device.getType().equals("attendance")) {
                adevices.add(device);
            }
        }
    }

    /**
     * Reloads from the database, then copies into a new list, so adding to or removing from the
     * result does not change the cache.
     */
    static ObservableList<Device> getObservableList() {
        readDeviceList();
        ObservableList<Device> list_devices = FXCollections.observableArrayList();
        for (Device device : devices) {
            list_devices.add(device);
        }
        return list_devices;
    }
    static ObservableList<String> getNamesList() {
        readDeviceList();
        ObservableList<String> list_devices = FXCollections.observableArrayList();
        for (Device device : devices) {
            list_devices.add(device.getName());
        }
        return list_devices;
    }
    /**
     * Copies the cache as it stands, without reloading from the database.
     */
    public static ObservableList<Device> getFreshList() {
        ObservableList<Device> list_devices = FXCollections.observableArrayList();
        for (Device device : devices) {
            list_devices.add(device);
        }
        return list_devices;
    }

    /**
     * Returns the shared name list itself after a reload, so a control bound to it sees later
     * reloads in place.
     */
    static ObservableList<String> getCheckBoxList() {
        readDeviceList();
        return list;
    }

    /**
     * Looks up by display name in the map filled by readDeviceList; an unknown name gives null.
     */
    static String getMac(String selectedItem) {
        return h_mac_list.get(selectedItem);
    }

    /**
     * Queries the database rather than the cache and returns, in name order, the names of access
     * and attendance devices that pass the location check.
     */
    public static ObservableList<String> readEntryDevices() {

        ObservableList<String> list = FXCollections.observableArrayList();
        String query = "SELECT * FROM devices WHERE type='" + Globals.ACCESS_DEVICE + "' OR type='" + Globals.ATTENDANCE_DEVICE + "' ORDER BY name ASC";
        try (Statement stmt = Globals.connection.createStatement()) {
            ResultSet rs = stmt.executeQuery(query);
            while (rs.next()) {
               if(TLocations.haveAccess(rs.getInt("location"))){
                   list.add(rs.getString("name"));
               }
                
            }
        } catch (SQLException ex) {
            Alert alert = new Alert(AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
        }
        return list;
    }

    /**
     * Changes only the cached Device objects; the online column in the database is not written.
     */
    static void setOffline() {
        for (Device device : devices) {
            device.setOnline(false);
        }
    }

    static boolean checkOnline(Device device, ObservableList<Device> list) {
        boolean retvalue = false;
        ObservableList<Device> alive_devices_Obl = list;
        list.clear();
        final Timer timer;
        timer = new Timer();
        timer.schedule(new TimerTask() {
            int n = 0;

            @Override
            public void run() {
                if (++n == 5) {
                    timer.cancel();
                }
                for (Device item : list) {

                }
            }
        }, 1000, 1000);
        return retvalue;
    }

    /**
     * Clears Globals.response_message first so an answer stored before this call does not count,
     * then checks once a second whether it equals mac and returns true on the first match. The
     * calling thread blocks while it waits; an interrupt is logged and the loop goes on to the
     * next second.
     */
    static boolean ping(String mac) {
        Globals.response_message = "";
        // waits up to 5 seconds for the device to answer
        for (int i = 0; i < 5; i++) {
            try {
                TimeUnit.SECONDS.sleep(1);
                if (Globals.response_message.equals(mac)) {
                    return true;
                }
            } catch (InterruptedException ex) {
                Logger.getLogger(Devices.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return false;
    }

    static ObservableList getInsides() {
        return insides;
    }

    /**
     * The index is into the list of inside devices built by readDeviceList.
     */
    static Device getInside(int selectedIndex) {
        return insides.get(selectedIndex);
    }

    static ArrayList<Device> getDeviceList() {
        return devices;
    }

    /**
     * Returns an empty string, not null, when no cached device has this id.
     */
    static String getMacById(int device_id) {
        Device dev = devices.stream().filter(p -> p.getId() == device_id).findAny().orElse(null);
        if (dev == null) {
            return "";
        }
        return dev.getMac();
    }

    /**
     * Empty text reloads everything from the database; otherwise the cache is filtered by
     * case-insensitive substring of the name, so "gate" matches "Main Gate". Null text throws
     * NullPointerException.
     */
    static ObservableList<Device> getFilteredDeviceList(String text) {
        if (text.equals("")) {
            return getObservableList();
        }
        ObservableList<Device> list_devices = FXCollections.observableArrayList();
        devices.stream().filter((p) -> (p.getName().toLowerCase().contains(text.toLowerCase()))).collect(Collectors.toList()).forEach(d -> {
            list_devices.add(d);
        });
        return list_devices;
    }
    /**
     * Behaves exactly like getFilteredDeviceList.
     */
    static ObservableList<Device> getFilteredEnrollList(String text) {
        if (text.equals("")) {
            return getObservableList();
        }
        ObservableList<Device> list_devices = FXCollections.observableArrayList();
        devices.stream().filter((p) -> (p.getName().toLowerCase().contains(text.toLowerCase()))).collect(Collectors.toList()).forEach(d -> {
            list_devices.add(d);
        });
        return list_devices;
    }
}
