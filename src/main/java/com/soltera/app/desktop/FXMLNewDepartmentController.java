/*
 * Manages the departments under a location. A combo box of locations, filled from TLocations,
 * drives a table that shows the chosen location's departments. Buttons save a new department,
 * delete the selected one after confirmation, or open an edit window for it. Each location name is
 * turned into a parent key with TLocations.getParent, and departments are saved and listed under
 * that key. After a save or an opened edit window, the location selection is cleared.
 */
package com.soltera.app.desktop;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class FXMLNewDepartmentController implements Initializable {

@FXML
private TextField sub_loc_name;

@FXML
private ComboBox location;

@FXML
private TableView <TDepartment> departments_table;

/**
 * Holds the departments of the last selected location and is replaced on every new selection.
 */
private ObservableList<TDepartment> d_list;

@FXML
private Button btn_save;

@FXML
private Label lb_new_department_name;

@FXML
private Label lb_location;

@FXML
private Label lb_add_department;

@Override 
public void initialize(URL url, ResourceBundle rb) {

	btn_save.setText(LangTranslator.translate("Save"));
	lb_new_department_name.setText(LangTranslator.translate("New_department_name"));
	lb_location.setText(LangTranslator.translate("Location"));
	lb_add_department.setText(LangTranslator.translate("Add_department"));

	// Locations must be read before the combo box takes its list from TLocations.
	TLocations.read();

	TablesFactory.createTableDepartments(departments_table);
	
	location.setItems(TLocations.getObservableList());
	
	// Show the departments of the selected location
	location.getSelectionModel().selectedItemProperty().addListener((obs, oldSelection, newSelection) -> {     
            // Clearing the selection elsewhere fires this listener with null. That case is
            // skipped, so the table keeps its rows.
            if (newSelection != null) {
				String locationName = (String) location.getSelectionModel().getSelectedItem();
				String parent = TLocations.getParent(locationName);
				d_list = TDepartments.getChildrenTable(parent);
				departments_table.setItems(d_list);
			}
        });	
  }    

@FXML
private void saveDepartment(ActionEvent event) {

	String name = sub_loc_name.getText();
	String locationName = (String) location.getSelectionModel().getSelectedItem();
	String parent = TLocations.getParent(locationName);
	
	// A null parent is treated as no location chosen. It is checked before the name, so when both
	// are missing only the location warning shows.
	if ( parent == null ) {
		Alert alert = new Alert(Alert.AlertType.WARNING, LangTranslator.translate("No_location_selected"), ButtonType.OK);
		alert.show();
		return;
	}
	
	if ( name.equals("") ) {
		Alert alert = new Alert(Alert.AlertType.WARNING, LangTranslator.translate("No_name_entered"), ButtonType.OK);
		alert.show();
		return;
	}
	
	DBUtils.saveNewDepartment(name, parent);
	
	// Locations are re-read and the form is reset so another department can be entered. The table
	// itself is not reloaded here.
	TLocations.read();
	location.getSelectionModel().clearSelection(); 
	sub_loc_name.setText("");
}

@FXML 
private void deleteDepartment(ActionEvent event)
{
TDepartment department = departments_table.getSelectionModel().selectedItemProperty().getValue();

		if ( department == null )
		{
		Alert alert_select = new Alert(Alert.AlertType.WARNING, LangTranslator.translate("Missing_department"), ButtonType.OK);
		alert_select.show();
		return;
		}
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION, LangTranslator.translate("Department_will_be_deleted"), ButtonType.OK, ButtonType.CANCEL);
		alert.setTitle(LangTranslator.translate("Delete_department"));
		alert.showAndWait();
		// Cancel or closing the dialog skips the delete, but the table is reloaded from the
		// department's parent either way.
		if (alert.getResult() == ButtonType.OK )
		{
			TDepartments.deleteDepartment(department);
		}
		departments_table.setItems(TDepartments.getChildrenTable(department.getParent()));
}

@FXML
	private void editDepartment(ActionEvent event) {
		TDepartment department = departments_table.getSelectionModel().selectedItemProperty().getValue();
		if ( department == null )
		{
		Alert alert_select = new Alert(Alert.AlertType.WARNING, LangTranslator.translate("Missing_department"), ButtonType.OK);
		alert_select.show();
		return;
		}
		try {
			FXMLLoader fxmlLoader = new FXMLLoader();
			fxmlLoader.setLocation(getClass().getResource("FXMLEditDepartment"+Globals.LANG_MOD+".fxml"));
			Scene scene = new Scene(fxmlLoader.load(), 600, 400);
			Stage stage = new Stage();
			stage.setTitle(LangTranslator.translate("Edit_department"));
			stage.setScene(scene);
			stage.show();
			// The controller exists only after load(), so the location (getId gives the parent) and
			// the name are passed in after the window is built.
			FXMLEditDepartmentController departmentInfo = fxmlLoader.getController();
	departmentInfo.setId(department.getId());
	departmentInfo.setName(department.getName());
	// The reset only happens once the window and its controller are set up; after an IOException
	// the selection stays.
	location.getSelectionModel().clearSelection(); 

		} catch (IOException e) {
			Logger logger = Logger.getLogger(getClass().getName());
			logger.log(Level.SEVERE, "Failed to create new Window.", e);
		}
	
	
 	}
}
