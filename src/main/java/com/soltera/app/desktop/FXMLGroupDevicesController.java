/*
 * Manages device groups with three lists: the groups, the devices of the selected group, and all
 * devices. Groups are created, renamed and deleted through DBUtils. Each of these changes calls
 * readGroups, which reloads the groups and devices and empties the group-devices list. Clicking a
 * group runs fill_for_edit, which copies the group's name into the rename field and loads its
 * devices. addDevice and removeDeviceFromGroup write d_groups rows and then reload that list for
 * the selected group.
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

public class FXMLGroupDevicesController implements Initializable {

    @FXML
    private TextField new_group;
    @FXML
    private TextField new_name;

    /**
     * Holds the groups from the last readGroups call. It is the same list that groups_tbl shows.
     */
    private ObservableList<DeviceGroup> list;

    @FXML
    private ListView<DeviceGroup> groups_tbl;
    @FXML
    private ListView<GroupDevices> device_groups_tbl;
    @FXML
    private ListView<Device> devices_tbl;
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
        readGroups();
        // Cells show only device names. Empty rows and devices with a null name show no text.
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
        // The text is inserted as typed, with no length check. readGroups then clears the field.
        DBUtils.insertDeviceGroup(new_group.getText());
        readGroups();
    }

    /**
     * Reads all device groups from DB and fill the table view.
     */
    private void readGroups() {
        list = DBUtils.getDevicesGroup();
        groups_tbl.setItems(list);
        new_group.setText("");
        devices_tbl.setItems(Devices.getObservableList());
        // Setting null here means no group's devices are shown after any refresh, until a group is
        // clicked again.
        device_groups_tbl.setItems(null);
    }

    @FXML
    private void deleteGroup(ActionEvent event) {
        if (groups_tbl.getSelectionModel().getSelectedIndex() == -1) {
            return;
        }
        // Membership rows in d_groups are removed before the group row, so no membership is left
        // with the deleted group id.
        DBUtils.send("DELETE FROM d_groups WHERE device_g_id=" + groups_tbl.getSelectionModel().getSelectedItem().getId() + ";");
        DBUtils.send("DELETE FROM devices_group WHERE id=" + groups_tbl.getSelectionModel().getSelectedItem().getId() + ";");
        readGroups();
    }

    @FXML
    private void startEdit(ActionEvent event) {
        if (groups_tbl.getSelectionModel().getSelectedIndex() > -1) {
            // Single quotes in the new name are doubled so the name stays one SQL string literal.
            // For example, O'Neil becomes O''Neil in the statement.
            DBUtils.send("UPDATE devices_group SET name='"
                    + new_name.getText().replace("'", "''") + "' "
                    + "WHERE id=" + groups_tbl.getSelectionModel().getSelectedItem().getId() + ";");
        }
        // readGroups runs even when no group was selected, so the rename field and the
        // group-devices list are reset anyway.
        readGroups();
    }

    @FXML
    private void fill_for_edit(MouseEvent event) {
        if (groups_tbl.getSelectionModel().getSelectedIndex() > -1) {
            new_name.setText(groups_tbl.getSelectionModel().getSelectedItem().getName());
            System.out.println("id " + groups_tbl.getSelectionModel().getSelectedItem().getId());
            device_groups_tbl.setItems(DBUtils.getGroupDevices(groups_tbl.getSelectionModel().getSelectedItem().getId()));
        }
    }

    @FXML
    private void addDevice(ActionEvent event) {
        Device device = devices_tbl.getSelectionModel().getSelectedItem();
        DeviceGroup group = groups_tbl.getSelectionModel().getSelectedItem();
        // A device and a group must both be selected, or nothing happens.
        if (device == null || group == null) {
            return;
        }
        
        // A device counts as present when a device with the same name is already in the chosen
        // group, even if it is a different device. The group may have been chosen without a click,
        // so its devices are loaded first.
        device_groups_tbl.setItems(DBUtils.getGroupDevices(group.getId()));
        if (deviceExist(device)) {
        
            return;
        }
        String query = "INSERT INTO d_groups (device_id, device_g_id) VALUES ("
                + device.getId() + ","
                + group.getId() + ")";
        DBUtils.send(query);
        // The list is reloaded from the database so the new row, with its id, can be selected for
        // removal.
        device_groups_tbl.setItems(DBUtils.getGroupDevices(groups_tbl.getSelectionModel().getSelectedItem().getId()));
    }

    @FXML
    private void removeDeviceFromGroup(ActionEvent event) {
        if (device_groups_tbl.getSelectionModel().getSelectedIndex() == -1) {
            return;
        }
        // The delete uses the d_groups row id held by the selected GroupDevices entry, not the
        // device id.
        String query = "DELETE FROM d_groups WHERE id="
                + device_groups_tbl.getSelectionModel().getSelectedItem().getId() + ";\n";
        DBUtils.send(query);
        device_groups_tbl.setItems(DBUtils.getGroupDevices(groups_tbl.getSelectionModel().getSelectedItem().getId()));
    }
    
    
    
    /**
     * Returns true when at least one loaded group entry has the same name as the device. For
     * example, an entry named Door1 makes any device named Door1 count as present. The name field
     * of each entry is the receiver of equals, so it must not be null. The filtered view is built
     * only to count matches.
     */
    private boolean deviceExist(Device device) {
        FilteredList<GroupDevices> filteredData = new FilteredList<> (device_groups_tbl.getItems(), p -> p.name.equals(device.getName()));
        
        if (filteredData.size() == 0)
            return false;
        return true;
    }

}
