/*
 * Reads rows from entries, joined with t_users on user_id = sap and with devices on device_mac =
 * mac, applying the caller's optional filters, into a list the caller supplies. It also records
 * edits. setNewTime rewrites an entry's time and marks it not genuine. deleteEntry first copies
 * the entry into old_entries with a reason and then deletes it. insertOldEntry is the shared
 * archiving step and tags each copy with the current administrator and NOW().
 */
package com.soltera.app.desktop;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import javafx.collections.ObservableList;
import javafx.scene.control.Alert;

public class TEntries {

    private static ArrayList<TEntry> entries = new ArrayList<>();

    /**
     * Starts the WHERE clause with TRUE so every filter can be added as an AND term. A null or
     * empty argument skips its term. filter must not be null, because equals is called on it.
     * limit becomes the LIMIT value.
     */
    static void read(int limit, ObservableList<TEntry> entries_Obl, String filter, LocalDate start, LocalDate end, String sap,
            String location, String sub_location, String room) {

        Devices.readDeviceList();

        entries_Obl.clear();
        String first_day = "", last_day = "";

        String query = "SELECT * FROM public.entries LEFT JOIN public.t_users ON public.entries.user_id=public.t_users.sap "
                + "LEFT JOIN devices ON devices.mac=entries.device_mac "
                + " WHERE TRUE ";

        if (start != null) {
            first_day = start.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            if (end != null) {
                last_day = end.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                // Adding one day to the end date covers the whole last day. Start and end on the
                // same day select that midnight up to the next midnight, and BETWEEN includes the
                // next midnight itself.
                query += " AND entries.time BETWEEN '" + first_day + "' AND (date '" + last_day + "' + interval '1 day')";
            } else {
                // With only a start date, the filter keeps times strictly after that day's
                // midnight.
                query += " AND entries.time>'" + first_day + "' ";
            }

        }

        if (!filter.equals("")) {
            // Matches a case-insensitive substring of the user name. Single quotes are doubled so
            // a quote in the text stays inside the SQL literal.
            query += " AND LOWER(public.t_users.name)" + " LIKE LOWER(" + "'%" + filter.replace("'", "''") + "%'" + ") ";
        }

        if (location != null) {
            query += "AND public.t_users.loc_number=" + TLocations.getID(location) + " ";
        }
        if (sub_location != null) {
            query += "AND  public.t_users.sub_loc_name LIKE '" + sub_location.replace("'", "''") + "' ";
        }

        // sap is the only value bound with ?, so it is always parameter 1. It is passed as
        // Types.OTHER so the database converts the text to the column's type.
        boolean bySap = sap != null && !sap.equals("");
        if (bySap) {
            query += "AND  public.t_users.sap=? ";
        }

        if (room != null && !room.equals("")) {
            query += "AND devices.name LIKE '%" + room.replace("'", "''") + "%'";
        }

        query += " ORDER BY entries.time DESC LIMIT " + limit;
        System.out.println("entry query:" + query);
        try (PreparedStatement stmt = Globals.connection.prepareStatement(query)) {
            if (bySap) {
                stmt.setObject(1, sap, Types.OTHER);
            }
            ResultSet rs = stmt.executeQuery();

            while (rs.next()) {
                //checks whether the current administrator may see entries from this location
                if (TLocations.haveAccess(rs.getInt("location"))) {
                    TEntry entry = new TEntry(rs.getString("id"), rs.getString("time"), rs.getString("event"),
                            rs.getString("slot"), rs.getString("user_id"),
                            TLocations.getName(rs.getString("location")), rs.getString("location"),
                            rs.getString("genuine"), rs.getString("loc_name"), rs.getString("device_mac"));
                    entries_Obl.add(entry);
                }
            }
        } catch (SQLException ex) {
            Alert alert = new Alert(Alert.AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
        }

    }

    static void setNewTime(TEntry entry, String newTime) {
        // newTime must match "dd-MM-yyyy HH:mm", or DateTimeParseException is thrown. It is
        // rewritten with :00 seconds in the form the database expects.
        LocalDateTime dt = LocalDateTime.parse(newTime, DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm"));
        String newFormat = dt.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));

        // genuine = FALSE marks the row as edited by hand.
        String query = "UPDATE entries SET time='" + newFormat + "' , genuine = FALSE WHERE id=" + entry.getId();
        DBUtils.send(query);

    }

    //inserts entry that will be modified in a separate table with the administrator and reason for modification
    static void insertOldEntry(TEntry entry, String reason) {
        // Time, slot, user, location and id are joined into the SQL as literals. The event,
        // department and administrator are bound as parameters, and the event is stored as "event
        // reason" with one space between them.
        String query = "INSERT INTO old_entries (time,event,slot,user_id,location,department, administrator, creation, original_id) "
                + "VALUES('" + entry.getTimeDB() + "',?,"
                + entry.getSlot() + "," + entry.getUser_id() + "," + entry.getLocation_number() + ","
                + "?,?,NOW()," + entry.getId() + " )";

        try (PreparedStatement stmt = Globals.connection.prepareStatement(query)) {
            stmt.setString(1, entry.getEvent() + " " + reason);
            stmt.setString(2, String.valueOf(entry.getDepartment()));
            stmt.setString(3, String.valueOf(Globals.ADMINISTRATOR.getName()));
            stmt.executeUpdate();
        } catch (SQLException ex) {
            Alert alert = new Alert(Alert.AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
        }
    }

    static void deleteEntry(TEntry entry) {
        // The archive copy is written first. If that insert fails, an Alert is shown but the
        // delete still runs.
        insertOldEntry(entry, "->изтрит");
        String query = "DELETE FROM entries WHERE id=" + entry.getId();
        DBUtils.send(query);

    }

}
