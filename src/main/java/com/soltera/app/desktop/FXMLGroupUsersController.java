/*
 * Manages access groups and their users with three lists: the groups, the users of the selected
 * group, and a user list that allows multiple selection. Groups are created, renamed and deleted
 * through DBUtils, and each of these ends in readGroups. Clicking a group loads its members
 * through getGroupAccess. addUser and removeUserFromGroup write a_groups rows and then reload that
 * members list. search narrows the user list by location id, department and filter text. Choosing
 * a location refills the departments from the children of its parent.
 */
package com.soltera.app.desktop;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;

public class FXMLGroupUsersController implements Initializable {

    @FXML
    private ListView<UsersGroup> groups_tbl;
    @FXML
    private TextField new_name;
    @FXML
    private ListView<UsersGroup> users_group_tbl;
    @FXML
    private ListView<TUser> users_tbl;
    @FXML
    private TextField new_group;
    @FXML
    private Button add_device_btn;
    @FXML
    private ComboBox location;
    @FXML
    private TextField filter;
    @FXML
    private ComboBox<String> department;

    private ObservableList<UsersGroup> list;
    @FXML
    private Button btn_new_group;
    @FXML
    private Label lb_users_in_group;
    @FXML
    private Label lb_access_group;
    @FXML
    private Label lb_department;
    @FXML
    private Button btn_search;
    @FXML
    private Label lb_location;
    @FXML
    private Label lb_users;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        add_device_btn.setText(LangTranslator.translate("Add_device"));
        btn_new_group.setText(LangTranslator.translate("New_group"));
        lb_users_in_group.setText(LangTranslator.translate("Users_in_group"));
        lb_access_group.setText(LangTranslator.translate("Access_group"));
        lb_department.setText(LangTranslator.translate("Department"));
        btn_search.setText(LangTranslator.translate("Search"));
        lb_location.setText(LangTranslator.translate("Location"));
        lb_users.setText(LangTranslator.translate("Users"));

        // Multiple selection lets addUser insert one membership for each selected user in a single
        // send.
        users_tbl.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        users_tbl.setItems(TUsers.getObservableList());

        // Uses TLocations.list_locations directly. Locations are not re-read here.
        location.setItems(TLocations.list_locations);

        location.getSelectionModel().selectedItemProperty().addListener(
                (ChangeListener) (observable, oldSelection, newSelection) -> {
                    if (newSelection != null) {
                        String locationName = (String) location.getSelectionModel().getSelectedItem();
                        String parent = TLocations.getParent(locationName);
                        department.setItems(TDepartments.getChildren(parent));
                    }
                });
        readGroups();
        // Cells show users by name. Empty rows and users with a null name show no text.
        users_tbl.setCellFactory(listView -> new ListCell<TUser>() {
        @Override
            protected void updateItem(TUser item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null || item.getName()== null) {
                    setText(null);
                } else {
                    setText(item.getName());
                }
            }
        });
    }

    @FXML
    private void deleteGroup(ActionEvent event) {
        // Both deletes run only when a group is selected: first the a_groups memberships, then the
        // group row. readGroups runs in every case.
        if (groups_tbl.getSelectionModel().getSelectedIndex() > -1) {
            System.out.println("" + groups_tbl.getSelectionModel().getSelectedItem().getId());
            DBUtils.send("DELETE FROM a_groups WHERE access_g_id=" + groups_tbl.getSelectionModel().getSelectedItem().getId() + ";");
            DBUtils.send("DELETE FROM access_group WHERE id=" + groups_tbl.getSelectionModel().getSelectedItem().getId() + ";");
        }
        readGroups();
    }

    @FXML
    private void startEdit(ActionEvent event) {
        if (groups_tbl.getSelectionModel().getSelectedIndex() > -1) {
            // Quotes are doubled as on insert, so a name such as O'Neil is stored as typed.
            DBUtils.send("UPDATE access_group SET name='" + new_name.getText().replace("'", "''") + "' "
                    + "WHERE id=" + groups_tbl.getSelectionModel().getSelectedItem().getId() + ";");
        }
        readGroups();
    }

    @FXML
    private void fill_for_edit(MouseEvent event) {
        if (groups_tbl.getSelectionModel().getSelectedIndex() > -1) {
            new_name.setText(groups_tbl.getSelectionModel().getSelectedItem().getName());
            users_group_tbl.setItems(DBUtils.getGroupAccess(groups_tbl.getSelectionModel().getSelectedItem().getId()));
        }
    }

    @FXML
    private void insertNewGroup(ActionEvent event) {
        // Names of two characters or fewer are ignored. For example, "AB" inserts nothing, and the
        // field keeps its text because readGroups is not called. With three or more characters,
        // the name is inserted with its quotes doubled.
        if (new_group.getText().length() > 2) {
            String query = "INSERT INTO access_group (name) VALUES ('" + new_group.getText().replace("'", "''") + "');";
            DBUtils.send(query);
            readGroups();
        }
    }

    @FXML
    private void search(ActionEvent event) {
        // With no location selected, the selected item is null and getID receives null. The
        // department may also be null.
        String location_id = TLocations.getID((String) location.getSelectionModel().getSelectedItem());
        String department_s = (String) department.getSelectionModel().getSelectedItem();
        String filter_s = filter.getText();
        TUsers.readTUsers(location_id, department_s, filter_s);
        // The list is fetched again after readTUsers so the view shows the search result.
        users_tbl.setItems(TUsers.getObservableList());
    }

    /**
     * Reads all access groups from DB and fill the list view.
     */
    private void readGroups() {
        // The members list is not touched here, so after a refresh it still shows the last clicked
        // group's users.
        list = DBUtils.getUsersGroup();
        groups_tbl.setItems(list);
        new_group.setText("");
    }

    @FXML
    private void addUser(ActionEvent event) {
        ObservableList<TUser> selected = users_tbl.getSelectionModel().getSelectedItems();
        if (groups_tbl.getSelectionModel().getSelectedIndex() == -1 || selected.size() == 0) {
            return;
        }

        // For two selected users with ids 5 and 8 and group id 3, the query holds two INSERT
        // statements, (5,3) and (8,3). Each ends with ";" and a newline, and all are sent in one
        // call.
        int id = groups_tbl.getSelectionModel().getSelectedItem().getId();
        String query = "";
        for (TUser u : selected)
            query += "INSERT INTO a_groups (user_id,access_g_id) VALUES ("
                + u.getId() + "," + id + ");" + " \n ";
        System.out.println("q: " + query);
        DBUtils.send(query);
        
        users_group_tbl.setItems(DBUtils.getGroupAccess(groups_tbl.getSelectionModel().getSelectedItem().getId()));
    }

    @FXML
    private void removeUserFromGroup(ActionEvent event) {

        // A group must also be selected, because the members list is reloaded using the selected
        // group's id.
        if (users_group_tbl.getSelectionModel().getSelectedIndex() == -1 || groups_tbl.getSelectionModel().getSelectedIndex() == -1) {
            return;
        }
        int id = users_group_tbl.getSelectionModel().getSelectedItem().getId();
        // The delete uses the a_groups row id taken from the selected member entry.
        String query = "DELETE FROM a_groups WHERE id=" + id + ";\n";
        DBUtils.send(query);
        users_group_tbl.setItems(DBUtils.getGroupAccess(groups_tbl.getSelectionModel().getSelectedItem().getId()));
    }

}
