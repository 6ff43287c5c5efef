/*
 * Reads and writes the encrypted file encfg.ini using a key typed into the password field. Both
 * actions first require a key of exactly 16 characters. Reading decrypts through ConfigLoader and
 * shows the result in the text area. Saving encodes the text area as UTF-8 and encrypts it with
 * Crypto. Pressing Enter in the handled field triggers a read.
 */
package com.soltera.app.desktop;

import java.io.File;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * Encode/decode file with personal key
 * 
 */
public class FXMLCryptController implements Initializable {

	@FXML
	private PasswordField pass;
	@FXML
	private TextArea txt_field;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		txt_field.setText("");
	}

	@FXML
	private void readEncripted(ActionEvent event) {
		if (!isSecretValid()) {
			return;
		}

		// A relative path, so the file is resolved against the process working directory.
		File file = new File("encfg.ini");
		byte[] filebytes = ConfigLoader.readDecripted(pass.getText(), file);
		// convert byte[] to String, as UTF-8 like saveEncripted writes it
		txt_field.setText(new String(filebytes, Charset.forName("UTF-8")));
	}

	@FXML
	private void saveEncripted(ActionEvent event) {
		if (!isSecretValid()) {
			return;
		}

		File file = new File("encfg.ini");
		byte[] for_encription = txt_field.getText().getBytes(Charset.forName("UTF-8"));
		// The same 16-character key must be used later for readEncripted to get this text back.
		Crypto.writeEncriptedFile(pass.getText(), for_encription, file);

		Alert alert = new Alert(Alert.AlertType.INFORMATION, "File saved!");
		alert.show();
	}

	private boolean isSecretValid() {
		// Length is counted in Java chars: 15 shows the short warning, 17 the long one, and only
		// exactly 16 passes.
		if (pass.getText().length() < 16) {
			Alert alert = new Alert(Alert.AlertType.WARNING, "Too short secret!");
			alert.show();
			return false;
		}

		if (pass.getText().length() > 16) {
			Alert alert = new Alert(Alert.AlertType.WARNING, "Too long secret!");
			alert.show();
			return false;
		}

		return true;
	}

	@FXML
	private void key_pressed(KeyEvent event) {
		if (event.getCode().equals(KeyCode.ENTER)) {
			// Passes null because readEncripted never reads its event argument.
			readEncripted(null);
		}

	}

}
