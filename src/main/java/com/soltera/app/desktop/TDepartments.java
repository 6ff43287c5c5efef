/*
 * Caches the t_sub_locations table, where each department name belongs to a parent location. read
 * clears and refills three static views, sorted by name: a name list, a name-to-parent map and
 * TDepartment objects. getObservableList, getChildren and getChildrenTable all call read first, so
 * each one queries the database. getID uses whatever read loaded last. Errors are shown as a
 * warning Alert.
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

public class TDepartments {

    static ObservableList<String> list_departments = FXCollections.observableArrayList();
    static HashMap<String, String> hm_name_parent = new HashMap<>();
    static ArrayList<TDepartment> departments = new ArrayList<>();

    /**
     * Returns the position of the first department with that name in the cached list. That
     * position follows the name order of the last read and is not a database id. For example, with
     * cache [A,B,C], "B" gives 1. The value 10000 means no match.
     */
    static int getID(String department) {
        int i = 0;
        for (TDepartment dep : departments) {
            if (dep.getName().equals(department)) {
                return i;
            }
            i++;
        }
        return 10000;
    }

    static ObservableList<TDepartment> getChildrenTable(String parent) {
        read();
        ObservableList<TDepartment> children = FXCollections.observableArrayList();
        for (TDepartment department : departments) {
            // Compares the parent as an exact string. A cached department with a null parent
            // throws NullPointerException here.
            if (department.getParent().equals(parent)) {
                children.add(department);
            }
        }

        return children;
    }

    TDepartments() {
    }

    public static void read() {
        list_departments.clear();
        hm_name_parent.clear();
        departments.clear();
        String query = "SELECT * FROM t_sub_locations ORDER BY name ASC";

        try {
            Statement stmt = Globals.connection.createStatement();
            ResultSet rs = stmt.executeQuery(query);
            while (rs.next()) {
                list_departments.add(rs.getString("name"));
                // If the same name appears under several parents, the map keeps only the parent of
                // the last such row read.
                hm_name_parent.put(rs.getString("name"), rs.getString("parent"));
                departments.add(new TDepartment(rs.getString("parent"), rs.getString("name")));
            }
            rs.close();
            stmt.close();
        } catch (SQLException ex) {
            Alert alert = new Alert(Alert.AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
        }
    }

    public static ObservableList<String> getObservableList() {
        read();
        return list_departments;
    }

    public static ObservableList<String> getChildren(String parent) {
        read();
        ObservableList<String> children = FXCollections.observableArrayList();
        // The list always starts with an empty string, so the first real child is at index 1.
        children.add("");
        for (TDepartment department : departments) {
            if (department.getParent().equals(parent)) {
                children.add(department.getName());
            }
        }

        return children;
    }

    static void deleteDepartment(TDepartment department) {
        // only the department of this name under its own location
        String query="DELETE FROM t_sub_locations WHERE name = ? AND parent = ?";
        try (PreparedStatement stmt = Globals.connection.prepareStatement(query)) {
            stmt.setString(1, department.getName());
            // The parent is held as text but bound as an int. A non-integer parent throws
            // NumberFormatException, which the SQLException handler does not catch.
            stmt.setInt(2, Integer.parseInt(department.getParent()));
            stmt.execute();
        } catch (SQLException ex) {
            Alert alert = new Alert(Alert.AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
        }
    }

}
