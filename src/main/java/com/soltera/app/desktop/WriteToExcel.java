/*
 * Builds an .xls workbook in memory with Apache POI HSSF and writes it to a file the user picks.
 * WriteEntriesToExcel adds an "Entries" sheet to the instance's workbook, and saveFile serializes
 * that same workbook, so entries must be written before saving. POI rejects a second sheet with an
 * existing name, so each instance can take one entries export.
 */
package com.soltera.app.desktop;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.ObservableList;
import javafx.scene.control.Alert;
import javafx.stage.FileChooser;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class WriteToExcel {

    /**
     * One workbook per instance, created when the object is built and shared by the fill and save
     * methods.
     */
    HSSFWorkbook wb = new HSSFWorkbook();

    static void exportEntries(ObservableList<String> lines) {
        OutputStreamWriter outstream = null;
    }

    public void WriteEntriesToExcel(ObservableList<TEntry> entries_Obl) {
        // If the style map has no "normal_cell_style" key, cs is null and setFont below throws
        // NullPointerException.
        Map<String, HSSFCellStyle> cStile = CellStyles.getStyles(wb);
        Sheet sheet = wb.createSheet("Entries");
        Row row;
        Cell c;

        CellStyle cs = cStile.get("normal_cell_style");

        // The font is set on the shared style object, so every cell using that style in this
        // workbook shows 10-point Arial.
        HSSFFont font = wb.createFont();
        font.setFontHeightInPoints((short) 10);
        font.setFontName("Arial");
        cs.setFont(font);

        for (int i = 0; i < entries_Obl.size(); i++) {
            // Each entry gets one row, starting at row 0, with no header row.
            row = sheet.createRow(i);
            sheet.autoSizeColumn(i);
            int c_num = 0;

            // The columns are fixed: 0 user id, 1 name, 2 time, 3 translated event, 4 device name,
            // 5 device location, 6 department.
            c = row.createCell(c_num++);
            // The user id is parsed so the cell holds a number. Non-numeric text throws
            // NumberFormatException, which stops the export with the earlier rows already created.
            c.setCellValue(Integer.parseInt(entries_Obl.get(i).getUser_id()));
            c.setCellStyle(cs);

            c = row.createCell(c_num++);
            c.setCellValue(entries_Obl.get(i).getUser_name());
            c.setCellStyle(cs);

            c = row.createCell(c_num++);
            c.setCellValue(entries_Obl.get(i).getTime());
            c.setCellStyle(cs);

            c = row.createCell(c_num++);
            c.setCellValue(LangTranslator.translate(entries_Obl.get(i).getEvent()));
            c.setCellStyle(cs);

            c = row.createCell(c_num++);
            c.setCellValue(entries_Obl.get(i).getDevice_name());
            c.setCellStyle(cs);

            c = row.createCell(c_num++);
            c.setCellValue(entries_Obl.get(i).getDevice_location());
            c.setCellStyle(cs);

            c = row.createCell(c_num++);
            c.setCellStyle(cs);
            c.setCellValue(entries_Obl.get(i).getDepartment());

        }
    }

    public void saveFile() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save Excel File");
        File file = fileChooser.showSaveDialog(Globals.stage);
        // Cancelling the dialog returns null, and nothing is written.
        if (file == null) {
            return;
        }
        // ".xls" is appended unless the chosen name already ends with it. HSSF writes the binary
        // .xls format that matches this extension.
        String forSave = file.getAbsolutePath() + (file.getName().endsWith(".xls") ? "" : ".xls");

        // The stream is closed by try-with-resources. Write failures are logged and shown.
        try (OutputStream fileOut = new FileOutputStream(forSave)) {
            // The whole workbook is written, including every sheet added before this call. The
            // extension check is case-sensitive, so "report.XLS" is saved as "report.XLS.xls".
            wb.write(fileOut);
            Alert alert = new Alert(Alert.AlertType.INFORMATION, LangTranslator.translate("File_saved"));
            alert.show();
        } catch (FileNotFoundException ex) {
            Logger.getLogger(WriteToExcel.class.getName()).log(Level.SEVERE, null, ex);
            Alert alert = new Alert(Alert.AlertType.WARNING, LangTranslator.translate("Occured_error"));
            alert.show();
        } catch (IOException ex) {
            Logger.getLogger(WriteToExcel.class.getName()).log(Level.SEVERE, null, ex);
            Alert alert = new Alert(Alert.AlertType.WARNING, LangTranslator.translate("Occured_error"));
            alert.show();
        }
    }

    /**
     * Package-private, so only classes in this package create exporters, each with its own empty
     * workbook.
     */
    WriteToExcel() {
    }

    public void saveExcel() {
        FileChooser fileChooser = new FileChooser();

        fileChooser.setTitle("Save Excel File");
        fileChooser.showSaveDialog(Globals.stage);
    }

    public void editFile(String excelFilePath) {
    }

    public void userShifts2Excel(ArrayList<ShiftsLine> usersShifts) {

    }

}
