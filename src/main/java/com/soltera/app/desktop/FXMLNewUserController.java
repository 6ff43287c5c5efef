/*
 * Collects a new user's details in a form and saves them through DBUtils.saveNewUser. Choosing a
 * location fills the department list with that location's children. The form starts with today's
 * start date, the fourth status, the first location and the second department. Globals flags
 * decide what is shown: the reservation fields hide without HOTEL, the card field shows with CARD,
 * and with AUTOSAP the ID is filled from DBUtils.getLastFreeSAP. Saving checks the required
 * fields, then PIN and ID uniqueness against freshly read users, and afterwards clears part of the
 * form.
 */
package com.soltera.app.desktop;

import java.net.URL;
import java.time.LocalDate;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

public class FXMLNewUserController implements Initializable {
    @FXML
    private TextField name;
    @FXML
    private TextField id;
    @FXML
    private ChoiceBox location;
    @FXML
    private ChoiceBox department;
    @FXML
    private ChoiceBox<String> status;
    @FXML
    private TextField email;
    @FXML
    private TextField phone;
    @FXML
    private TextField address;
    @FXML
    private DatePicker begin;
    @FXML
    private DatePicker end;
    @FXML
    private TextField pin;
    @FXML
    private TextField hour;
    @FXML
    private TextField id1;
    @FXML
    private Label rezerv_txt;
    @FXML
    private Label hour_lbl;
    @FXML
    private TextField card;
    @FXML
    private Label card_lbl;
    @FXML
    private Label lb_name;
    @FXML
    private Label lb_location;
    @FXML
    private Label lb_department;
    @FXML
    private Label lb_status;
    @FXML
    private Label lb_email;
    @FXML
    private Label lb_phone;
    @FXML
    private Label lb_address;
    @FXML
    private Button btn_save;
    @FXML
    private Label lb_start_date;
    @FXML
    private Label lb_end_date;
    @FXML
    private Label lb_add_new_user;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        rezerv_txt.setText(LangTranslator.translate("Reservation"));
        hour_lbl.setText(LangTranslator.translate("Hour"));
        card_lbl.setText(LangTranslator.translate("Card"));
        lb_name.setText(LangTranslator.translate("Name"));
        lb_location.setText(LangTranslator.translate("Location"));
        lb_department.setText(LangTranslator.translate("Department"));
        lb_status.setText(LangTranslator.translate("Status"));
        lb_email.setText(LangTranslator.translate("Email"));
        lb_phone.setText(LangTranslator.translate("Phone"));
        lb_address.setText(LangTranslator.translate("Address"));
        btn_save.setText(LangTranslator.translate("Save"));
        lb_start_date.setText(LangTranslator.translate("Start_date"));
        lb_end_date.setText(LangTranslator.translate("End_date"));
        lb_add_new_user.setText(LangTranslator.translate("Add_user"));
        TLocations.read();
        location.setItems(TLocations.getObservableList());
        status.setItems(Status.getList());
        // Department items are only filled by this listener, so it has to be registered before the
        // first location is selected below.
        location.getSelectionModel().selectedItemProperty()
                .addListener((obs, oldSelection, newSelection) -> {
                    if (newSelection != null) {
                        String locationName = (String) location.getSelectionModel().getSelectedItem();
                        String parent = TLocations.getParent(locationName);
                        department.setItems(TDepartments.getChildren(parent));
                    }
                });
                // Only allow partial "HH:mm" input in the hour field
                hour.textProperty().addListener(new ChangeListener<String>() {
                    @Override
                    public void changed(ObservableValue<? extends String> observable, String oldValue,
                            String newValue) {
                        // Accepts up to two digits, an optional colon and up to two more. For
                        // example "9", "12:" and "12:30" pass, while "123" or "12:345" is replaced
                        // by the previous text.
                        if (!newValue.matches("\\d{0,2}([\\:]\\d{0,2})?")) {
                            hour.setText(oldValue);
                        }
                    }
                });
                begin.setValue(LocalDate.now());
        // Index 3 is the fourth entry of Status.getList.
        status.getSelectionModel().select(3);
        // Selecting the first location fires the listener above, which fills the departments so
        // that index 1 can be selected next. With no locations, neither select picks anything.
        location.getSelectionModel().select(0);
        department.getSelectionModel().select(1);

        if (!Globals.HOTEL) {
            rezerv_txt.setVisible(false);
            id1.setVisible(false);
            hour_lbl.setVisible(false);
            hour.setVisible(false);
        }
        card.setVisible(Globals.CARD);
        card_lbl.setVisible(Globals.CARD);
        
        if ( Globals.AUTOSAP )
        id.setText(DBUtils.getLastFreeSAP());
    }

    public void refresh() {
        TLocations.read();
        location.setItems(TLocations.getObservableList());
    }

    @FXML
	private void saveNewUser(ActionEvent event) {
		if (name.getText().isEmpty()) {
			Alert alert = new Alert(Alert.AlertType.WARNING, LangTranslator.translate("No_name_entered"), ButtonType.OK);
			alert.show();
			return;
		}
		if (id.getText().isEmpty()) {
			Alert alert = new Alert(Alert.AlertType.WARNING, LangTranslator.translate("Mandatory_ID"), ButtonType.OK);
			alert.show();
			return;
		}

		TUser user = new TUser();

		user.setName(name.getText());
		user.setSap(id.getText());
		// Name and ID are checked before location and status, so the warnings appear one at a time
		// in that order.
		if (location.getSelectionModel().getSelectedIndex() == -1) {
			Alert alert = new Alert(Alert.AlertType.WARNING, LangTranslator.translate("No_location_selected"), ButtonType.OK);
			alert.show();
			return;
		}
		String loc_name = (String) location.getValue();
		String loc_number = TLocations.getID(loc_name);
		user.setLoc_number(loc_number);
		user.setLocation(loc_name);
		user.setDepartment((String) department.getValue());
		user.setPin(pin.getText());
		user.setAddress(address.getText());
		user.setPhone(phone.getText());
		user.setEmail(email.getText());
		// The status is stored as its index in text form; for example, the fourth entry becomes
		// "3". A -1 for no selection is caught just below, before the value is used.
		String state = "" + status.getSelectionModel().getSelectedIndex();
		if (status.getSelectionModel().getSelectedIndex() == -1) {
			Alert alert = new Alert(Alert.AlertType.WARNING, LangTranslator.translate("No_status_selected"), ButtonType.OK);
			alert.show();
			return;
		}

		if (begin.getValue() != null) {
			// LocalDate prints as year-month-day, and midnight with a +00 offset is appended.
			// Without a date, the literal text NULL is passed instead.
			user.setBeginDate(begin.getValue().toString() + " 00:00:00+00");
		} else
			user.setBeginDate("NULL");

		if (end.getValue() != null) {
			// The date and the hour text are joined with a space, so an empty hour field leaves
			// the date followed by a trailing space.
			String time = end.getValue() + " " + hour.getText(); 
			user.setEndDate(time);
		} else
			user.setEndDate("NULL");

		// The checks below see the users as they are now, including the ones just saved.
		TUsers.readTUsers();
		// An empty PIN skips the uniqueness check, so several users may have no PIN.
		if ( (!pin.getText().equals(""))  && TUsers.isPinExist(pin.getText())) {
			Alert alert = new Alert(Alert.AlertType.WARNING, LangTranslator.translate("PIN_used_by_another_user"), ButtonType.OK);
			alert.show();
			return;
		}

		if (TUsers.isIdExist(id.getText())) {
			Alert alert = new Alert(Alert.AlertType.WARNING, LangTranslator.translate("Select_different_ID"), ButtonType.OK);
			alert.show();
			return;
		}

		// The card number is only taken when the card field is shown.
		if (Globals.CARD) {
			user.setCardNumber(card.getText());
		}
		user.setStatus(state);

		DBUtils.saveNewUser(user);
		TUsers.readTUsers();
		clearFields();
		Alert alert = new Alert(Alert.AlertType.WARNING, LangTranslator.translate("OK"), ButtonType.OK);
		alert.show();
	}

    /**
     * Only name, ID and PIN are cleared, so the other fields keep their values for the next entry.
     * With AUTOSAP, the ID gets the next free value instead of going blank.
     */
    private void clearFields() {
        name.setText("");
        if ( Globals.AUTOSAP )
        id.setText(DBUtils.getLastFreeSAP());
        else
        id.setText("");
        pin.setText("");
    }
}
