/*
 * Stores, checks and loads fingerprint template strings in the "templates" table over the shared
 * Globals.connection, keyed by user number and finger number. read() refills the static templates
 * cache, and haveTemplates scans only that cache, so it sees rows loaded by the last read().
 * readUser queries one user's rows into a fresh list, which readTemplatesList, readTemplatesTable
 * and getTemplate reshape. SQL errors are shown to the user as warning alerts instead of being
 * thrown, so callers get false, an empty or partial list, or no result.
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

class Templates {

    /**
     * Shared cache that read() clears and refills in place, so the list read() returns is this
     * same object.
     */
    public static ArrayList<Template> templates = new ArrayList<>();

    /**
     * The user text is parsed as a decimal int, so "42" stores rows for user 42, while non-numeric
     * text throws NumberFormatException before any database work.
     */
    static void addTemplate(String selected_user, int finger, String template) {
        int user = Integer.parseInt(selected_user);
        addTemplate(user, finger, template);
    }

    static void addTemplate(int selected_user, int finger, String template) {
        // "user" is double-quoted because USER is a reserved word in SQL and must be quoted to be
        // used as a column name.
        String query = "INSERT INTO templates (\"user\",finger,template) VALUES (?,?,?)";
        try (PreparedStatement stmt = Globals.connection.prepareStatement(query)) {
            stmt.setInt(1, selected_user);
            stmt.setInt(2, finger);
            stmt.setString(3, template);
            stmt.execute();
            // The success alert is reached only after execute returns without an SQLException.
            Alert alert = new Alert(Alert.AlertType.INFORMATION, LangTranslator.translate("Template_saved"));
            alert.show();
        } catch (SQLException ex) {
            Alert alert = new Alert(Alert.AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
        }
    }

    /**
     * Returns true on the first cached template whose getSap value equals user_sap. It returns
     * false when the cache is empty, including before any read().
     */
    static boolean haveTemplates(String user_sap) {
        for (Template template : templates) {
            if (user_sap.equals(template.getSap())) {
                return true;
            }
        }
        return false;
    }

    static boolean exist(String selected_user, int finger) {
        int user = Integer.parseInt(selected_user);
        return exist(user, finger);
    }

    static boolean exist(int selected_user, int finger) {
        // Any matching row counts, so two rows for the same user and finger still give true.
        String query = "SELECT * FROM templates WHERE \"user\"=" + selected_user + " AND finger = " + finger;
        try (Statement stmt = Globals.connection.createStatement()) {
            ResultSet rs = stmt.executeQuery(query);
            if (rs.next()) {
                return true;
            }
            return false;
        } catch (SQLException ex) {
            Alert alert = new Alert(Alert.AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
            // A failed query is reported as false, so callers cannot tell an error from a missing
            // template.
            return false;
        }

    }

    public static ArrayList<Template> read() {
        // Clearing first keeps repeated calls from appending the same rows again.
        templates.clear();
        String query = "SELECT * FROM templates";
        try (Statement stmt = Globals.connection.createStatement()) {
            ResultSet rs = stmt.executeQuery(query);
            while (rs.next()) {
                // Columns map to the constructor in this order: template text, user, finger, id.
                Template template = new Template(rs.getString("template"), rs.getInt("user"), rs.getInt("finger"), rs.getInt("id"));
                templates.add(template);
            }
        } catch (SQLException ex) {
            Alert alert = new Alert(Alert.AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
        }
        // After an SQL error the cache holds only the rows read before the failure, possibly none.
        return templates;
    }

    static ArrayList<Template> readUser(int user) {
        String query = "SELECT * FROM templates WHERE \"user\" = " + user;
        // A new list per call keeps the shared cache untouched.
        ArrayList<Template> tmp = new ArrayList<>();
        try (Statement stmt = Globals.connection.createStatement()) {
            ResultSet rs = stmt.executeQuery(query);
            while (rs.next()) {
                Template template = new Template(rs.getString("template"), rs.getInt("user"), rs.getInt("finger"), rs.getInt("id"));
                tmp.add(template);
            }
        } catch (SQLException ex) {
            Alert alert = new Alert(Alert.AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
        }
        return tmp;
    }

    static ObservableList<String> readTemplatesList(int user) {
        ArrayList<Template> templates = readUser(user);
        ObservableList<String> table_Obl = FXCollections.observableArrayList();
        for (Template template : templates) {
            // Each row adds its finger number as text, so finger 3 becomes "3", and two rows for
            // one finger give two entries.
            table_Obl.add("" + template.getFinger());
        }
        return table_Obl;
    }

    static ObservableList<Template> readTemplatesTable(int user) {
        ArrayList<Template> templates = readUser(user);
        ObservableList<Template> table_Obl = FXCollections.observableArrayList();
        for (Template template : templates) {
            table_Obl.add(template);
        }
        return table_Obl;
    }

    public static void remove(int id) {
        Statement stmt = null;
        String query = "DELETE FROM templates WHERE id = " + id;
        try {
            stmt = Globals.connection.createStatement();
            stmt.execute(query);
            stmt.close();
            // The alert is shown whenever the statement runs without error, whether or not a row
            // had this id.
            Alert alert = new Alert(Alert.AlertType.INFORMATION, LangTranslator.translate("Template_deleted"));
            alert.show();
        } catch (SQLException ex) {
            Alert alert = new Alert(Alert.AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
        }
    }

    static String getTemplate(User user, int finger) {
        // A null user, or a finger outside 1 to 10, returns "" without querying.
        if (user == null || finger < 1 || finger > 10) {
            return "";
        }
        ArrayList<Template> templates = readUser(user.getId());
        String template_str = "";
        // When several rows share the finger, the last one in result order wins. With no match, ""
        // is returned.
        for (Template templ : templates) {
            if (templ.getFinger() == finger) {
                template_str = templ.getTemplate();
            }
        }
        return template_str;

    }

    static void removeAll(TUser user) {
        try {
            // The sap value is turned into text and trimmed before parsing, so " 1234 " becomes
            // 1234. Non-numeric text is caught below and deletes nothing.
            int sap = Integer.parseInt(String.valueOf(user.getSap()).trim());
            try (PreparedStatement stmt = Globals.connection.prepareStatement("DELETE FROM templates WHERE templates.user = ?")) {
                stmt.setInt(1, sap);
                stmt.executeUpdate();
            }
            // This second delete runs only after the templates delete finished without an
            // exception.
            try (PreparedStatement stmt = Globals.connection.prepareStatement("DELETE FROM device_users WHERE user_id = ?")) {
                stmt.setInt(1, sap);
                stmt.executeUpdate();
            }
        } catch (SQLException | NumberFormatException ex) {
            Alert alert = new Alert(Alert.AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
        }
    }
}
