/*
 * Renames one location in t_locations, keyed by its number column. The opener sets id and name
 * before showing the window. saveLocation writes the field's text, reloads TLocations and hides
 * the window that holds the clicked button.
 */
package com.soltera.app.desktop;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

public class FXMLEditLocationController implements Initializable {

	@FXML
	private TextField loc_name;

	private String id;
	private String name;

	@FXML
	private Button save_location;

	@FXML
	private Label new_name;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		save_location.setText(LangTranslator.translate("Save"));
		new_name.setText(LangTranslator.translate("New_name"));
	}

	@FXML
	private void saveLocation(ActionEvent event) {

		// Single quotes are doubled to keep the name inside the SQL literal, while id is appended
		// as the raw number value.
		String query = "UPDATE t_locations SET name='" + loc_name.getText().replace("'", "''") + "' WHERE number=" + id;
		DBUtils.send(query);
		TLocations.read();
		((Node) (event.getSource())).getScene().getWindow().hide();
	}

	public String getName() {
		// Returns the name passed to setName, not the edited text in the field.
		return name;
	}

	public void setName(String name) {
		loc_name.setText(name);
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

}
