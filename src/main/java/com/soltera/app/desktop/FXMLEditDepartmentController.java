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

public class FXMLEditDepartmentController implements Initializable {

	private String id;
	private String name;
	private String parent;
	@FXML
	private TextField sub_loc_name;

	@FXML
	private Button save_department;

	@FXML
	private Label new_name;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		new_name.setText(LangTranslator.translate("New_name"));
		save_department.setText(LangTranslator.translate("Save"));
	}

	@FXML
	private void saveDepartment(ActionEvent event) {

		// The row is matched by the old department name, not by id, so every row with that name is
		// renamed. Quotes are doubled in both values.
		String query = "UPDATE t_sub_locations SET name='" + sub_loc_name.getText().replace("'", "''") + "' WHERE name='"
				+ (name == null ? null : name.replace("'", "''")) + "';";

		DBUtils.send(query);
		// Reload the department cache before the window closes so other views see the new name.
		TDepartments.read();
		((Node) (event.getSource())).getScene().getWindow().hide();
	}

	void setId(String id) {
		this.id = id;
	}

	/**
	 * Keeps the current name for the WHERE clause and shows it for editing. The text field must
	 * already be injected.
	 */
	void setName(String name) {
		this.name = name;
		sub_loc_name.setText(name);
	}

}
