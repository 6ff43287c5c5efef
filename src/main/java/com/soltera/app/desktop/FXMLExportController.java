/*
 * Collects export options from a form and passes them to Exporter. The user picks a location, an
 * optional department, a start date and a report type, and sets three check boxes that are passed
 * on as flags. Choosing a location fills the department list with the children of that location's
 * parent. initialize sets the default start date and the location items, and export reads both.
 */
package com.soltera.app.desktop;

import java.net.URL;
import java.time.LocalDate;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;

public class FXMLExportController implements Initializable {

    @FXML private ChoiceBox location;
    @FXML private ChoiceBox department;
    @FXML private DatePicker begin;
    
    @FXML
    private RadioButton f76;
    @FXML
    private ToggleGroup radiob;
    @FXML
    private RadioButton fsh;
    @FXML
    private RadioButton f768;
    @FXML
    private RadioButton ferr;
    @FXML
    private CheckBox depart;
    @FXML
    private CheckBox breaks;
    @FXML
    private Label lb_location;
    @FXML
    private Label lb_department;
    @FXML
    private Button btn_export;
    @FXML
    private Label lb_begin;
    
    @FXML
    private CheckBox min_breaks;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    
        lb_location.setText(LangTranslator.translate("Location"));
        lb_department.setText(LangTranslator.translate("Department"));
        btn_export.setText(LangTranslator.translate("Export"));
        lb_begin.setText(LangTranslator.translate("Start_date"));
        depart.setText(LangTranslator.translate("Include_department"));
        breaks.setText(LangTranslator.translate("Exclude_breaks"));
        f76.setText(LangTranslator.translate("Form76"));
        fsh.setText(LangTranslator.translate("Shifts"));
        f768.setText(LangTranslator.translate("Form76_limited"));
        ferr.setText(LangTranslator.translate("Deviations"));
        min_breaks.setText(LangTranslator.translate("Minimal_gaps"));
        
        // Departments are refreshed only for a non-null selection, so clearing the location leaves
        // the previous department items in place.
        location.setItems(TLocations.getObservableList());
        location.getSelectionModel().selectedItemProperty().addListener(
          (ChangeListener) (observable, oldSelection, newSelection) -> {
            if (newSelection != null) {
                String locationName = (String) location.getSelectionModel().getSelectedItem();
                String parent = TLocations.getParent(locationName);
                department.setItems(TDepartments.getChildren(parent));
            }
        });
        
        // Defaults the start date to the first day of the current month: any day in month M of
        // year Y gives Y-M-01.
        begin.setValue(LocalDate.of(LocalDate.now().getYear(), LocalDate.now().getMonth(), 1));
    }    

    @FXML
    private void export(ActionEvent event) {
        // dep stays the empty string when no department is selected and is passed on that way.
        String dep = "", loc = "";
        // start is not checked here and is null if the user has cleared the picker.
        LocalDate start = begin.getValue();
        
        // A location is required and the export stops after a warning without one. The department
        // is optional.
        if (location.getSelectionModel().getSelectedIndex() == -1) {
            Alert alert = new Alert(Alert.AlertType.WARNING, LangTranslator.translate("No_location_selected"));
            alert.show();
            return;
        }
        
        if (department.getSelectionModel().getSelectedIndex() > -1) {
            dep = (String) department.getSelectionModel().getSelectedItem();
        }
        loc = (String) location.getSelectionModel().getSelectedItem();
        
        // The two form variants share excelExport and differ only in the fourth argument: false
        // for f76 and true for f768. Each report type is tested in its own if, so the radio button
        // that is selected decides which call runs.
        if (f76.isSelected()) {
            Exporter.excelExport(loc, dep, start, false, depart.isSelected(), breaks.isSelected(), min_breaks.isSelected());
        }
        
        if (f768.isSelected()) {
            Exporter.excelExport(loc, dep, start, true, depart.isSelected(), breaks.isSelected(), min_breaks.isSelected());
        }
        
        // The shifts export takes no check-box flags.
        if (fsh.isSelected()) {
            Exporter.excelShiftsExport(loc, dep, start);
        }
        
        if (ferr.isSelected()) {
        }
        
    }
    
}
