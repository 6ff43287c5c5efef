/*
 * Loads the admins_group table into three static collections and writes group changes back as SQL
 * text through DBUtils.send. read clears and refills the same instances, so lists handed out by
 * getGroups and groupToList stay bound and update in place. getByName and getName answer from
 * whatever the last read loaded, and each method that returns a list re-reads the table first.
 */
package com.soltera.app.desktop;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

public class AdminsGroups {

    /**
     * Keyed by group name. When two rows share a name, the later row replaces the earlier one
     * here, while both stay in list.
     */
    private static HashMap<String, AdminGroup> h_groups = new HashMap<>();
    private static ObservableList<AdminGroup> list = FXCollections.observableArrayList();
    private static ObservableList<String> groupNames = FXCollections.observableArrayList();

    // Escapes single quotes for use inside an SQL string literal; null stays null.
    private static String sqlText(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    public static void read() {
        list.clear();
        h_groups.clear();
        groupNames.clear();
        Statement stmt = null;
        String query = "SELECT * FROM admins_group";
        try {
            stmt = Globals.connection.createStatement();
            ResultSet rs = stmt.executeQuery(query);

            while (rs.next()) {

                // Flags are passed in the constructor's parameter order, with make_changes before
                // make_exports, not in the order of the columns.
                AdminGroup group = new AdminGroup(rs.getString("id"), rs.getString("name"), rs.getBoolean("view_entries"), rs.getBoolean("edit_pin"), rs.getBoolean("enroll_fp"), rs.getBoolean("edit_system"), rs.getBoolean("view_debug"), rs.getBoolean("view_staff"), rs.getBoolean("make_changes"), rs.getBoolean("make_exports"), rs.getBoolean("manage_admins"), rs.getBoolean("manage_access"), rs.getBoolean("view_hours"));
                list.add(group);
                h_groups.put(group.getName(), group);
                groupNames.add(rs.getString("name"));

            }
            rs.close();
            stmt.close();


        } catch (SQLException ex) {
            // The collections stay cleared or partly filled, and a warning dialog is shown.
            Alert alert = new Alert(Alert.AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
        }
    }

    /**
     * Returns null for an unknown name or when no read has run yet.
     */
    public static AdminGroup getByName(String name) {
        return h_groups.get(name);
    }

    public static void readAdminGroup(String admin_id) {

    }

    public static void saveNew(AdminGroup group) {
        // The column list puts make_exports, manage_admins and make_changes in that order, and the
        // values below follow it. Java turns each boolean into the text true or false, which the
        // SQL reads as boolean literals.
        String query = "INSERT INTO admins_group (name,view_entries, edit_pin, enroll_fp, edit_system, view_debug, view_staff, make_exports, manage_admins, make_changes,manage_access,view_hours) VALUES (\'";
        query += sqlText(group.getName()) + "\', ";
        query += group.isView_entries() + ",";
        query += group.isEdit_pin() + ",";
        query += group.isEnroll_fp() + ",";
        query += group.isEdit_system() + ",";
        query += group.isView_debug() + ",";
        query += group.isView_staff() + ",";
        query += group.isMake_exports() + ",";
        query += group.isManage_admins() + ",";
        query += group.isMake_changes() + ",";
        query += group.isManage_access() + ",";
        query += group.isView_hours();

        query += ");";
        DBUtils.send(query);

    }

    public static void update(AdminGroup group) {
        // Writes every flag, so the row ends up matching the object. Each clause ends with a comma
        // except manage_access, which comes last before WHERE; moving a clause after it means
        // adjusting the commas. The id goes in unquoted.
        String query = "UPDATE admins_group SET name=\'" + sqlText(group.getName()) + "\',";
        if (group.isManage_admins()) {
            query += "manage_admins=true, ";
        } else {
            query += "manage_admins=false, ";

        }
        if (group.isView_entries()) {
            query += "view_entries=true, ";
        } else {
            query += "view_entries=false, ";

        }
        if (group.isEdit_pin()) {
            query += "edit_pin=true, ";
        } else {
            query += "edit_pin=false, ";

        }
        if (group.isEnroll_fp()) {
            query += "enroll_fp=true, ";
        } else {
            query += "enroll_fp=false, ";

        }
        if (group.isEdit_system()) {
            query += "edit_system=true, ";
        } else {
            query += "edit_system=false, ";

        }
        if (group.isView_debug()) {
            query += "view_debug=true, ";
        } else {
            query += "view_debug=false, ";

        }
        if (group.isView_staff()) {
            query += "view_staff=true, ";
        } else {
            query += "view_staff=false, ";

        }
        if (group.isMake_changes()) {
            query += "make_changes=true, ";
        } else {
            query += "make_changes=false, ";

        }
        if (group.isMake_exports()) {
            query += "make_exports=true, ";
        } else {
            query += "make_exports=false, ";

        }
        if (group.isView_hours()) {
            query += "view_hours=true, ";
        } else {
            query += "view_hours=false, ";

        }
        if (group.isManage_access()) {
            query += "manage_access=true ";
        } else {
            query += "manage_access=false ";

        }
        query += " WHERE id=" + group.getId() + ";";
        DBUtils.send(query);

    }

    /**
     * Queries the database on every call and returns the shared list.
     */
    static ObservableList<AdminGroup> getGroups() {
        read();
        return list;
    }

    static void delete(AdminGroup group) {
        String query = "DELETE FROM admins_group WHERE id="+group.getId();

        DBUtils.send(query);

    }

    static ObservableList<String> groupToList() {
        read();
        return groupNames;
    }

    /**
     * Searches the list from the last read one entry at a time, comparing ids as strings. Returns
     * an empty string, not null, when no group has that id.
     */
    static String getName(String group_id) {
        for (AdminGroup group :list) {
            if(group.getId().equals(group_id)){
                return group.getName();
            }
        }
        return "";
    }
}
