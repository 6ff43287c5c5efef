/*
 * Edit dialog for one user. initialize translates labels, puts starting text into several fields,
 * limits what the hour field accepts and shows the card controls only when Globals.CARD is set.
 * setUser must come next: it fills the controls from a TUser and links the location choice to the
 * department choices. updateUser checks that the PIN is unique and publishes a change_code MQTT
 * message to topic all. It removes the user from devices when the status or a missing PIN calls
 * for it, then saves through DBUtils.updateUser, reloads TUsers and closes the window.
 */
package com.soltera.app.desktop;

import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;

public class FXMLEditUserController implements Initializable {

	/**
	 * Kept so updateUser can reuse the user's sap as the key, since the id text field is never
	 * read back.
	 */
	private TUser user;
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

	// for hotels
	@FXML
	private TextField hour;
	@FXML
	private Label hour_lbl;

	// RFID
	@FXML
	private Label card_lbl;
	@FXML
	private TextField card;

	/**
	 * Fetched again from FXMLTehnopolisController on every save.
	 */
	MqttClient mqtt = null;

	@FXML
	private Button save;

	@FXML
	private Label lb_location;
	@FXML
	private Label lb_department;
	@FXML
	private Label begin_date;
	@FXML
	private Label end_date;
	@FXML
	private Label lb_name;
	@FXML
	private Label lb_status;
	@FXML
	private Label lb_email;
	@FXML
	private Label lb_phone;
	@FXML
	private Label lb_address;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		lb_name.setText(LangTranslator.translate("Name"));
		lb_status.setText(LangTranslator.translate("Status"));
		lb_email.setText(LangTranslator.translate("Email"));
		lb_phone.setText(LangTranslator.translate("Phone"));
		lb_address.setText(LangTranslator.translate("Address"));
		// These fields start with the translated words as text; setUser later overwrites name,
		// email, phone and address.
		name.setText(LangTranslator.translate("Name"));
		lb_location.setText(LangTranslator.translate("Location"));
		lb_department.setText(LangTranslator.translate("Department"));
		save.setText(LangTranslator.translate("Save"));
		email.setText(LangTranslator.translate("Email"));
		phone.setText(LangTranslator.translate("Phone"));
		address.setText(LangTranslator.translate("Address"));
		begin_date.setText(LangTranslator.translate("Start_date"));
		end_date.setText(LangTranslator.translate("End_date"));
		hour_lbl.setText(LangTranslator.translate("Hour"));
		card_lbl.setText(LangTranslator.translate("Card"));

		//
		// Hotel time format
		//
		hour.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				// The pattern lets partial input through: "", "9", "09:" and "09:30" pass, while
				// "093" or "09:300" are rejected and the old text is put back.
				if (!newValue.matches("\\d{0,2}([\\:]\\d{0,2})?")) {
					hour.setText(oldValue);
				}
			}
		});

		card.setVisible(Globals.CARD);
		card_lbl.setVisible(Globals.CARD);

	}

	public void setUser(TUser user) {
		this.user = user;
		name.setText(user.getName());
		id.setText(user.getSap());
		location.setItems(TLocations.getObservableList());
		department.setItems(TDepartments.getObservableList());
		status.setItems(Status.getList());

		if (user.getPin() != null) {
			pin.setText(user.getPin());
		}

		// The listener is added before the user's location is selected, so that selection narrows
		// the department list to that location's children before the department is selected.
		location.getSelectionModel().selectedItemProperty().addListener((obs, oldSelection, newSelection) -> {

			if (newSelection != null) {
				String locationName = (String) location.getSelectionModel().getSelectedItem();
				String parent = TLocations.getParent(locationName);
				department.setItems(TDepartments.getChildren(parent));
			}
		});

		location.getSelectionModel().select(user.getLocation());
		department.getSelectionModel().select(user.getDepartment());
		// Status is selected by index, matching updateUser, which stores the selected index as the
		// status.
		status.getSelectionModel().select(user.getStatusInt());

		if (user.getBeginDate() != null) {
			begin.setValue(LOCAL_DATE(user.getBeginDate()));
		}

		if (user.getEndDate() != null) {
			end.setValue(LOCAL_DATE(user.getEndDate()));
			// Takes characters 11 to 15, so an end date in the form yyyy-MM-dd HH:mm:ss gives
			// HH:mm; a string shorter than 16 characters throws.
			hour.setText(user.getEndDate().substring(11, 16));
		}

		if (!Globals.HOTEL) {
			hour_lbl.setVisible(false);
			hour.setVisible(false);
		}

		if (Globals.CARD) {
			card.setText(user.getCardNumber());
		}

		email.setText(user.getEmail());
		address.setText(user.getAddress());
		phone.setText(user.getPhone());

	}
	
	// parses the leading yyyy-MM-dd part of a date/time string
	public static final LocalDate LOCAL_DATE(String dateString) {
		// A string shorter than 10 characters throws StringIndexOutOfBoundsException, and any
		// other layout throws DateTimeParseException.
		dateString = dateString.substring(0, 10);
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
		return LocalDate.parse(dateString, formatter);
	}

	@FXML
	private void updateUser(ActionEvent event) {

		if (!pin.getText().equals("")) {
			// An empty PIN skips the uniqueness check, so several users may have no PIN.
			if (TUsers.isPinExist(user.getSap(), pin.getText())) {
				Alert alert = new Alert(Alert.AlertType.WARNING, LangTranslator.translate("PIN_used_by_another_user"));
				alert.show();
				return;
			}
		}

		TUser userUp = new TUser();
		userUp.setName(name.getText());
		userUp.setSap(user.getSap());

		String loc_name = (String) location.getValue();
		String loc_number = TLocations.getID(loc_name);
		userUp.setLoc_number(loc_number);
		userUp.setLocation(loc_name);

		userUp.setDepartment((String) department.getValue());
		userUp.setPin(pin.getText());

		String message, topic;

		String pinNumber = pin.getText();
		if ("".equals(pinNumber)) {
			// An empty PIN is sent as the word null, so the message keeps four slash-separated
			// parts, e.g. sap 123, no PIN and card 55 give change_code/123/null/55.
			pinNumber = "null";
		}
		// The card text is included even when the card controls are hidden.
		message = "change_code/" + userUp.getSap() + "/" + pinNumber + "/" + card.getText();

		topic = "all";
		// getBytes without an argument uses the platform default charset.
		byte[] byte_message = message.getBytes();
		// QoS 1 means at-least-once delivery; with retained false, clients that subscribe later do
		// not receive this message.
		int qos = 1;
		boolean retained = false;
		try {
			mqtt = FXMLTehnopolisController.getMqtt();
			mqtt.publish(topic, byte_message, qos, retained);

		} catch (MqttException ex) {
			// A publish failure is only logged, and the database save below still goes ahead.
			Logger.getLogger(TUsers.class.getName()).log(Level.SEVERE, null, ex);
		}

		String state = "" + status.getSelectionModel().getSelectedIndex();
		userUp.setStatus(state);

		if (Status.isForDelete(status.getSelectionModel().getSelectedIndex())) { //if status allows to remove user from devices 
			Globals.controller.removeUserFromAllDevices(userUp);
			DBUtils.removeUserFromDevices(userUp);
		}
		
		// A user left with no PIN but with stored templates is also removed from all devices; this
		// can run in addition to the status branch above.
		if("".equals(userUp.getPin()) && Templates.haveTemplates(userUp.getSap())) {
			Globals.controller.removeUserFromAllDevices(userUp);		//removes user from all devices
			System.out.println("remove user " + userUp.getName());
			DBUtils.removeUserFromDevices(userUp);
		}

		String time;
		if (begin.getValue() != null) {
			userUp.setBeginDate(begin.getValue().toString());
		} else {
			// The text NULL is stored in the object when no date is picked.
			userUp.setBeginDate("NULL");
		}

		if (end.getValue() != null) {
			// Joins the date and the hour text with a space, e.g. hour 14:30 gives yyyy-MM-dd
			// 14:30; an empty hour leaves a trailing space.
			time = end.getValue() + " " + hour.getText();
			userUp.setEndDate(time);
		} else {
			userUp.setEndDate("NULL");
		}

		if (Globals.CARD) {
			userUp.setCardNumber(card.getText());
		}

		userUp.setAddress(address.getText());
		userUp.setPhone(phone.getText());
		userUp.setEmail(email.getText());

		// The database is updated only after the MQTT message and any device removals.
		DBUtils.updateUser(userUp);

		TUsers.readTUsers();

		((Node) (event.getSource())).getScene().getWindow().hide();
	}

}
