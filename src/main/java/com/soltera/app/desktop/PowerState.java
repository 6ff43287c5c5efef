/*
 * Reports an on/off state for each energy device. readEnergyDevices loads the devices whose type
 * is 'energy', sorted by name. getStates pairs each device with readState, which finds the newest
 * log row for that device name whose message contains "power". The result is a list of Room
 * objects built from name, state and MAC. main initialises Globals and prints each state, so
 * Globals.connection must be ready before any other method here runs.
 */
package com.soltera.app.desktop;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PowerState {
    
    static PowerState ps;
    
    public static void main(String[] args) throws SQLException {

        Globals.init();
        
        ps = new PowerState();
        ps.getStates().forEach(d -> {
            System.out.println(d);            
            });
    }

    /**
     * If a device's state lookup throws SQLException, the error is logged and that device is left
     * out, so the result can be shorter than the device list.
     */
    public ArrayList getStates() throws SQLException {
        ArrayList<Room> states = new ArrayList<>();

        readEnergyDevices().forEach(d -> {
            try {
                Room room = new Room(d.getName(), readState(d.getName()), d.getMac());
                states.add(room);
            } catch (SQLException ex) {
                Logger.getLogger(PowerState.class.getName()).log(Level.SEVERE, null, ex);
            }
        });

        return states;
    }

    public ArrayList<Device> readEnergyDevices() throws SQLException {

        ArrayList<Device> devices = new ArrayList<>();
        String query = "SELECT * FROM devices \n"
                + "WHERE type LIKE 'energy' ORDER BY name ASC;";

        try (Statement stmt = Globals.connection.createStatement()) {
            ResultSet rs = stmt.executeQuery(query);
            while (rs.next()) {
                // The id is read as text and then parsed, so a non-numeric value throws
                // NumberFormatException out of this method.
                Device dev = new Device(Integer.parseInt(rs.getString("id")), rs.getString("mac"), rs.getString("name"),
                        rs.getString("type"), rs.getString("ip_address"), rs.getString("location"), rs.getBoolean("online"));
                devices.add(dev);
            }
        }

        return devices;
    }

    private boolean readState(String room) throws SQLException {
        boolean state = false;

        // The device name is matched with LIKE, so % or _ in the name act as wildcards. ORDER BY
        // id DESC LIMIT 1 keeps only the newest matching message.
        String query = "SELECT * FROM log\n"
                + "WHERE room LIKE ?\n"
                + "and message like '%power%' order by id DESC limit 1;";

        try (PreparedStatement stmt = Globals.connection.prepareStatement(query)) {
            stmt.setString(1, String.valueOf(room));
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                // The state is true only if that newest message contains "/on/". If no log row
                // matches, it stays false.
                state= rs.getString("message").contains("/on/");
            }
        }

        return state;
    }

    
}
