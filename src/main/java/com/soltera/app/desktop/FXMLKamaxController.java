/*
 * Imports a work-plan spreadsheet for one month. The user picks a start date and then a file. The
 * rows that ImportShifts.readdata returns are saved through DBUtils.saveWorkPlan, keyed by the
 * date's month number and year string. Only the month and year of the date are used. A missing
 * date or a cancelled dialog ends the import before any file is read.
 */
package com.soltera.app.desktop;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.time.LocalDate;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.stage.FileChooser;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;

public class FXMLKamaxController implements Initializable {
    @FXML private Button import_btn;
@FXML private DatePicker begin_date;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        import_btn.setText(LangTranslator.translate("Import"));
    }    

    @FXML
    private void importFile(ActionEvent event) {
        LocalDate start = begin_date.getValue();
        File file;
        
        // The date is checked before the dialog opens, so no file is requested without a month to
        // store it under.
        if (start == null) {
            Alert alert = new Alert(Alert.AlertType.WARNING, LangTranslator.translate("Missing_start_end_date"));
            alert.show();
            return;
        }
        
        try {
            file = chooseFile();
        } catch (FileNotFoundException ex) {
            return;
        }
        // dialog was cancelled
        if (file == null) {
            return;
        }
        
        System.out.println(""+start+" file "+file);
        
        // For the 15th of March in year Y, mnt is 3 and year is the text of Y. The day is ignored.
        int mnt = start.getMonthValue();
        String year=""+start.getYear();
        
        // If reading fails, the error is logged and shown, and nothing is saved for that month.
        try {
            List<UserWorkPlan> importedList = ImportShifts.readdata(file.toString());
            DBUtils.saveWorkPlan(importedList, mnt, year);
        } catch (IOException ex) {
            Logger.getLogger(FXMLKamaxController.class.getName()).log(Level.SEVERE, null, ex);
            Alert alert = new Alert(Alert.AlertType.WARNING, LangTranslator.translate("Occured_error"));
            alert.show();
            return;
        } catch (InvalidFormatException ex) {
            Logger.getLogger(FXMLKamaxController.class.getName()).log(Level.SEVERE, null, ex);
            Alert alert = new Alert(Alert.AlertType.WARNING, LangTranslator.translate("Occured_error"));
            alert.show();
            return;
        }
        
        // A WARNING-type alert is also used to report success.
        Alert alert = new Alert(Alert.AlertType.WARNING, LangTranslator.translate("File_is_imported"));
        alert.show();
        
    }
    
/**
 * Shows an open-file dialog owned by Globals.stage and returns the chosen file. FileChooser
 * returns null when the dialog is cancelled.
 */
public static File chooseFile() throws FileNotFoundException {
    
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Select Excel File");
        return fileChooser.showOpenDialog(Globals.stage);
    }
    
}
