/*
 * Lists locations in a table and lets the user add a location from an ID and a name, delete the
 * selected one after confirmation, or open an edit window for it. Each change goes through
 * TLocations or DBUtils, and the table then gets a freshly fetched list from
 * TLocations.getLocations. The edit window's controller receives the selected location's id and
 * name only after its FXML has been loaded.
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
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class FXMLNewLocationController implements Initializable {

@FXML
private TextField loc_name;
@FXML
private TextField loc_id;

@FXML
private TableView <TLocation> locations_table;

/**
 * The list shown at startup. Later refreshes hand the table a new list and leave this field as it
 * was.
 */
private ObservableList<TLocation> loc_obs;

@FXML
private Button lb_save;

@FXML
private Label lb_name;

@FXML
private Label lb_add_new_location;

@Override 
public void initialize(URL url, ResourceBundle rb) {

lb_save.setText(LangTranslator.translate("Save"));
lb_name.setText(LangTranslator.translate("Name"));
lb_add_new_location.setText(LangTranslator.translate("Add_new_location"));

TablesFactory.createTableLocations(locations_table);
loc_obs = TLocations.getLocations();
locations_table.setItems(loc_obs);

}    

@FXML
private void saveLocation( ActionEvent event )
{

	// The ID is checked first, then the name. Either one being empty stops the save with a
	// warning, and nothing is written.
	if ( "".equals(loc_id.getText()) )
	{
		Alert alert = new Alert(Alert.AlertType.WARNING, LangTranslator.translate("Missing_location_ID"), ButtonType.OK);
		alert.show();
		return;
	}
	
	if ( "".equals(loc_name.getText()) )
	{
		Alert alert = new Alert(Alert.AlertType.WARNING, LangTranslator.translate("No_location_selected"), ButtonType.OK);
		alert.show();
		return;
}
// The table is refilled straight from getLocations, without the read call that follows a delete.
DBUtils.saveNewLocation(loc_id.getText(), loc_name.getText());
    locations_table.setItems(TLocations.getLocations());

}
@FXML
private void deleteLocation( ActionEvent event ) {

	TLocation location = locations_table.getSelectionModel().selectedItemProperty().getValue();
	
	if ( location == null )
	{
		Alert alert_select = new Alert(Alert.AlertType.WARNING, LangTranslator.translate("No_location_selected"), ButtonType.OK);
		alert_select.show();
		return;
	}
	
	Alert alert = new Alert(Alert.AlertType.CONFIRMATION, LangTranslator.translate("Location_delete"), ButtonType.OK, ButtonType.CANCEL);
	alert.setTitle(LangTranslator.translate("Location"));
	alert.showAndWait();
	// Only OK deletes, while Cancel or closing the dialog keeps the location. In every case the
	// list is re-read and the table refilled.
	if (alert.getResult() == ButtonType.OK ) 
	{
		TLocations.deleteLocation(location);
	}
		TLocations.read();
		locations_table.setItems(TLocations.getLocations());
}

@FXML
private void editLocation(ActionEvent event) {
	
     TLocation location = locations_table.getSelectionModel().selectedItemProperty().getValue();
 	
	if ( location == null )
	{
		Alert alert_select = new Alert(Alert.AlertType.WARNING, LangTranslator.translate("No_location_selected"), ButtonType.OK);
		alert_select.show();
		return;
	}
	 	
	 	try {
	 		FXMLLoader fxmlLoader = new FXMLLoader();
	 		// The FXML name carries Globals.LANG_MOD, so a layout for the current language is
	 		// picked. A load that throws IOException is logged and no window opens.
	 		fxmlLoader.setLocation(getClass().getResource("FXMLEditLocation"+Globals.LANG_MOD+".fxml"));
	 		Scene scene = new Scene(fxmlLoader.load(), 600, 400);
	 		Stage stage = new Stage();
	 		stage.setTitle(LangTranslator.translate("Edit_location"));
	 		stage.setScene(scene);
	 		stage.show();
	 		// The controller only exists after load, so the id and name are handed over once the
	 		// window is shown.
	 		FXMLEditLocationController locationInfo = fxmlLoader.getController();
	 		locationInfo.setId(location.getId());
	 		locationInfo.setName(location.getName());
	 	} catch (IOException e) {
	 		Logger logger = Logger.getLogger(getClass().getName());
	 		logger.log(Level.SEVERE, "Failed to create new Window.", e);
	 	}
     
}
}
