/*
 * Builds a monthly attendance sheet. It reads enter and exit entries for one location, and
 * optionally one department, for the calendar month of a given date, then writes each person's
 * daily worked hours into an existing .xls template. colectEvents fills the static entries list
 * through readEntries, and the constructor that takes a list derives the year, month, last day and
 * distinct users from it. saveWorkingHours2Excel writes the sheet. entries and lastDay are static,
 * so they are shared by all instances, and building another instance or calling colectEvents again
 * changes what an earlier instance exports.
 */
package com.soltera.app.desktop;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class ExportComo {

    /**
     * Shared by all instances. It is reset by readEntries and replaced by the list constructor.
     */
    static ArrayList<TEntry> entries;
    /**
     * Keyed by user id, so each user appears once however many entries they have.
     */
    private final HashMap<String, TUser> usersInEntry = new HashMap<>();
    private final ArrayList hollidays = new ArrayList<>();
    /**
     * One user per distinct id. Rows are written in this list's order, which follows the HashMap's
     * iteration order rather than entry order.
     */
    private final ArrayList<TUser> usersForExport = new ArrayList<>();
    /**
     * Stays empty until the list constructor sees an entry. saveWorkingHours2Excel refuses to run
     * while year or month is empty, so an empty entry list or the no-argument constructor only
     * produces an error alert.
     */
    private String month = "";
    private String year = "";
    /**
     * Static and at least 1. It sets how many day columns receive hours and how many holiday-list
     * elements are read.
     */
    private static int lastDay;

    /**
     * Year and month come from the first entry. lastDay is reset to 1 and raised to the highest
     * day number seen, e.g. entries on days 3 and 28 give 28.
     */
    ExportComo(ArrayList<TEntry> entries) {
        this.entries = entries;
        lastDay = 1;
        // map is used only to take year and month from the first element. forEachOrdered keeps
        // list order, so "first" means index 0.
        entries.stream().map(entry -> {
            if (year.equals("")) {
                year = entry.getYear();
                month = entry.getMonth();
            }
            return entry;
        }).forEachOrdered(entry -> {
            int day = Integer.parseInt(entry.getDay());
            if (day > lastDay) {
                lastDay = day;
            }

            // Each entry triggers a TUsers.getBySAP lookup. A repeated id simply replaces its map
            // value with a fresh lookup.
            usersInEntry.put(entry.getUser_id(), TUsers.getBySAP(entry.getUser_id()));
        });
        usersInEntry.forEach((e, u) -> {
            usersForExport.add(u);
        });

    }

    /**
     * Leaves year, month and the user list empty, so this instance can gather entries but cannot
     * save a sheet.
     */
    public ExportComo() {

    }

    /**
     * Replaces the static entries list with the selected month's enter and exit entries and prints
     * each one to standard output.
     */
    public void colectEvents(int loc, String department, LocalDate start, boolean breaks_selected) {
        entries = readEntries(loc, department, start);
        entries.forEach(e -> System.out.println("e:" + e.toString()));
    }

    public static ArrayList<TEntry> getEntries() {
        return entries;
    }

    /**
     * Reduces start to the first of its month and queries up to the first of the next month. For
     * example, a start on the 17th gives yyyy-MM-01. BETWEEN is inclusive, so an entry at exactly
     * midnight on the next month's first day is also returned. Results come oldest first, which
     * calculateHours relies on when it picks the first enter.
     */
    private static ArrayList<TEntry> readEntries(int location, String department, LocalDate start) {
        String first_day = "";
        String query = "";

        first_day = start.format(DateTimeFormatter.ofPattern("yyyy-MM-"));
        first_day = first_day + "01";

        // An empty department means no department filter. Otherwise the department is bound to
        // sub_loc_name as the only placeholder.
        if (department.equals("")) {
            query = "SELECT * FROM public.entries"
                    + " LEFT JOIN public.t_users ON public.entries.user_id=public.t_users.sap WHERE location ='" + location + "'"
                    + " AND (event='enter' OR event='exit') AND entries.time BETWEEN '" + first_day + "' AND (date '" + first_day + "'" + " + interval '1 month')ORDER BY time ASC";
        } else {
            query = "SELECT * FROM public.entries"
                    + " LEFT JOIN public.t_users ON public.entries.user_id=public.t_users.sap WHERE location ='" + location + "'"
                    + " AND (event='enter' OR event='exit')AND sub_loc_name = ?  AND entries.time BETWEEN '" + first_day + "' AND (date '" + first_day + "'" + " + interval '1 month')ORDER BY time ASC";

        }
        System.out.println("q:" + query);
        // The static field is reset before querying, so a SQL error leaves it empty or partly
        // filled. The method shows an alert and returns that list.
        entries = new ArrayList<>();
        try {
            PreparedStatement stmt = Globals.connection.prepareStatement(query);
            if (!department.equals("")) {
                stmt.setString(1, department);
            }
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {

                TEntry entry = new TEntry(rs.getString("id"), rs.getString("time"),
                        rs.getString("event"), rs.getString("slot"),
                        rs.getString("user_id"), TLocations.getName(rs.getString("location")),
                        rs.getString("location"), rs.getString("genuine"), rs.getString("loc_name"), rs.getString("device_mac"));

                entries.add(entry);
            }
            stmt.close();
        } catch (SQLException ex) {
            Alert alert = new Alert(Alert.AlertType.WARNING, ex.getLocalizedMessage());
            alert.show();
        }
        return entries;
    }

    /**
     * Opens the template at excelFilePath, fills sheet 0 and writes it back to the same path.
     * limit caps each day at 8 hours, showDepartment adds a final location and department column,
     * and breaks selects the pairing mode in calculateHours. File errors are logged rather than
     * shown.
     */
    public void saveWorkingHours2Excel(String excelFilePath, boolean limit, boolean showDepartment, boolean breaks) {
        if (year.equals("") || month.equals("")) {
            Alert alert = new Alert(Alert.AlertType.INFORMATION, LangTranslator.translate("Occured_error"));
            alert.show();
            return;
        }

        try {
            FileInputStream inputStream = new FileInputStream(new File(excelFilePath));

            try {
                HSSFWorkbook workbook = ExcelUtils.constructWorkbook(inputStream);

                Map<String, HSSFCellStyle> cStile = CellStyles.getStyles(workbook);

                Sheet sheet = workbook.getSheetAt(0);
                Row row;
                Cell cell;

                // The increment below puts the day-label row at index 9, and each user row follows
                // it.
                int rowCount = 8;

                String month_s = month;
                // Zero-pads a one-digit month, e.g. 3 becomes 03, so the date string below matches
                // the yyyy-MM-dd HH:mm pattern.
                if (month_s.length() < 2) {
                    month_s = "0" + month_s;
                }

                // The loop below reads days.get(i) for i from 1 to lastDay, so this list must hold
                // at least lastDay+1 elements. Values 1 and 7 receive a label from
                // Globals.dayOfTheWeek at index value-1 and the bold style.
                ArrayList days = DBUtils.getHollydays(year + "-" + month_s + "-1");

                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
                String dat = year + "-" + month_s + "-01 00:00";
                LocalDateTime startDay = LocalDateTime.parse(dat, formatter);
                // Millisecond timestamp of midnight on the month's first day. Each day's window is
                // offset from it.
                long firstDay = TimeUtils.convertMilis(startDay.toString());

                // Row 3 must already exist in the template, since getRow does not create rows.
                // Cell 0 receives the company line and cell 11 the title.
                row = sheet.getRow(3);
                cell = row.getCell(0);
                String text = LangTranslator.translate("Company_name") + "     \" " + DBUtils.getCompany() + " \" ";
                cell.setCellValue(text);

                row = sheet.getRow(3);
                text = "О Т Ч Е Т Н А    Ф О Р М А  \n\t "
                        + "ЗА ЯВЯВАНЕТО/НЕЯВЯВАНЕТО НА РАБОТА ЗА МЕСЕЦ " + month + ". " + year + ". г.";
                cell = row.getCell(11);
                cell.setCellValue(text);

                rowCount++;
                row = sheet.createRow(rowCount);
                cell = row.createCell(0);
                cell.setCellStyle(cStile.get("normal_cell_style"));
                cell = row.createCell(1);
                cell.setCellStyle(cStile.get("normal_cell_style"));

                // Day i goes to column i+1, so day 1 is column 2 and day 31 is column 32. Columns
                // 0 and 1 stay blank above the number and name columns.
                for (int i = 1; i < (lastDay + 1); i++) {
                    cell = row.createCell((i + 1));

                    int day = (int) days.get(i);
                    if (day == 1 || day == 7) {
                        cell.setCellValue(Globals.dayOfTheWeek[(day - 1)]);
                        cell.setCellStyle(cStile.get("bold_cell_style"));
                    } else {
                        cell.setCellStyle(cStile.get("normal_cell_style"));
                    }
                }
                // Styles every remaining column up to 48 in the label row. With lastDay 30, for
                // example, that covers columns 32 to 48.
                for (int i = (lastDay + 2); i < 49; i++) {
                    cell = row.createCell(i);
                    cell.setCellStyle(cStile.get("normal_cell_style"));
                }

                for (TUser user : usersForExport) {

                    int workDays = 0;
                    float saturday = 0;
                    float sunday = 0;
                    float hoursCount = 0;

                    rowCount++;

                    row = sheet.createRow(rowCount);
                    row.setHeight((short) 255);

                    int columnCount = 0;

                    cell = row.createCell(columnCount);
                    cell.setCellStyle(cStile.get("normal_cell_style"));
                    // The first user row is index 10, so the serial number starts at 1.
                    cell.setCellValue((rowCount - 9));
                    columnCount++;

                    cell = row.createCell(columnCount);
                    cell.setCellStyle(cStile.get("normal_cell_style"));
                    String name = user.getName();
                    cell.setCellValue(name);

                    ArrayList<TEntry> userEntries = new ArrayList<>();
                    // Filtering keeps the time order from readEntries, which calculateHours needs.
                    entries.stream().filter((entry) -> (entry.getUser_id().equals(user.getSap()))).forEachOrdered((entry) -> {
                        userEntries.add(entry);
                    });
                    // The loop follows the same column layout as the label row: day i lands in
                    // column i+1.
                    for (int i = 1; i < (lastDay + 1); i++) {
                        columnCount++;
                        cell = row.createCell(columnCount);
                        cell.setCellStyle(cStile.get("normal_cell_style"));

                        startDay.plusDays(i);
                        // Day i starts i-1 whole days after firstDay. For example, day 3 starts at
                        // firstDay + 2 * ONE_DAY_MILLIS.
                        long todayMilis = firstDay + ((i - 1) * Globals.ONE_DAY_MILLIS);

                        double calc = calculateHours(userEntries, todayMilis, breaks);

                        if (limit && calc > 8) {
                            calc = 8;
                        }

                        // A day with zero hours gets a blank cell and does not count toward
                        // workDays.
                        if (calc == 0) {
                            cell.setCellValue(" ");
                        } else {
                            workDays++;
                            // Only values strictly between 6 and 10 keep the normal style. Values
                            // such as 5.5 or exactly 10 are highlighted orange, and with limit on,
                            // a capped 8 stays normal.
                            if ((calc < 10 && 6 < calc) || (calc == 0)) {
                                cell.setCellStyle(cStile.get("normal_cell_style"));
                            } else {
                                cell.setCellStyle(cStile.get("orange_cell_style"));

                            }
                            hoursCount = (float) (hoursCount + calc);
                            cell.setCellValue(String.format("%.1f", calc));
                            // The cell ends up holding hours:minutes. For example, 7.75 splits
                            // into 7 and round(0.75 * 60) = 45, giving 07:45.
                            int hour = (int) calc;
                            long minutes = Math.round((calc - hour) * 60);
                            cell.setCellValue(String.format("%02d:%02d", hour, minutes));

                        }
                    }

                    // Pads the row to 31 day columns. With lastDay 28, columnCount is 29 here, so
                    // the loop adds columns 30 to 32.
                    for (int i = lastDay; i < 31; i++) {
                        columnCount++;
                        cell = row.createCell(columnCount);
                        cell.setCellStyle(cStile.get("normal_cell_style"));
                        cell.setCellValue(" ");
                    }

                    // Column 33 holds the number of days worked and column 34 the summed hours.
                    columnCount++;
                    cell = row.createCell(columnCount);
                    cell.setCellStyle(cStile.get("normal_cell_style"));
                    cell.setCellValue(workDays);
                    ///// suma chasove

                    columnCount++;
                    cell = row.createCell(columnCount);
                    cell.setCellStyle(cStile.get("normal_cell_style"));
                    cell.setCellValue(hoursCount);

                    // Columns 35 to 38 are styled but left without a value.
                    columnCount++;
                    cell = row.createCell(columnCount);
                    cell.setCellStyle(cStile.get("normal_cell_style"));

                    columnCount++;
                    cell = row.createCell(columnCount);
                    cell.setCellStyle(cStile.get("normal_cell_style"));

                    columnCount++;
                    cell = row.createCell(columnCount);
                    cell.setCellStyle(cStile.get("normal_cell_style"));

                    columnCount++;
                    cell = row.createCell(columnCount);
                    cell.setCellStyle(cStile.get("normal_cell_style"));

                    columnCount++;
                    cell = row.createCell(columnCount);
                    cell.setCellStyle(cStile.get("normal_cell_style"));

                    // Columns 39 to 41 get a single space.
                    columnCount++;
                    cell = row.createCell(columnCount);
                    cell.setCellStyle(cStile.get("normal_cell_style"));
                    cell.setCellValue(" ");

                    columnCount++;
                    cell = row.createCell(columnCount);
                    cell.setCellStyle(cStile.get("normal_cell_style"));
                    cell.setCellValue(" ");

                    columnCount++;
                    cell = row.createCell(columnCount);
                    cell.setCellStyle(cStile.get("normal_cell_style"));
                    cell.setCellValue(" ");

                    // Columns 42 and 43 hold the saturday and sunday totals, and column 44 a
                    // space.
                    columnCount++;
                    cell = row.createCell(columnCount);
                    cell.setCellStyle(cStile.get("normal_cell_style"));
                    cell.setCellValue(saturday);
                    columnCount++;
                    cell = row.createCell(columnCount);
                    cell.setCellStyle(cStile.get("normal_cell_style"));
                    cell.setCellValue(sunday);
                    columnCount++;
                    cell = row.createCell(columnCount);
                    cell.setCellStyle(cStile.get("normal_cell_style"));
                    cell.setCellValue(" ");

                    // When showDepartment is true, column 45 gets location and department joined
                    // by a space.
                    if (showDepartment) {
                        columnCount++;
                        cell = row.createCell(columnCount);
                        cell.setCellStyle(cStile.get("normal_cell_style"));
                        cell.setCellValue(user.getLocation() + " " + user.getDepartment());

                    }

                }

                // The input stream is closed before the same path is reopened for writing.
                inputStream.close();
                // Save Excel file
                try (FileOutputStream outputStream = new FileOutputStream(excelFilePath)) {
                    // Overwrites the template file itself. The success alert appears only after
                    // the write and close complete.
                    workbook.write(outputStream);
                    outputStream.close();

                    workbook.close();
                    Alert alert = new Alert(Alert.AlertType.INFORMATION, LangTranslator.translate("File_saved"));
                    alert.show();
                } catch (FileNotFoundException ex) {
                    Logger.getLogger(ExportExcel.class.getName()).log(Level.SEVERE, null, ex);
                }
            } catch (EncryptedDocumentException | IOException ex) {
                Logger.getLogger(ExportExcel.class.getName()).log(Level.SEVERE, null, ex);
            }
        } catch (FileNotFoundException ex) {
            Logger.getLogger(ExportExcel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Returns the hours worked on the day that starts at todayMilis. Without breaks, it measures
     * from the first enter of the day to the last later exit that day. If there is none, it uses
     * the first exit on the following day, so a night shift from 22:00 to 06:00 counts 8 hours.
     * With breaks, it pairs each enter with the next exit inside the day and sums them, so
     * 08:00-12:00 plus 13:00-17:00 gives 8. An exit with no open enter, or an enter still open at
     * midnight, adds nothing.
     */
    private double calculateHours(ArrayList<TEntry> userEntries, long todayMilis, boolean breaks) {
        // begin and end use -1 to mean not found. In the no-breaks branch they are offsets from
        // todayMilis; in the breaks branch begin is an absolute timestamp.
        double workh = 0;
        long begin = -1;
        long end = -1;

        if (!breaks) {
            for (int i = 0; i < userEntries.size(); i++) {
                TEntry e = userEntries.get(i);

                long eventMillis = e.getTimeMillis();

                // Both bounds are strict, so an event at exactly midnight belongs to neither day's
                // window.
                if (eventMillis > todayMilis && eventMillis < (todayMilis + Globals.ONE_DAY_MILLIS)) {
                    if (e.getEvent().equals("enter")) {
                        begin = (eventMillis - todayMilis);
                        // Stops at the first enter of the day, which is the earliest one because
                        // entries are sorted ascending.
                        break;
                    }
                }
            }
            //exit
            if (begin > 0) {
                // No break here, so each later exit overwrites end, and the last exit after begin
                // within the day wins.
                for (int i = 0; i < userEntries.size(); i++) {
                    TEntry e = userEntries.get(i);
                    long eventMillis = e.getTimeMillis();
                    if (eventMillis > todayMilis && eventMillis < (todayMilis + Globals.ONE_DAY_MILLIS) && eventMillis > begin + todayMilis) {
                        if (e.getEvent().equals("exit")) {
                            end = (eventMillis - todayMilis);
                        }
                    }
                }
                // exit nahodi v noshtnata smeni
                if (end == -1) {
                    // Searches the next day's window and keeps the first exit there, so 22:00 in
                    // and 06:00 out next morning gives an end offset of 30 hours minus a begin
                    // offset of 22.
                    for (int i = 0; i < userEntries.size(); i++) {
                        TEntry e = userEntries.get(i);
                        long eventMillis = e.getTimeMillis();
                        if (eventMillis > todayMilis + Globals.ONE_DAY_MILLIS && eventMillis < (todayMilis + (Globals.ONE_DAY_MILLIS * 2))) {
                            if (e.getEvent().equals("exit")) {
                                end = (eventMillis - todayMilis);
                                break;
                            }
                        }
                    }
                }
            }
            if (end > 0 && begin > 0) {
                // The result is a difference in milliseconds and is converted to hours at the
                // return.
                workh = end - begin;
            }

        } else {
            for (int i = 0; i < userEntries.size(); i++) {
                TEntry e = userEntries.get(i);
                long eventMillis = e.getTimeMillis();
                if (eventMillis > todayMilis && eventMillis < (todayMilis + Globals.ONE_DAY_MILLIS)) {
                    // The begin == -1 guard ignores a second enter before an exit, so the pair
                    // runs from the earlier enter.
                    if (e.getEvent().equals("enter") && begin == -1) {
                        begin = eventMillis;
                    }
                    // Closing the pair resets begin, so the next enter can open a new interval.
                    if (e.getEvent().equals("exit") && begin > 0) {
                        workh = workh + (eventMillis - begin);
                        begin = -1;
                    }
                }

            }
        }

        // Milliseconds to hours. For example, 28,800,000 / 3,600,000 = 8.0.
        return workh / (1000 * 60 * 60);
    }

}
