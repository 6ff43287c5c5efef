/*
 * Exports clock entries (TEntry) in one of two forms: a flat CSV written by the static
 * exportEntries, or a copy of the XLS template TemplateForm76.xls filled as a monthly grid with
 * one row per employee and one column per day. The constructor scans the entries once to fix the
 * year and month, the highest day present and the distinct users, and those fields drive every
 * later export on the instance. The expected order is constructor, then selectOutputFile to copy
 * the template to the chosen path, then saveWorkingHours2Excel or saveShiftsExcel with that path.
 * Each save method reopens the path, fills sheet 0 and writes it back in place. Daily cell values
 * come from calculateHours (hours worked) or guessShift (matched shift number), and both look only
 * at events inside one 24-hour window per day.
 */
package com.soltera.app.desktop;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.ObservableList;
import javafx.scene.control.Alert;
import javafx.stage.FileChooser;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class ExportExcel  {

   /**
    * All entries given to the constructor; the save methods split them per user by comparing
    * getUser_id with TUser.getSap.
    */
   ArrayList<TEntry> entries;
   int currentShift = 1;
   /**
    * Highest day number found in the entries, never below 1; it sets how many day columns get
    * values, e.g. entries on days 3, 17 and 9 give 17.
    */
   private int lastDay;
   /**
    * Year and month are copied as strings from the first entry only; they stay empty when the list
    * is empty, and both save methods then show an error and stop.
    */
   private String year = "";
   private String month = "";
   /**
    * Set by selectOutputFile to the location of the template copy.
    */
   private Path outputFile;
   private final ArrayList hollidays;

   /**
    * Resolved against the process's working directory, so the template must sit in the directory
    * the application is started from.
    */
   private static final Path inputFile = FileSystems.getDefault().getPath("." + File.separatorChar + "TemplateForm76.xls");
   /**
    * Keyed by user id, so a user with many entries is stored once; a later put for the same id
    * replaces the value with a fresh lookup.
    */
   private HashMap<String, TUser> usersInEntry = new HashMap<>();
   /**
    * Filled from the values of usersInEntry, so employee rows follow HashMap iteration order, not
    * the order of the entries.
    */
   private ArrayList<TUser> usersForExport;

   

     /**
      * Writes each entry as one line "time,eventBG,user name,department" followed by the platform
      * line separator, with no quoting. Returns without writing when the dialog is cancelled; an
      * I/O error on one line is logged and the remaining lines are still attempted.
      */
     static void exportEntries(ObservableList<TEntry> entries_Obl) {
      try {
         FileChooser fileChooser = new FileChooser();
         fileChooser.setTitle("Save Excel File");
         File file = fileChooser.showSaveDialog(Globals.stage);
         if (file == null) {
            return;
         }
         // ".csv" is appended unless the typed name already ends with it.
         String forSave = file.getAbsolutePath() + (file.getName().endsWith(".csv") ? "" : ".csv");
         OutputStream fout = new FileOutputStream(forSave);
         OutputStream bout = new BufferedOutputStream(fout);
         // A CharsetEncoder from newEncoder reports unencodable input as an error rather than
         // replacing it, so such an entry surfaces as an IOException from write and is logged by
         // the inner catch.
         OutputStreamWriter outstream = new OutputStreamWriter(bout, Charset.forName("UTF-8").newEncoder());
         entries_Obl.forEach(e -> {
            try {
               outstream.write(e.getTime() + "," + e.getEventBG() + "," + e.getUser_name() + "," + e.getDepartment() + System.lineSeparator());
            } catch (IOException ex) {
               Logger.getLogger(ExportExcel.class.getName()).log(Level.SEVERE, null, ex);
            }
         });
         // Closing flushes the buffered bytes to the file; the success alert is shown only after
         // this returns.
         outstream.close();
         Alert alert = new Alert(Alert.AlertType.INFORMATION, LangTranslator.translate("File_saved"));
         alert.show();
      } catch (FileNotFoundException ex) {
         // A FileNotFoundException, e.g. for an unwritable location, gets the same logging and
         // generic error alert as any other IOException.
         Logger.getLogger(ExportExcel.class.getName()).log(Level.SEVERE, null, ex);
         Alert alert = new Alert(Alert.AlertType.INFORMATION, LangTranslator.translate("Occured_error"));
         alert.show();
      } catch (IOException ex) {
         Logger.getLogger(ExportExcel.class.getName()).log(Level.SEVERE, null, ex);
         Alert alert = new Alert(Alert.AlertType.INFORMATION, LangTranslator.translate("Occured_error"));
         alert.show();
      }
   }
   
    /**
     * Runs a single ordered pass: the map step records year and month from the first entry, then
     * each entry's day raises lastDay and registers its user. A non-numeric getDay makes
     * Integer.parseInt throw NumberFormatException out of the constructor.
     */
    public ExportExcel(ArrayList<TEntry> entries) {
        hollidays = new ArrayList<>();
        usersForExport = new ArrayList<>();
        this.entries = entries;
        lastDay = 1;
        // year is empty only until the first entry is seen, so later entries from another month or
        // year leave year and month unchanged.
        entries.stream().map((entry) -> {
            if(year.equals("")) {
                year = entry.getYear();
                month = entry.getMonth();
            }
            return entry;
        }).forEachOrdered((entry) -> {
            int day = Integer.parseInt(entry.getDay());
            if(day > lastDay) lastDay = day;
            // TUsers.getBySAP resolves the user from the entry's id; the map keeps one value per
            // id.
            usersInEntry.put(entry.getUser_id(), TUsers.getBySAP(entry.getUser_id()));
        });
        usersInEntry.forEach((e, u) -> {
            usersForExport.add(u);
        });
     }
    
    /**
     * Returns the chosen path with ".xls" appended, e.g. "march" becomes "march.xls", unless it
     * already ends with it, or null when the dialog is cancelled. A failed template copy is only
     * logged and the path is still returned.
     */
    public String selectOutputFile() {
        String forSave = null;
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save Excel File");
        File file = fileChooser.showSaveDialog(Globals.stage);
        if (file != null) {
            String ext = file.getName().endsWith(".xls") ? "" : ".xls";
            // outputFile and the returned forSave name the same file, one built from the parent
            // directory and the other from the absolute path.
            outputFile = FileSystems.getDefault().getPath(file.getParent() + File.separatorChar + file.getName() + ext);
            forSave = file.getAbsolutePath() + ext;
            try{
                // Overwrites any existing file of that name with the blank template, which the
                // save methods then open and fill.
                Files.copy(inputFile, outputFile, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ex){
                Logger.getLogger(ExportExcel.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return forSave;    
    }
    
   /**
    * Fills the template copy at excelFilePath with one row per user holding daily hours as
    * "HH:MM", the count of days with hours and their total. limit caps each day at 8 hours, breaks
    * is passed to calculateHours as no_breaks, minimal_breaks is passed on unchanged, and
    * showDepartment adds a location-and-department column. The same path is read first and then
    * overwritten.
    */
   public void saveWorkingHours2Excel(String excelFilePath, boolean limit, boolean showDepartment, boolean breaks, boolean minimal_breaks) {
       
     // Empty year or month means the constructor saw no entries.
     if(year.equals("") || month.equals("")){
         Alert alert = new Alert(Alert.AlertType.INFORMATION, LangTranslator.translate("Occured_error"));
         alert.show();
         return;
     }
     try{   
         FileInputStream inputStream = new FileInputStream(new File(excelFilePath));
         try {
            HSSFWorkbook workbook = ExcelUtils.constructWorkbook(inputStream);
            
            //Get first sheet from workbook
            Map<String, HSSFCellStyle> cStile = CellStyles.getStyles(workbook);
            Sheet sheet = workbook.getSheetAt(0);
            // Row 9 takes the day header and employees start at row 10; rowCount - 9 then numbers
            // them from 1.
            int rowCount = 8;
            Row row;
            Cell cell;
            int columnCount;
            int workDays;
            float hoursCount, saturday, sunday;
            double calc;
            String name;
            String month_s = month;
            // Pads a one-digit month so the date strings match the formatter, e.g. "3" becomes
            // "03"; a local copy is padded, so the month field keeps its original form.
            if(month_s.length() < 2) month_s = "0" + month_s;
            // The list is read by day number from index 1 to lastDay, so it must hold at least
            // lastDay + 1 elements, each an Integer because of the (int) cast.
            ArrayList days = DBUtils.getHollydays("" + year + "-" + month_s + "-1"); 
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
            String dat = year + "-" + month_s + "-01 00:00";
            // startDay is midnight on the first of the month; TimeUtils.convertMilis receives its
            // ISO-style toString text and returns firstDay, the base for every day's window.
            LocalDateTime startDay = LocalDateTime.parse(dat, formatter);
            long firstDay = TimeUtils.convertMilis(startDay.toString());
            
            String str;
            // Row 3 and its cells 0 and 11 must already exist in the template, since POI's getRow
            // and getCell return null for undefined ones and setCellValue would then throw.
            Row company = sheet.getRow(3);
            Cell cell_name = company.getCell(0);
            str = LangTranslator.translate("Company_name") + "     \" " + DBUtils.getCompany() + " \" ";
            cell_name.setCellValue(str);
            Row rowMonth = sheet.getRow(3);
            str = "О Т Ч Е Т Н А    Ф О Р М А" + "  " + "\n\t"  + " ЗА ЯВЯВАНЕТО/НЕЯВЯВАНЕТО НА РАБОТА ЗА МЕСЕЦ " + month + ". " + year + ". г.";
            Cell cellm = rowMonth.getCell(11);
            cellm.setCellValue(str);
            //Изписва дните
            rowCount++;
            Row rowDays = sheet.createRow(rowCount);
            cell = rowDays.createCell(0);
            cell.setCellStyle(cStile.get("normal_cell_style"));
            cell = rowDays.createCell(1);
            cell.setCellStyle(cStile.get("normal_cell_style"));
            
            // Day i goes in column i + 1 because columns 0 and 1 hold the row number and the name.
            for(int i =1; i <lastDay+1; i++) {
                cell = rowDays.createCell(i+1);
                int day = ((int)days.get(i));
                // Values 1 and 7 from the list get a label from Globals.dayOfTheWeek at index day
                // - 1 and the bold style; every other day stays unlabelled.
                if(day == 1 || day == 7){ 
                    cell.setCellValue(Globals.dayOfTheWeek[day-1]);
                    cell.setCellStyle(cStile.get("bold_cell_style"));
                } else {
                    cell.setCellStyle(cStile.get("normal_cell_style"));
                }
            }
            // Header cells after the last day, up to column 48, get the normal style and no value.
            for(int i = lastDay+2; i < 49; i++) {
                cell = rowDays.createCell(i);
                cell.setCellStyle(cStile.get("normal_cell_style"));
            }
            
            //Write employees for exports usersForExport for all users for employess with TW_events
            for(TUser user : usersForExport) {
                workDays = 0;
                saturday = 0;
                sunday = 0;
                hoursCount = 0;
                //Write employee
                rowCount++;
                row = sheet.createRow(rowCount);
                row.setHeight(((short) 255));
                columnCount = 0;
                cell = row.createCell(columnCount);
                cell.setCellStyle(cStile.get("normal_cell_style"));
                cell.setCellValue(rowCount - 9);
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellStyle(cStile.get("normal_cell_style"));
                name = user.getName();
                cell.setCellValue(name);
                //Извлича записите на потребителя за този месец
                ArrayList<TEntry> userEntries = new ArrayList<>();   
                // Keeps the user's entries in their original order, which calculateHours depends
                // on when it takes the first enter and the first next-day exit.
                entries.stream().filter((entry) -> (entry.getUser_id().equals(user.getSap()))).forEachOrdered((entry) -> {
                    userEntries.add(entry);
                });

                //Пълни дните за съответния потребител
                for (int i = 1; i < lastDay+1; i++) {
                    columnCount++;
                    cell = row.createCell(columnCount);
                    cell.setCellStyle(cStile.get("normal_cell_style"));
                    startDay.plusDays(i);
                    //Взима записите за този ден
                    long todayMilis = firstDay + (i-1) * Globals.ONE_DAY_MILLIS;
                    calc = calculateHours(userEntries, todayMilis, breaks, minimal_breaks);
                    // Applied before styling and summing, so a capped day adds exactly 8 to
                    // hoursCount.
                    if(limit && (calc > 8)) calc = 8;
                    // A day with no computed hours stays blank and does not count toward workDays.
                    if (calc == 0) {
                        cell.setCellValue(" ");
                    } else {
                        workDays++;
                        // Only values strictly between 6 and 10 keep the normal style; e.g. 5.5 or
                        // 10.0 turn orange, 8.0 stays normal.
                        if ((calc <10 && calc > 6) || calc == 0) cell.setCellStyle(cStile.get("normal_cell_style"));
                        else {
                            cell.setCellStyle(cStile.get("orange_cell_style"));
                        }
                        hoursCount += calc;
                        // The "%.1f" text is replaced on the next lines by an hours:minutes form,
                        // e.g. 7.75 gives hour 7 and round(0.75 * 60) = 45, so "07:45".
                        cell.setCellValue(String.format("%.1f", calc));
                        int hour = (int) calc;
                        long minutes = Math.round( (calc - hour) * 60);
                        cell.setCellValue(String.format("%02d:%02d",hour, minutes ));
                    }
                }
                // Adds 31 - lastDay blank cells so the day block always spans 31 columns and the
                // summaries land in fixed columns: workDays in 33 and hours in 34; e.g. lastDay 28
                // adds 3.
                for (int i = lastDay; i <31; i++) {
                    columnCount++;
                    cell = row.createCell(columnCount);
                    cell.setCellStyle(cStile.get("normal_cell_style"));
                    cell.setCellValue(" ");
                }
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellStyle(cStile.get("normal_cell_style"));
                cell.setCellValue(workDays);

                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellStyle(cStile.get("normal_cell_style"));
                cell.setCellValue(hoursCount);

                //Remaining summary columns
                columnCount++;
                // Columns 35 to 45 follow in order: five styled empty cells, three blanks,
                // saturday in 43, sunday in 44 and a final blank in 45.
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

                // With showDepartment the location and department go in column 46, right after the
                // summaries.
                if(showDepartment) {
                    columnCount++;
                    cell = row.createCell(columnCount);
                    cell.setCellStyle(cStile.get("normal_cell_style"));
                    cell.setCellValue(user.getLocation() + " " + user.getDepartment());
                    
                }
            }
           // The input stream is closed before the same path is reopened for writing.
           inputStream.close();
           try {
               // Writing over excelFilePath replaces the template copy with the filled workbook.
               FileOutputStream outputStream = new FileOutputStream(excelFilePath);
               Throwable e = null;
               try {
                   workbook.write(outputStream);
                   outputStream.close();
                   workbook.close();
                   Alert alert = new Alert(Alert.AlertType.INFORMATION, LangTranslator.translate("File_saved"));
                   alert.show();

               } catch (Throwable e1) {
                   // Any failure is remembered and rethrown; the finally block then closes the
                   // stream again and attaches a failure of that close as a suppressed exception,
                   // so an IOException reaches the outer catch.
                   e = e1;
                   throw e1;
               } finally {
                   if (outputStream != null) {
                      if (e != null) {
                         try {
                            outputStream.close();
                         } catch (Throwable e1) {
                             e.addSuppressed(e1);
                         }
                      } else  {
                          // On success the stream was already closed in the try; under the
                          // Closeable contract a second close on a closed stream has no effect.
                          outputStream.close();
                      }
                   }

               }
           } catch (FileNotFoundException ex) {
               // Failing to open the output file is logged without an alert.
               Logger.getLogger(ExportExcel.class.getName()).log(Level.SEVERE, null, ex);
           }
       } catch (EncryptedDocumentException | IOException ex) {
           // EncryptedDocumentException from POI and I/O errors while reading or writing are only
           // logged.
           Logger.getLogger(ExportExcel.class.getName()).log(Level.SEVERE, null, ex);
         }
     } catch (FileNotFoundException ex) {
           // Reached when excelFilePath cannot be opened for reading, e.g. when the template copy
           // was not made; logged only.
           Logger.getLogger(ExportExcel.class.getName()).log(Level.SEVERE, null, ex);
     }
   }

   /**
    *
    * @param userEntries
    * @param todayMilis
    * @return working hours for TW entries for users
    */
   private double calculateHours(ArrayList<TEntry> userEntries, long todayMilis, boolean no_breaks, boolean minimal_breaks) {
      double workh = 0;
      long begin = -1, end = -1, first_enter = -1, last_exit = -1;
      // With no_breaks false the result is the span from the first enter to the last exit, breaks
      // included; with true each enter-exit pair is summed, so breaks are left out.
      if(!no_breaks) {
         for (int i = 0; i < userEntries.size(); i++) {
            TEntry e = userEntries.get(i);
            long eventMillis = e.getTimeMillis();
            if ((eventMillis > todayMilis)  && (eventMillis < (todayMilis + Globals.ONE_DAY_MILLIS)) && e.getEvent().equals("enter")) {
               // begin is kept relative to the day start, so it is positive whenever an enter was
               // found and the begin > 0 test below holds.
               begin = eventMillis - todayMilis;
               break;
            }
           
         }
         if (begin > 0) {
            for (int i = 0; i < userEntries.size(); i++) {
                TEntry e = userEntries.get(i);
                long eventMillis = e.getTimeMillis();
                
                if((eventMillis > todayMilis) && (eventMillis < (todayMilis + Globals.ONE_DAY_MILLIS))){
                    // The loop does not break, so the last exit after begin wins; e.g. enter
                    // 08:00, exit 12:00, enter 12:30, exit 17:00 gives begin 8 h, end 17 h and 9
                    // hours.
                    if((eventMillis>begin + todayMilis) && e.getEvent().equals("exit")){
                        end = eventMillis - todayMilis;
                    }
                }
            }
            //No exit on the same day: the first exit of the following day ends it
            if(end == -1 ) {
                // The next-day window runs from one to two days after todayMilis, so end exceeds
                // one day; e.g. enter 22:00 and exit 06:00 next morning gives end 30 h and 8
                // hours.
                for (int i = 0; i < userEntries.size(); i++) {
                    TEntry e = userEntries.get(i);
                    long eventMillis = e.getTimeMillis();
                    if((eventMillis > (todayMilis + Globals.ONE_DAY_MILLIS)) && (eventMillis < (todayMilis + (Globals.ONE_DAY_MILLIS*2))) && e.getEvent().equals("exit")){
                        end = eventMillis - todayMilis;
                        break;
                    }
                    
                }
            }
         }
         // With an enter but no exit in either window, workh stays 0.
         if ((end > 0) && (begin > 0)) {
             workh = end - begin;
         }
      } else {
          // Times here are absolute millis. An enter opens an interval only when none is open, an
          // exit closes it and adds its length, and an exit with no open interval only updates
          // last_exit. The four events of the example above give 4 + 4.5 = 8.5 hours, and an
          // interval still open at midnight adds nothing.
          for (int i = 0; i < userEntries.size(); i++) {
                TEntry e = userEntries.get(i);
                long eventMillis = e.getTimeMillis();
                if((eventMillis >todayMilis) && (eventMillis < (todayMilis + Globals.ONE_DAY_MILLIS))) {
                        if(e.getEvent().equals("enter")) {
                            // first_enter and last_exit are set only in this branch; in the other
                            // branch both stay -1, so filo below is 0.
                            if(first_enter == -1) first_enter = eventMillis;
                            if(begin == -1) begin = eventMillis;
                        }
                        if(e.getEvent().equals("exit")){
                            last_exit = eventMillis;
                            if(begin>0) {
                                workh += eventMillis - begin;
                                begin = -1;
                            }
                        }
                }
          }
      }
      
      // correction stays 0.0, so the result is workh alone; with minimal_breaks the matched
      // shift's rest time is only printed next to the span and rest totals.
      double correction = 0.0;
      double filo = last_exit - first_enter;
      double rests = filo - workh;
      if(minimal_breaks){
          Shift s = readShift(userEntries, todayMilis);
          if(s != null) {
              System.out.println("hours:"+ filo + " rests:" + rests+ " shift:" + s.getRest_time());
          }
      }
      
      return (workh-correction) / (1000 * 60 * 60);
   }
    
       /**
        * Builds the same grid and column layout as saveWorkingHours2Excel, but each day cell holds
        * the result of guessShift and no department column is added.
        */
       void saveShiftsExcel(String excelFilePath) {
     
     if(year.equals("") || month.equals("")){
         Alert alert = new Alert(Alert.AlertType.INFORMATION, LangTranslator.translate("Occured_error"));
         alert.show();
         return;
     }
     try{   
         FileInputStream inputStream = new FileInputStream(new File(excelFilePath));
         try {
            HSSFWorkbook workbook = ExcelUtils.constructWorkbook(inputStream);
            
            //Get first sheet from workbook
            Map<String, HSSFCellStyle> cStile = CellStyles.getStyles(workbook);
            Sheet sheet = workbook.getSheetAt(0);
            int rowCount = 8;
            Row row;
            Cell cell;
            int columnCount;
            int workDays;
            float hoursCount, saturday, sunday;
            String name;
            // getHollydays receives the month before padding.
            ArrayList days = DBUtils.getHollydays("" + year + "-" + month + "-1"); 
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
            // Here the month field itself is padded, so "3" becomes "03" for this and every later
            // call on the object.
            if(month.length() < 2) month = "0" + month;
            String dat = year + "-" + month + "-01 00:00";
            LocalDateTime startDay = LocalDateTime.parse(dat, formatter);
            long firstDay = TimeUtils.convertMilis(startDay.toString());
            ArrayList<TEntry> userEntries;
            
            String str;
            Row company = sheet.getRow(3);
            Cell cell_name = company.getCell(0);
            str = LangTranslator.translate("Company_name") + "     \" " + DBUtils.getCompany() + " \"  АД";
            cell_name.setCellValue(str);
            Row rowMonth = sheet.getRow(3);
            str = "О Т Ч Е Т Н А    Ф О Р М А" + "  " + "\n\t"  + " ЗА РАБОТНИТЕ СМЕНИ ЗА МЕСЕЦ " + month + ". " + year + ". г.";
            Cell cellm = rowMonth.getCell(11);
            cellm.setCellValue(str);
            //Изписва дните
            rowCount++;
            Row rowDays = sheet.createRow(rowCount);
            cell = rowDays.createCell(0);
            cell.setCellStyle(cStile.get("normal_cell_style"));
            cell = rowDays.createCell(1);
            cell.setCellStyle(cStile.get("normal_cell_style"));
            
            for(int i =1; i <lastDay+1; i++) {
                cell = rowDays.createCell(i+1);
                int day = ((int)days.get(i));
                if(day == 1 || day == 7){ 
                    cell.setCellValue(Globals.dayOfTheWeek[day-1]);
                    cell.setCellStyle(cStile.get("bold_cell_style"));
                } else {
                    cell.setCellStyle(cStile.get("normal_cell_style"));
                }
            }
            for(int i = lastDay+2; i < 49; i++) {
                cell = rowDays.createCell(i);
                cell.setCellStyle(cStile.get("normal_cell_style"));
            }
            
            //Write employees for exports usersForExport for all users for employess with TW_events
            for(TUser user : usersForExport) {
                workDays = 0;
                saturday = 0;
                sunday = 0;
                hoursCount = 0;
                //Write employee
                rowCount++;
                row = sheet.createRow(rowCount);
                row.setHeight(((short) 255));
                columnCount = 0;
                cell = row.createCell(columnCount);
                cell.setCellStyle(cStile.get("normal_cell_style"));
                cell.setCellValue(rowCount - 9);
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellStyle(cStile.get("normal_cell_style"));
                name = user.getName();
                cell.setCellValue(name);
                //Извлича записите на потребителя за този месец
                userEntries = new ArrayList<>();   
                for(TEntry entry : entries) {
                    if(entry.getUser_id().equals(user.getSap())) {
                        userEntries.add(entry);
                    }
                }
                //Пълни дните за съответния потребител
                for (int i = 1; i < lastDay+1; i++) {
                    columnCount++;
                    cell = row.createCell(columnCount);
                    cell.setCellStyle(cStile.get("normal_cell_style"));
                    startDay.plusDays(i);
                    //Взима записите за този ден
                    long todayMilis = firstDay + (i-1) * Globals.ONE_DAY_MILLIS;
                    // guessShift returns "" for a day with no events, a shift number, or "?"; any
                    // non-empty result, "?" included, counts as a work day.
                    String shift = guessShift(userEntries, todayMilis);
                    if (!shift.equals("")) {
                        workDays++;
                    }
                    cell.setCellValue(shift);
                }
                for (int i = lastDay; i <31; i++) {
                    columnCount++;
                    cell = row.createCell(columnCount);
                    cell.setCellStyle(cStile.get("normal_cell_style"));
                    cell.setCellValue(" ");
                }
                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellStyle(cStile.get("normal_cell_style"));
                cell.setCellValue(workDays);

                columnCount++;
                cell = row.createCell(columnCount);
                cell.setCellStyle(cStile.get("normal_cell_style"));
                cell.setCellValue(hoursCount);

                //Remaining summary columns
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
            }
           inputStream.close();
           try {
               FileOutputStream outputStream = new FileOutputStream(excelFilePath);
               Throwable e = null;
               try {
                   workbook.write(outputStream);
                   outputStream.close();
                   workbook.close();
                   Alert alert = new Alert(Alert.AlertType.INFORMATION, LangTranslator.translate("File_saved"));
                   alert.show();

               } catch (Throwable e1) {
                   e = e1;
                   throw e1;
               } finally {
                   if (outputStream != null) {
                      if (e != null) {
                         try {
                            outputStream.close();
                         } catch (Throwable e1) {
                             e.addSuppressed(e1);
                         }
                      } else  {
                          outputStream.close();
                      }
                   }

               }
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
    *
    * @param userEntries
    * @param todayMilis
    * @return calculated shift for user.
    */
    private String guessShift(ArrayList<TEntry> userEntries, long todayMilis) {
        // Collects the day's events using the same open window as calculateHours.
        ArrayList<TEntry> list = new ArrayList<>();
        userEntries.forEach(e1 -> {
            if(e1.getTimeMillis() > todayMilis && e1.getTimeMillis() <todayMilis + Globals.ONE_DAY_MILLIS )
            {
                list.add(e1);
            }
        });
        // The empty string marks a day without activity, distinct from the "?" returned below for
        // activity that matches no shift.
        if(list.isEmpty())return "";
        String begin = "";
        String end = "";            
        // Loads the shift definitions into the shared Globals.shifts on first use.
        if(Globals.shifts.size()==0) ConfigLoader.readShifts(); 
        // Shifts are tried in list order and the first one whose enter and exit both match wins.
        // begin and end restart as different placeholder strings for each shift, so they cannot
        // compare equal before a match.
        for(Shift s : Globals.shifts) {
            begin = "b";
            end = "e";
            for(TEntry e : list) {

                // An enter matches when its offset from the day's midnight is within 1,800,000 ms
                // (30 minutes) of the shift start; e.g. a start of 21,600,000 (06:00) accepts
                // enters around 05:30 to 06:30.
                if(e.getEvent().equals("enter") && TimeUtils.is_in_interval(e.getTimeMillis()-todayMilis, s.getStart_milis() - 1800000, s.getStart_milis() + 1800000)) {
                    begin = ""+s.getNumber();
                    // A start later than the end marks a shift crossing midnight; its exit falls
                    // outside this day's list, so a matching enter alone completes the match.
                    if(s.getStart_milis() > s.getEnd_milis()){
                        end = begin;
                        System.out.println("night");
                    }

                }
                // Exits are matched the same way against the shift end.
                if(e.getEvent().equals("exit") && TimeUtils.is_in_interval(e.getTimeMillis()-todayMilis, s.getEnd_milis() -1800000, s.getEnd_milis() + 1800000)) {
                    end = ""+s.getNumber();

                }
                // Tested after every entry, so the enter and the exit may match in either order
                // within the list.
                if(begin.equals(end)) return begin;
            }

        }
        // "?" means the day had events but no shift matched.
        return "?";
  }
    /**
     * Uses the same matching as guessShift but returns the matched Shift itself, or null when the
     * day has no events or no shift matches; calculateHours uses it to read the rest time.
     */
    private Shift readShift(ArrayList<TEntry> userEntries, long todayMilis) {
        ArrayList<TEntry> list = new ArrayList<>();
        userEntries.forEach(e1 -> {
            if(e1.getTimeMillis()>todayMilis && e1.getTimeMillis() <todayMilis + Globals.ONE_DAY_MILLIS )
            {
                list.add(e1);
            }
        });
        if(list.isEmpty())return null;
        String begin = "";
        String end = "";            
        if(Globals.shifts.size()==0) ConfigLoader.readShifts(); 
        for(Shift s : Globals.shifts) {
            begin = "b";
            end = "e";
            for(TEntry e : list) {
                if(e.getEvent().equals("enter") && TimeUtils.is_in_interval(e.getTimeMillis()-todayMilis, s.getStart_milis() - 1800000, s.getStart_milis() + 1800000)) {
                    begin = ""+s.getNumber();
                    if(s.getStart_milis() > s.getEnd_milis()){
                        end = begin;
                        System.out.println("night");
                   }
                }
                if(e.getEvent().equals("exit") && TimeUtils.is_in_interval(e.getTimeMillis()-todayMilis, s.getEnd_milis() -1800000, s.getEnd_milis() + 1800000)) {
                    end = ""+s.getNumber();
                }
                if(begin.equals(end)) return s;
            }
        }
        return null;
   }

}
