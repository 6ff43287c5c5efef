/*
 * Renames one department, a row in t_sub_locations. The opener calls setId with the parent
 * location id and setName with the current name. saveDepartment then updates the row through a
 * prepared statement, reloads TDepartments and closes the window.
 */
package com.soltera.app.desktop;

import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Alert;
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

		// The row is matched by the old department name under its location (id holds the parent),
		// so a department of the same name under another location keeps its name.
		String query = "UPDATE t_sub_locations SET name=? WHERE name=? AND parent=?";
		try (PreparedStatement stmt = Globals.connection.prepareStatement(query)) {
			stmt.setString(1, sub_loc_name.getText());
			stmt.setString(2, name);
			// id must be numeric text: parseInt throws NumberFormatException on null or non-digit
			// text, and the SQLException handler below does not catch that.
			stmt.setInt(3, Integer.parseInt(id));
			stmt.execute();
		} catch (SQLException ex) {
			// On an SQL error only a warning is shown; the reload and window close below still
			// run.
			Alert alert = new Alert(Alert.AlertType.WARNING, ex.getLocalizedMessage());
			alert.show();
		}
		TDepartments.read();
		((Node) (event.getSource())).getScene().getWindow().hide();
	}

	void setId(String id) {
		this.id = id;
	}

	void setName(String name) {
		this.name = name;
		// The field starts with the current name for editing, while the stored copy stays as the
		// WHERE key.
		sub_loc_name.setText(name);
	}

}
