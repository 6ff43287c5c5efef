/*
 * Changes the current administrator's password from three password fields. save_password runs its
 * checks in a fixed order: the old password against Administrators.checkPass for
 * Globals.ADMINISTRATOR's id, then empty fields, a new password equal to the old one, mismatched
 * repeats and, when Globals.STRICT_PASSWORD is set, the strength pattern. The first failing check
 * shows a warning alert and returns, leaving the fields as typed. Only when all checks pass is
 * Administrators.changePassword called and the fields cleared.
 */
package com.soltera.app.desktop;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.AnchorPane;

public class FXMLPasswordController implements Initializable {

    @FXML
    private PasswordField old_pass;
    @FXML
    private PasswordField new_pass1;
    @FXML
    private PasswordField new_pass2;
    @FXML
    private AnchorPane pane;
    @FXML
    private Label old_password;
    @FXML
    private Label new_password;
    @FXML
    private Label new_password_again;
    @FXML
    private Button save_btn;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        old_password.setText(LangTranslator.translate("Old_password"));
        new_password.setText(LangTranslator.translate("New_password"));
        new_password_again.setText(LangTranslator.translate("Enter_new_password_again"));
        save_btn.setText(LangTranslator.translate("Save"));
    }    

    @FXML
    private void save_password(ActionEvent event) {
        // The old password is checked before the empty-field test, so an empty old field is
        // reported as incorrect unless checkPass accepts it.
        if (!Administrators.checkPass(Globals.ADMINISTRATOR.getId(), old_pass.getText())) {
            Alert alert = new Alert(Alert.AlertType.WARNING, LangTranslator.translate("Incorrect_old_password"));
            alert.show();
            return;
        }
        if (old_pass.getText().equals("") || new_pass1.getText().equals("") || new_pass2.getText().equals("")) {
            Alert alert = new Alert(Alert.AlertType.WARNING, LangTranslator.translate("Mandatory_fields"));
            alert.show();
            return;
        }
        // The raw texts are compared, so a new password differing only in case from the old one
        // passes.
        if (old_pass.getText().equals(new_pass1.getText())) {
            Alert alert = new Alert(Alert.AlertType.WARNING, LangTranslator.translate("New_password_same"));
            alert.show();
            return;
        }
        if (new_pass1.getText().length() < 1) {
            Alert alert = new Alert(Alert.AlertType.WARNING, LangTranslator.translate("New_password_short"));
            alert.show();
            return;
        }
        if (!new_pass1.getText().equals(new_pass2.getText())) {
            Alert alert = new Alert(Alert.AlertType.WARNING, LangTranslator.translate("Wrong_password_entered"));
            alert.show();
            return;
        }
        // strict mode: at least 8 chars with a digit, lower and upper case letter and a special char, no whitespace
        if (Globals.STRICT_PASSWORD) {
            // For example "Abcdef1@" passes, while "abcdef1@" fails for lack of an upper case
            // letter and "Abc def1@" fails on the space.
            String pattern = "(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[@#$%^&+=])(?=\\S+$).{8,}";
            if (!new_pass1.getText().matches(pattern)) {
                Alert alert = new Alert(Alert.AlertType.WARNING, LangTranslator.translate("Password_is_not_strong"));
                alert.show();
                return;
            }
        }

        Administrators.changePassword(new_pass1.getText());
        clearPass();
    }

    private void clearPass() {
        old_pass.setText("");
        new_pass1.setText("");
        new_pass2.setText("");
    }

}
