/*
 * Main window controller for a fingerprint access and attendance system. It fills JavaFX tables
 * from static data helpers and drives the readers over an MQTT client. initialize connects to the
 * broker, builds the administrator's permissions, hides tabs and menus that are not allowed,
 * builds every table, loads locations and users, registers selection listeners and sets default
 * date ranges. Device commands are slash-separated text such as
 * "insert/slot/user/pin/template/card", published to a topic equal to the device MAC or to "all".
 * Replies arrive on the MQTT thread in messageArrived, wait in MessageQueue, and are handled on
 * the JavaFX thread by updateUI according to topic. Globals.currentEnrollDevice ties an enrollment
 * request to the template or card reply that answers it.
 */
package com.soltera.app.desktop;

import com.soltera.app.enroller.AFM31_SensorController;
import com.soltera.app.enroller.FingerprintSensorSerialController;

import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Circle;
import javafx.scene.shape.SVGPath;
import javafx.stage.Stage;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class FXMLTehnopolisController implements Initializable, MqttCallback {

    /**
     * Holds the controller of the most recent USB scanner window opened by localScan.
     */
    FXMLScannerController scanner_controller = null;
    /**
     * Set through setApp by the code that loads this window.
     */
    private FPManagement application;
    /**
     * Broker connection created in connect. Its client field is used for almost every publish;
     * disconnect uses the static mqtt reference instead, which points to the same client.
     */
    MQTTConnection secureConnection = null;
    /**
     * Static, so every instance of this controller shares one connection state. Only setConnected
     * and connectionLost change it, and isConnected requires it together with a non-null mqtt.
     */
    public static boolean connected = false;
    /**
     * Static copy of secureConnection.getClient(). connect refreshes it even when it reuses an
     * existing connection, and getMqtt exposes it to other classes in the package.
     */
    private static MqttClient mqtt = null;
    /**
     * Monitor object. connectionLost waits on it in 10-second slices and disconnect calls notify
     * on it, so a waiting callback thread can be woken early.
     */
    private final Object connLostWait = new Object();
    /**
     * The device currently loaded into the edit form on the devices tab. The knownDevices listener
     * fills it with an existing record. The foundDevices listener fills it with a new Device whose
     * id is -1. saveEditedDevice copies the form fields into it before saving.
     */
    private Device selectedDevice = null;
    /**
     * Permission flags of the logged-in administrator. initialize builds this before setView,
     * because setView reads its flags to remove tabs and hide buttons.
     */
    ComponentsAccess access;
    /**
     * The system clipboard and a single reusable ClipboardContent. Each copy action puts one
     * string into content and sets it on the clipboard, replacing what was there.
     */
    final Clipboard clipboard = Clipboard.getSystemClipboard();
    final ClipboardContent content = new ClipboardContent();

    /**
     * Devices that answered the latest "whoisalive" broadcast. whoIsAlive clears the list,
     * addAlive appends to it, and the foundDevices listener reads it by selected row index, so it
     * must stay the list shown in foundDevices.
     */
    static ObservableList<Device> alive_devices_Obl = FXCollections.observableArrayList();
    static ObservableList<LogEvent> events_Obl = FXCollections.observableArrayList();
    static ObservableList<LogChange> changes_Obl = FXCollections.observableArrayList();
    static ObservableList<TEntry> entries_Obl = FXCollections.observableArrayList();
    static ObservableList<Administrator> admin_Obl = FXCollections.observableArrayList();
    static ObservableList<TUser> users_enroll_Obl = FXCollections.observableArrayList();
    /**
     * Templates of the user selected in uf_table. deleteTemplate maps the selected row of
     * templates_fingers_table to an element of this list by index.
     */
    static ObservableList<Template> fingers_table_Obl = FXCollections.observableArrayList();
    /**
     * The list shown in knownDevices. listDevices and addAlive replace the reference rather than
     * refilling it, so clear() runs on the old list first and empties any table still bound to
     * that old instance.
     */
    static ObservableList<Device> device_props_Obl = FXCollections.observableArrayList();

    /**
     * Access devices shown in devices_dbt and devices_tree. It is refilled in place, and several
     * handlers turn a devices_dbt row index into a Device through this list. Row order and list
     * order must therefore match.
     */
    static ObservableList<Device> device_dbt_Obl = FXCollections.observableArrayList();
    /**
     * Users assigned to the device selected in devices_dbt. Handlers map the users_dbt selection
     * index into this list.
     */
    static ObservableList<TUserFinger> users_dbt_Obl = FXCollections.observableArrayList();

    static ArrayList<Template> selectedUserFingers = new ArrayList<Template>();

    @FXML
    private DatePicker entries_start_dp, entries_end_dp;
    @FXML
    private TextField entries_filter;

    @FXML
    private TableView tableOfEntries;

    @FXML
    private Button save_edited_device;
    @FXML
    private TextField device_description, device_ip;
    @FXML
    private TableView knownDevices;
    @FXML
    private TextField device_type, device_mac;
    @FXML
    private Button ping_btn;
    @FXML
    private Button clear_devices_btn;
    @FXML
    private Button enroll_btn;
    /**
     * The ten finger choices. assignTemplateToUser and isFingerEnrolled map finger1 to finger10
     * onto finger numbers 1 to 10, and use 0 when none is selected.
     */
    @FXML
    private RadioButton finger5, finger4, finger3, finger2, finger1, finger6, finger7, finger8, finger9, finger10;
    @FXML
    private ToggleGroup fingers;
    @FXML
    private TableView<TUser> users_select_table;
    @FXML
    private TableView enrolmentDevices;
    @FXML
    private TableView templates_fingers_table;
    @FXML
    private TableView uf_table, devices_tree;
    @FXML
    private Button transfer_btn;
    @FXML
    private TableView<TUserFinger> users_dbt;
    @FXML
    private TableView devices_dbt;
    @FXML
    private Button remove_user_from_device, delete_all_users_from_device;

    @FXML
    private Insets x2;
    @FXML
    private TextField administrator_name_txt, administrator_nikname_txt, administrator_pass_txt;
    @FXML
    private Button add_new_admin_btn;
    @FXML
    private CheckBox p_system, p_view_entries, p_enroll_Users, p_correct_entries, p_export;
    @FXML
    private TableView tableOfAdministrators;
    @FXML
    private Button delete_admin_btn;
    @FXML
    private Circle circle;
    @FXML
    private Button connect_btn, disconnect_btn;
    @FXML
    private Button door_btn1;
    @FXML
    private ToggleGroup enter_exit;
    @FXML
    private ChoiceBox admins_locations;
    @FXML
    private TextField enroll_filter_txt, enroll_pin_txt;
    /**
     * Location choice boxes hold location names. Listeners in setListeners turn the chosen name
     * into a parent id and load that id's departments into the paired department box.
     */
    @FXML
    private ChoiceBox enroll_location_cb, enroll_department_cb, f_location_cb, f_department_cb;
    @FXML
    private TextField f_filter_txt;
    @FXML
    private TableView foundDevices;
    @FXML
    private TextField a_filter_txt;
    /**
     * Unlike the other location boxes, this one holds TLocation objects. Its listener and
     * filterUsersAsignRoom read the location id straight from the selected item.
     */
    @FXML
    private ChoiceBox<TLocation> a_location_cb;
    @FXML
    private ChoiceBox a_department_cb;
    @FXML
    private TableView al_users_table;
    @FXML
    private TextField filterUD_txt;
    @FXML
    private ChoiceBox device_location_cb;
    @FXML
    private TextField set_time_txt, e_user_number, e_time;
    @FXML
    private DatePicker entries_date_dp;
    @FXML
    private RadioButton e_enter_rb, e_exit_rb;
    @FXML
    private ChoiceBox entry_devices_cb;
    @FXML
    private ChoiceBox<String> admin_group;
    @FXML
    private TextField group_name;
    @FXML
    private CheckBox p_insert_pin, p_debug, p_manage_admins;
    @FXML
    private ChoiceBox getstaff_location;
    @FXML
    private TableView staff_table;
    @FXML
    private DatePicker export_begin;
    @FXML
    private DatePicker export_end;
    @FXML
    private ChoiceBox export_location;
    @FXML
    private Button export_btn;
    @FXML
    private TableView groups_table;
    @FXML
    private CheckBox p_staff;
    @FXML
    private TableView admin_locations_tbl;
    /**
     * setView removes some of these tabs from tab_pane according to permission and feature flags.
     * fingers_tab is always removed.
     */
    @FXML
    private Tab event_tab, enroll_tab, fingers_tab, devices_tab, asign_tab, indevices_tab, online_tab, export_tab, admins_tab, groups_tab;
    private Tab system_tab;
    @FXML
    private Button edit_pin_btn;
    @FXML
    private Button del_entry_btn, change_hour_btn, insert_entry_btn;
    @FXML
    private CheckBox p_manage_access;
    @FXML
    private DatePicker changes_start_dp, changes_end_dp;
    @FXML
    private TextField changes_filter;
    @FXML
    private TableView tableOfChanges;
    @FXML
    private Tab tab_chanes;
    @FXML
    private TabPane tab_pane;
    @FXML
    private Button export_sap_btn;
    @FXML
    private Button export_hours_btn;
    /**
     * Overlay shown while a network reader is scanning a finger. updateUI hides it when a template
     * message arrives from the device in Globals.currentEnrollDevice.
     */
    @FXML
    private DialogPane finger_scan;
    @FXML
    private Label version;
    @FXML
    private TextField pass1, pass2;
    @FXML
    private ChoiceBox entries_location_cb, entries_department_cb;
    @FXML
    private TextField entries_filter_num;
    @FXML
    private CheckBox p_check_hours;
    @FXML
    private TableView hours_table;
    @FXML
    private ContextMenu events_context;
    @FXML
    private SVGPath cloud;
    @FXML
    private HBox edit_box;
    @FXML
    private AnchorPane labels_edit;
    @FXML
    private Menu m_locations, m_exports, m_setings;
    @FXML
    private Button sendTemplate_btn;
    @FXML
    private TableView rooms;
    @FXML
    private TextField entries_filter_device;
    @FXML
    private Label events_room;
    @FXML
    private MenuBar upMenu;
    @FXML
    private ChoiceBox export_department;
    @FXML
    private MenuItem hours_context, enrollGetNumber, enrollDeletePin, enrollDeleteTemplates, staffGetNumber;
    @FXML
    private Button enroll_btn_local, search_enroll_btn;
    @FXML
    private Label messages_t, enroll_message;
    @FXML
    private ContextMenu devices_context_menu;
    @FXML
    private MenuItem m_energy;
    @FXML
    private Tab password_tab;
    @FXML
    private MenuItem m_clocks, m_debug;
    @FXML
    private Label working_count;
    /**
     * Template text from the last network or USB scan. assignTemplateToUser refuses to run while
     * it is null, and localScan resets it to "" before each scan.
     */
    private String scannedTemplate;
    @FXML
    private Menu m_groups;
    @FXML
    private MenuItem group_devices, group_access, group_access1;
    @FXML
    private TextField administrator_mail_txt;
    @FXML
    private MenuItem m_power_off;
    @FXML
    private Menu m_rooms;
    @FXML
    private MenuItem group_portals, m_relays;
    @FXML
    private Menu h_guests;
    @FXML
    private MenuItem m_accommodation, m_edit_guests, m_add_guestst;
    @FXML
    private Menu m_employees;
    @FXML
    private MenuItem m_add_employee, m_list_employees, m_not_available, m_power_state, m_location, m_department, m_monthly, m_edit_shifts;
    @FXML
    private Menu m_connection;
    @FXML
    private MenuItem m_refresh, m_diconnect, m_connect, m_change_pass, m_set_company;
    @FXML
    private Menu m_help;
    @FXML
    private MenuItem m_version;
    @FXML
    private Button btn_get_staff;
    @FXML
    private Label evt_location, evt_department, evt_start, evt_end, evt_n_hour, evt_n_number, evt_n_date, evt_n_device, evt_name, evt_number;
    @FXML
    private Button evt_search, evt_export;
    @FXML
    private Label tr_begin, tr_end, tr_location, tr_department;
    @FXML
    private Label en_net_scaners, en_usb_scaner, en_right_hand, en_left_hand;
    @FXML
    private Button en_refresh;
    @FXML
    private Label en_filter, en_pin, en_location, en_department;
    @FXML
    private Label fp_fingerprins;
    @FXML
    private Button fp_delete, fp_filter;
    @FXML
    private Label fp_location, fp_department, fp_text;
    @FXML
    private Label dev_available, dev_device_list, dev_description, dev_ip_address, dev_type, dev_mac_address, dev_location, dv_add_device;
    @FXML
    private Button as_filter;
    @FXML
    private Label as_location, as_department, as_devices, in_devices, in_users;
    @FXML
    private Button in_filter;
    @FXML
    private Label adm_user, adm_password, adm_name, adm_group, adm_email;
    @FXML
    private Button adm_change;
    @FXML
    private Label adm_location;
    @FXML
    private Button adm_add_location, adm_delete_location;
    @FXML
    private Button ag_change, ag_new_group, ag_delete;
    @FXML
    private Label ag_name, ag_privileges;
    @FXML
    private Button ch_apply;
    @FXML
    private Button pass_save;
    @FXML
    private Label new_pass, new_pass_again;
    @FXML
    private Button enroll_card;
    /**
     * Overlay shown while a network reader waits for a card. updateUI hides it when a card message
     * arrives from the current enrollment device.
     */
    @FXML
    private DialogPane card_scan;
    @FXML
    private Label enroll_message1;
    @FXML
    private MenuItem toe_delete, toe_copy, ping_device, get_device_info, mi_set_antipass, mi_remove_antipassback, mi_gr_delete;
    @FXML
    private MenuItem antipass_groups;
    @FXML
    private Button export_excel_hours_btn;
    @FXML
    private ChoiceBox getstaff_department;
    @FXML
    private MenuItem enrollEditUserMenu;
    @FXML
    private MenuItem btn_sendUsersAgain;
    @FXML
    private MenuItem remove_device;

    @FXML
    private TextField device_search_filter;
    @FXML
    private Button device_search_btn;

    @FXML
    private TextField enroll_search_filter;
    @FXML
    private Button enroll_search_btn;
    @FXML
    private MenuItem restart_device;

    @FXML
    private ChoiceBox<GroupDevices> group_devices_auto;
    @FXML
    private Button setToGroup_btn;
    @FXML
    private Label en_pin1;
    @FXML
    private MenuItem grant_access_btn;
    @FXML
    private MenuItem remove_access_btn;

    @FXML
    private MenuItem m_monthly_inex;

    /**
     * Serial sensor drivers, obtained once as singletons when the controller is constructed.
     * searchEnrollDevice probes them, and the two scan methods drive the one chosen in
     * Globals.SENSOR.
     */
    private FingerprintSensorSerialController fpSerialControlCAMA_optical = FingerprintSensorSerialController.getInstance();
    private AFM31_SensorController fpSerialControlAFM31 = AFM31_SensorController.getInstance();

    @FXML
    private MenuItem enrollDeleteTemplates1;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Connects first so that secureConnection exists before any handler publishes. Next comes
        // the permission object, which setView needs, then the translated texts, then tab and menu
        // visibility.
        this.connect();
        access = new ComponentsAccess(Globals.ADMINISTRATOR);
        this.setLanguage();
        this.setView();

        version.setText("Версия " + Globals.VERSION);
        // Each TablesFactory call defines the columns of one table. These must run before
        // setListeners, which attaches listeners to the same selection models.
        TablesFactory.createTableEntries(tableOfEntries, access);
        TablesFactory.createTableDevices(enrolmentDevices);
        TablesFactory.createTableUsersInEnroll(users_select_table);
        TablesFactory.createTableAdministrators(tableOfAdministrators);
        TablesFactory.createUFTable(uf_table);
        TablesFactory.createTableKnownDevices(knownDevices);
        TablesFactory.createTableLocationDevices(devices_tree, device_props_Obl);

        // Multiple selection here and on al_users_table lets transferTemplate send every selected
        // user to every selected device in a single action.
        devices_tree.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        TablesFactory.createStaffTable(staff_table);
        TablesFactory.createDeviceTable(devices_dbt);
        TablesFactory.TableUsersInDevice(users_dbt);
        TablesFactory.createTemplatesTable(templates_fingers_table);
        TablesFactory.createUFTable(al_users_table);
        al_users_table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        TablesFactory.initAliveTable(foundDevices);
        TablesFactory.createTableGroups(groups_table);
        TablesFactory.createTableAdminLocations(admin_locations_tbl);
        TablesFactory.createTableChanges(tableOfChanges, changes_Obl);
        TablesFactory.createTableHours(hours_table);
        TablesFactory.ceateTableRooms(rooms);
        // Loads the location and user caches that later fill the choice boxes and user tables.
        TLocations.read();
        TUsers.readTUsers();

        // The manual-entry device box is filled here. insertNewEvent later resolves its selected
        // index with Devices.getDevice.
        entry_devices_cb.setItems(Devices.getCheckBoxList());

        setListeners();
        // Stores this instance in Globals so other parts of the program can reach the running main
        // controller.
        Globals.controller = this;

        // Default ranges run from the first day of the current month to today. For example, on the
        // 17th the entry, change and export filters span the 1st to the 17th, and the manual-entry
        // date starts on the 1st.
        LocalDate first_day = LocalDate.of(LocalDate.now().getYear(), LocalDate.now().getMonth(), 1);
        LocalDate today = LocalDate.now();
        entries_start_dp.setValue(first_day);
        entries_date_dp.setValue(first_day);
        export_begin.setValue(first_day);
        export_end.setValue(today);
        entries_end_dp.setValue(today);
        changes_start_dp.setValue(first_day);
        changes_end_dp.setValue(today);
    }

    @FXML
    private void listEntries(ActionEvent event) {

        // Reads at most Globals.LIST_LIMIT entries into the shared entries_Obl. Filters are the
        // free text, the date range, the user number, the selected location and department names
        // (null when nothing is chosen) and the device text.
        LocalDate start = entries_start_dp.getValue();
        LocalDate end = entries_end_dp.getValue();
        TEntries.read(Globals.LIST_LIMIT, entries_Obl, entries_filter.getText(), start, end, entries_filter_num.getText(), (String) entries_location_cb.getSelectionModel().getSelectedItem(), (String) entries_department_cb.getSelectionModel().getSelectedItem(), entries_filter_device.getText());
        tableOfEntries.setItems(entries_Obl);
    }

    @FXML
    private void removeDevice(ActionEvent event) {

        // Asks for confirmation before looking at the selection. A cancelled dialog and an empty
        // selection both end the method without deleting anything.
        Alert alert = new Alert(AlertType.CONFIRMATION, LangTranslator.translate("Sure_deleting"));
        alert.showAndWait();

        if (alert.getResult() != ButtonType.OK) {
            return;
        }
        int index = knownDevices.getSelectionModel().getSelectedIndex();
        if (index == -1) {
            return;
        }

        // The database id comes from the row object rather than from its position, so sorting
        // knownDevices does not change which device is removed.
        int for_delete = ((Device) knownDevices.getItems().get(index)).getId();

        Devices.remove(for_delete);
        // Reloads both device lists and the location box so that the removed device disappears
        // everywhere.
        listDevices(null);
    }

    @FXML
    private void listDevices(Event event) {

        // Empties the previous list instance and then rebinds knownDevices to a fresh list from
        // Devices.
        device_props_Obl.clear();
        device_props_Obl = Devices.getObservableList();
        knownDevices.setItems(device_props_Obl);
        // Refills device_dbt_Obl in place. devices_tree and devices_dbt both display this same
        // instance, so both stay aligned with the index lookups used in the listeners.
        device_dbt_Obl.clear();
        Devices.readAccessDevices(device_dbt_Obl);
        devices_tree.setItems(device_dbt_Obl);
        device_location_cb.setItems(TLocations.getObservableList());
    }

    /**
     * Runs when the enrollment tab is selected. It reloads users, access groups and enrollment
     * devices, and clears the department choices so they match no stale location.
     */
    @FXML
    private void enrollTab(Event event) {
        showTUsers();
        group_devices_auto.setItems(DBUtils.getAccessGroups());
        enroll_department_cb.getItems().clear();
        ObservableList<Device> device_props = FXCollections.observableArrayList();
        ArrayList<Device> devices = Devices.readDeviceList();
        // Only enrollment, access and attendance devices are offered for scanning. Each one is
        // copied into a new Device with its online flag set to true.
        for (int i = 0; i < devices.size(); i++) {
            Device dev = devices.get(i);
            if (dev.getType().equals(Globals.ENROLMENT_DEVICE) || dev.getType().equals(Globals.ACCESS_DEVICE) || dev.getType().equals(Globals.ATTENDANCE_DEVICE)) {
                device_props.add(new Device(dev.getId(), dev.getMac(), dev.getName(), dev.getType(), dev.getIp_address(), dev.getLocation(),true));
            }
        }

        enrolmentDevices.setItems(device_props);
        enroll_location_cb.setItems(TLocations.getObservableList());
        // Fills the room list used by sendTemplatesToRoom; that method later resolves the row
        // index through Devices.getInside.
        rooms.setItems(Devices.getInsides());
    }

    @FXML
    private void deleteTemplate(ActionEvent event) {
        // The selected row index is taken as a position in fingers_table_Obl. With nothing
        // selected the method does nothing.
        int index = templates_fingers_table.getSelectionModel().getSelectedIndex();

        if (index == -1) {
            return;
        }

        int finger = fingers_table_Obl.get(index).getId();
        Templates.remove(finger);
        // After removal the list is emptied and the user selection is cleared, so the user has to
        // be selected again to reload the remaining templates.
        fingers_table_Obl.clear();
        uf_table.getSelectionModel().clearSelection();

    }

    @FXML
    private void templatesTab(Event event) {
        showTFingerUsers();

        f_location_cb.setItems(TLocations.getObservableList());
        f_location_cb.getSelectionModel().clearSelection();
        f_department_cb.getItems().clear();
    }

    @FXML
    private void transferTemplate(ActionEvent event) {
        // Both tables allow multiple selection. The method needs at least one user and one device
        // and warns when either list is empty.
        ObservableList<TUser> users = al_users_table.getSelectionModel().getSelectedItems();
        ObservableList<Device> devices = devices_tree.getSelectionModel().getSelectedItems();

        if (users.size() == 0) {
            Alert alert = new Alert(AlertType.INFORMATION, LangTranslator.translate("No_user_selected"));
            alert.show();
            return;
        }
        if (devices.size() == 0) {
            Alert alert = new Alert(AlertType.INFORMATION, LangTranslator.translate("No_device_selected"));
            alert.show();
            return;
        }

        // Handles every device and user pair. A user already on the device is removed first, then
        // one insert is sent per template. A user with no templates still gets one insert without
        // a template, so the PIN and card reach the device. For example, 2 devices and 3 users
        // with 2 templates each produce 12 inserts.
        for (Device device : devices) {
            for (TUser user : users) {
                // The user number is stored as text and parsed to int here. A non-numeric value
                // throws NumberFormatException and stops the loop.
                ArrayList<Template> templates = Templates.readUser(Integer.parseInt(user.getSap()));
                if (DBUtils.checkUserInDevice(user, device)) {
                    deleteUserFromDevice(device.getMac(), Integer.parseInt(user.getSap()));
                }
                for (Template template : templates) {
                    transferOneFinger(device, user, template);
                }
                if (templates.isEmpty()) {
                    transferOneFinger(device, user, null);
                }
            }
        }

        // Shown after the loops finish. Individual publish failures inside transferOneFinger and
        // deleteUserFromDevice are only logged.
        Alert alert = new Alert(AlertType.INFORMATION, LangTranslator.translate("Fingerprints_send"));
        alert.show();
    }

    @FXML
    private void asignRoomTab(Event event) {

        // Tab handler. It resets the department box, loads TLocation objects for the location box,
        // shows all users and refreshes both device lists.
        a_department_cb.getItems().clear();
        a_location_cb.setItems(TLocations.getObservableListTLocations());
        a_location_cb.getSelectionModel().clearSelection();
        users_enroll_Obl = TUsers.getObservableList();
        al_users_table.setItems(users_enroll_Obl);
        listDevices(null);
    }

    @FXML
    private void removeUserFromDevice(ActionEvent event) {

        // A device must be chosen before a user. Both row indexes are mapped through the backing
        // lists device_dbt_Obl and users_dbt_Obl.
        int index = devices_dbt.getSelectionModel().getSelectedIndex();

        if (index == -1) {
            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate("Select_device"));
            alert.show();
            return;
        }

        Device device = device_dbt_Obl.get(index);
        index = users_dbt.getSelectionModel().getSelectedIndex();

        if (index == -1) {
            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate("No_user_selected"));
            alert.show();
            return;
        }

        int sap = users_dbt_Obl.get(index).getSap();

        // The assignment is deleted by device id here. deleteUserFromDevice then deletes it again
        // by MAC lookup and publishes "remove_user/<number>" to the device.
        DBUtils.removeUserFromDevice(sap, device.getId());
        deleteUserFromDevice(device.getMac(), sap);
        // Reloads the device list and empties the user table. The user table is refilled only when
        // a device is selected again, through the devices_dbt listener.
        showUsersDevices(null);
        users_dbt_Obl.clear();
    }

    @FXML
    private void deleteAllUsersFromDevice(ActionEvent event) {

        // Checks the connection before changing the database, so a failed check leaves the stored
        // assignments untouched.
        if (!this.isConnected()) {
            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate("Connection_lost"));
            alert.show();
            return;
        }

        int index = devices_dbt.getSelectionModel().getSelectedIndex();
        if (index == -1) {
            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate("No_device_selected"));
            alert.show();
            return;
        }

        int sel = device_dbt_Obl.get(index).getId();
        // Deletes every stored assignment for the device before telling the device to clear
        // itself.
        DBUtils.deleteAllFromDevice(sel);

        // Publishes the word "clear" to the device MAC topic at QoS 2, which means exactly-once
        // delivery. The retained flag is false, so the broker does not keep the message for later
        // subscribers.
        Device device = (Device) devices_dbt.getSelectionModel().getSelectedItem();
        String message = "clear";
        String topic = "" + device.getMac();
        int qos = 2;
        boolean retained = false;

        try {
            secureConnection.client.publish(topic, message.getBytes(), qos, retained);
        } catch (Exception ex) {
            Logger.getLogger(FXMLTehnopolisController.class.getName()).log(Level.SEVERE, null, ex);
        }
        users_dbt_Obl.clear();
    }

    @FXML
    private void showUsersDevices(Event event) {
        // Refills the shared device list in place and rebinds devices_dbt to it.
        devices_dbt.getItems().clear();
        device_dbt_Obl.clear();
        Devices.readAccessDevices(device_dbt_Obl);
        devices_dbt.setItems(device_dbt_Obl);
    }

    @FXML
    private void add_new_admin(ActionEvent event) {

        String name = administrator_name_txt.getText();
        String user = administrator_nikname_txt.getText();
        String pass = administrator_pass_txt.getText();
        // The group id is found from the group name chosen in admin_group.
        String group = AdminsGroups.getByName(admin_group.getValue()).getId();

        // The id is passed as an empty string, and Administrators.addAdmin is given the new
        // record.
        Administrator admin = new Administrator("", name, user, group, pass);
        // The email is read only when the ADMIN_MAIL feature is on.
        if (Globals.ADMIN_MAIL) {
            String email = administrator_mail_txt.getText();
            admin.setEmail(email);
        }
        Administrators.addAdmin(admin);
        // Clears the form and reloads the table so the new administrator appears in it.
        clearAdministrators();

    }

    @FXML
    private void delete_admin(ActionEvent event) {
        // Works on the row object from the table. With no row selected it shows a warning and
        // stops.
        Administrator admin = (Administrator) tableOfAdministrators.getSelectionModel().getSelectedItem();

        if (admin == null) {

            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate("No_administrator_selected"));
            alert.show();
            return;
        }

        Administrators.deleteAdministrator(admin);
        fillTableAdministrators();
    }

    private void clearAdminFields(ActionEvent event) {
        clearAdminInfo();
    }

    @FXML
    private void modifyAdmin(ActionEvent event) {
        Administrator admin = (Administrator) tableOfAdministrators.getSelectionModel().getSelectedItem();
        if (admin == null) {
            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate("No_administrator_selected"));
            alert.show();
            return;

        }

        // Every form field is read again, including the password field. fillAdminInfo leaves that
        // field empty, so it holds whatever the operator typed.
        String name = administrator_name_txt.getText();
        String user = administrator_nikname_txt.getText();
        String pass = administrator_pass_txt.getText();
        String email = administrator_mail_txt.getText();
        String group_id = AdminsGroups.getByName(admin_group.getValue()).getId();

        // With ADMIN_MAIL on, the email overload is called; otherwise the stored email is not part
        // of the update.
        if (Globals.ADMIN_MAIL) {
            Administrators.modifyAdmin(admin.getId(), name, user, pass, group_id, email);
        } else {
            Administrators.modifyAdmin(admin.getId(), name, user, pass, group_id);
        }
        clearAdministrators();
    }

    @FXML
    private void refreshAdministrators(Event event) {
        // Tab handler that reloads locations, group names and departments before filling the
        // administrators table.
        admins_locations.setItems(TLocations.getObservableList());
        admin_group.setItems(AdminsGroups.groupToList());
        TDepartments.read();
        fillTableAdministrators();

    }

    @FXML
    private void reconnect(ActionEvent event) {
        // Globals.init resets the global settings. The logged-in administrator is saved before and
        // restored after, so the session keeps its identity and permissions.
        Administrator administrator = Globals.ADMINISTRATOR;
        Globals.init();
        Globals.ADMINISTRATOR = administrator;
    }

    void setApp(FPManagement application) {
        this.application = application;
    }

    @Override
    public void connectionLost(Throwable cause) {
        
        int rc = -1;
        // The client may report the connection as still open. In that case nothing changes;
        // otherwise the shared flag is cleared and the indicator turns red.
        if(mqtt.isConnected()) return;
        connected = false;
        this.setConnected(false);
        try
        {
            while (rc == -1 && connected) 
            {
                try 
                {
                    // Each wait lasts at most 10 seconds, and disconnect can end it early by
                    // calling notify on the same monitor.
                    synchronized (connLostWait) 
                    {

                        connLostWait.wait(10000);
                    }
                } 
                catch (InterruptedException e) 
                {
                }
            }
        } 
        catch (Exception ex) 
       {
            ex.printStackTrace();
            disconnect();
            throw ex;
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        // For an "alive" reply, the first 12 characters of the payload are kept in
        // Globals.response_message.
        if (topic.equals("alive")) {
            Globals.response_message = message.toString().substring(0, 12);
        }

        // Messages are handled later on the JavaFX thread
        MessageQueue.messages.add( new TopicMessage(topic, message.toString()));
        // Each arrival schedules exactly one runLater, which removes exactly one message. Queue
        // entries and scheduled tasks therefore stay one-to-one and messages are handled in
        // arrival order.
        update();
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {

    }

    @FXML
    private void connect() {
       
        // When already connected, this only refreshes the static client reference and returns. The
        // existing subscriptions and callback stay in place.
        if(connected && secureConnection!=null)
        {
            mqtt = secureConnection.getClient();
            return;
        }
            
        // A random number from 0 to 9999 is appended to the configured client name, for example
        // the name followed by 4821. This lets separate copies of the program use different client
        // ids; an MQTT broker drops an older session when a new one arrives with the same id.
        Random rand = new Random();
        int randomNum = rand.nextInt((10000));
        
        this.secureConnection = new MQTTConnection(Globals.MQTT_SECURE_BROKER, Globals.MQTT_SECURE_PORT,
                Globals.MQTT_CA_FILE, Globals.MQTT_CCRT_FILE, Globals.MQTT_CKEY_FILE, (Globals.MQTT_CLIENT+randomNum));
        // The TLS broker connection is opened first, then this controller is registered as
        // callback, and then the topics in Globals.TOPICS are subscribed at the matching levels in
        // Globals.QOS.
        this.secureConnection.connectBroker();
        this.secureConnection.setCallback(this);
        mqtt = secureConnection.getClient();
        try {
            this.secureConnection.client.subscribe(Globals.TOPICS, Globals.QOS);
        } catch (MqttException ex) {
            Logger.getLogger(FXMLTehnopolisController.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Marks the controller as connected and turns the indicator green. A failed subscribe is
        // logged and does not change this.
        this.setConnected(true);
    }

    /**
     * Single place that changes the connected flag and paints the status circle green or red to
     * match.
     */
    private void setConnected(boolean b) {
        FXMLTehnopolisController.connected = b;
        if (FXMLTehnopolisController.connected) {
            circle.setFill(Paint.valueOf("green"));
        } else {
            circle.setFill(Paint.valueOf("red"));
        }
    }

    @FXML
    public void disconnect() {
        // isConnected shows its own warning when this returns early.
        if (!this.isConnected()) {
            return;
        }

        // Wakes a thread that may be waiting in connectionLost before the client is closed.
        synchronized (this.connLostWait) {
            this.connLostWait.notify();
        }

        // Announces the disconnect on the "system" topic as the administrator's name followed by a
        // fixed word, at QoS 0 and not retained.
        final String payload = Globals.ADMINISTRATOR.getName() + " diconnect";
        try {
            FXMLTehnopolisController.mqtt.publish("system", payload.getBytes(), 0, false);
        } catch (MqttException ex) {
            Logger.getLogger(FXMLTehnopolisController.class.getName()).log(Level.SEVERE, null, ex);
        }
        try {
            // The one-second pause gives the QoS 0 announcement time to leave before the client
            // disconnects.
            Thread.sleep(1000);
        } catch (InterruptedException ex) {
            Logger.getLogger(FXMLTehnopolisController.class.getName()).log(Level.SEVERE, null, ex);
        }

        try {
            // Any failure while disconnecting prints the stack trace and ends the whole process
            // with exit status 1.
            FXMLTehnopolisController.mqtt.disconnect();
            this.setConnected(false);
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }
        synchronized (this) {
        }
    }

    /**
     * Returns true only when a client exists and the shared flag is set. Every false result also
     * shows a warning alert, so callers get a user notice without adding one themselves.
     */
    public boolean isConnected() {
        if (FXMLTehnopolisController.mqtt != null && FXMLTehnopolisController.connected) {
            return true;
        } else {

            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate("Connection_lost"));
            alert.show();
            return false;
        }

    }

    private void addAlive(String mac, String type, String ip) {

        // A MAC with no stored device becomes a new Device with id -1 and no location, marked
        // online. A stored device is reused and marked online. In both cases the IP from the reply
        // replaces the stored one.
        Device device = Devices.getDeviceByMac(mac);
        if (device == null) {
            device = new Device(-1, mac, "", type, ip, null,true);
        } else {
            device.setOnline(true);
        }
        device.setIp_address(ip);
        // The device is appended without a duplicate check, so a device that answers twice appears
        // twice in foundDevices.
        alive_devices_Obl.add(device);
        foundDevices.setItems(alive_devices_Obl);

        // Rebuilds the known-device list from Devices and marks every entry whose MAC matches the
        // replying device as online, so knownDevices shows it as reachable.
        device_props_Obl.clear();
        device_props_Obl = Devices.getFreshList();

        for (Device dev : device_props_Obl) {
            if (dev.getMac().equals(device.getMac())) {
                dev.setOnline(true);
            }
        }
        knownDevices.setItems(device_props_Obl);
    }

    /**
     * Package-level access to the shared client, for code outside this instance.
     */
    static MqttClient getMqtt() {
        return mqtt;
    }

    /**
     * Empties the previous list instance and then binds the enrollment user table to the list
     * currently held by TUsers.
     */
    private void showTUsers() {
        users_enroll_Obl.clear();
        users_enroll_Obl = TUsers.getObservableList();
        users_select_table.setItems(users_enroll_Obl);

    }

    private void fillTableAdministrators() {
        // Reloads the administrator rows each time it is called and rebinds the table.
        tableOfAdministrators.setItems(Administrators.readObservable());
    }

    private void setListeners() {

        // When an export location is chosen, its name is mapped to a parent id with
        // TLocations.getParent, and that id's departments fill export_department. Clearing the
        // selection (null) leaves the department list as it was.
        export_location.getSelectionModel().selectedItemProperty().addListener((ChangeListener<String>) (ObservableValue<? extends String> obs, String oldSelection, String newSelection) ->
        {
            if (newSelection != null) {

                String locationName = (String) export_location.getSelectionModel().getSelectedItem();
                String parent = TLocations.getParent(locationName);
                export_department.setItems(TDepartments.getChildren(parent));
            }
        });
        entries_location_cb.getSelectionModel().selectedItemProperty().addListener((ChangeListener<String>) (ObservableValue<? extends String> obs, String oldSelection, String newSelection) ->
        {
            if (newSelection != null) {
                String locationName = (String) entries_location_cb.getSelectionModel().getSelectedItem();
                String parent = TLocations.getParent(locationName);
                entries_department_cb.setItems(TDepartments.getChildren(parent));
            }
        });
        groups_table.getSelectionModel().selectedItemProperty().addListener((ChangeListener<AdminGroup>) (ObservableValue<? extends AdminGroup> obs, AdminGroup oldSelection, AdminGroup newSelection) ->
        {
            if (newSelection != null) {
                AdminGroup group = (AdminGroup) groups_table.getSelectionModel().getSelectedItem();
                fillGroupInfo(group.getName());
            }
        });

        e_time.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue,
                    String newValue) {
                // Allows partial times while typing: up to two digits, optionally followed by a
                // colon and up to two more. For example "8", "08:", "08:3" and "08:30" are kept,
                // while "083" or "8a" put the previous text back.
                if (!newValue.matches("\\d{0,2}([\\:]\\d{0,2})?")) {
                    e_time.setText(oldValue);
                }
            }
        });
        // Copies the selected entry's time into set_time_txt, where setTime reads the new value
        // from.
        tableOfEntries.getSelectionModel().selectedItemProperty().addListener((ChangeListener) (ObservableValue obs, Object oldSelection, Object newSelection) ->
        {
            if (newSelection != null) {
                TEntry entry = (TEntry) tableOfEntries.getSelectionModel().getSelectedItem();
                set_time_txt.setText(entry.getTime());
            }
        });
        // The selected row index is mapped through device_dbt_Obl to a device id, and that
        // device's users are loaded into users_dbt.
        devices_dbt.getSelectionModel().selectedItemProperty().addListener((ChangeListener) (ObservableValue obs, Object oldSelection, Object newSelection) ->
        {
            if (newSelection != null) {

                int index = devices_dbt.getSelectionModel().getSelectedIndex();
                int sel = device_dbt_Obl.get(index).getId();
                showUsersInDevice(sel);
            }
        });
        // Copies the chosen stored device into the edit form and makes it selectedDevice. The
        // location box is selected by the position TLocations gives for the device's location id.
        // Any found-device selection is cleared so the form clearly belongs to one source.
        knownDevices.getSelectionModel().selectedItemProperty().addListener((ChangeListener) (ObservableValue obs, Object oldSelection, Object newSelection) ->
        {

            if (newSelection != null) {
                Device device = (Device) knownDevices.getSelectionModel().getSelectedItem();
                device_description.setText(device.getName());
                device_ip.setText(device.getIp_address());
                device_type.setText(device.getType());
                device_mac.setText(device.getMac());

                selectedDevice = device;
                int location = TLocations.getIndexByID(device.getLocation());
                device_location_cb.getSelectionModel().select(location);
                foundDevices.getSelectionModel().clearSelection();
            }
        });
        // A device from the broadcast replies fills the form with an empty name and no location.
        // It becomes a new selectedDevice with id -1, the same marker addAlive uses for unknown
        // devices.
        foundDevices.getSelectionModel().selectedItemProperty().addListener((ChangeListener) (ObservableValue obs, Object oldSelection, Object newSelection) ->
        {
            if (newSelection != null) {

                int index = foundDevices.getSelectionModel().getSelectedIndex();
                device_description.setText("");
                String type = alive_devices_Obl.get(index).getType();
                String mac = alive_devices_Obl.get(index).getMac();
                String ip = alive_devices_Obl.get(index).getIp_address();
                device_type.setText(type);
                device_mac.setText(mac);
                device_ip.setText(ip);
                device_location_cb.getSelectionModel().clearSelection();
                selectedDevice = new Device(-1, mac, "", type, ip, null,false);
            }

        });

        // Loads the templates of the selected user. The user number is parsed from text to int.
        uf_table.getSelectionModel().selectedItemProperty().addListener((ChangeListener) (ObservableValue obs, Object oldSelection, Object newSelection) ->
        {

            if (newSelection != null) {
                TUser user = (TUser) uf_table.getSelectionModel().getSelectedItem();
                fillTemplates(Integer.parseInt(user.getSap()));
            }
        });
        // An InvalidationListener fires on every selection change. The index check skips the
        // cleared state, and the department list is loaded straight from the TLocation id.
        a_location_cb.getSelectionModel().selectedItemProperty().addListener((InvalidationListener) listener -> {
            if (a_location_cb.getSelectionModel().getSelectedIndex() != -1) {
                TLocation loc = a_location_cb.getSelectionModel().getSelectedItem();
                a_department_cb.setItems(TDepartments.getChildren(loc.getId()));
            }
        });
        f_location_cb.getSelectionModel().selectedItemProperty().addListener((ChangeListener<String>) (ObservableValue<? extends String> obs, String oldSelection, String newSelection) ->
        {
            if (newSelection != null) {
                String locationName = (String) f_location_cb.getSelectionModel().getSelectedItem();
                String parent = TLocations.getParent(locationName);
                f_department_cb.setItems(TDepartments.getChildren(parent));
            }
        });
        enroll_location_cb.getSelectionModel().selectedItemProperty().addListener((ChangeListener<String>) (ObservableValue<? extends String> obs, String oldSelection, String newSelection) ->
        {
            if (newSelection != null) {
                String locationName = (String) enroll_location_cb.getSelectionModel().getSelectedItem();
                String parent = TLocations.getParent(locationName);
                enroll_department_cb.setItems(TDepartments.getChildren(parent));
            }
        });

        admins_locations.getSelectionModel().selectedItemProperty().addListener((ChangeListener<String>) (ObservableValue<? extends String> obs, String oldSelection, String newSelection) ->
        {
            if (newSelection != null) {

                String locationName = (String) admins_locations.getSelectionModel().getSelectedItem();
                String parent = TLocations.getParent(locationName);
            }
        });
        // Selecting an administrator fills the form fields, shows that administrator's locations
        // and selects the group name found from the group id.
        tableOfAdministrators.getSelectionModel().selectedItemProperty().addListener((ChangeListener<Administrator>) (ObservableValue<? extends Administrator> obs, Administrator oldSelection, Administrator newSelection) ->
        {
            if (newSelection != null) {
                Administrator admin = (Administrator) tableOfAdministrators.getSelectionModel().getSelectedItem();
                this.fillAdminInfo(admin);
                admin_locations_tbl.setItems(TLocations.geAdmintLocations(admin));
                admin_group.getSelectionModel().select(AdminsGroups.getName(admin.getGroup_id()));
            }
        });
        enroll_pin_txt.textProperty().addListener(new javafx.beans.value.ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue,
                    String newValue) {
                // Keeps the PIN field to digits only, at most 11 of them. matches() must cover the
                // whole text, so the lazy quantifier behaves the same as \d{0,11}. For example
                // "12345" stays, while "12a" or a 12-digit value puts the previous text back.
                if (!newValue.matches("\\d{0,11}?")) {
                    enroll_pin_txt.setText(oldValue);
                }
            }
        });
        getstaff_location.getSelectionModel().selectedItemProperty().addListener((ChangeListener<String>) (ObservableValue<? extends String> obs, String oldSelection, String newSelection) ->
        {
            if (newSelection != null) {
                String locationName = (String) getstaff_location.getSelectionModel().getSelectedItem();
                String parent = TLocations.getParent(locationName);
                getstaff_department.setItems(TDepartments.getChildren(parent));
            }
        });
    }

    private void fillAdminInfo(Administrator admin) {

        // Clearing first also empties the password field and the group selection. The group is
        // selected afterwards by the table listener, and the password is never loaded from the
        // record.
        clearAdminInfo();
        administrator_name_txt.setText(admin.getName());
        administrator_nikname_txt.setText(admin.getUser());
        administrator_mail_txt.setText(admin.getEmail());
    }

    private void clearAdminInfo() {
        administrator_name_txt.setText("");
        administrator_nikname_txt.setText("");
       administrator_pass_txt.setText("");
        administrator_mail_txt.setText("");
        admin_group.getSelectionModel().clearSelection();
    }

    private void clearAdministrators() {
        this.clearAdminInfo();
        fillTableAdministrators();
    }

    @FXML
    private void enrollSearchUsers(ActionEvent event) {

        // Empties the previous list instance, has TUsers reload with location, department, text
        // filter and order "DESC", and binds the enrollment table to the new list.
        users_enroll_Obl.clear();

        String location = (String) enroll_location_cb.getSelectionModel().getSelectedItem();
        String department = (String) enroll_department_cb.getSelectionModel().getSelectedItem();
        String filter = enroll_filter_txt.getText();
        String order = "DESC";
        TUsers.readTUsers(location, department, filter, order);
        users_enroll_Obl = TUsers.getObservableList();
        users_select_table.setItems(users_enroll_Obl);
    }

    @FXML
    private void enroll_set_pin(ActionEvent event) {
        String pin = enroll_pin_txt.getText();
        if (users_select_table.getSelectionModel().getSelectedIndex() == -1) {
            Alert alert = new Alert(AlertType.INFORMATION, LangTranslator.translate("No_user_selected"));
            alert.show();
            return;
        }
        // A non-empty PIN must not already belong to another user, checked through the selected
        // user's number. An empty PIN skips this check and is passed to setPIN as it is.
        if (!enroll_pin_txt.getText().equals("") && TUsers.isPinExist(users_select_table.getSelectionModel().getSelectedItem().getSap(), enroll_pin_txt.getText())) {
            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate("PIN_used_by_another_user"));
            alert.show();
            return;
        }

        TUser user = users_select_table.getSelectionModel().getSelectedItem();
        // TUsers.setPIN receives the broker connection along with the user and PIN.
        TUsers.setPIN(user, pin, secureConnection);
        // Reloads users, clears the PIN field and then runs the search again, so the table ends up
        // filtered by the current location, department and text.
        TUsers.getTUsers();
        this.showTUsers();

        enroll_pin_txt.setText("");
        this.enrollSearchUsers(null);
    }

    @FXML
    private void enrollNewFinger(ActionEvent event) {

        // The checks run in a fixed order: a user must be selected, the broker must be connected,
        // an enrollment device must be selected, and the chosen finger must not be enrolled yet.
        // The first failing check shows its message and stops.
        if (users_select_table.getSelectionModel().getSelectedIndex() == -1) {
            Alert alert = new Alert(AlertType.INFORMATION, LangTranslator.translate("No_user_selected"));
            alert.show();
            return;
        } else if (!this.isConnected()) {
            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate("Connection_lost"));
            alert.show();
            return;
        }

        int index = enrolmentDevices.getSelectionModel().getSelectedIndex();

        if (index == -1) {
            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate("No_enrollment_selected"));
            alert.show();
            return;
        }

        if (isFingerEnrolled()) {
            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate("Fingerprint_enrolled"));
            alert.show();
            return;
        }

        Device device = (Device) enrolmentDevices.getSelectionModel().getSelectedItem();

        String topic = "" + device.getMac();

        try {

            // Sends "ping" to the device's MAC topic. Devices.ping, called next with the same MAC,
            // decides whether the device is answering.
            secureConnection.client.getTopic(topic).publish("ping".getBytes(), 0, false);
        } catch (Throwable ex) {
            Logger.getLogger(FXMLTehnopolisController.class.getName()).log(Level.SEVERE, null, ex);
        }

        // When the device does not answer, the pending enrollment device is cleared so a late
        // template from it is not accepted.
        if (!Devices.ping(device.getMac())) {
            Globals.currentEnrollDevice = "";
            Alert alert = new Alert(AlertType.INFORMATION, LangTranslator.translate("Device_not_responding"));
            alert.show();
            return;
        }
        // Shows the waiting overlay and records the MAC. updateUI accepts a template only from
        // this MAC, and then calls assignTemplateToUser.
        finger_scan.setVisible(true);
        Globals.currentEnrollDevice = topic;

        try {
            secureConnection.client.getTopic(topic).publish("enroll".getBytes(), 0, false);
        } catch (Throwable ex) {
            Logger.getLogger(FXMLTehnopolisController.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    private void assignTemplateToUser() {

        // When disconnected it returns quietly; isConnected has already shown the warning.
        if (!this.isConnected()) {
            return;
        }
        int index = users_select_table.getSelectionModel().getSelectedIndex();

        if (index == -1) {

            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate("No_user_selected"));
            alert.show();
            return;
        }

        // The selected row index is used as a position in users_enroll_Obl, which must therefore
        // be the list bound to users_select_table.
        String selected_user = users_enroll_Obl.get(index).getSap();

        if (scannedTemplate == null) {
            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate("No_template_selected"));
            alert.show();
            return;
        }

        // Finger number 0 means no finger was chosen. Each radio button is tested in turn and the
        // last selected one wins; inside a ToggleGroup only one can be selected. For example, with
        // finger7 selected the template is stored under finger 7.
        int finger = 0;

        if (finger1.isSelected()) {
            finger = 1;
        }
        if (finger2.isSelected()) {
            finger = 2;
        }
        if (finger3.isSelected()) {
            finger = 3;
        }
        if (finger4.isSelected()) {
            finger = 4;
        }
        if (finger5.isSelected()) {
            finger = 5;
        }
        if (finger6.isSelected()) {
            finger = 6;
        }
        if (finger7.isSelected()) {
            finger = 7;
        }
        if (finger8.isSelected()) {
            finger = 8;
        }
        if (finger9.isSelected()) {
            finger = 9;
        }
        if (finger10.isSelected()) {
            finger = 10;
        }

        // Stores the template only when the user has none for that finger yet, then refreshes the
        // user list. Otherwise a warning is shown and the scan is discarded.
        if (!Templates.exist(selected_user, finger)) {
            Templates.addTemplate(selected_user, finger, this.scannedTemplate);
            enrollSearchUsers(null);
        } else {
            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate("Fingerprint_enrolled"));
            alert.show();
        }
    }

    private boolean isFingerEnrolled() {

        int index = users_select_table.getSelectionModel().getSelectedIndex();

        // Returns true when no user is selected, after showing an alert. Callers therefore stop
        // exactly as they do for an already enrolled finger.
        if (index == -1) {

            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate("No_user_selected"));
            alert.show();
            return true;
        }

        String selected_user = users_enroll_Obl.get(index).getSap();
        int finger = 0;

        if (finger1.isSelected()) {
            finger = 1;
        }
        if (finger2.isSelected()) {
            finger = 2;
        }
        if (finger3.isSelected()) {
            finger = 3;
        }
        if (finger4.isSelected()) {
            finger = 4;
        }
        if (finger5.isSelected()) {
            finger = 5;
        }
        if (finger6.isSelected()) {
            finger = 6;
        }
        if (finger7.isSelected()) {
            finger = 7;
        }
        if (finger8.isSelected()) {
            finger = 8;
        }
        if (finger9.isSelected()) {
            finger = 9;
        }
        if (finger10.isSelected()) {
            finger = 10;
        }

        // Uses the same finger numbering as assignTemplateToUser, so the check and the later store
        // look at the same finger.
        return Templates.exist(selected_user, finger);
    }

    private void showTFingerUsers() {
        users_enroll_Obl.clear();
        users_enroll_Obl = TUsers.getObservableList();
        uf_table.setItems(users_enroll_Obl);
    }

    @FXML
    private void filterUsersTF(ActionEvent event) {

        users_enroll_Obl.clear();

        String location = (String) f_location_cb.getSelectionModel().getSelectedItem();
        String department = (String) f_department_cb.getSelectionModel().getSelectedItem();
        String filter = f_filter_txt.getText();

        // Uses the three-argument read, with no sort order, and binds uf_table to the refreshed
        // list.
        TUsers.readTUsers(location, department, filter);
        users_enroll_Obl = TUsers.getObservableList();
        uf_table.setItems(users_enroll_Obl);
    }

    private void fillTemplates(int user) {
        // Clears the rows of the current list, then replaces fingers_table_Obl with the user's
        // templates and binds the table to it.
        templates_fingers_table.getItems().clear();
        fingers_table_Obl = Templates.readTemplatesTable(user);
        templates_fingers_table.setItems(fingers_table_Obl);
    }

    @FXML
    private void whoIsAlive(ActionEvent event) {
        // Starts device discovery. It empties the old results, subscribes to "alive" at QoS 0 and
        // broadcasts "whoisalive" on "all". Replies come back through messageArrived and updateUI
        // into addAlive.
        alive_devices_Obl.clear();
        this.secureConnection.subscription("alive", 0);

        try {
            secureConnection.client.publish("all", "whoisalive".getBytes(), 0, false);
        } catch (Exception ex) {
            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate("Connection_lost"));
            alert.show();
        }
    }

    @FXML
    private void clearDevices(ActionEvent event) {
        alive_devices_Obl.clear();
    }

    @FXML
    private void saveEditedDevice(ActionEvent event) {

        // Nothing is saved until a device has been chosen from either device table.
        if (selectedDevice == null) {
            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate("No_device_selected"));
            alert.show();
            return;
        }
        // Every form field overwrites the selected device, including MAC and type. The location
        // name is turned into an id with TLocations.getID.
        selectedDevice.setIp_address(device_ip.getText());
        selectedDevice.setName(device_description.getText());
        selectedDevice.setType(device_type.getText());
        selectedDevice.setMac(device_mac.getText());
        String location = (String) device_location_cb.getValue();
        String num_location = TLocations.getID(location);
        selectedDevice.setLocation(num_location);

        // On success the user is told, and both device lists are reloaded so the edit shows.
        if (Devices.saveDevice(selectedDevice)) {
            Alert alert = new Alert(AlertType.INFORMATION, LangTranslator.translate("Saved"));
            alert.show();
            this.listDevices(null);
        }
    }

    @FXML
    private void filterUsersAsignRoom(ActionEvent event) {

        users_enroll_Obl.clear();

        // Location and department stay null when nothing is chosen. The location id comes from the
        // TLocation object, while the department is taken as its display text.
        String location = null;
        String department = null;
        if (a_location_cb.getSelectionModel().getSelectedIndex() != -1) {
            location = a_location_cb.getSelectionModel().getSelectedItem().getId();
        }

        if (a_department_cb.getSelectionModel().getSelectedIndex() != -1) {

            department = (String) a_department_cb.getSelectionModel().getSelectedItem();
        }
        System.out.println("location=" + location + " dep:" + department);
        String filter = a_filter_txt.getText();

        TUsers.readTUsers(location, department, filter);
        users_enroll_Obl = TUsers.getObservableList();
        al_users_table.setItems(users_enroll_Obl);
    }

    /**
     * Replaces users_dbt_Obl with the users stored for the device id and binds users_dbt to it.
     */
    private void showUsersInDevice(int device_id) {
        users_dbt_Obl.clear();
        users_dbt_Obl = DBUtils.getTUsersInDevice(device_id);
        users_dbt.setItems(users_dbt_Obl);
    }

    private void deleteUserFingerFromDevice(String mac, int slot) {

    }

    @FXML
    private void filterUsersInDevice(ActionEvent event) {

        // Requires a selected device. Its users are reloaded with the text filter applied.
        String filter = filterUD_txt.getText();
        int index = devices_dbt.getSelectionModel().getSelectedIndex();

        if (index == -1) {
            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate("No_device_selected"));
            alert.show();
            return;
        }
        int sel = device_dbt_Obl.get(index).getId();
        users_dbt_Obl.clear();
        users_dbt_Obl = DBUtils.getTUsersInDevice(sel, filter);
        users_dbt.setItems(users_dbt_Obl);
    }

    @FXML
    private void setTime(ActionEvent event) {
        // Without a selected entry it does nothing.
        TEntry entry = (TEntry) tableOfEntries.getSelectionModel().getSelectedItem();
        if (entry == null) {
            return;
        }

        String newtime = set_time_txt.getText();
        // A copy of the entry is recorded with a change label before the time is overwritten, so
        // the change history keeps the previous value. The list is then reloaded.
        TEntries.insertOldEntry(entry, "->время");
        TEntries.setNewTime(entry, newtime);
        this.listEntries(null);
    }

    @FXML
    private void insertNewEvent(ActionEvent event) {

        // The device box must have a selection before anything is built.
        if (entry_devices_cb.getSelectionModel().getSelectedIndex() == -1) {
            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate("Select_device"));
            alert.show();
            return;
        }
        LocalDate date = entries_date_dp.getValue();
        // The time text joins the ISO date (year-month-day) and the typed time with a space, for
        // example the date followed by "08:30".
        String time = date + " " + e_time.getText();
        TUser user = TUsers.getBySAP(e_user_number.getText());
        Device device = Devices.getDevice(entry_devices_cb.getSelectionModel().getSelectedIndex());
        // The event defaults to "enter"; the exit radio button switches it to "exit".
        String entry = "enter";

        if (e_exit_rb.isSelected()) {
            entry = "exit";
        }

        if (user == null) {
            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate("Invalid_userid"));
            alert.show();
            return;
        }

        if (device == null) {
            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate("No_device_selected"));
            alert.show();
            return;
        }

        // Single quotes are doubled because these values are placed inside SQL string literals.
        String sqlTime = time.replace("'", "''");
        String sqlMac = String.valueOf(device.getMac()).replace("'", "''");
        // The inserted row uses slot 0 and genuine FALSE, which separates it from entries the
        // devices record themselves.
        String query = "INSERT INTO entries (time, location, event, user_id, slot, genuine, device_mac) VALUES('" + sqlTime + "'," + device.getLocation() + ",'" + entry + "'," + user.getSap() + ",0, FALSE, '" + sqlMac + "');";
        DBUtils.send(query);

        String department = String.valueOf(user.getDepartment()).replace("'", "''");
        String administrator = String.valueOf(Globals.ADMINISTRATOR.getName()).replace("'", "''");
        // The same event is logged in old_entries with a marker suffix on the event name, the
        // user's department, the administrator's name and the database time NOW().
        query = "INSERT INTO old_entries (time, location, event, user_id, department,administrator,creation, slot,original_id) VALUES('" + sqlTime + "'," + device.getLocation() + ",'" + entry + " ->ръчно'," + user.getSap() + ",'" + department + "','" + administrator + "', NOW(),0, 0);";
        DBUtils.send(query);
        // A manual entry for today also updates the antipassback state on the device
        if (LocalDate.now().atStartOfDay().equals(date.atStartOfDay())) {
            String message;
            
            // An exit sends "remove_antipass/" and an enter sends "add_antipass/", followed by the
            // user number and published at QoS 1. For example, user 1234 entering gives
            // "add_antipass/1234".
            if (e_exit_rb.isSelected()) {
                message = "remove_antipass/";
            } else {
                message = "add_antipass/";
            }
            message += user.getSap();
            try {
                secureConnection.client.publish(device.getMac(), message.getBytes(), 1, false);
            } catch (MqttException ex) {
                Logger.getLogger(FXMLTehnopolisController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        // Reloads the entry table so the new manual event appears.
        this.listEntries(null);
    }

    @FXML
    private void saveNewGroup(ActionEvent event
    ) {
        String name = group_name.getText();

        // A group without a name is not saved, and no message is shown.
        if (name.equals("")) {
            return;
        }
        boolean view_entries = p_view_entries.isSelected();
        boolean edit_pin = p_insert_pin.isSelected();
        boolean enroll_fp = p_enroll_Users.isSelected();
        boolean edit_system = p_system.isSelected();
        boolean view_debug = p_debug.isSelected();
        boolean view_staff = p_staff.isSelected();
        boolean make_changes = p_correct_entries.isSelected();
        boolean make_exports = p_export.isSelected();
        boolean manage_admins = p_manage_admins.isSelected();
        boolean manage_access = p_manage_access.isSelected();
        boolean view_hours = p_check_hours.isSelected();

        // The id is empty and the eleven permission flags follow the checkboxes in a fixed order.
        // The same order is used in updateGroup.
        AdminGroup agroup = new AdminGroup("", name, view_entries, edit_pin, enroll_fp, edit_system,
                view_debug, view_staff, make_changes, make_exports, manage_admins, manage_access, view_hours);
        AdminsGroups.saveNew(agroup);
        groups_table.setItems(AdminsGroups.getGroups());
    }

    @FXML
    private void select_groups(Event event) {
        groups_table.setItems(AdminsGroups.getGroups());
    }

    @FXML
    private void delete_group(ActionEvent event) {
        AdminGroup group = (AdminGroup) groups_table.getSelectionModel().getSelectedItem();

        AdminsGroups.delete(group);
        groups_table.setItems(AdminsGroups.getGroups());
    }

    /**
     * Looks the group up by name and copies its eleven permission flags onto the checkboxes.
     */
    private void fillGroupInfo(String name) {
        AdminGroup group = AdminsGroups.getByName(name);

        group_name.setText(group.getName());
        p_view_entries.setSelected(group.isView_entries());
        p_insert_pin.setSelected(group.isEdit_pin());
        p_enroll_Users.setSelected(group.isEnroll_fp());
        p_system.setSelected(group.isEdit_system());
        p_debug.setSelected(group.isView_debug());
        p_staff.setSelected(group.isView_staff());
        p_correct_entries.setSelected(group.isMake_changes());
        p_export.setSelected(group.isMake_exports());
        p_manage_admins.setSelected(group.isManage_admins());
        p_manage_access.setSelected(group.isManage_access());
        p_check_hours.setSelected(group.isView_hours());
    }

    @FXML
    private void updateGroup(ActionEvent event) {
        String name = group_name.getText();

        boolean view_entries = p_view_entries.isSelected();
        boolean edit_pin = p_insert_pin.isSelected();
        boolean enroll_fp = p_enroll_Users.isSelected();
        boolean edit_system = p_system.isSelected();
        boolean view_debug = p_debug.isSelected();
        boolean view_staff = p_staff.isSelected();
        boolean make_changes = p_correct_entries.isSelected();
        boolean make_exports = p_export.isSelected();
        boolean manage_admins = p_manage_admins.isSelected();
        boolean manage_access = p_manage_access.isSelected();
        boolean view_hours = p_check_hours.isSelected();

        // The id of the selected row is kept, so the record is updated even when the name field
        // was changed.
        AdminGroup group = (AdminGroup) groups_table.getSelectionModel().getSelectedItem();

        if (group == null) {
            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate("No_group_selected"));
            alert.show();
            return;
        }

        AdminGroup agroup = new AdminGroup(group.getId(), name, view_entries, edit_pin, enroll_fp, edit_system,
                view_debug, view_staff, make_changes, make_exports, manage_admins, manage_access, view_hours);
        AdminsGroups.update(agroup);
        groups_table.setItems(AdminsGroups.getGroups());
    }

    @FXML
    private void addAdminLocation(ActionEvent event) {
        Administrator admin = (Administrator) tableOfAdministrators.getSelectionModel().getSelectedItem();

        if (admin == null) {
            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate("No_administrator_selected"));
            alert.show();
            return;
        }
        String location = (String) admins_locations.getSelectionModel().getSelectedItem();
        if (location == null) {
            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate("No_location_selected"));
            alert.show();
            return;
        }

        Administrators.addLocation(admin, location);
        admin_locations_tbl.setItems(TLocations.geAdmintLocations(admin));

    }

    @FXML
    private void adjustClocks(ActionEvent event) {

        // Sends the workstation's local time to every device as "timesync/" plus the time in the
        // pattern dd-MM-yyyy HH:mm:ss, at QoS 0.
        String timeStamp = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(Calendar.getInstance().getTime());
        String message = "timesync/" + timeStamp;
        String topic = "all";
        int qos = 0;
        boolean retained = false;

        try {
            secureConnection.client.publish(topic, message.getBytes(), qos, retained);
        } catch (Exception ex) {
            Logger.getLogger(FXMLTehnopolisController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void deleteAdminLocation(ActionEvent event) {
        // Both an administrator and one of that administrator's locations must be selected. The
        // administrator is checked first.
        TLocation location = (TLocation) admin_locations_tbl.getSelectionModel().getSelectedItem();

        Administrator admin = (Administrator) tableOfAdministrators.getSelectionModel().getSelectedItem();

        if (admin == null) {
            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate("No_administrator_selected"));
            alert.show();
            return;
        }

        if (location == null) {
            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate("No_location_selected"));
            alert.show();
            return;
        }

        TLocations.deleteAdminLocation(admin, location);
        admin_locations_tbl.setItems(TLocations.geAdmintLocations(admin));
    }

    @FXML
    private void getStaffTab(Event event) {
        getstaff_location.setItems(TLocations.getObservableList());
    }

    @FXML
    private void getStaff(ActionEvent event) {
        // The count label resets to zero before any check, so a failed check does not leave an old
        // count visible.
        working_count.setText(LangTranslator.translate("Number")+":0");
        if (getstaff_location.getSelectionModel().getSelectedIndex() == -1) {
            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate("No_location_selected"));
            alert.show();
            return;
        }

        // Turns the selected location name into its id.
        String location = TLocations.getID(getstaff_location.getSelectionModel().getSelectedItem().toString());
        ObservableList<TEntry> usersInLocation;
        // With no department chosen, or the first department entry chosen, the whole location is
        // listed, minus rows whose user name is the marker for deleted users. Any other department
        // narrows the query to that department.
        if(getstaff_department.getSelectionModel().getSelectedIndex()==-1 || getstaff_department.getSelectionModel().getSelectedIndex()==0)
            usersInLocation = DBUtils.getUsersInLocation(location).filtered(p-> !p.getUser_name().equals("? изтрит"));
        else{
            String department = getstaff_department.getSelectionModel().getSelectedItem().toString();
            System.out.println("department "+department);
            usersInLocation = DBUtils.getUsersInLocation(location,department);
        }
       
        staff_table.setItems(usersInLocation);
        working_count.setText(LangTranslator.translate("Number")+": "+usersInLocation.size());
    }

    private void fillStaffTable(String message) {
        // Expects "<mac>/<number>,<number>,...". A payload with no second field, from another MAC
        // than the selected location's device, or with an empty first number is ignored. For
        // example "<mac>/12,15" lists users 12 and 15 and shows a count of 2.
        String[] parsed = message.split("/");
        String mac = parsed[0];
        String waitingfor = Devices.getMac(getstaff_location.getSelectionModel().getSelectedItem().toString());

        if (parsed.length == 1) {
            return;
        }
        if (!mac.equals(waitingfor)) {
            return;
        }
        String[] saps = parsed[1].split(",");

        if (saps[0].equals("")) {
            return;
        }

        ObservableList<TUser> list_users = FXCollections.observableArrayList();
        for (int i = 0; i < saps.length; i++) {
            list_users.add(TUsers.getBySAP(saps[i]));
        }
        staff_table.setItems(list_users);
        working_count.setText(LangTranslator.translate("Number")+":"+list_users.size());
    }

    private void setView() {

        // Each feature flag in Globals that is off hides the menu item or button belonging to that
        // feature.
        if(!Globals.ANTIPASS_GROUPS){
            antipass_groups.setVisible(false);
        }
        if(!Globals.CARD){
            enroll_card.setVisible(false);
        }
        if(!Globals.IMPORT){
            m_monthly_inex.setVisible(false);
        }
        if(!Globals.CARD_SCANNER){
            enroll_card.setVisible(false);
        }
        if (!Globals.RELAYS) {
            m_relays.setVisible(false);
        }
        if (!Globals.ENERGY) {
        }
        if (!Globals.MASHINES) {
            group_portals.setVisible(false);
        }
        if (!Globals.GROUPS) {
            m_groups.setVisible(false);
        }
        // Without the hotel feature, the room controls are hidden and the user table widens to
        // 740. With it, the table narrows to 560 to make room for rooms, and room power menus also
        // need the energy feature.
        if (!Globals.HOTEL) {
            sendTemplate_btn.setVisible(false);
            m_energy.setVisible(false);
            rooms.setVisible(false);
            users_select_table.setPrefWidth(740);
            m_power_off.setVisible(false);
            m_rooms.setVisible(false);
            m_power_state.setVisible(false);
        } else {
            m_energy.setVisible(true);
            users_select_table.setPrefWidth(560);
            if (Globals.ENERGY) {
                m_rooms.setVisible(true);
                m_power_state.setVisible(true);
            } else {
                m_rooms.setVisible(false);
                m_power_state.setVisible(false);
            }
        }
        // In TECHNO mode the top menu is shown only to administrators who manage admins, and bulk
        // clearing of a device is hidden. In any other mode the password tab is removed.
        if (Globals.TECHNO) {
            if (this.access.manage_admins) {
                upMenu.setVisible(true);
            } else {
                upMenu.setVisible(false);
            }
            delete_all_users_from_device.setVisible(false);
        } else {

            tab_pane.getTabs().remove(password_tab);
        }
        if (!Globals.USB_ENROLL) {
            search_enroll_btn.setVisible(false);
            enroll_btn_local.setVisible(false);
            en_usb_scaner.setVisible(false);
        }
        // From here on, each missing permission removes its tab or hides its controls. A removed
        // tab cannot be reached later in the session, because nothing adds it back.
        if (!this.access.view_entries) {
            tab_pane.getTabs().remove(event_tab);
        }
        if (!this.access.edit_pin) {
            en_pin.setVisible(false);
            edit_pin_btn.setVisible(false);
            enroll_pin_txt.setVisible(false);
        }

        if (!this.access.manage_admins) {
            tab_pane.getTabs().remove(admins_tab);
            m_setings.setVisible(false);
            m_clocks.setVisible(false);
            m_debug.setVisible(false);

        }
        if (!this.access.manage_admins) {
            tab_pane.getTabs().remove(groups_tab);
        }

        if (!this.access.manage_admins) {
            tab_pane.getTabs().remove(tab_chanes);
        }
        if (!this.access.enroll_fp) {
            tab_pane.getTabs().remove(enroll_tab);
        }

        // The fingers tab is removed for every administrator, whatever their permissions.
        tab_pane.getTabs().remove(fingers_tab);
        if (!this.access.view_debug) {
            tab_pane.getTabs().remove(system_tab);
        }

        // Without system rights the devices tab, locations menu and device removal are hidden. The
        // device context menu is made fully transparent, which is not the same as hidden.
        // Resending users stays visible in both branches.
        if (!this.access.edit_system) {
            btn_sendUsersAgain.setVisible(true);
            tab_pane.getTabs().remove(devices_tab);
            devices_context_menu.setOpacity(0);
            remove_device.setVisible(false);
            m_locations.setVisible(false);
            restart_device.setVisible(false);
        }else{
            restart_device.setVisible(true);
            btn_sendUsersAgain.setVisible(true);
            remove_device.setVisible(true);
        }
        if (!this.access.view_staff) {

            tab_pane.getTabs().remove(online_tab);
        }

        // Export buttons are disabled, not hidden, and the export menu is shown only with export
        // rights.
        export_btn.setDisable(!this.access.make_exports);
        export_sap_btn.setDisable(!this.access.make_exports);
        m_exports.setVisible(this.access.make_exports);

        if (!this.access.view_hours) {
            tab_pane.getTabs().remove(export_tab);
        }

        // Editing, deleting and inserting entries all need the make_changes permission.
        change_hour_btn.setDisable(!this.access.make_changes);
        del_entry_btn.setDisable(!this.access.make_changes);
        insert_entry_btn.setDisable(!this.access.make_changes);

        if (!this.access.manage_access) {
            tab_pane.getTabs().remove(asign_tab);
        }
        if (!this.access.manage_access) {
            tab_pane.getTabs().remove(indevices_tab);
        }

        // The EASYPAY mode removes the staff, report and changes tabs and hides the connection
        // controls and the entry editing controls.
        if (Globals.EASYPAY) {
            tab_pane.getTabs().remove(online_tab);
            tab_pane.getTabs().remove(export_tab);
            tab_pane.getTabs().remove(tab_chanes);
            connect_btn.visibleProperty().set(false);
            disconnect_btn.visibleProperty().set(false);
            cloud.visibleProperty().set(false);
            door_btn1.visibleProperty().set(false);
            events_context.hide();
            del_entry_btn.visibleProperty().set(false);
            change_hour_btn.visibleProperty().set(false);
            set_time_txt.visibleProperty().set(false);
            edit_box.visibleProperty().set(false);
            labels_edit.visibleProperty().set(false);
            tableOfEntries.prefHeight(600);
        }
    }

    @FXML
    private void select_export_tab(Event event) {
        export_location.setItems(TLocations.getObservableList());
    }

    @FXML
    private void listChanges(ActionEvent event) {
        // Reads at most Globals.LIST_LIMIT change records, filtered by text and date range, into
        // the shared changes_Obl.
        int limit = Globals.LIST_LIMIT;
        LocalDate start = changes_start_dp.getValue();
        LocalDate end = changes_end_dp.getValue();
        Events.readChanges(limit, changes_Obl, changes_filter.getText(), start, end);
        tableOfChanges.setItems(changes_Obl);
    }

    private void export_sap(ActionEvent event) {

        if (export_location.getSelectionModel().getSelectedIndex() == -1) {
            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate("No_location_selected"));
            alert.show();
            return;
        }

        // Turns the chosen location name into its id and reads the export date range.
        String name = (String) export_location.getSelectionModel().getSelectedItem();
        String location = TLocations.getID(name);
        LocalDate start = export_begin.getValue();
        LocalDate end = export_end.getValue();

        Exporter.saveToSAP(location, start, end);

    }

    @FXML
    private void export(ActionEvent event) {

        // One handler serves four buttons, and the event target decides what runs. Every action
        // needs a location.
        if (export_location.getSelectionModel().getSelectedIndex() == -1) {
            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate("No_location_selected"));
            alert.show();
            return;
        }

        String name = (String) export_location.getSelectionModel().getSelectedItem();
        String location = TLocations.getID(name);
        LocalDate start = export_begin.getValue();
        LocalDate end = export_end.getValue();

        // A save that returns false ends the method without a message; otherwise "File_saved" is
        // shown.
        if (event.getTarget() == this.export_btn) {

            if (!Exporter.saveToCSV(location, start, end)) {
                return;
            }
            Alert alert = new Alert(AlertType.INFORMATION, LangTranslator.translate("File_saved"));
            alert.show();
        }

        if (event.getTarget() == this.export_sap_btn) {

            if (!Exporter.saveToSAP(location, start, end)) {
                return;
            }
            Alert alert = new Alert(AlertType.INFORMATION, LangTranslator.translate("File_saved"));
            alert.show();
        }

        // Builds the hours table for the location, the selected department and the date range.
        if (event.getTarget() == export_hours_btn) {

            hours_table.setItems(Exporter.readHoursForTable(location, export_department.getSelectionModel().getSelectedItem(), start, end));
        }

        // Reads the hours again with the same filters rather than using the table, and writes them
        // to CSV.
        if (event.getTarget() == export_excel_hours_btn) {
            if (!Exporter.saveHoursToCSV(Exporter.readHoursForTable(location, export_department.getSelectionModel().getSelectedItem(), start, end))) {
                return;
            }
            Alert alert = new Alert(AlertType.INFORMATION, LangTranslator.translate("File_saved"));
            alert.show();
        }

    }

    public void deleteUserFromDevice(String mac, int sap) {

        // When disconnected it returns quietly; isConnected has already shown the warning.
        if (!this.isConnected()) {
            return;
        }

        String message = "remove_user/" + sap;
        String topic = mac;
        int qos = 2;
        boolean retained = false;

        // The device id is found from the MAC so that the stored assignment can be removed before
        // the device is told.
        int device_id = Devices.getDeviceByMac(mac).getId();
        DBUtils.removeUserFromDevice(sap, device_id);

        // Publishes "remove_user/<number>" to the device's MAC at QoS 2. The transfer methods call
        // this before re-sending a user, so the device does not hold the old entry as well.
        try {
            secureConnection.client.publish(topic, message.getBytes(), qos, retained);
        } catch (Exception ex) {
            Logger.getLogger(FXMLTehnopolisController.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    @FXML
    private void changePassword(ActionEvent event) {

        // Both fields must match exactly, and two empty fields count as a match.
        if (!pass1.getText().equals(pass2.getText())) {
            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate("Password_doesnot_match"));
            alert.show();
            return;
        }

        // Administrators.changePassword receives only the new text, and both fields are cleared
        // afterwards.
        Administrators.changePassword(pass1.getText());
        Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate("Password_changed"));
        alert.show();
        pass1.setText("");
        pass2.setText("");
    }

    @FXML
    private void deleteEntry(ActionEvent event) {
        // Without a selected entry nothing happens; otherwise the entry is deleted and the list
        // reloaded.
        TEntry entry = (TEntry) tableOfEntries.getSelectionModel().getSelectedItem();
        if (entry == null) {
            return;
        }
        TEntries.deleteEntry(entry);
        this.listEntries(null);
    }

    @FXML
    private void eventTabSelected(Event event) {

        // Tab handler that reloads location names and clears both the location and department
        // selections.
        entries_location_cb.setItems(TLocations.getObservableList());
        entries_location_cb.getSelectionModel().clearSelection();
        entries_department_cb.getSelectionModel().clearSelection();
    }

    private void new_user(ActionEvent event) {
        // Window FXML names carry the Globals.LANG_MOD suffix, so each language loads its own
        // layout. The other window-opening handlers below follow the same pattern.
        WindowFactory.getInstance().createWindow("FXMLNewUser" + Globals.LANG_MOD + ".fxml", LangTranslator.translate("Missing_location"), 750, 525);
    }

    @FXML
    private void insertNewUser(ActionEvent event) {
        this.new_user(null);
    }

    @FXML
    private void showVersion(ActionEvent event) {
        Alert alert = new Alert(AlertType.INFORMATION,LangTranslator.translate("Version")+" " + Globals.VERSION);
        alert.show();
    }

    @FXML
    private void new_location(ActionEvent event) {

        WindowFactory.getInstance().createWindow("FXMLNewLocation" + Globals.LANG_MOD + ".fxml", LangTranslator.translate("New_location"), 600, 400);
    }

    @FXML
    private void new_department(ActionEvent event) {

        WindowFactory.getInstance().createWindow("FXMLNewDepartment" + Globals.LANG_MOD + ".fxml", LangTranslator.translate("New_department"), 600, 400);
    }

    @FXML
    private void listAllUsers(ActionEvent event) {

        WindowFactory.getInstance().createWindow("FXMLUsers" + Globals.LANG_MOD + ".fxml", LangTranslator.translate("Users_list"), 1000, 500);
    }

    @FXML
    private void listFired(ActionEvent event) {
        WindowFactory.getInstance().createWindow("FXMLFired" + Globals.LANG_MOD + ".fxml", LangTranslator.translate("List_with_inactive_users"), 950, 550);
    }

    private void editEntryHour(ActionEvent event) {
        // Keeps the selected entry in Globals.SELECTED_EVENT for whatever code reads it next.
        Globals.SELECTED_EVENT = (TEntry) tableOfEntries.getSelectionModel().getSelectedItem();
    }

    boolean removeUserFromAllDevices(TUser user) {

        // Returns false only when disconnected. A failed publish is logged and the method still
        // returns true.
        if (!this.isConnected()) {
            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate("Device_connection_lost"));
            alert.show();
            return false;
        }
        // Broadcasts "remove_user/<number>" to every device on "all" at QoS 2. Stored assignments
        // are not changed here; stopAccess removes them separately.
        String message = "remove_user/" + user.getSap();
        String topic = "all";
        int qos = 2;
        boolean retained = false;

        try {
            secureConnection.client.publish(topic, message.getBytes(), qos, retained);

        } catch (Exception ex) {
            Logger.getLogger(FXMLTehnopolisController.class.getName()).log(Level.SEVERE, null, ex);
        }

        return true;
    }

    @FXML
    private void monthExport(ActionEvent event) {

        WindowFactory.getInstance().createWindow("FXMLExport" + Globals.LANG_MOD + ".fxml", LangTranslator.translate("Monthly_report"), 600, 400);
    }

    @FXML
    private void setRoom(ActionEvent event) {
    }

    @FXML
    private void editReservation(ActionEvent event) {
    }

    @FXML
    private void addGuest(ActionEvent event) {
    }

    /**
     * Passes the broker connection to the controller of the new window so that window can publish
     * on it.
     */
    @FXML
    private void setEnergyDevices(ActionEvent event) {

        ((FXMLSetEnergyController) WindowFactory.getInstance().createWindow("FXMLSetEnergy" + Globals.LANG_MOD + ".fxml",
                LangTranslator.translate("Energy_settings"), 800, 600)).setConnection(secureConnection);
    }

    @FXML
    private void sendTemplatesToRoom(ActionEvent event) {

        // Needs a selected user and a selected room. The room row index is resolved with
        // Devices.getInside.
        if (users_select_table.getSelectionModel().getSelectedIndex() == -1) {
            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate("No_user_selected"));
            alert.show();
            return;
        }

        if (rooms.getSelectionModel().getSelectedIndex() == -1) {
            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate("No_room_selected"));
            alert.show();
            return;
        }

        TUser user = users_select_table.getSelectionModel().getSelectedItem();
        Device device = Devices.getInside(rooms.getSelectionModel().getSelectedIndex());
        ArrayList<Template> templates = Templates.readUser(Integer.parseInt(user.getSap()));
        // Follows the same steps as transferTemplate for a single user and a single room device:
        // remove if present, send one insert per template, or send one insert without a template.
        if (DBUtils.checkUserInDevice(user, device)) {
            deleteUserFromDevice(device.getMac(), Integer.parseInt(user.getSap()));
        }
        for (Template template : templates) {
            transferOneFinger(device, user, template);
        }
        if (templates.isEmpty()) {
            transferOneFinger(device, user, null);
        }

        Alert alert = new Alert(AlertType.INFORMATION, LangTranslator.translate("Template_send"));
        alert.show();

    }

    private void transferOneFinger(Device device, TUser user, Template finger) {
        // Asks Devices for a free slot on the device. When it returns -1, the user is warned and
        // nothing is stored or sent.
        int slot = Devices.findEmptySlot(device);
        if (slot == -1) {
            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate("No_empty_slots"));
            alert.show();
            return;
        }
        String template = "";
        // A missing template gets a placeholder Template with empty text, the user number and
        // zeros. When SLOT_ZERO is on, such template-less users always go to slot 0.
        if (finger != null) {
            template = finger.getTemplate();

        } else {

            finger = new Template("", Integer.parseInt(user.getSap()), 0, 0);
            if (Globals.SLOT_ZERO) {
                slot = 0;
            }
        }
        // Empty or null PIN, card and template values become the literal text "null", so the
        // command always has six fields.
        String pin = user.getPin();
        if (pin == null || pin.equals("")) {
            pin = "null";
        }
        String card = user.getCardNumber();
        if (card == null || card.equals("")) {
            card = "null";

        }
        if (template == null || template.equals("")) {
            template = "null";
        }
        // Device command: insert/slot/user/pin/template/card
        String message = "insert/" + slot + "/" + user.getSap() + "/" + pin + "/" + template + "/" + card;

        // The device MAC is the topic, QoS is 2 and the message is not retained. For example slot
        // 3, user 1234, PIN 5678 and no card give "insert/3/1234/5678/<template>/null".
        String topic = device.getMac();
        int qos = 2;
        boolean retained = false;

        try {
            // The assignment row is written before publishing. Both calls share one try block, so
            // a failure in either is only logged.
            DBUtils.saveTUser2Device(device.getId(), Integer.parseInt(user.getSap()), slot, finger.getId());
            secureConnection.client.publish(topic, message.getBytes(), qos, retained);

        } catch (Exception ex) {
            Logger.getLogger(FXMLTehnopolisController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void exportEntries(ActionEvent event) {

        // Reads the entries again with the table's current filters, then writes them to a
        // spreadsheet and saves the file.
        LocalDate start = entries_start_dp.getValue();
        LocalDate end = entries_end_dp.getValue();
        TEntries.read(Globals.LIST_LIMIT, entries_Obl, entries_filter.getText(), start, end, entries_filter_num.getText(), (String) entries_location_cb.getSelectionModel().getSelectedItem(), (String) entries_department_cb.getSelectionModel().getSelectedItem(), entries_filter_device.getText());

        WriteToExcel eexcel = new WriteToExcel();
        eexcel.WriteEntriesToExcel(entries_Obl);
        eexcel.saveFile();

    }

    @FXML
    private void setCompany(ActionEvent event) {
        WindowFactory.getInstance().createWindow("FXMLCompany" + Globals.LANG_MOD + ".fxml", LangTranslator.translate("Edit_company_name"), 470, 260);
    }

    @FXML
    private void copyNumberInClipboard(ActionEvent event) {

        // One handler serves several context-menu items, and the event target decides the action.
        // Three items copy a number to the clipboard, and the other two delete templates or a PIN.
        if (event.getTarget() == this.hours_context) {
            WorkingHours wh = (WorkingHours) hours_table.getSelectionModel().getSelectedItem();
            String selectednumber = wh.getUser_number();
            content.putString(selectednumber);
            clipboard.setContent(content);
        }
        if (event.getTarget() == this.enrollDeleteTemplates) {
            deleteTemplates(null);
        }
        if (event.getTarget() == this.enrollDeletePin) {
            deletePin(null);
        }

        if (event.getTarget() == this.enrollGetNumber) {
            TUser user = users_select_table.getSelectionModel().getSelectedItem();
            String selectednumber = user.getSap();
            content.putString(selectednumber);
            clipboard.setContent(content);
        }

        if (event.getTarget() == this.staffGetNumber) {
            TUser user = (TUser) staff_table.getSelectionModel().getSelectedItem();
            String selectednumber = user.getSap();
            content.putString(selectednumber);
            clipboard.setContent(content);
        }
    }

    @FXML
    private void localScan(ActionEvent event) {
        
        // Needs a selected user and a finger that is not yet enrolled. The scan button is
        // re-enabled before the warning.
        if (users_select_table.getSelectionModel().getSelectedIndex() == -1) {
            Alert alert = new Alert(AlertType.INFORMATION, LangTranslator.translate("No_user_selected"));
            alert.show();
            return;
        } 
        if (this.isFingerEnrolled()) {
            enroll_btn_local.disableProperty().set(false);
            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate("Fingerprint_enrolled"));
            alert.show();
            return;
        }

        FXMLScannerController control = null;

        try {
            // Opens the scanner window and keeps its controller. The sensor drivers write progress
            // into it, and it is closed when a template arrives.
            FXMLLoader fxmlLoader = new FXMLLoader();
            fxmlLoader.setLocation(getClass().getResource("FXMLScanner" + Globals.LANG_MOD + ".fxml"));
            Scene scene = new Scene(fxmlLoader.load(), 400, 400);
            Stage stage = new Stage();
            stage.setTitle(LangTranslator.translate("Scan"));
            stage.setScene(scene);
            stage.show();
            control = (FXMLScannerController) fxmlLoader.getController();
            scanner_controller = control;
        } catch (IOException e) {
            Logger logger = Logger.getLogger(getClass().getName());
            logger.log(Level.SEVERE, "Failed to create new Window.", e);
        }

        // Resets the message and the stored template, and disables the scan button. The scan task
        // re-enables the button when it finishes.
        messages_t.setText("");
        scannedTemplate = "";
        enroll_btn_local.disableProperty().set(true);
        // Globals.SENSOR is set by searchEnrollDevice. "SM25" and "AFM31" pick a driver; any other
        // value closes the scanner window straight away.
        if (Globals.SENSOR.equals("SM25")) {
            this.scanFPSerialCAMA_optical(control);
        } else if (Globals.SENSOR.equals("AFM31")) {
            this.scanFPSerialAFM31(control);
        } else {
            control.closeWindow();
        }
    }

    private void scanFPSerialCAMA_optical(FXMLScannerController control) {
        // The scan starts only when the serial port is already open.
        if (fpSerialControlCAMA_optical.isSensorPortOpened()) {
            // The blocking enroll call runs on its own thread so the JavaFX thread stays
            // responsive. UI changes are handed back through Platform.runLater.
            Task<Void> task = new Task<Void>() {
                @Override
                public Void call() {
                    fpSerialControlCAMA_optical = FingerprintSensorSerialController.getInstance();
                    fpSerialControlCAMA_optical.setFingerTimeout();
                    fpSerialControlCAMA_optical.setUI(control);

                    // Blocks until the driver finishes enrolling, then reads its status text and
                    // result code.
                    String template = fpSerialControlCAMA_optical.startEnrollProcess();
                    String status = fpSerialControlCAMA_optical.getMessage();
                    int code = fpSerialControlCAMA_optical.getCode();
                    System.out.println("status "+status);
                    Platform.runLater(() -> enroll_btn_local.disableProperty().set(false));
                    // Result code 0 is treated as success: the scanner window closes and the
                    // template is assigned to the selected user on the JavaFX thread.
                    if (code == 0) {
                        Platform.runLater(() -> {
                            control.closeWindow();

                            enableAssignTemplate(template);
                        });
                    }
                    return null;
                }
            };

            // The enrollment label follows the task's message property while the task runs.
            enroll_message.textProperty().bind(task.messageProperty());
            new Thread(task).start();
        }
    }

    /**
     * Hides the network overlay, keeps the template and stores it through assignTemplateToUser,
     * which reads the currently selected user and finger.
     */
    private void enableAssignTemplate(String template) {
        this.finger_scan.setVisible(false);
        this.scannedTemplate = template;
        this.assignTemplateToUser();
    }

    @FXML
    private void searchEnrollDevice(ActionEvent event) {
        // Disables local scanning, then probes the SM25 driver first and the AFM31 driver second.
        // The first one found becomes Globals.SENSOR. The button is enabled only if that sensor's
        // port is open; when neither sensor is found it stays disabled and no message is shown.
        enroll_btn_local.disableProperty().set(true);
        if (fpSerialControlCAMA_optical.discoverFingerprintSensor()) {
            Globals.SENSOR = "SM25";
            if (fpSerialControlCAMA_optical.isSensorPortOpened()) {
                enroll_btn_local.disableProperty().set(false);
            } else {
                Alert alert = new Alert(AlertType.INFORMATION, LangTranslator.translate("No_enrollment_selected"));
                alert.show();
            }
        } else if (fpSerialControlAFM31.discoverFingerprintSensor()) {
            Globals.SENSOR = "AFM31";
            if (fpSerialControlAFM31.isSensorPortOpened()) {
                enroll_btn_local.disableProperty().set(false);
            } else {
                Alert alert = new Alert(AlertType.INFORMATION, LangTranslator.translate("No_enrollment_selected"));
                alert.show();
            }
        }
    }

    @FXML
    private void deleteTemplates(ActionEvent event) {

        // Removes every stored template of the selected user, broadcasts "remove_user" to all
        // devices and refreshes the list. With no selection it does nothing.
        int index = users_select_table.getSelectionModel().getSelectedIndex();

        if (index == -1) {
            return;
        }

        TUser user = users_select_table.getSelectionModel().getSelectedItem();

        Templates.removeAll(user);
        removeUserFromAllDevices(user);
        enrollSearchUsers(null);
    }

    @FXML
    private void deletePin(ActionEvent event) {
        // Clears the PIN in storage, tells every device through removePinMessage, empties the
        // field and refreshes the list.
        int index = users_select_table.getSelectionModel().getSelectedIndex();

        if (index == -1) {
            return;
        }

        TUser user = users_select_table.getSelectionModel().getSelectedItem();

        TUsers.removePin(user);
        removePinMessage(user);
        enroll_pin_txt.setText("");
        enrollSearchUsers(null);
    }

    @FXML
    private void fillNewEntry(ActionEvent event) {
        // Copies the selected entry's user number into the manual-entry field and onto the
        // clipboard.
        TEntry entry = (TEntry) tableOfEntries.getSelectionModel().getSelectedItem();

        this.e_user_number.setText(entry.getUser_id());
        content.putString(entry.getUser_id());
        clipboard.setContent(content);
    }

    void updateUI(TopicMessage tm) {
        
        // Runs on the JavaFX thread, called from update. Messages on the "event" topic are ignored
        // here.
        if(tm.topic.equals("event")) return;

        String[] parsed = tm.message.split("/");
        if (parsed == null) {
            return;
        }
        // An alive reply is "mac/type/ip". Missing trailing fields stay empty strings, and the MAC
        // is stored again in Globals.response_message.
        if (tm.topic.equals("alive")) {
            String ip = "";
            String mac = "";
            String type = "";

            if (parsed.length > 0) {
                mac = parsed[0];
            }
            if (parsed.length > 1) {
                type = parsed[1];
            }
            if (parsed.length > 2) {
                ip = parsed[2];
            }

            addAlive(mac, type, ip);
            Globals.response_message = mac;
        }
        if (tm.topic.equals("staff")) {
            this.fillStaffTable(tm.message);
        }
        // For template and card messages the first field is the sending device's MAC. It must
        // equal Globals.currentEnrollDevice, or the message is ignored.
        String mac = parsed[0];
        if (tm.topic.equals("template") && Globals.currentEnrollDevice.equals(mac)) {
            this.finger_scan.setVisible(false);
            if (parsed.length > 1) {
                if (parsed[1] != null) {
                    String template = parsed[1];
                    if (!template.equals("")) {
                        // Text longer than 900 characters is taken as a template and assigned.
                        // Shorter non-empty text is treated as a translation key for a warning
                        // from the device. The pending device is cleared once a second field was
                        // present.
                        if (template.length() > 900) {
                            System.out.println("template " + template);
                            this.scannedTemplate = template;
                            this.assignTemplateToUser();
                        }else {
                            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate(template));
                            alert.show();
                        }
                    }
                }
                Globals.currentEnrollDevice = "";
            }
        }
        if (tm.topic.equals("card") && Globals.currentEnrollDevice.equals(mac)) {
            this.card_scan.setVisible(false);
            if (parsed.length > 1) {
                if (parsed[1] != null) {
                    String card = parsed[1];
                    if (!card.equals("")) {
                        // The same rule applies to cards: a value longer than 9 characters is
                        // stored as the card number, and shorter text is shown as a translated
                        // warning.
                        if (card.length() > 9) {
                            System.out.println("template " + card);
                            this.assignCardToUser(card);
                        }else {
                            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate(card));
                            alert.show();
                        }
                    }
                }
                Globals.currentEnrollDevice = "";
            }
        }
    }

    public void update() {
        // Hands work to the JavaFX thread. Each scheduled run removes at most one message from the
        // queue and dispatches it to updateUI.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                 if (!MessageQueue.messages.isEmpty()) {
               
                TopicMessage recievedMessage = MessageQueue.messages.remove();
                updateUI(recievedMessage);
                     }
               
            }

        });

    }

    private void removePinMessage(TUser user) {
        if (!this.isConnected()) {
            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate("Device_connection_lost"));
            alert.show();
            return;
        }
        // Broadcasts "change_code/<number>/null/<card>" at QoS 2. When the card is null, string
        // concatenation writes the text "null" in that field too.
        String message = "change_code/" + user.getSap() + "/null/" + user.getCardNumber();
        String topic = "all";
        int qos = 2;
        boolean retained = false;

        try {
            secureConnection.client.publish(topic, message.getBytes(), qos, retained);

        } catch (Exception ex) {
            Logger.getLogger(FXMLTehnopolisController.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    @FXML
    private void pingDevice(ActionEvent event) {
        // Sends "ping" to the selected stored device. Any exception is shown as a lost connection.
        Device device = (Device) knownDevices.getSelectionModel().getSelectedItem();

        try {
            secureConnection.client.publish(device.getMac(), "ping".getBytes(), 0, false);
        } catch (Exception ex) {
            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate("Connection_lost"));
            alert.show();
        }
    }

    @FXML
    private void showDeviceInfo(ActionEvent event) {

        // Opens the info window and gives its controller the device MAC to read.
        FXDeviceInfoController controll = null;
        Device device = (Device) knownDevices.getSelectionModel().getSelectedItem();

        try {
            FXMLLoader fxmlLoader = new FXMLLoader();
            fxmlLoader.setLocation(getClass().getResource("FXDeviceInfo" + Globals.LANG_MOD + ".fxml"));
            Scene scene = new Scene(fxmlLoader.load(), 800, 600);
            Stage stage = new Stage();
            stage.setTitle(LangTranslator.translate("Info") + ": " + device.getName());
            stage.setScene(scene);
            stage.show();
            controll = (FXDeviceInfoController) fxmlLoader.getController();
            controll.readDevice(device.getMac());
        } catch (IOException e) {
            Logger logger = Logger.getLogger(getClass().getName());
            logger.log(Level.SEVERE, "Failed to create new Window.", e);
        }
    }

    @FXML
    private void setShifts(ActionEvent event) {
        WindowFactory.getInstance().createWindow("FXMLShifts" + Globals.LANG_MOD + ".fxml", LangTranslator.translate("Edit_work_shifts"), 640, 620);
    }

    @FXML
    private void changePasswordWindow(ActionEvent event) {
        PassWindow pw = PassWindow.getInstance();
        pw.createWindow();
    }

    @FXML
    private void showDebug(ActionEvent event) {
        WindowFactory.getInstance().createWindow("FXMLDebug" + Globals.LANG_MOD + ".fxml", LangTranslator.translate("System_log"), 850, 520);
    }

    @FXML
    private void manageGroupDevices(ActionEvent event) {
        WindowFactory.getInstance().createWindow("FXMLGroupDevices" + Globals.LANG_MOD + ".fxml", LangTranslator.translate("Group_devices"), 800, 600);
    }

    @FXML
    private void manageGroupUserAcces(ActionEvent event) {
        WindowFactory.getInstance().createWindow("FXMLGroupUsers" + Globals.LANG_MOD + ".fxml", LangTranslator.translate("Group_users"), 800, 600);
    }

    @FXML
    private void manageShedule(ActionEvent event) {
        WindowFactory.getInstance().createWindow("FXMLShedule" + Globals.LANG_MOD + ".fxml", LangTranslator.translate("Shedule"), 800, 600);
    }

    @FXML
    private void powerOff(ActionEvent event) {
        // Sends a power-off command to the selected device's MAC at QoS 0.
        Device device = (Device) knownDevices.getSelectionModel().getSelectedItem();
        try {
            secureConnection.client.publish(device.getMac(), "set_power/off ".getBytes(), 0, false);
        } catch (Exception ex) {
            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate("Connection_lost"));
            alert.show();
        }
    }

    @FXML
    private void roomsPower(ActionEvent event) {
        RoomsWindow roomsWindow = RoomsWindow.getInstance();
        roomsWindow.createWindow();
    }

    @FXML
    private void manageMashinePortal(ActionEvent event) {
        WindowFactory.getInstance().createWindow("FXMLSetMashinePortal" + Globals.LANG_MOD + ".fxml", LangTranslator.translate("Машини и портали"), 800, 600);
    }

    @FXML
    private void pairRelays(ActionEvent event) {

    }

    /**
     * Fills every label, tab, menu and button with text from LangTranslator. It runs once from
     * initialize, before setView hides or removes parts of the window.
     */
    private void setLanguage() {
        this.antipass_groups.setText(LangTranslator.translate("Antipass_groups"));
        this.enroll_card.setText(LangTranslator.translate("Scan_card"));
        h_guests.setText(LangTranslator.translate("Guests"));
        events_room.setText(LangTranslator.translate("Device_ID"));
        online_tab.setText(LangTranslator.translate("At_work"));
        event_tab.setText(LangTranslator.translate("Events"));
        export_tab.setText(LangTranslator.translate("Time_report"));
        enroll_tab.setText(LangTranslator.translate("Enroll"));
        fingers_tab.setText(LangTranslator.translate("Fingers"));
        devices_tab.setText(LangTranslator.translate("Devices"));
        asign_tab.setText(LangTranslator.translate("Assign_template"));
        indevices_tab.setText(LangTranslator.translate("Assigned_users"));
        admins_tab.setText(LangTranslator.translate("Admins"));
        groups_tab.setText(LangTranslator.translate("Groups"));
        tab_chanes.setText(LangTranslator.translate("Changes"));
        password_tab.setText(LangTranslator.translate("Change_password"));

        door_btn1.setText(LangTranslator.translate("Connect"));
        connect_btn.setText(LangTranslator.translate("Connect"));
        disconnect_btn.setText(LangTranslator.translate("Disconnect"));

        h_guests.setText(LangTranslator.translate("Guests"));
        m_accommodation.setText(LangTranslator.translate("Accommodation"));
        m_edit_guests.setText(LangTranslator.translate("Edit_guests"));
        m_add_guestst.setText(LangTranslator.translate("Add_guests"));

        m_employees.setText(LangTranslator.translate("Employees"));
        m_add_employee.setText(LangTranslator.translate("Add_employee"));
        m_list_employees.setText(LangTranslator.translate("List_employees"));
        m_not_available.setText(LangTranslator.translate("List_with_inactive_users"));

        m_rooms.setText(LangTranslator.translate("Rooms"));
        m_power_state.setText(LangTranslator.translate("Power_state"));

        m_locations.setText(LangTranslator.translate("Locations"));
        m_location.setText(LangTranslator.translate("Location"));
        m_department.setText(LangTranslator.translate("Departments"));

        m_groups.setText(LangTranslator.translate("Access"));
        group_devices.setText(LangTranslator.translate("Group_devices"));
        group_access.setText(LangTranslator.translate("Group_users"));
        group_access1.setText(LangTranslator.translate("Schedule_access"));
        group_portals.setText(LangTranslator.translate("Group_portals"));

        m_exports.setText(LangTranslator.translate("Reports"));
        m_monthly.setText(LangTranslator.translate("Monthly_report"));
        m_edit_shifts.setText(LangTranslator.translate("Edit_work_shifts"));

        m_setings.setText(LangTranslator.translate("Settings"));
        m_energy.setText(LangTranslator.translate("Pair_devices"));

        m_connection.setText(LangTranslator.translate("Connections"));
        m_refresh.setText(LangTranslator.translate("Refresh"));
        m_diconnect.setText(LangTranslator.translate("Disconnect"));
        m_connect.setText(LangTranslator.translate("Connect"));
        m_change_pass.setText(LangTranslator.translate("Change_password"));
        m_set_company.setText(LangTranslator.translate("Set_company"));
        m_clocks.setText(LangTranslator.translate("Set_clocks"));
        m_debug.setText(LangTranslator.translate("Debug"));
        m_relays.setText(LangTranslator.translate("Actuators"));

        m_help.setText(LangTranslator.translate("Help"));
        m_version.setText(LangTranslator.translate("Version"));
        
        working_count.setText(LangTranslator.translate("Count:"));
        btn_get_staff.setText(LangTranslator.translate("Check"));
        evt_start.setText(LangTranslator.translate("Start_date"));
        evt_end.setText(LangTranslator.translate("End_date"));
        evt_location.setText(LangTranslator.translate("Location"));
        evt_department.setText(LangTranslator.translate("Department"));
        events_room.setText(LangTranslator.translate("Device_ID"));

        evt_name.setText(LangTranslator.translate("Name"));
        evt_number.setText(LangTranslator.translate("ID_number"));
        evt_search.setText(LangTranslator.translate("Search"));
        evt_export.setText(LangTranslator.translate("Export"));
        del_entry_btn.setText(LangTranslator.translate("Delete"));
        change_hour_btn.setText(LangTranslator.translate("Change_hour"));
        insert_entry_btn.setText(LangTranslator.translate("Save"));
        evt_n_device.setText(LangTranslator.translate("Device_ID"));
        evt_n_date.setText(LangTranslator.translate("Date"));
        evt_n_number.setText(LangTranslator.translate("ID_number"));

        evt_n_hour.setText(LangTranslator.translate("Time"));
        e_enter_rb.setText(LangTranslator.translate("Enter"));
        e_exit_rb.setText(LangTranslator.translate("Exit"));

        tr_begin.setText(LangTranslator.translate("Start_date"));
        tr_end.setText(LangTranslator.translate("End_date"));
        tr_location.setText(LangTranslator.translate("Locations"));
        tr_department.setText(LangTranslator.translate("Department"));

        export_hours_btn.setText(LangTranslator.translate("Time_report"));
        export_excel_hours_btn.setText(LangTranslator.translate("CSV_export"));
        enroll_btn.setText(LangTranslator.translate("1.Scan"));

        en_net_scaners.setText(LangTranslator.translate("Net_scanners"));
        en_usb_scaner.setText(LangTranslator.translate("USB_scanner"));
        search_enroll_btn.setText(LangTranslator.translate("Search_device"));
        enroll_btn_local.setText(LangTranslator.translate("1.Scan"));
        en_left_hand.setText(LangTranslator.translate("Left_hand"));
        en_right_hand.setText(LangTranslator.translate("Right_hand"));
        en_pin.setText(LangTranslator.translate("PIN_code"));

        edit_pin_btn.setText(LangTranslator.translate("Save"));
        sendTemplate_btn.setText(LangTranslator.translate("Accommodation"));
        en_refresh.setText(LangTranslator.translate("Refresh"));
        en_location.setText(LangTranslator.translate("Location"));
        en_department.setText(LangTranslator.translate("Department"));
        en_filter.setText(LangTranslator.translate("Filter"));
        fp_location.setText(LangTranslator.translate("Location"));
        fp_department.setText(LangTranslator.translate("Department"));
        fp_text.setText(LangTranslator.translate("Text"));
        fp_filter.setText(LangTranslator.translate("Filter"));
        fp_fingerprins.setText(LangTranslator.translate("Fingerprints"));
        fp_delete.setText(LangTranslator.translate("Delete"));

        dev_available.setText(LangTranslator.translate("Available_devices"));
        ping_btn.setText(LangTranslator.translate("Call"));
        clear_devices_btn.setText(LangTranslator.translate("Clear"));
        dev_device_list.setText(LangTranslator.translate("Devices"));
        device_search_btn.setText(LangTranslator.translate("Refresh"));
        dv_add_device.setText(LangTranslator.translate("Add_device"));

        dev_location.setText(LangTranslator.translate("Location"));
        dev_description.setText(LangTranslator.translate("Description"));
        dev_type.setText(LangTranslator.translate("Type"));
        dev_ip_address.setText(LangTranslator.translate("IP_address"));
        dev_mac_address.setText(LangTranslator.translate("MAC_address"));
        save_edited_device.setText(LangTranslator.translate("Save"));

        enroll_search_btn.setText(LangTranslator.translate("Search"));
        restart_device.setText(LangTranslator.translate("Restart"));
        as_location.setText(LangTranslator.translate("Location"));
        as_department.setText(LangTranslator.translate("Department"));
        as_filter.setText(LangTranslator.translate("Filter"));
        as_devices.setText(LangTranslator.translate("Devices"));
        transfer_btn.setText(LangTranslator.translate("Send"));

        grant_access_btn.setText(LangTranslator.translate("Grant_access"));
        remove_access_btn.setText(LangTranslator.translate("Remove_access"));
        
        in_devices.setText(LangTranslator.translate("Devices"));
        in_users.setText(LangTranslator.translate("Users"));
        in_filter.setText(LangTranslator.translate("Filter"));
        remove_user_from_device.setText(LangTranslator.translate("Delete"));
        delete_all_users_from_device.setText(LangTranslator.translate("Delete_all_users"));

        adm_name.setText(LangTranslator.translate("Name"));
        adm_user.setText(LangTranslator.translate("User"));
        adm_password.setText(LangTranslator.translate("Password"));
        adm_group.setText(LangTranslator.translate("Group"));
        adm_email.setText(LangTranslator.translate("Email"));
        add_new_admin_btn.setText(LangTranslator.translate("New_record"));
        adm_change.setText(LangTranslator.translate("Change"));

        delete_admin_btn.setText(LangTranslator.translate("Delete"));
        adm_delete_location.setText(LangTranslator.translate("Delete"));
        adm_location.setText(LangTranslator.translate("Location"));
        adm_add_location.setText(LangTranslator.translate("Add"));

        ag_privileges.setText(LangTranslator.translate("Privileges"));
        ag_name.setText(LangTranslator.translate("Name"));
        ag_new_group.setText(LangTranslator.translate("New_group"));
        ag_change.setText(LangTranslator.translate("Change"));
        ag_delete.setText(LangTranslator.translate("Delete"));

        p_system.setText(LangTranslator.translate("p_system"));
        p_manage_admins.setText(LangTranslator.translate("p_manage_admins"));
        p_view_entries.setText(LangTranslator.translate("p_view_entries"));
        p_enroll_Users.setText(LangTranslator.translate("p_enroll_Users"));
        p_enroll_Users.setText(LangTranslator.translate("p_enroll_Users"));
        p_export.setText(LangTranslator.translate("p_export"));
        p_insert_pin.setText(LangTranslator.translate("p_insert_pin"));
        p_debug.setText(LangTranslator.translate("p_debug"));
        p_staff.setText(LangTranslator.translate("p_staff"));
        p_manage_access.setText(LangTranslator.translate("p_manage_access"));
        p_check_hours.setText(LangTranslator.translate("p_check_hours"));
        changes_start_dp.promptTextProperty().set(LangTranslator.translate("Start_date"));
        changes_end_dp.promptTextProperty().set(LangTranslator.translate("End_date"));
        changes_filter.promptTextProperty().set(LangTranslator.translate("Filter"));
        this.ch_apply.setText(LangTranslator.translate("Apply"));

        new_pass.setText(LangTranslator.translate("New_password"));
        new_pass_again.setText(LangTranslator.translate("Enter_new_password_again"));
        pass_save.setText(LangTranslator.translate("Save"));
        enroll_message1.setText(LangTranslator.translate("Enrolling"));

        toe_delete.setText(LangTranslator.translate("Delete"));
        toe_copy.setText(LangTranslator.translate("Copy"));

        ping_device.setText(LangTranslator.translate("Ping"));
        get_device_info.setText(LangTranslator.translate("Device_info"));

        mi_set_antipass.setText(LangTranslator.translate("Set_antipass"));
        mi_remove_antipassback.setText(LangTranslator.translate("Remove_antipass"));
        mi_gr_delete.setText(LangTranslator.translate("Delete"));
        
        enrollEditUserMenu.setText(LangTranslator.translate("Edit"));
        btn_sendUsersAgain.setText(LangTranslator.translate("Send_users_again"));
        remove_device.setText(LangTranslator.translate("Delete_device"));
    }

    @FXML
    private void setAntipass(ActionEvent event) {
        // Sends "add_antipass/<number>" for the selected user to the selected device at QoS 0.
        // removeAntipass below sends "remove_antipass/<number>" the same way.
        TUserFinger tf = users_dbt.getSelectionModel().getSelectedItem();
        Device dev = (Device) devices_dbt.getSelectionModel().getSelectedItem();

        String message = "add_antipass/" + tf.getSap();
        try {
            secureConnection.client.publish(dev.getMac(), message.getBytes(), 0, false);
        } catch (MqttException ex) {
            Logger.getLogger(FXMLTehnopolisController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void removeAntipass(ActionEvent event) {
        TUserFinger tf = users_dbt.getSelectionModel().getSelectedItem();
        Device dev = (Device) devices_dbt.getSelectionModel().getSelectedItem();

        String message = "remove_antipass/" + tf.getSap();
        try {
            secureConnection.client.publish(dev.getMac(), message.getBytes(), 0, false);
        } catch (MqttException ex) {
            Logger.getLogger(FXMLTehnopolisController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void enrollNewCard(ActionEvent event
    ) {

        // Same checks as enrollNewFinger, except the finger check: a user, a connection and an
        // enrollment device are required.
        if (users_select_table.getSelectionModel().getSelectedIndex() == -1) {
            Alert alert = new Alert(AlertType.INFORMATION, LangTranslator.translate("No_user_selected"));
            alert.show();
            return;
        } else if (!this.isConnected()) {
            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate("Connection_lost"));
            alert.show();
            return;
        }

        int index = enrolmentDevices.getSelectionModel().getSelectedIndex();

        if (index == -1) {
            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate("No_enrollment_selected"));
            alert.show();
            return;
        }

        Device device = (Device) enrolmentDevices.getSelectionModel().getSelectedItem();

        String topic = "" + device.getMac();

        try {

            // Sends "ping" first; Devices.ping then decides whether the device answers before the
            // card request is sent.
            secureConnection.client.getTopic(topic).publish("ping".getBytes(), 0, false);
        } catch (Throwable ex) {
            Logger.getLogger(FXMLTehnopolisController.class.getName()).log(Level.SEVERE, null, ex);
        }

        if (!Devices.ping(device.getMac())) {
            Globals.currentEnrollDevice = "";
            Alert alert = new Alert(AlertType.INFORMATION, LangTranslator.translate("Device_not_responding"));
            alert.show();
            return;
        }
        // Shows the card overlay, records the MAC and sends "enroll_card". The reply arrives on
        // the "card" topic and updateUI passes it to assignCardToUser.
        card_scan.setVisible(true);
        Globals.currentEnrollDevice = topic;

        try {
            secureConnection.client.getTopic(topic).publish("enroll_card".getBytes(), 0, false);
        } catch (Throwable ex) {
            Logger.getLogger(FXMLTehnopolisController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void assignCardToUser(String card) {
        // The selected row index is used as a position in users_enroll_Obl. The card is stored
        // through TUsers.setCard, and no device message is sent here.
        int index = users_select_table.getSelectionModel().getSelectedIndex();

        if (index == -1) {

            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate("No_user_selected"));
            alert.show();
            return;
        }
        String selected_user = users_enroll_Obl.get(index).getSap();

        TUsers.setCard(selected_user, card);
    }

    @FXML
    private void manageAntipassGroups(ActionEvent event) {
        WindowFactory.getInstance().createWindow("FXMLAntipassGroups" + Globals.LANG_MOD + ".fxml", LangTranslator.translate("Antipass_groups"), 800, 600);
    }

    @FXML
    private void enrollEditUser(ActionEvent event
    ) {

        // The user is handed to the edit controller before the stage is shown, so the window opens
        // with the user loaded.
        TUser user = users_select_table.getSelectionModel().getSelectedItem();
        FXMLEditUserController controller = null;

        try {
            FXMLLoader fxmlLoader = new FXMLLoader();
            fxmlLoader.setLocation(getClass().getResource("FXMLEditUser" + Globals.LANG_MOD + ".fxml"));
            Scene scene = new Scene(fxmlLoader.load(), 800, 600);
            Stage stage = new Stage();
            controller = (FXMLEditUserController) fxmlLoader.getController();
            controller.setUser(user);
            stage.setTitle(LangTranslator.translate("Edit_user"));
            stage.setScene(scene);
            stage.show();

        } catch (IOException e) {
            Logger logger = Logger.getLogger(getClass().getName());
            logger.log(Level.SEVERE, "Failed to create new Window.", e);
        }
    }

    @FXML
    private void sendUsersAgain(ActionEvent event) {
        
        // Asks for confirmation, then resends every active user of the selected device.
        Alert alert = new Alert(AlertType.CONFIRMATION, LangTranslator.translate("All_fingers_again"));
        alert.showAndWait();

        if (alert.getResult() != ButtonType.OK) {
            return;
        }
        
        int index = devices_dbt.getSelectionModel().getSelectedIndex();
        int device_id = device_dbt_Obl.get(index).getId();
        
        System.out.println("index:"+index+"  selection:"+device_id);
        // Each stored message carries its own topic and payload and is published at QoS 2.
        // Afterwards a "ping" goes to the first message's topic, and only when the list is not
        // empty.
        ArrayList<Message> messages =  DBUtils.getActiveUsersInDevice(device_id);
        messages.forEach((s) -> { 
            System.out.println("s:"+s);
            try {
                secureConnection.client.publish(s.getTopic(), s.getMessage().getBytes(), 2, false);
            } catch (MqttException ex1) {
                Logger.getLogger(FXMLTehnopolisController.class.getName()).log(Level.SEVERE, null, ex1);
            }
        });
        
        if (!messages.isEmpty()) {
            try {
                secureConnection.client.publish(messages.get(0).getTopic(), "ping".getBytes(), 2, false);
            } catch (MqttException ex) {
                Logger.getLogger(FXMLTehnopolisController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    @FXML
    private void deviceSearch(ActionEvent event) {
        // Replaces the rows of knownDevices with the filtered list; device_props_Obl is left as it
        // was.
        ObservableList<Device> devices = Devices.getFilteredDeviceList(device_search_filter.getText());
        knownDevices.setItems(devices);
    }

    @FXML
    private void enrollDevicesSearch(ActionEvent event) {
        ObservableList<Device> devices = Devices.getFilteredEnrollList(enroll_search_filter.getText());
        enrolmentDevices.setItems(devices);
    }

    @FXML
    private void restardDevice(ActionEvent event) {
        
        // Needs a row in knownDevices; with none it only writes a console line.
        int index = knownDevices.getSelectionModel().getSelectedIndex();
        if (index == -1) {
            System.out.println("problem");
            return;
        }
        Device device = (Device) knownDevices.getItems().get(index);
        System.out.println("index:"+index+"  selection:"+device.getMac()+ " type:"+device.getType());
        
        String type = device.getType();
        // The device type is used as the service name in the command. It is published to
        // "<mac>/command" at QoS 1, for example "systemctl restart <type>".
        String message = "systemctl restart "+type;
        
         try {
            secureConnection.client.publish(device.getMac()+"/command", message.getBytes(), 1, false);
        } catch (MqttException ex) {
            Logger.getLogger(FXMLTehnopolisController.class.getName()).log(Level.SEVERE, null, ex);
        }
        
    }

    @FXML
    private void setToGroupDevices(ActionEvent event) {
        // Needs a selected user and a selected access group.
        if (users_select_table.getSelectionModel().getSelectedIndex() == -1) {
            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate("No_user_selected"));
            alert.show();
            return;
        }

        TUser user = users_select_table.getSelectionModel().getSelectedItem();

        if (group_devices_auto.getSelectionModel().getSelectedIndex() == -1) {
            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate("No_group_selected"));
            alert.show();
            return;
        }

        // Reads the templates once and reuses them for every device in the group. Each device gets
        // the same steps as transferTemplate: remove if present, send one insert per template, or
        // send one insert without a template.
        ArrayList<Template> templates = Templates.readUser(Integer.parseInt(user.getSap()));
        List<Device> devices = DBUtils.getDevicesInGroup(group_devices_auto.getSelectionModel().getSelectedItem());
        devices.forEach((d) -> {
            if (DBUtils.checkUserInDevice(user, d)) {
                deleteUserFromDevice(d.getMac(), Integer.parseInt(user.getSap()));
            }
            for (Template template : templates) {
                transferOneFinger(d, user, template);
            }
            if (templates.isEmpty()) {
                transferOneFinger(d, user, null);
            }
        });

        Alert alert = new Alert(AlertType.INFORMATION, LangTranslator.translate("Template_send"));
        alert.show();
    }

    @FXML
    private void grantAccess(ActionEvent event) {
        // Needs a selected device, resolved through device_dbt_Obl. It sends
        // "grant_access/<number>" for the selected user at QoS 2.
        if (devices_dbt.getSelectionModel().getSelectedIndex() == -1) {
            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate("Select_device"));
            alert.show();
            return;
        }
        Device device = device_dbt_Obl.get(devices_dbt.getSelectionModel().getSelectedIndex());
        TUserFinger user = users_dbt.getSelectionModel().getSelectedItem();
        System.out.println("Grant access to "+user.getName());
        String message = "grant_access/" + user.getSap();
        try {
            secureConnection.client.publish(device.getMac(), message.getBytes(), 2, false);
        } catch (MqttException ex) {
            Logger.getLogger(FXMLTehnopolisController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void removeAccess(ActionEvent event) {
        // Mirrors grantAccess and sends "remove_access/<number>" to the same kind of target.
        if (devices_dbt.getSelectionModel().getSelectedIndex() == -1) {
            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate("Select_device"));
            alert.show();
            return;
        }
        TUserFinger user = users_dbt.getSelectionModel().getSelectedItem();
        Device device = device_dbt_Obl.get(devices_dbt.getSelectionModel().getSelectedIndex());
         System.out.println("Remove access to "+user.getName());
        String message = "remove_access/" + user.getSap();
        try {
            secureConnection.client.publish(device.getMac(), message.getBytes(), 2, false);
        } catch (MqttException ex) {
            Logger.getLogger(FXMLTehnopolisController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void monthImportExport(ActionEvent event) {
         WindowFactory.getInstance().createWindow("FXMLKamax" + Globals.LANG_MOD + ".fxml", LangTranslator.translate("Import"), 290, 180);
    }

    private void scanFPSerialAFM31(FXMLScannerController control) {
        System.out.println("scan=====");
        // Gives the driver the scanner window for its messages, and opens the serial port when it
        // is closed.
        fpSerialControlAFM31.controllUI = control;
        if (!fpSerialControlAFM31.isSensorPortOpened()) {
            fpSerialControlAFM31.fingerprintSensorSerialPort.openPort();
        }
        
        Task<Void> task = new Task<Void>() {
                @Override
                public Void call() {
                    if (fpSerialControlAFM31.isSensorPortOpened()) 
                    {
                        System.out.println("Put you finger on sensor");
                        control.setText(LangTranslator.translate("Place_your_finger_first_time"));

                        // Each failed finger detection uses up one of 100 tries. The branch below
                        // treats any tries left over as a finger found.
                        int tries = 100;
                        
                        // Poll the sensor until a finger is detected or the tries run out
                        while (!fpSerialControlAFM31.detectFinger() && tries > 0) 
                        {
                            tries--;
                        }
                        if (tries > 0){
                            // Enrolls into the sensor buffer. A template longer than 900
                            // characters closes the scanner window and is assigned on the JavaFX
                            // thread, the same length rule updateUI uses for network templates.
                            fpSerialControlAFM31.enrollInBuffer();
                            if(fpSerialControlAFM31.getTemplate().length()>900){
                                Platform.runLater(() -> {
                                    control.closeWindow();
                                    enableAssignTemplate(fpSerialControlAFM31.getTemplate());
                                });
                            }
                            control.setText(LangTranslator.translate("Template_saved"));
                            System.out.println("Generated template " + fpSerialControlAFM31.getTemplate());
                        }else{
                            control.setText(LangTranslator.translate("Timeout"));
                           System.out.println("Timeout reached");
                        }
                       
                            // The port is closed after every attempt, so the next scan reopens it
                            // at the top of this method.
                            fpSerialControlAFM31.closePort();
                    }else {
                         System.out.println("Sensor port closed!");
                         control.setText("Sensor port closed!");
                    }
                    // Re-enables the scan button on the JavaFX thread whatever the outcome.
                    Platform.runLater(() -> enroll_btn_local.disableProperty().set(false));
                    
                    return null;
                }
            };

        enroll_message.textProperty().bind(task.messageProperty());
        new Thread(task).start();
        
    }

    @FXML
    private void stopAccess(ActionEvent event) {
        // Removes the selected user's stored device assignments, then broadcasts "remove_user" so
        // every device drops the user too.
        if (users_select_table.getSelectionModel().getSelectedIndex() == -1) {
            Alert alert = new Alert(AlertType.WARNING, LangTranslator.translate("Select_user"));
            alert.show();
            return;
        }
        TUser user = users_select_table.getSelectionModel().getSelectedItem();
        DBUtils.removeUserFromDevices(user);
        removeUserFromAllDevices(user);
    }

}
