/*
 * Shows one device's details and recent history. initialize translates the labels, sets up both
 * event tables and clears the user count. readDevice then fills the text fields and tables for a
 * given MAC address. readDevice must run after initialize, because it writes into the injected
 * controls and replaces the tables' items with lists loaded from DBUtils.
 */
package com.soltera.app.desktop;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

public class FXDeviceInfoController implements Initializable {

	Device device = null;

	@FXML
	private TableView last20wills_tbl;

	@FXML
	private TextField device_name;
	@FXML
	private TextField last_will;
	@FXML
	private TextField last_message;
	@FXML
	private TextField last_ip;
	@FXML
	private TableView last20messages_tbl;
	private ObservableList<?> messages_Obl;
	private ObservableList<?> will_events_Obl;

	@FXML
	private Label lb_device;
	@FXML
	private Label lb_last_will;
	@FXML
	private Label lb_last_message;
	@FXML
	private Label lb_last_ip;
	@FXML
	private Label lb_last_20_lw;
	@FXML
	private Label lb_last_20_msg;

	@FXML
	private Label users_cnt;

	CountUsersInDevice cnt = new CountUsersInDevice();
	@Override
	public void initialize(URL url, ResourceBundle rb) {
		lb_device.setText(LangTranslator.translate("Device_ID"));
		lb_last_will.setText(LangTranslator.translate("Last_will"));
		lb_last_message.setText(LangTranslator.translate("Last_message"));
		lb_last_ip.setText(LangTranslator.translate("Last_ip"));
		lb_last_20_lw.setText(LangTranslator.translate("Last_20_lw"));
		lb_last_20_msg.setText(LangTranslator.translate("Last_20_msg"));
		// Both list fields are still unassigned at this point, so the tables get their columns
		// here and their rows only when readDevice calls setItems.
		TablesFactory.createTableEvents(last20wills_tbl, will_events_Obl);
		TablesFactory.createTableEvents(last20messages_tbl, messages_Obl);
		users_cnt.setText("");
	}

	void readDevice(String mac) {
		// The MAC address is the one key for both the in-memory device lookup and every DBUtils
		// query below.
		device = Devices.getDeviceByMac(mac);
		device_name.setText(device.getName());
		last_ip.setText(device.getIp_address());
		last_will.setText(DBUtils.getDeviceLastWill(mac));
		last_message.setText(DBUtils.getDeviceLastMessage(mac));
		will_events_Obl = DBUtils.getDeviceLastWills(mac);
		messages_Obl = DBUtils.getDeviceLastMessages(mac);
		// setItems replaces the table's rows, so calling readDevice again for another MAC shows
		// only that device's events.
		last20wills_tbl.setItems(will_events_Obl);
		last20messages_tbl.setItems(messages_Obl);

	}
}
