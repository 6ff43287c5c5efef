/*
 * Lists inactive users in a table and lets the user filter them by location, department and text,
 * return one to work, or delete one. Every action ends in findUsers, which reloads the fired list
 * in TUsers and rebinds the table and the count label. As a result, the view matches the store
 * after each change. Locations are read in initialize, and choosing a location fills the
 * departments from the children of its parent.
 */
package com.soltera.app.desktop;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

public class FXMLFiredController implements Initializable {

    @FXML
    private TextField filter;
    @FXML
    private ComboBox location;
    @FXML
    private TableView<TUser> w_users_table;
    @FXML
    private ComboBox department;
    @FXML
    private Label found;
    @FXML
    private Button btn_refresh;
    @FXML
    private Label lb_filter;
    @FXML
    private Label lb_location;
    @FXML
    private Label lb_department;
    @FXML
    private Label lb_not_available;
    
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        btn_refresh.setText(LangTranslator.translate("Refresh"));
        lb_filter.setText(LangTranslator.translate("Filter"));
        lb_location.setText(LangTranslator.translate("Location"));
        lb_department.setText(LangTranslator.translate("Department"));
        lb_not_available.setText(LangTranslator.translate("Inactive_users"));
        found.setText(LangTranslator.translate("Count:"));
        
        // Locations are loaded before they become the combo box items below.
        TLocations.read();
        TablesFactory.createUFTable(w_users_table);
        
        location.setItems(TLocations.getObservableList());
        location.getSelectionModel().selectedItemProperty().addListener(
          (ChangeListener) (observable, oldSelection, newSelection) -> {
            if (newSelection != null) {
                String locationName = (String) location.getSelectionModel().getSelectedItem();
                String parent = TLocations.getParent(locationName);
                department.setItems(TDepartments.getChildren(parent));
            }
        });
        
        // The first fill uses the list returned by the read. Later refreshes use
        // getFiredObservableList instead.
        w_users_table.setItems(TUsers.readFiredTUsers());
    }    

    @FXML
    private void findUsers(ActionEvent event) {
        // The unfiltered read is used only when there is no location and the filter is empty.
        // Otherwise all three values are passed, so the location or department may be null, for
        // example when only filter text is given.
        if (location.getSelectionModel().getSelectedIndex() == -1 && filter.getText().equals("")) {
            // The returned list is ignored. The count and the table below read
            // getFiredObservableList afterwards and rely on this call having updated it.
            TUsers.readFiredTUsers();
        } else
            TUsers.readFiredTUsers((String)location.getSelectionModel().getSelectedItem(),
                    (String)department.getSelectionModel().getSelectedItem(),
                    filter.getText());
        
        // With 3 fired users, the label reads the translated Count: text followed by " 3".
        found.setText(LangTranslator.translate("Count:") + " " + TUsers.getFiredObservableList().size());
        w_users_table.setItems(TUsers.getFiredObservableList());
    }

    @FXML
    private void setOnWork(ActionEvent event) {
        TUser user = w_users_table.getSelectionModel().getSelectedItem();
        TUsers.setOnWork(user);
        // Locations are re-read after the user returns to work. findUsers(null) then reapplies the
        // current filters, and findUsers does not use the event argument.
        TLocations.read();
        findUsers(null);
    }

    @FXML
    private void deleteUser(ActionEvent event) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, LangTranslator.translate("User_will_be_deleted"));
        alert.showAndWait();
        
        // The delete goes ahead only when the chosen button is the default one. The user is
        // deleted from the database only if removing it from all devices returned true, and the
        // list is refreshed in both cases.
        if (alert.getResult().getButtonData().isDefaultButton()) {
            TUser user = w_users_table.getSelectionModel().getSelectedItem();
            
            if (Globals.controller.removeUserFromAllDevices(user))
                TUsers.deleteUser(user);
            findUsers(null);
        }
        
        
        
    }
    
}
