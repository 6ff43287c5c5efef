/*
 * Drives the users screen: it translates its captions, fills the location and department pickers,
 * and loads users into the table by location, department and filter text. Choosing a location
 * narrows the department list to the children of that location's parent. The delete, edit, devices
 * and notification actions each start from the table's selected user and warn when none is
 * selected. The last three open a separate window whose controller receives that user after its
 * FXML has loaded. After a deletion the search runs again, so the table and the count match the
 * store.
 */
package com.soltera.app.desktop;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class FXMLUsersController implements Initializable {

    @FXML
    private TextField filter;

    @FXML
    private ComboBox location;

    @FXML
    private TableView<TUser> w_users_table;

    @FXML
    private ComboBox department;

    @FXML
    private Button btn_refresh;
    @FXML
    private Label lb_filter;
    @FXML
    private Label lb_location;
    @FXML
    private Label lb_department;
    @FXML
    private Label lb_found;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Captions are set from the dictionary at run time, replacing the FXML text; a key missing
        // from the dictionary is shown as the key itself.
        btn_refresh.setText(LangTranslator.translate("Refresh"));
        lb_filter.setText(LangTranslator.translate("Filter"));
        lb_location.setText(LangTranslator.translate("Location"));
        lb_department.setText(LangTranslator.translate("Department"));
        lb_found.setText(LangTranslator.translate("Found"));
        
        // Runs before the location list is requested below, so the combo box is bound to the list
        // after reading.
        TLocations.read();

        TablesFactory.createUFTable(w_users_table);
        location.setItems(TLocations.getObservableListTLocations());
        // The table starts with whatever user list is already loaded; no search runs here, and the
        // count caption has no number until findUsers runs.
        w_users_table.setItems(TUsers.getNumberedObservableList());

        // Departments follow the location: the selected location's name is looked up for its
        // parent, and the departments under that parent replace the department items. Clearing the
        // selection gives null, which leaves the department list as it was.
        location.getSelectionModel().selectedItemProperty().addListener(
                (ChangeListener<TLocation>) (ObservableValue<? extends TLocation> ov, TLocation old_val, TLocation new_val) -> {
                    if (new_val != null) {
                        TLocation tloc = (TLocation) location.getSelectionModel().getSelectedItem();
                        String parent = TLocations.getParent(tloc.getName());
                        department.setItems(TDepartments.getChildren(parent));
                    }
                });

    }

    @FXML
    private void findUsers(ActionEvent event) {
        // Three cases. No location and empty filter reads every user and ignores any department
        // choice. No location with filter text passes an empty location id. A chosen location
        // passes its id. In the last two cases the department is null when none is selected.
        if (location.getSelectionModel().getSelectedIndex() == -1 && filter.getText().equals("")) {
            TUsers.readTUsers();
        } else {
            if (location.getSelectionModel().getSelectedIndex() == -1) {
                TUsers.readTUsers("", (String) department.getSelectionModel().getSelectedItem(), filter.getText());
            } else {
                TLocation tloc = (TLocation) location.getSelectionModel().getSelectedItem();
                TUsers.readTUsers(tloc.getId(), (String) department.getSelectionModel().getSelectedItem(), filter.getText());
            }
        }
        // The table is rebound after each read so it shows the list just loaded; with 12 users the
        // label then ends in ": 12".
        w_users_table.setItems(TUsers.getNumberedObservableList());
        // The translated caption of initialize, followed by the count.
        lb_found.setText(LangTranslator.translate("Found") + ": " + TUsers.getNumberedObservableList().size());
    }

    @FXML
    private void deleteUser(ActionEvent event) {
        // With nothing selected, a non-blocking warning is shown and nothing is deleted.
        if (w_users_table.getSelectionModel().getSelectedItem() == null) {
            Alert alert = new Alert(Alert.AlertType.WARNING, LangTranslator.translate("No_user_selected"));
            alert.show();
            return;
        }
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, LangTranslator.translate("User_will_be_deleted"));
        // showAndWait blocks until the dialog closes; OK carries default-button data, so only OK
        // proceeds and Cancel does not.
        alert.showAndWait();
        if (alert.getResult().getButtonData().isDefaultButton()) {
            TUser user = w_users_table.getSelectionModel().getSelectedItem();
            // The user is removed from the local store only when removal from every device reports
            // success; otherwise the record stays. Globals.controller must be set before this
            // runs.
            if (Globals.controller.removeUserFromAllDevices(user)) {
                TUsers.deleteUser(user);
            }
            // Refreshes with the current search fields in either outcome; the event argument is
            // unused, so null is passed.
            findUsers(null);
        }
    }

    @FXML
    private void editUser(ActionEvent event) {
        TUser user = w_users_table.getSelectionModel().getSelectedItem();
        if (user == null) {
            Alert alert = new Alert(Alert.AlertType.WARNING, LangTranslator.translate("No_user_selected"));
            alert.show();
            return;
        }
        FXMLEditUserController controller = null;

        try {
            FXMLLoader fxmlLoader = new FXMLLoader();
            // The FXML name carries the language suffix: with LANG_MOD empty this loads
            // FXMLEditUser.fxml.
            fxmlLoader.setLocation(this.getClass().getResource("FXMLEditUser" + Globals.LANG_MOD + ".fxml"));
            Parent root1 = (Parent) fxmlLoader.load();
            Scene scene = new Scene(root1, 800, 600);
            Stage stage = new Stage();
            // getController only returns the controller after load(), so the user is handed over
            // here, before the window is shown.
            controller = (FXMLEditUserController) fxmlLoader.getController();
            controller.setUser(user);
            stage.setTitle(LangTranslator.translate("Edit_user"));
            stage.setScene(scene);
            // show() does not block, so this screen stays usable while the editor is open.
            stage.show();
        } catch (IOException e) {
            Logger logger = Logger.getLogger(this.getClass().getName());
            logger.log(Level.SEVERE, "Failed to create new Window.", e);
        }
    }

    @FXML
    private void userDevices(ActionEvent event) {
        TUser user = w_users_table.getSelectionModel().getSelectedItem();
        if (user == null) {
            Alert alert = new Alert(Alert.AlertType.WARNING, LangTranslator.translate("No_user_selected"));
            alert.show();
            return;
        }
        FXMLUserInDevicesController controller = null;

        try {
            FXMLLoader fxmlLoader = new FXMLLoader();
            // Same pattern as editUser: a language-suffixed FXML, the controller taken after load,
            // and the user passed in before a 600 by 400 window is shown.
            fxmlLoader.setLocation(this.getClass().getResource("FXMLUserInDevices" + Globals.LANG_MOD + ".fxml"));
            Parent root1 = (Parent) fxmlLoader.load();

            Scene scene = new Scene(root1, 600, 400);
            Stage stage = new Stage();
            controller = (FXMLUserInDevicesController) fxmlLoader.getController();
            controller.setUser(user);
            stage.setTitle(LangTranslator.translate("Devices_ID"));
            stage.setScene(scene);
            stage.show();
        } catch (IOException e) {
            Logger logger = Logger.getLogger(this.getClass().getName());
            logger.log(Level.SEVERE, "Failed to create new Window.", e);
        }
    }

    @FXML
    private void addNotification(ActionEvent event) {
        TUser user = w_users_table.getSelectionModel().getSelectedItem();
        if (user == null) {
            Alert alert = new Alert(Alert.AlertType.WARNING, LangTranslator.translate("No_user_selected"));
            alert.show();
            return;
        }
        FXMLNotifyController controller = null;

        try {
            FXMLLoader fxmlLoader = new FXMLLoader();
            // Same pattern again, but this controller takes the user through setT_user.
            fxmlLoader.setLocation(this.getClass().getResource("FXMLNotify" + Globals.LANG_MOD + ".fxml"));
            Parent root1 = (Parent) fxmlLoader.load();
            Scene scene = new Scene(root1, 600, 450);
            Stage stage = new Stage();
            controller = (FXMLNotifyController) fxmlLoader.getController();
            controller.setT_user(user);
            stage.setTitle(LangTranslator.translate("Notifications"));
            stage.setScene(scene);
            stage.show();
        } catch (IOException e) {
            Logger logger = Logger.getLogger(this.getClass().getName());
            logger.log(Level.SEVERE, "Failed to create new Window.", e);
        }
    }
}
