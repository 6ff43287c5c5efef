/*
 * Fetches the permission flags of one administrator's group once, at construction, and keeps them
 * in package-visible fields for other classes to read. In debug mode every flag is granted without
 * a query; otherwise the flags come from the admins_group row whose id is the administrator's
 * group_id.
 */
package com.soltera.app.desktop;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

public class ComponentsAccess {
    FXMLTehnopolisController controller;
    Administrator admin;
    /**
     * All flags start false, so they stay false when no group row is found or the query fails
     * before setting them.
     */
    boolean view_entries = false;
    boolean edit_pin = false;
    boolean enroll_fp = false;
    boolean edit_system = false;
    boolean view_debug = false;
    boolean view_staff = false;
    boolean make_exports = false;
    boolean make_changes = false;
    boolean manage_admins = false;
    boolean manage_access = false, view_hours=false;


    ComponentsAccess(Administrator administrator) {
        admin=administrator;
        readPriv();
    }

    private void readPriv() {
        // group_id is put unquoted into the WHERE clause, so it must be numeric text.
        String query ="SELECT * FROM admins_group WHERE id="+admin.getGroup_id();

        // Returns before using Globals.connection, so debug mode needs no database here.
        if(Globals.DEBUG){

            view_entries=true;
             edit_pin=true;
             enroll_fp=true;
             edit_system=true;
             view_debug=true;
             view_staff=true;
             make_changes=true;
             make_exports=true;
             manage_admins=true;
             manage_access=true;
             view_hours=true;
            return;
        }
        Statement stmt = null;


        try {
            stmt = Globals.connection.createStatement();
            ResultSet rs = stmt.executeQuery(query);

            // If several rows matched, the last row's values would win; with no row, the defaults
            // remain.
            while (rs.next()) {
                view_entries=rs.getBoolean("view_entries");
                edit_pin=rs.getBoolean("edit_pin");
                enroll_fp=rs.getBoolean("enroll_fp");
                edit_system=rs.getBoolean("edit_system");
                view_debug=rs.getBoolean("view_debug");
                view_staff=rs.getBoolean("view_staff");
                make_changes=rs.getBoolean("make_changes");
                make_exports=rs.getBoolean("make_exports");
                manage_admins=rs.getBoolean("manage_admins");
                manage_access=rs.getBoolean("manage_access");
                view_hours=rs.getBoolean("view_hours");
            }


            rs.close();
            stmt.close();

        } catch (SQLException ex) {
            // A warning is shown and the flags keep whatever values were assigned before the
            // error.
            Alert alert = new Alert(Alert.AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
        }
    }

    @Override
    public String toString() {
        return "ComponentsAccess{" +
                "view_entries=" + view_entries +
                ", edit_pin=" + edit_pin +
                ", enroll_fp=" + enroll_fp +
                ", edit_system=" + edit_system +
                ", view_debug=" + view_debug +
                ", view_staff=" + view_staff +
                ", make_exports=" + make_exports +
                ", make_changes=" + make_changes +
                ", manage_admins=" + manage_admins +
                ", manage_access=" + manage_access +
                '}';
    }
}
