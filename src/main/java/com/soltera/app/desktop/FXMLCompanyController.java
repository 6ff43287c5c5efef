/*
 * Edits the single company name: initialize loads it from DBUtils.getCompany into the field and
 * translates the button and label, and saveCompany writes the field's text back with
 * DBUtils.setCompany.
 */
package com.soltera.app.desktop;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

public class FXMLCompanyController implements Initializable {

	@FXML
	private TextField name;
	@FXML
	private Button Save_btn;

	@FXML
	private Label label;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		name.setText(DBUtils.getCompany());
		Save_btn.setText(LangTranslator.translate("Save"));
		
		label.setText(LangTranslator.translate("Company"));
	}

	@FXML
	private void saveCompany(ActionEvent event) {
		// Whatever text the field holds is saved, empty text included.
		DBUtils.setCompany(name.getText());
	}

}
