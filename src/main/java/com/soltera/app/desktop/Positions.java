/*
 * Caches the positions table in three static views: an observable list of names for UI controls, a
 * name-to-id map, and a list of Position objects. It also runs the insert, delete and rename
 * statements for that table. readPositions refills all three views. getID and getNameById read
 * only the caches, so they reflect the last readPositions call, not later changes made by
 * addPosition, removePosition or renamePosition. SQL errors are shown as a warning Alert instead
 * of being thrown.
 */
package com.soltera.app.desktop;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;

public class Positions {

    static ObservableList<String> positions = FXCollections.observableArrayList();
    /**
     * If two rows share a name, the later row's id replaces the earlier one in this map.
     */
    static HashMap<String, String> hm_positions = new HashMap<>();
    static ArrayList<Position> positionsList = new ArrayList<>();

    /**
     * Returns the same shared list instance each time, cleared and refilled in place, so controls
     * bound to it update.
     */
    public static ObservableList readPositions() {
        positions.clear();
        hm_positions.clear();
        positionsList.clear();
        String query = "SELECT * FROM positions";

        try {
            Statement stmt = Globals.connection.createStatement();
            ResultSet rs = stmt.executeQuery(query);
            while (rs.next()) {
                positions.add(rs.getString("name"));
                hm_positions.put(rs.getString("name"), rs.getString("id"));
                positionsList.add(new Position(rs.getInt("id"), rs.getString("name")));
            }
            stmt.close();
        } catch (SQLException ex) {
            Alert alert = new Alert(Alert.AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
        }

        return positions;
    }

    public static String getID(String name) {
        return hm_positions.get(name);
    }

    public static void addPosition(String name) {
        String query = "INSERT INTO positions (name) VALUES (?)";
        PreparedStatement stmt = null;
        try {
            stmt = Globals.connection.prepareStatement(query);
            stmt.setString(1, name);
            stmt.execute();
            stmt.close();
        } catch (SQLException ex) {
            Alert alert = new Alert(Alert.AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
        }
    }

    public static void removePosition(String index) {
        Statement stmt = null;
        // The id text is inserted straight into the SQL, so it must be a numeric id string such as
        // "7".
        String query = "DELETE FROM positions WHERE id=" + index;
        try {
            stmt = Globals.connection.createStatement();
            stmt.execute(query);
            stmt.close();
        } catch (SQLException ex) {
            Alert alert = new Alert(Alert.AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
        }
    }

    static void renamePosition(String id, String name) {
        PreparedStatement stmt = null;
        // The new name is bound as a parameter, while the id is joined into the SQL text and must
        // be numeric.
        String query = "UPDATE positions SET name = ? WHERE id = " + id;
        try {
            stmt = Globals.connection.prepareStatement(query);
            stmt.setString(1, name);
            stmt.execute();
            stmt.close();
        } catch (SQLException ex) {
            Alert alert = new Alert(Alert.AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
        }
    }

    /**
     * Scans positionsList and keeps the last match. A null id is treated as "0", and "0" is
     * returned when nothing matches. For example, with (1,A) and (3,B), id "3" gives "B" and id
     * "5" gives "0". A non-numeric id makes parseInt throw NumberFormatException.
     */
    static String getNameById(String id) {
        String name = "0";
        if (id == null) {
            id = "0";
        }
        int index = Integer.parseInt(id);
        for (int i = 0; i < positionsList.size(); i++) {
            if (positionsList.get(i).getIndex() == index) {
                name = positionsList.get(i).getName();
            }
        }
        return name;
    }
}
