/*
 * Loads access entries joined with their users into a JavaFX list, newest first, filtered by user
 * name and optionally by a date range.
 */
package com.soltera.app.desktop;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javafx.collections.ObservableList;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;

public class Entries {

  /**
   * Reloads the device cache first so each row's MAC can be shown as a device name, or "?" when
   * unknown. The filter is wrapped in % and matched with LIKE against name or surname, so an empty
   * filter keeps every entry whose user has a non-null name; entries without a joined user drop
   * out. Dates apply only when both are given: start and end on the same day D select times from D
   * 00:00 through the following midnight.
   */
  static void readEntries(int limit, ObservableList<Entry> list, String filter, LocalDate start, LocalDate end) {
    Devices.readDeviceList();
    list.clear();
    String query = "SELECT * FROM public.entries LEFT JOIN public.users ON public.entries.user_id=public.users.id WHERE (public.users.name LIKE ? OR public.users.surname LIKE ?)";
    if(start!=null && end!=null){
        String first_day=start.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        String last_day=end.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        // the end day is included in the range
        query+=" AND entries.time BETWEEN '"+first_day+"' AND (date '"+last_day+"' + interval '1 day')";
    }
    // limit caps the rows returned, and the descending id order makes them the most recent ids.
    query+=" ORDER BY entries.id DESC LIMIT "+limit;
            
    try (PreparedStatement stmt = Globals.connection.prepareStatement(query)) {
        stmt.setString(1, "%" + filter + "%");
        stmt.setString(2, "%" + filter + "%");
        ResultSet rs = stmt.executeQuery();
        while (rs.next()) {
            Entry entry=new Entry(rs.getString("id"), rs.getString("time"), rs.getString("surname"),
            rs.getString("name"), Devices.getDeviceNameByMac(rs.getString("mac")));
            list.add(entry);
        }
    } catch (SQLException ex) {
        Alert alert = new Alert(AlertType.WARNING, ex.getLocalizedMessage());
        alert.show();
    }
    
}
}
