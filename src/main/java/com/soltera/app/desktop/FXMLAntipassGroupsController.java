/*
 * Manages antipass groups and the devices assigned to them, using three lists: the groups, the
 * members of the selected group, and all known devices. Each handler writes SQL through DBUtils
 * and then reloads what changed. readGroups reloads the groups and all devices, clears the member
 * list and empties the new-group field. Clicking a group (fill_for_edit) loads its members and
 * copies its name into the rename field, and startEdit writes that field back.
 */
package com.soltera.app.desktop;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;

public class FXMLAntipassGroupsController implements Initializable {

	@FXML
	private TextField new_group;
	@FXML
	private TextField new_name;

	private ObservableList<DeviceGroup> list;

	@FXML
	private ListView<DeviceGroup> groups_tbl;	//antipas grupes
	@FXML
	private ListView<GroupDevices> device_groups_tbl;	//antipass grupes ierces (grupi kuriem piesaistitas miers)
	@FXML
	private ListView<Device> devices_tbl;	//atllasījumā parada ierīces pēcvārda no devices tabulas
	@FXML
	private Button add_device_btn;
	@FXML
	private Button btn_new_group;

	@FXML
	private Label lb_groups;
	@FXML
	private Label ld_devices_in_group;
	@FXML
	private Label lb_devices;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		add_device_btn.setText(LangTranslator.translate("Add_device"));
		btn_new_group.setText(LangTranslator.translate("New_group"));
		lb_groups.setText(LangTranslator.translate("Groups"));
		ld_devices_in_group.setText(LangTranslator.translate("Group_devices"));
		lb_devices.setText(LangTranslator.translate("Devices"));
		groups_tbl.setEditable(true);
		//create all devices list 
		readGroups();
		// Shows each device by name; a device with a null name gets a blank row instead of the
		// text "null".
		devices_tbl.setCellFactory(listView -> new ListCell<Device>() {
			@Override
			protected void updateItem(Device item, boolean empty) {
				super.updateItem(item, empty);
				if (empty || item == null || item.getName() == null) {
					setText(null);
				} else {
					setText(item.getName());
				}
			}
		});
	}

	@FXML
	private void insertNewGroup(ActionEvent event) {
		// The typed name is passed as it is, including empty text; readGroups then clears the
		// field.
		DBUtils.insertAntipassGroup(new_group.getText());
		readGroups();
	}

	@FXML
	private void addDevice(ActionEvent event) {
		Device device = devices_tbl.getSelectionModel().getSelectedItem();
		DeviceGroup group = groups_tbl.getSelectionModel().getSelectedItem();

		if (device == null || group == null) {
			return;
		}
		
		// Duplicates are matched by device name against the selected group's devices, loaded here
		// as the group may have been chosen without a click.
		device_groups_tbl.setItems(DBUtils.getAntipassGroupDevices(group.getId()));
		if(deviceExist(device)) {
			return;
		}
		
		// Both ids are numbers joined straight into the statement; a device whose name already
		// appears in the group was turned away just above.
		String query = "INSERT INTO ap_groups (device_id, device_g_id) VALUES (" + device.getId() +","+ group.getId()+")";
		DBUtils.send(query);
		// Reloads the members of the selected group so the new row appears in the list.
		device_groups_tbl.setItems(DBUtils.getAntipassGroupDevices(groups_tbl.getSelectionModel().getSelectedItem().getId()));

	}

	
	
	@FXML
	private void deleteGroup(ActionEvent event) {
		if (groups_tbl.getSelectionModel().getSelectedIndex() == -1) {
			return;
		}
		// Member rows in ap_groups are deleted before the group row itself, both keyed by the
		// selected group's id.
		DBUtils.send("DELETE FROM ap_groups WHERE device_g_id="
				+ groups_tbl.getSelectionModel().getSelectedItem().getId() + ";");
		DBUtils.send("DELETE FROM antipass_group WHERE id="
				+ groups_tbl.getSelectionModel().getSelectedItem().getId() + ";");
		readGroups();
	}

	@FXML
	private void startEdit(ActionEvent event) {
		if (groups_tbl.getSelectionModel().getSelectedIndex() > -1) {
			// Single quotes are doubled so that a name like it's stays inside the SQL string
			// literal.
			DBUtils.send("UPDATE antipass_group SET name='" + new_name.getText().replace("'", "''") + "' WHERE id="
					+ groups_tbl.getSelectionModel().getSelectedItem().getId() + ";");
		}
		// readGroups runs even when nothing is selected, which also empties the member list.
		readGroups();
	}

	@FXML
	private void fill_for_edit(MouseEvent event) {
		if (groups_tbl.getSelectionModel().getSelectedIndex() > -1) {
			new_name.setText(groups_tbl.getSelectionModel().getSelectedItem().getName());
			System.out.println("id " + groups_tbl.getSelectionModel().getSelectedItem().getId());
			device_groups_tbl.setItems(DBUtils.getAntipassGroupDevices(groups_tbl.getSelectionModel().getSelectedItem().getId()));
		}

	}
	
	@FXML
	private void removeDeviceFromGroup(ActionEvent event) {
		if(device_groups_tbl.getSelectionModel().getSelectedIndex() == -1) {
			return;
		}
		// Deletes by the id of the selected member entry itself, so only that one membership is
		// removed.
		String query = "DELETE FROM ap_groups WHERE id="
				+ device_groups_tbl.getSelectionModel().getSelectedItem().getId() +";\n";
	   DBUtils.send(query);
	   // Reloads members using whichever group is currently selected in groups_tbl.
	   device_groups_tbl.setItems(DBUtils.getAntipassGroupDevices(groups_tbl.getSelectionModel().getSelectedItem().getId()));
	}
	

	private void readGroups() {
		list = DBUtils.getAntipassGroups();
		groups_tbl.setItems(list);
		new_group.setText("");
		devices_tbl.setItems(Devices.getObservableList());
		device_groups_tbl.setItems(null);
	}

	private boolean deviceExist(Device device) {
		// Keeps only the members whose name equals the device's name. For example, members A and B
		// with device B give a size of 1, so the method returns true.
		FilteredList<GroupDevices> filteredData = new FilteredList<>(device_groups_tbl.getItems(),
				p -> p.name.equals(device.getName()));
		if (filteredData.size() == 0) {
			return false;
		}
		return true;
	}

}
