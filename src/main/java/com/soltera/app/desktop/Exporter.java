/*
 * Pulls enter and exit events for a location out of the database, turns them into per-user daily
 * working-hour summaries, and writes them out as CSV, as a fixed-layout text file or through
 * ExportExcel. The read methods each replace the shared static entries list with a fresh one, fill
 * it and return it. getWorkingHours(location, ...) walks a date range one day at a time. For each
 * day it reads that day in ascending time order and passes the list to getWorkingHours(entries),
 * which pairs enter and exit events per user. The CSV and text save methods ask for a path through
 * a FileChooser over Globals.stage, while the Excel exports let ExportExcel pick the file; a
 * missing date shows a warning Alert instead of throwing.
 */
package com.soltera.app.desktop;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;
import javafx.stage.FileChooser;

public class Exporter {

  /**
   * Points to the list built by the latest read; a list returned by an earlier read is left intact
   * because each read assigns a new ArrayList rather than clearing this one.
   */
  static ArrayList<TEntry> entries;

  static {
    entries = new ArrayList();
  }

  /**
   * Loads every entry of one location from the first moment of start up to the end of end, sorted
   * by time in the given order ("ASC" or "DESC" as called here). Returns null, after a warning,
   * when either date is missing; on a SQL error it warns and returns the rows added before the
   * failure.
   */
  private static ArrayList<TEntry> read(String location, LocalDate start,
                                        LocalDate end, String order) {
    String first_day = "";
    String last_day = "";
    if (start == null || end == null) {
      Alert a = new Alert(Alert.AlertType.WARNING, 
              LangTranslator.translate("Missing_period"));
      a.show();
      return null;
    }
    entries = new ArrayList();
    first_day = start.
            format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd"));
    last_day = end.
            format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd"));
    // The upper bound is the day after end, so for start = end = D the range runs from D 00:00 to
    // D+1 00:00 and covers the whole day; since BETWEEN is inclusive, an entry stamped exactly at
    // D+1 00:00 is included too. Types.OTHER below leaves the parameter's type for the database to
    // decide rather than fixing it as text.
    String query = "SELECT * FROM entries LEFT JOIN public.t_users ON public.entries.user_id=public.t_users.sap "
            + "WHERE location=?"
            + " AND entries.time BETWEEN '" + first_day + "' AND (date '"
            + last_day + "' + interval '1 day')"
            + " ORDER BY entries.time " + order;
    try {
      PreparedStatement stmt = Globals.connection.prepareStatement(query);
      stmt.setObject(1, location, Types.OTHER);
      ResultSet rs = stmt.executeQuery();
      while (rs.next()) {
        // The displayed location name comes from TLocations.getName on the raw location code, and
        // the raw code is passed on as well.
        TEntry entry = new TEntry(rs.getString("id"),
                rs.getString("time"),
                rs.getString("event"),
                rs.getString("slot"),
                rs.getString("user_id"),                
				TLocations.getName(rs.getString("location")),
                rs.getString("location"),
                rs.getString("genuine"),
                rs.getString("loc_name"),
                rs.getString("device_mac")
        );
                
        entries.add(entry);
      }
      stmt.close();
    } catch (SQLException ex) {
      Alert a = new Alert(Alert.AlertType.WARNING, ex.getLocalizedMessage());
      a.show();
    }
    return entries;
  }

  /**
   * Copies each summary row into an ObservableList for a table view; the list holds one header row
   * per day, with the date in the name column, followed by that day's per-user rows, and it is
   * empty after the missing-date warning.
   */
  static ObservableList<WorkingHours> readHoursForTable(String location, LocalDate start, LocalDate end) {
    ObservableList<WorkingHours> list = FXCollections.observableArrayList();
    ArrayList<WorkingHours> worklist = getWorkingHours(location, start, end);
    for (WorkingHours wh : worklist) {
      list.add(new WorkingHours(wh.getUser_number(), wh.getUser_name(), wh.getHours(), wh.getMarker(),
              wh.getRest(), wh.getBad_in(), wh.getBad_out()));
    }
    return list;
  }

  /**
   * Writes number, name, hours and marker for every row of the range, header rows included; a
   * cancelled dialog writes nothing, and IO errors are only logged because the method returns
   * nothing.
   */
  static void saveHoursToCSV(String location, LocalDate start, LocalDate end) {
    String forSave = null;
    FileChooser fileChooser = new FileChooser();
    fileChooser.setTitle("Save to File");
    File file = fileChooser.showSaveDialog(Globals.stage);
    if (file != null) {
      ArrayList<WorkingHours> worklist = getWorkingHours(location, start, end);
      // The extension is appended unless the chosen name already ends with it. The same applies
      // to the other save methods.
      forSave = file.getAbsolutePath() + (file.getName().endsWith(".csv") ? "" : ".csv");
      try (FileWriter writer = new FileWriter(new File(forSave))) {
        for (WorkingHours line : worklist) {
          CSVUtils.writeLine(writer, Arrays.asList(line.getUser_number(),
                  line.getUser_name(), line.getHours(), line.getMarker()));
        }
        writer.flush();
        writer.close();
      } catch (FileNotFoundException ex) {
        Logger.getLogger(Exporter.class.getName()).
                log(Level.SEVERE, null, ex);
      } catch (IOException ex) {
        Logger.getLogger(Exporter.class.getName()).
                log(Level.SEVERE, null, ex);
      }
    }
  }

  /**
   * Writes the range's entries, newest first, as one unseparated line per entry to a .txt file.
   * Returns true only once the file is written, and false when a date is missing, the dialog is
   * cancelled or writing fails.
   */
  static boolean saveToSAP(String location, LocalDate start, LocalDate end) {
    ArrayList<TEntry> entries_loc = read(location, start, end, "DESC");
    // read has already warned that a date is missing
    if (entries_loc == null) {
      return false;
    }
    String forSave = null;
    FileChooser fileChooser = new FileChooser();
    fileChooser.setTitle("Save to File");
    File file = fileChooser.showSaveDialog(Globals.stage);
    // Counts lines from 1 in file order.
    int num = 0;

    if (file != null) {
      forSave = file.getAbsolutePath() + (file.getName().endsWith(".txt") ? "" : ".txt");
      try (FileWriter writer = new FileWriter(new File(forSave))) {

        for (TEntry entry : entries_loc) {
          StringBuilder line = new StringBuilder();
          line.append("E2BPCC1UPTEVEN000");
          line.append("                                ");
          // line Numerato
          num++;
          String number = "" + num;
          // Pads the counter to six characters: for num = 42 the string is "00000042", and
          // dropping as many leading characters as "42" has (2) leaves "000042". The result is
          // always the last six characters of "000000" + num.
          line.append(("000000" + num).
                  substring(number.length()));
          line.append("00000002RPVCLNT100");
          // Any event other than "enter" gets P20.
          if (entry.getEvent().equals("enter")) {
            line.append("P10");
          } else {
            line.append("P20");
          }
          // There are no separators, so each field's width is whatever getLocation_number,
          // getSAPTime and getUser_id return.
          line.append(entry.getLocation_number());
          line.append(entry.getSAPTime());
          line.append(entry.getSAPTime());
          line.append(entry.getUser_id());
          line.append(entry.getUser_id());
          line.append("\n");
          writer.append(line);
        }
        writer.flush();
        writer.close();
        return true;
      } catch (FileNotFoundException ex) {
        Logger.getLogger(Exporter.class.getName()).
                log(Level.SEVERE, null, ex);
      } catch (IOException ex) {
        Logger.getLogger(Exporter.class.getName()).
                log(Level.SEVERE, null, ex);
      }
    }
    return false;
  }

  /**
   * Builds one summary per user from a single day's entries, which must be sorted ascending by
   * time for the enter and exit pairing to work. The map collects the distinct user ids, so rows
   * come out in HashMap iteration order rather than by user or time.
   */
  private static ArrayList<WorkingHours> getWorkingHours(ArrayList<TEntry> entries) {
    ArrayList<WorkingHours> list = new ArrayList();
    HashMap<String, TEntry> users = new HashMap();
    for (TEntry entry : entries) {
      users.put(entry.getUser_id(), entry);
    }
    users.forEach((user, userEntry) -> {
      String mark = "";
      String first_event = "";
      String last_event = "";
      String user_number = "";
      String user_name = "";
      long begin = 0;
      long start_hours_milis = 0;
      long start_rest_milis = 0;
      long sum_hours_milis = 0;
      long sum_rest_milis = 0;
      // getUserEntries keeps the input order, so the scan below sees this user's events in time
      // order.
      ArrayList<TEntry> individual_list = getUserEntries(user, entries);
      TEntry start = null;
      TEntry end = null;
      for (TEntry entry : individual_list) {
        user_number = entry.getUser_id();
        user_name = entry.getUser_name();

        // The day's first event of any kind sets first_event and start.
        if (first_event.equals("")) {
          first_event = entry.getEvent();
          start = entry;
        }
        last_event = entry.getEvent();
        // An enter closes any open rest period, meaning the time since the last exit, and opens a
        // work period; an exit closes the open work period and opens a rest. Example: enter 08:00,
        // exit 12:00, enter 12:30, exit 17:00 gives 4:00 + 4:30 = 08:30:00 work and 00:30:00 rest.
        // A trailing enter with no exit adds nothing, and the time after the last exit is not
        // counted as rest.
        if (entry.getEvent().equals("enter")) {
          // Zero means no period is open; real epoch timestamps are positive.
          if (start_rest_milis > 0) {
            sum_rest_milis += entry.getTimeMillis() - start_rest_milis;
            start_rest_milis = 0;
          }
          start_hours_milis = entry.getTimeMillis();
        } else if (entry.getEvent().equals("exit")) {
          if (start_hours_milis > 0) {
            sum_hours_milis += entry.getTimeMillis() - start_hours_milis;
            start_hours_milis = 0;
          }
          start_rest_milis = entry.getTimeMillis();
          end = entry;
        }
      }
      // Working hours
      String hours = String.format("%02d:%02d:%02d",
              TimeUnit.MILLISECONDS.toHours(sum_hours_milis),
              TimeUnit.MILLISECONDS.toMinutes(sum_hours_milis)
              % TimeUnit.HOURS.toMinutes(1),
              TimeUnit.MILLISECONDS.toSeconds(sum_hours_milis)
              % TimeUnit.MINUTES.toSeconds(1));
      // Rest time
      String rest = String.format("%02d:%02d:%02d",
              TimeUnit.MILLISECONDS.toHours(sum_rest_milis),
              TimeUnit.MILLISECONDS.toMinutes(sum_rest_milis)
              % TimeUnit.HOURS.toMinutes(1),
              TimeUnit.MILLISECONDS.toSeconds(sum_rest_milis)
              % TimeUnit.MINUTES.toSeconds(1));
      //Not in time
      String bad_in = "?";
      // bad_in holds the first event's time unless the day opens with an exit, in which case it
      // stays "?".
      if (start != null) {
        bad_in = first_event.equals("exit") ? "?" : start.getTime();
      }
      // Not out time      
      String bad_out = "?";
      // bad_out holds the last exit's time unless the final event is an enter; with no exit at
      // all, end stays null and bad_out stays "?".
      if (end != null) {
        bad_out = last_event.equals("enter") ? "?" : end.getTime();
      }

      // Not enough working hours and some marks
      mark = (bad_in.equals("?") || bad_out.equals("?")
              || sum_hours_milis < 14400000) ? "<<" : "";

      // The marker is "<<" when either boundary is "?" or the work total is under 14,400,000 ms (4
      // hours); the 08:30:00 example above gets no marker, while a 03:59:59 day does. Hours and
      // rest print as whole hours followed by minutes and seconds modulo 60, so 30,600,000 ms
      // becomes 08:30:00.
      list.add(new WorkingHours(user_number, user_name, hours, mark, rest,
              bad_in, bad_out));
    });
    return list;
  }

  /**
   * Writes the range's raw entries, newest first, one CSV row each: id, event, user location,
   * department, name, device location, user id and time. Returns true only after a successful
   * write.
   */
  static boolean saveToCSV(String location, LocalDate start, LocalDate end) {
    ArrayList<TEntry> entries_loc = read(location, start, end, "DESC");
    // read has already warned that a date is missing
    if (entries_loc == null) {
      return false;
    }
    String forSave = null;
    FileChooser fileChooser = new FileChooser();
    fileChooser.setTitle("Save to File");
    File file = fileChooser.showSaveDialog(Globals.stage);
    if (file != null) {
      forSave = file.getAbsolutePath() + (file.getName().endsWith(".csv") ? "" : ".csv");
      try (FileWriter writer = new FileWriter(new File(forSave))) {

        for (TEntry entry : entries_loc) {
          CSVUtils.writeLine(writer, Arrays.asList(entry.getId(),
                  entry.getEvent(),
                  entry.getUser_location(),
                  entry.getDepartment(),
                  entry.getUser_name(),
                  entry.getDevice_location(),
                  entry.getUser_id(),
                  entry.getTime()));
        }
        writer.flush();
        writer.close();
        return true;
      } catch (FileNotFoundException ex) {
        Logger.getLogger(Exporter.class.getName()).
                log(Level.SEVERE, null, ex);
      } catch (IOException ex) {
        Logger.getLogger(Exporter.class.getName()).
                log(Level.SEVERE, null, ex);
      }
    }
    return false;
  }
  /**
   * Walks wbegin to wend inclusive, one query per day. Each day adds a header row whose name
   * column holds the LocalDate's ISO text, followed by that day's per-user rows. If wend is before
   * wbegin, days is negative, the loop never runs and the list stays empty.
   */
  private static ArrayList<WorkingHours> getWorkingHours(String location, LocalDate wbegin, LocalDate wend) {
    ArrayList<WorkingHours> list = new ArrayList();
    if (wbegin == null || wend == null) {
      Alert a = new Alert(Alert.AlertType.WARNING,
              LangTranslator.translate("Missing_start_end_date"));
      a.show();
      return list;
    }

    // For wbegin = wend, days is 0 and the loop runs once.
    int days = (int) java.time.temporal.ChronoUnit.DAYS.between(wbegin, wend);
    for (int i = 0; i < days + 1; i++) {
      LocalDate current = wbegin.plusDays(i);
      list.add(new WorkingHours("", "" + current, "", "", "", "", ""));
      ArrayList<TEntry> in_list = read(location, current, current, "ASC");
      ArrayList<WorkingHours> one_day = getWorkingHours(in_list);
      for (WorkingHours entry : one_day) {
        list.add(entry);
      }
    }
    return list;
  }

  /**
   * Filters by exact user id and keeps the input order; equals is called on each entry's id, so a
   * null id in the list throws NullPointerException.
   */
  private static ArrayList<TEntry> getUserEntries(String user_id, ArrayList<TEntry> entries) {
    ArrayList<TEntry> list = new ArrayList();
    for (TEntry entry : entries) {
      if (entry.getUser_id().equals(user_id)) {
        list.add(entry);
      }
    }

    return list;
  }

  /**
   * Reads the whole calendar month that contains begin, not just begin's day, for the location and
   * department, and stores it in entries for ExportExcel. The four flags go unchanged to
   * saveWorkingHours2Excel. department must be non-null, with "" meaning no department filter, and
   * nothing is saved when the file selection returns null.
   */
  public static void excelExport(String location, String department, LocalDate begin, 
          boolean limit8, boolean showDepartment, boolean breaks,boolean minimal_breaks) {
    if (begin == null) {
      Alert a = new Alert(Alert.AlertType.WARNING, 
              LangTranslator.translate("Missing_start_end_date"));
      a.show();
      return;
    }
    entries = readEntries(location, department, begin);
    ExportExcel exp = new ExportExcel(entries);
    String file = exp.selectOutputFile();
    if (file != null) {
      exp.saveWorkingHours2Excel(file, limit8, showDepartment, breaks,minimal_breaks);
    }
  }

  /**
   * Works like the three-argument version but filters each day by department; a null or empty
   * department falls back to the unfiltered read. The list is raw-typed but holds WorkingHours
   * rows.
   */
  static ObservableList readHoursForTable(String location, Object department, LocalDate start, LocalDate end) {
    ObservableList<WorkingHours> list = FXCollections.observableArrayList();
    ArrayList<WorkingHours> worklist = getWorkingHours(location, department, start, end);
    for (WorkingHours wh : worklist) {
      list.add(new WorkingHours(wh.getUser_number(), wh.getUser_name(), 
		  wh.getHours(), wh.getMarker(), wh.getRest(), wh.getBad_in(),
              wh.getBad_out()));
    }
    return list;

  }

    
  /**
   * Works like the location-only version, except that header rows show the date as dd-MM-yyyy and
   * each day's read is filtered by department when one is given.
   */
  private static ArrayList<WorkingHours> getWorkingHours(String location,
          Object department, LocalDate wbegin, LocalDate wend) {
    ArrayList<WorkingHours> list = new ArrayList();
    if (wbegin == null || wend == null) {
      Alert a = new Alert(Alert.AlertType.WARNING, 
              LangTranslator.translate("Missing_start_end_date"));
      a.show();
      return list;
    }
    String date;

    int days = (int) java.time.temporal.ChronoUnit.DAYS.between(wbegin, wend);
    for (int i = 0; i < days + 1; i++) {
      LocalDate current = wbegin.plusDays(i);
      date = current.format(java.time.format.DateTimeFormatter.ofPattern("dd-MM-yyyy"));
      list.add(new WorkingHours("", date, "", "", "", "", ""));
      ArrayList<TEntry> in_list;
      // department is an Object, so it is tested through toString; null or empty means no filter.
      if (department == null || department.toString().equals("")) {
        in_list = read(location, current, current, "ASC");
      } else {
        in_list = read(location, department, current, current, "ASC");
      }

      ArrayList<WorkingHours> one_day = getWorkingHours(in_list);
      for (WorkingHours entry : one_day) {
        list.add(entry);
      }
    }
    return list;
  }

  /**
   * Uses the same range and result handling as read(location, ...) with an added LIKE match on
   * sub_loc_name. department goes through String.valueOf, so % or _ in it act as wildcards, and
   * without them it matches the exact name. The missing-period warning text is fixed here rather
   * than taken from LangTranslator.
   */
  private static ArrayList<TEntry> read(String location, Object department,
                                        LocalDate start, LocalDate end, String order) {
    String first_day = "";
    String last_day = "";
    if (start == null || end == null) {
      Alert a = new Alert(Alert.AlertType.WARNING, "Няма избран период!");
      a.show();
      return null;
    }
    entries = new ArrayList();
    first_day = start.
            format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd"));
    last_day = end.
            format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd"));
    String query = "SELECT * FROM entries LEFT JOIN public.t_users ON public.entries.user_id=public.t_users.sap "
            + "WHERE location=? "
            + " AND sub_loc_name like ?"
            + " AND entries.time BETWEEN '" + first_day + "' AND (date '"
            + last_day + "' + interval '1 day')"
            + " ORDER BY entries.time " + order;
    try {
      PreparedStatement stmt = Globals.connection.prepareStatement(query);
      stmt.setObject(1, location, Types.OTHER);
      stmt.setString(2, String.valueOf(department));
      ResultSet rs = stmt.executeQuery();
      while (rs.next()) {
        TEntry entry = new TEntry(rs.getString("id"),
                rs.getString("time"),
                rs.getString("event"),
                rs.getString("slot"),
                rs.getString("user_id"),                
				TLocations.getName(rs.getString("location")),
                rs.getString("location"),
                rs.getString("genuine"),
                rs.getString("loc_name"),
                rs.getString("device_mac")
				);
        entries.add(entry);
      }
      stmt.close();
    } catch (SQLException ex) {
      Alert a = new Alert(Alert.AlertType.WARNING, ex.getLocalizedMessage());
      a.show();
    }
    return entries;
  }

  /**
   * Reads the same month as excelExport, but ExportExcel writes the shifts layout instead of
   * working hours.
   */
  static void excelShiftsExport(String location, String department, LocalDate begin) {
    if (begin == null) {
      Alert a = new Alert(Alert.AlertType.WARNING, 
              LangTranslator.translate("Missing_start_end_date"));
      a.show();
      return;
    }
    entries = readEntries(location, department,  begin);
    ExportExcel exp = new ExportExcel(entries);
    String file = exp.selectOutputFile();
    if (file != null){
      exp.saveShiftsExcel(file);
    }
  }

  /**
   * Reads every enter and exit event in the calendar month that contains begin. first_day is
   * begin's year and month with day 01, and the upper bound is one month later, so any day in
   * month M gives M-01 00:00 to the first of the next month. The location is matched against
   * loc_name here, not against the location column used by read. A non-empty department adds an
   * exact sub_loc_name match; department must not be null.
   */
  private static ArrayList<TEntry> readEntries(String location, String department, LocalDate begin) {
    String first_day = "";

    String query = "";
    first_day = begin.format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-"));
    first_day = first_day + "01";

    if (department.equals("")) {
      query = "SELECT * FROM public.entries LEFT JOIN public.t_users "
              + "ON public.entries.user_id=public.t_users.sap "
              + "WHERE loc_name =? AND (event='enter' OR event='exit') "
              + "AND entries.time BETWEEN '" + first_day + "' AND (date '"
              + first_day + "' + interval '1 month')"
              + "ORDER BY time ASC";
    } else {
      query = "SELECT * FROM public.entries LEFT JOIN public.t_users "
              + "ON public.entries.user_id=public.t_users.sap "
              + "WHERE loc_name =? AND (event='enter' OR event='exit')"
              + "AND sub_loc_name = ? "
              + " AND entries.time BETWEEN '" + first_day + "' AND (date '"
              + first_day + "' + interval '1 month')"
              + "ORDER BY time ASC";
    }

    entries = new ArrayList();

    try {
      PreparedStatement stmt = Globals.connection.prepareStatement(query);
      stmt.setString(1, location);
      // Only the department query has a second placeholder, so it is bound only in that case.
      if (!department.equals("")) {
        stmt.setString(2, department);
      }
      ResultSet rs = stmt.executeQuery();
      while (rs.next()) {
        TEntry entry = new TEntry(rs.getString("id"),
                rs.getString("time"),
                rs.getString("event"),
                rs.getString("slot"),
                rs.getString("user_id"),                
				TLocations.getName(rs.getString("location")),
                rs.getString("location"),
                rs.getString("genuine"),
                rs.getString("loc_name"),
                rs.getString("device_mac"));
        entries.add(entry);
      }
      stmt.close();
    } catch (SQLException ex) {
      Alert a = new Alert(Alert.AlertType.WARNING, ex.getLocalizedMessage());
      a.show();
    }
    return entries;
  }

  /**
   * Writes an already built table list to CSV: number, name, bad entry, bad exit, hours and rest
   * for every row, day header rows included. Returns true only after a successful write.
   */
  static boolean saveHoursToCSV(ObservableList<WorkingHours> worklist) {
    String forSave = null;
    FileChooser fileChooser = new FileChooser();
    fileChooser.setTitle("Save to File");
    File file = fileChooser.showSaveDialog(Globals.stage);
    if (file != null) {
      forSave = file.getAbsolutePath() + (file.getName().endsWith(".csv") ? "" : ".csv");
      try (FileWriter writer = new FileWriter(new File(forSave))) {
        for (WorkingHours line : worklist) {
          CSVUtils.writeLine(writer, Arrays.asList(line.getUser_number(),
                  line.getUser_name(),
                  line.getBad_entry(),
                  line.getBad_exit(),
                  line.getHours(),
                  line.getRest()
          ));
        }
        writer.flush();
        writer.close();
        return true;
      } catch (FileNotFoundException ex) {
        Logger.getLogger(Exporter.class.getName()).
                log(Level.SEVERE, null, ex);
      } catch (IOException ex) {
        Logger.getLogger(Exporter.class.getName()).
                log(Level.SEVERE, null, ex);
      }
    }
    return false;
  }

}
