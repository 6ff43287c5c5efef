/*
 * Reads and changes rows of the administrators table and handles administrator login. Most writes
 * are built as SQL text, with user text passed through sqlText, and sent through DBUtils.send;
 * passwords are hashed inside the database by crypt with gen_salt('bf'). read refreshes two shared
 * static collections, and validate fills Globals.ADMINISTRATOR and Globals.ADMINISTRATOR_LOCATIONS
 * for the administrator who logs in. When Globals.ADMIN_MAIL is true, the email column is also
 * read and written.
 */
package com.soltera.app.desktop;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

public class Administrators {
    /**
     * Replaced by a new list on each read, so a reference taken before a read keeps the old rows.
     */
    public static ArrayList<Administrator> adminitsrators = new ArrayList<Administrator>();




    /**
     * The same instance for the program's whole run: read clears and refills it, so anything bound
     * to the list from readObservable sees the new rows.
     */
    private static ObservableList<Administrator> list = FXCollections.observableArrayList();

    // Escapes single quotes for use inside an SQL string literal; null stays null.
    private static String sqlText(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * The password is wrapped in crypt with a new bcrypt salt, so the table stores only the hash.
     * The group id is written as a quoted literal without sqlText.
     */
    static void addAdmin(Administrator admin) {
        String query = "INSERT INTO administrators (name, nikname, password, group_id) VALUES (\'"+
                sqlText(admin.getName())+
                "\',\'"+
                sqlText(admin.getUser())+
                "\',crypt(\'"+
                sqlText(admin.getPassword())+
                "\', gen_salt('bf')),'"+
                admin.getGroup_id()+"');";

        if(Globals.ADMIN_MAIL){
           query="INSERT INTO administrators (name, nikname, password, email, group_id) VALUES (\'"+
                    sqlText(admin.getName())+
                    "\',\'"+
                    sqlText(admin.getUser())+
                    "\',crypt(\'"+
                    sqlText(admin.getPassword())+
                    "\', gen_salt('bf')),\'"+
                    sqlText(admin.getEmail())+
                    "\', \'"+
                    admin.getGroup_id()+"');";

        }


        DBUtils.send(query);
    }

    static void read() {
        list.clear();
        adminitsrators=new ArrayList<>();
        String query = "SELECT * FROM administrators";

        try (Statement stmt = Globals.connection.createStatement()) {
            ResultSet rs = stmt.executeQuery(query);
            while (rs.next()) {
                Administrator admin = new Administrator(rs.getString("id"),rs.getString("name"),rs.getString("nikname"),rs.getString("group_id"),rs.getString("password"));
                if(Globals.ADMIN_MAIL){
                    admin.setEmail(rs.getString("email"));
                }
                adminitsrators.add(admin);
                list.add(admin);
            }
        } catch (SQLException ex) {
            // On failure the rows read so far stay in both collections, and a warning dialog is
            // shown instead of an exception being thrown.
            Alert alert = new Alert(Alert.AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
        }

    }

    /**
     * Re-reads the table on every call and returns the shared list, not a copy.
     */
    static ObservableList<Administrator> readObservable() {
        read();
        return list;
    }

    /**
     * Sends both deletes as one text, removing the admin's admin_locations rows before the
     * administrators row so no location link remains for the removed id.
     */
    public static void deleteAdministrator(Administrator admin) {
        String query = "";
        query+="DELETE FROM admin_locations WHERE admin_id="+admin.getId()+"; \n" ;
        query+="DELETE FROM administrators WHERE id="+admin.getId()+";";
        DBUtils.send(query);
    }

    /**
     * Always updates name and nikname. The password clause is added only when pass is not empty,
     * so an empty string keeps the current hash, and pass must not be null because equals is
     * called on it. Each clause ends with a comma so the group_id clause can follow in either
     * case; group and id go in unquoted and must be numeric text.
     */
    static void modifyAdmin(String id, String name, String user, String pass, String group) {
        String query = "UPDATE administrators SET name=\'"+
                sqlText(name)+"\', "+
                "nikname=\'"+
                sqlText(user)+
                "\',";
        if(!pass.equals("")){
            query+=" password=crypt(\'"+
                    sqlText(pass)+"\', gen_salt('bf')),";
        }
        query+=" group_id="+group+
                " WHERE id="+id;


        DBUtils.send(query);
    }

    /**
     * Logs the attempt before checking it, so failed attempts are recorded too. crypt(?, password)
     * rehashes the given password using the stored hash as salt, and a row matches only when the
     * result equals that hash. On a match the global administrator is set with an empty password
     * and their locations are loaded. When nothing matches, it returns false without touching the
     * globals.
     */
    public static boolean validate(String nikname, String password) {
        saveToLogins(nikname);

        PreparedStatement stmt = null;

        String query = "SELECT * FROM administrators WHERE nikname = ? AND password = crypt(?, password)";
        try {


            stmt = Globals.connection.prepareStatement(query);
            stmt.setString(1, nikname);
            stmt.setString(2, password);
            ResultSet rs = stmt.executeQuery();

            if (rs.next()) {
                Globals.ADMINISTRATOR = new Administrator(rs.getString("id"), rs.getString("name"), rs.getString("nikname"),rs.getString("group_id"),"");
                if(Globals.ADMIN_MAIL){
                    Globals.ADMINISTRATOR.setEmail(rs.getString("email"));
                }
                getAdminLocations(rs.getString("id"));
                stmt.close();
                rs.close();
                return true;
            }
            stmt.close();
            return false;


        } catch (SQLException ex) {
            Alert alert = new Alert(Alert.AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
            return false;
        }
    }

    /**
     * Uses the same crypt comparison as validate, but logs nothing and changes no global. userId
     * goes in as a quoted literal; only the password is a bound parameter.
     */
    public static boolean checkPass(String userId, String password) {
        PreparedStatement stmt = null;

        String query = "SELECT * FROM administrators WHERE id = \'" + userId + "\' AND password = crypt(?, password)";

        try {


            stmt = Globals.connection.prepareStatement(query);
            stmt.setString(1, password);
            ResultSet rs = stmt.executeQuery();

            if (rs.next()) {
                stmt.close();
                rs.close();
                return true;
            }
            stmt.close();
            return false;


        } catch (SQLException ex) {
            Alert alert = new Alert(Alert.AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
            return false;
        }

    }

    /**
     * Always replaces Globals.ADMINISTRATOR_LOCATIONS, even after an error; in that case the list
     * holds whatever rows were read before the failure, possibly none.
     */
    public static void getAdminLocations(String adminId) {
        Statement stmt = null;
        ArrayList<Integer>  locations_list =new ArrayList<>();
        String query = "SELECT * FROM admin_locations WHERE admin_id="+adminId;
        try {
            stmt = Globals.connection.createStatement();
            ResultSet rs = stmt.executeQuery(query);
            while (rs.next()) {
                locations_list.add(rs.getInt("location_id"));


            }
            rs.close();
            stmt.close();
        } catch (SQLException ex) {
            Alert alert = new Alert(Alert.AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
        }
        Globals.ADMINISTRATOR_LOCATIONS=locations_list;

    }

    /**
     * Nothing is written while Globals.DEBUG is true.
     */
    private static void saveToLogins(String nikname) {

        String query = "INSERT INTO logins (admin_name, time) VALUES (\'" + sqlText(nikname) + "\', NOW())";
        if(!Globals.DEBUG){
            DBUtils.send(query);

        }

    }

    /**
     * Looks up the location id from its display text through TLocations.getID; both ids go in
     * unquoted.
     */
    static void addLocation(Administrator admin, String text) {
        String location_id = TLocations.getID(text);
        String query = "INSERT INTO admin_locations (admin_id,location_id) VALUES(" +admin.getId()+","+location_id+")";

        DBUtils.send(query);
    }

    /**
     * Always updates the signed-in Globals.ADMINISTRATOR, so validate must have succeeded before
     * this is called.
     */
    static void changePassword(String pass) {
        String query ="UPDATE administrators SET password=crypt(\'"+sqlText(pass)+"\', gen_salt('bf')) WHERE id="+Globals.ADMINISTRATOR.getId()+";";
        DBUtils.send(query);

    }

    /**
     * Works like the five-argument modifyAdmin but also writes email; the same empty-password rule
     * and unquoted id and group apply.
     */
    static void modifyAdmin(String id, String name, String user, String pass, String group, String email) {
        String query = "UPDATE administrators SET name=\'"+
                sqlText(name)+"\', "+
                "nikname=\'"+
                sqlText(user)+"\', "+
                "email=\'"+
                sqlText(email)+
                "\',";
        if(!pass.equals("")){
            query+=" password=crypt(\'"+
                    sqlText(pass)+"\', gen_salt('bf')),";
        }
        query+=" group_id="+group+
                " WHERE id="+id;


        DBUtils.send(query);
    }




}
