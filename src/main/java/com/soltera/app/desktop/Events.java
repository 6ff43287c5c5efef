/*
 * Loads rows from two database tables into JavaFX observable lists for display: readEvents fills
 * LogEvent items from the log table, and readChanges fills LogChange items from old_entries joined
 * to users. Both methods clear the target list first and bind the text filter as a LIKE pattern.
 * They add a date range only when both dates are given, sort newest id first, cap the row count
 * and run the query on the shared Globals.connection. A SQL error is shown as a warning alert, and
 * the list keeps whatever rows were added before the error.
 */
package com.soltera.app.desktop;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javafx.collections.ObservableList;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

public class Events {

    static void readEvents(int limit, ObservableList<LogEvent> events, String filter, LocalDate start, LocalDate end) {
        // The list is cleared before querying, so a failed query leaves it empty or partly filled
        // rather than showing the previous results.
        events.clear();
        LogEvent event;

        String query = "SELECT * FROM public.log"
                + " WHERE (topic LIKE ? OR message LIKE ? OR room LIKE ?)";
        // The range applies only when both dates are set. The upper bound is midnight after end,
        // so events at any time on the end day are included.
        if (start != null && end != null) {
            String first_day = start.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            String last_day = end.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            query = query + " AND time BETWEEN '" + first_day + "' AND (date '" + last_day + "'" + " + interval '1 day')";
        }
        // Sorting by id descending before LIMIT keeps the most recent rows.
        query = query + " ORDER BY log.id DESC LIMIT " + limit;
        try (PreparedStatement stmt = Globals.connection.prepareStatement(query)) {
            // One %filter% pattern fills all three placeholders, so a row matches if topic,
            // message or room contains the filter text.
            String pattern = "%" + filter + "%";
            stmt.setString(1, pattern);
            stmt.setString(2, pattern);
            stmt.setString(3, pattern);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                event = new LogEvent(rs.getString("id"), rs.getString("time"), rs.getString("message"), rs.getString("topic"), rs.getString("room"));
                events.add(event);
            }
        } catch (SQLException ex) {
            Alert alert = new Alert(Alert.AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
        }
    }

    static void readChanges(int limit, ObservableList<LogChange> changes_Obl, String filter, LocalDate start, LocalDate end) {

        changes_Obl.clear();
        LogChange change;

        String query = "SELECT * FROM public.old_entries "
                + "LEFT JOIN public.t_users ON public.old_entries.user_id=public.t_users.sap WHERE (public.t_users.name LIKE ?)";
        if (start != null && end != null) {
            String first_day = start.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            String last_day = end.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            query = query + " AND old_entries.time BETWEEN '" + first_day + "' AND (date '" + last_day + "'" + " + interval '1 day')";
        }
        query = query + " ORDER BY old_entries.id DESC LIMIT " + limit;
        try (PreparedStatement stmt = Globals.connection.prepareStatement(query)) {
            stmt.setString(1, "%" + filter + "%");
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                change = new LogChange(rs.getInt("id"), rs.getString("time"), rs.getString("event"),
                        rs.getString("slot"), rs.getString("user_id"), rs.getString("location"),
                        rs.getString("administrator"), rs.getString("creation"), rs.getString("original_id"));
                changes_Obl.add(change);

            }
        } catch (SQLException ex) {
            Alert alert = new Alert(Alert.AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
        }
    }
}
