/*
 * Drives the login screen. On load it sets the prompts and captions through LangTranslator. The
 * login button or the Enter key first checks the program version, then checks the credentials
 * against Administrators, before handing control to the application's gotoProgram. A second button
 * opens a configuration window from FXMLCrypt.fxml. The application reference must be given
 * through setApp before any login attempt, since each successful path calls gotoProgram on it.
 */
package com.soltera.app.desktop;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

public class FXMLLoginController implements Initializable {

	@FXML
	private TextField email_tf;
	@FXML
	private TextField password_tf;

	@FXML
	private Button login_btn;
	@FXML
	private Pane loginForm;
	@FXML
	private Label showErrMsg;
	@FXML
	private Label login_header;

	private FPManagement application;

	@Override 
    public void initialize(URL url, ResourceBundle rb) {

		// Globals and the translator are set up here, before the first translate call below.
		Globals.init();
		LangTranslator.getInstance();
		email_tf.promptTextProperty().set(LangTranslator.translate("User"));
		password_tf.promptTextProperty().set(LangTranslator.translate("Password"));
		login_btn.setText(LangTranslator.translate("Enter"));
		login_header.setText(LangTranslator.translate("Login"));
    }    

	/**
	 * login_btn calls gotoProgram on this reference, so it has to be set before the login button
	 * or Enter is used.
	 */
	void setApp(FPManagement application) {
		this.application = application;
	}
	
	public FXMLLoginController replaceSceneContent() {
		
	   return null;
		
	}

	@SuppressWarnings("unchecked")
	@FXML
	private void login_btn(ActionEvent event) {

		// Reloads the administrator list so validate sees the current entries.
		Administrators.read();

		if ( Globals.DEBUG) 
			application.gotoProgram();

		String user = email_tf.getText();
		String password = password_tf.getText();

		// An outdated program version stops the login before the credentials are looked at.
		if (!DBUtils.currentVersion() ) {
			Alert alert = new Alert(Alert.AlertType.WARNING, LangTranslator.translate("Software_update"), ButtonType.OK);
			alert.show();
			return;
		}
		
		if ( Administrators.validate(user, password) ) 
			application.gotoProgram();
		else
		{
			Alert alert = new Alert(Alert.AlertType.WARNING, (LangTranslator.translate("Wrong_username_password")), ButtonType.OK);
			alert.show();
				
			// Both fields are emptied after a failed attempt, so the next try starts blank.
			email_tf.setText("");
			password_tf.setText("");
		}
	}

		
	@FXML
	private void goConfiguration(ActionEvent event) {
		
		try {

			FXMLLoader fxmlLoader = new FXMLLoader();
			fxmlLoader.setLocation(getClass().getResource("FXMLCrypt.fxml"));
			// The file name has no language suffix. An IOException during loading is only logged,
			// and no window appears.
			Scene scene = new Scene(fxmlLoader.load(), 600, 400);
			Stage stage = new Stage();
			stage.setTitle("Edit configuration file");
			stage.setScene(scene);
			stage.show();

		} catch (IOException e) {
			Logger logger = Logger.getLogger(getClass().getName());
			logger.log(Level.SEVERE, "Failed to create new Window.", e);
		}
	}

@FXML
private void key_pressed(KeyEvent event) {

	if (event.getCode().equals(KeyCode.ENTER)) {
		// login_btn never reads its event argument, so passing null is enough.
		login_btn(null);
	}
}
}
