/*
 * Builds the columns of the desktop app's JavaFX tables. Each static method takes a TableView that
 * already exists and creates TableColumn objects with header text, widths, visibility and editable
 * flags. It binds each column to a row property by name through PropertyValueFactory and appends
 * the columns in a fixed display order. Most headers pass through LangTranslator.translate, while
 * "id", "MAC" and "No." are literal. Six methods also install the ObservableList the table shows.
 * No state is kept between calls, and calling a method twice on one table appends a second full
 * set of columns.
 */
package com.soltera.app.desktop;

import javafx.collections.ObservableList;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

/**
 * Holds only static builders and no fields, so each table's layout depends only on the method that
 * filled it and on the arguments passed in.
 */
public class TablesFactory {

    /**
     * Creates table of users column's and his properties.
     */
    public static void createUsersTable(TableView table) {
        // Name
        TableColumn<UserStrings, String> firstNameCol = new TableColumn<>(LangTranslator.translate("Name"));
        // Widths set here are preferred widths only; the table's resize policy may still stretch
        // or shrink the column when the window changes size.
        firstNameCol.setPrefWidth(170);
        // PropertyValueFactory looks up "firstName" by reflection each time a cell needs a value.
        // It tries firstNameProperty() first and then getFirstName() on the row object, so
        // renaming those members in the row class breaks this column without any compile error.
        firstNameCol.setCellValueFactory(new PropertyValueFactory<>("firstName"));
        // Family name
        TableColumn<UserStrings, String> lastNameCol = new TableColumn<>(LangTranslator.translate("Family_name"));
        lastNameCol.setPrefWidth(170);
        lastNameCol.setCellValueFactory(new PropertyValueFactory<>("lastName"));
        // Department
        TableColumn<UserStrings, String> departmentCol = new TableColumn<>(LangTranslator.translate("Department"));
        departmentCol.setPrefWidth(70);
        departmentCol.setCellValueFactory(new PropertyValueFactory<>("department"));
        // Location
        TableColumn<UserStrings, String> locationCol = new TableColumn<>(LangTranslator.translate("Location"));
        locationCol.setPrefWidth(70);
        locationCol.setCellValueFactory(new PropertyValueFactory<>("location"));
        // Position
        TableColumn<UserStrings, String> positionCol = new TableColumn<>(LangTranslator.translate("Job_position"));
        positionCol.setPrefWidth(70);
        positionCol.setCellValueFactory(new PropertyValueFactory<>("position"));
        // Staff No
        TableColumn<UserStrings, String> acc_id = new TableColumn<>("No.");
        // A minimum width stops the user from dragging the staff-number column narrower than 70,
        // so the number stays readable.
        acc_id.setMinWidth(70);
        // This marks only the column as editable. A cell enters edit mode only when the table
        // itself is editable and the cell factory provides an editor, and this method sets
        // neither.
        acc_id.setEditable(true);
        acc_id.setPrefWidth(70);
        acc_id.setCellValueFactory(new PropertyValueFactory<>("acc_id"));
        // PIN-number
        TableColumn<UserStrings, String> pin = new TableColumn<>(LangTranslator.translate("PIN_code"));
        pin.setMinWidth(70);
        // The PIN column is added to the table but starts hidden, so it still occupies a slot in
        // getColumns(). Any code that picks columns by index must count it.
        pin.setVisible(false);
        pin.setPrefWidth(70);
        pin.setCellValueFactory(new PropertyValueFactory<>("pin"));
        // ID
        TableColumn<UserStrings, String> uid = new TableColumn<>("id");
        uid.setCellValueFactory(new PropertyValueFactory<>("id"));
        // A minimum width of 5 lets this hidden id column be made almost invisible if it is ever
        // shown, without forcing a wider layout.
        uid.setMinWidth(5);
        uid.visibleProperty().set(false);
        // Registered user
        TableColumn<TUser, String> reg = new TableColumn<>(LangTranslator.translate("Registered_user"));
        reg.setCellValueFactory(new PropertyValueFactory<>("reg"));
        // Width 30 keeps this flag column narrow. It is listed first in the addAll below, so it
        // appears leftmost even though it was built last.
        reg.setPrefWidth(30);
        // Final
        table.getColumns().addAll(reg, firstNameCol, lastNameCol, acc_id, uid, departmentCol, positionCol, locationCol, pin);
    }

    /**
     * Creates table columns of Entries on main page.
     * @param tableOfEntries table with entries in main window
     * @param access current access to program
     */
    public static void createTableEntries(TableView<TEntry> tableOfEntries, ComponentsAccess access) {
        // Columns are built in one order but shown in the order of the addAll at the end: id,
        // genuine, time, event, device, name, number, location, department, slot.
        TableColumn<TEntry, String> id = new TableColumn<>("id");
        id.setPrefWidth(50);
        id.setEditable(true);
        id.setCellValueFactory(new PropertyValueFactory<>("id"));

        TableColumn<TEntry, String> time = new TableColumn<>(LangTranslator.translate("Time"));
        time.setPrefWidth(120);
        time.setEditable(true);
        time.setCellValueFactory(new PropertyValueFactory<>("time"));

        TableColumn<TEntry, String> event = new TableColumn<>(LangTranslator.translate("Event"));
        event.setPrefWidth(50);
        event.setEditable(true);
        // The Event column reads the row's eventBG property, not a property named event, so the
        // row class must expose eventBG for this column to fill.
        event.setCellValueFactory(new PropertyValueFactory<>("eventBG"));

        TableColumn<TEntry, String> user_id = new TableColumn<>("No.");
        user_id.setPrefWidth(70);
        user_id.setEditable(true);
        user_id.setCellValueFactory(new PropertyValueFactory<>("user_id"));

        TableColumn<TEntry, String> user_name = new TableColumn<>(LangTranslator.translate("Name"));
        user_name.setPrefWidth(200);
        // The name, device, location and department columns are explicitly read-only, while id,
        // time, event and number are flagged editable.
        user_name.setEditable(false);
        user_name.setCellValueFactory(new PropertyValueFactory<>("user_name"));

        TableColumn<TEntry, String> device_name = new TableColumn<>(LangTranslator.translate("Device_ID"));
        device_name.setPrefWidth(150);
        device_name.setEditable(false);
        device_name.setCellValueFactory(new PropertyValueFactory<>("device_name"));

        TableColumn<TEntry, String> user_location = new TableColumn<>(LangTranslator.translate("Location"));
        user_location.setPrefWidth(150);
        user_location.setEditable(false);
        user_location.setCellValueFactory(new PropertyValueFactory<>("user_location"));

        TableColumn<TEntry, String> department = new TableColumn<>(LangTranslator.translate("Department"));
        department.setPrefWidth(150);
        department.setEditable(false);
        department.setCellValueFactory(new PropertyValueFactory<>("department"));

        TableColumn<TEntry, String> slot = new TableColumn<>("slot");
        slot.setPrefWidth(100);
        slot.setEditable(false);
        // Slot is kept in the table but hidden. The user never sees it, and it still sits last in
        // getColumns(), after department.
        slot.setVisible(false);
        slot.setCellValueFactory(new PropertyValueFactory<>("slot"));

        TableColumn<TEntry, String> genuine = new TableColumn<>(LangTranslator.translate("Modified"));
        genuine.setPrefWidth(50);
        // Only an access with manage_admins set shows the Modified column. Otherwise the column is
        // still added but hidden. The table therefore has ten columns in both cases, and column
        // positions never shift with the user's rights.
        if (!access.manage_admins)
            genuine.setVisible(false);
        genuine.setEditable(false);
        genuine.setCellValueFactory(new PropertyValueFactory<>("genuine"));

        // The order given here is the left-to-right order on screen. Modified sits second, right
        // after id, whenever it is visible.
        tableOfEntries.getColumns().addAll(id, genuine, time, event, device_name, user_name, user_id, user_location, department, slot);
        // Turns on editing for the whole table, which the per-column setEditable(true) flags need
        // before any of those cells can be edited. Columns set false stay read-only even so.
        tableOfEntries.setEditable(true);
    }

    /**
     * Builds the log-event columns and then installs events_Obl as the table's rows. The wildcard
     * list type accepts a list of any element type, and each element is read through its id, date,
     * hour, topic, message and room properties.
     */
    static void createTableEvents(TableView tableOfEvents, ObservableList<?> events_Obl) {
        TableColumn<LogEvent, String> id = new TableColumn<>("id");
        id.setPrefWidth(50);
        id.setEditable(true);
        id.setCellValueFactory(new PropertyValueFactory<>("id"));

        TableColumn<LogEvent, String> date = new TableColumn<>(LangTranslator.translate("Date"));
        date.setPrefWidth(75);
        date.setEditable(true);
        date.setCellValueFactory(new PropertyValueFactory<>("date"));

        TableColumn<LogEvent, String> hour = new TableColumn<>(LangTranslator.translate("Time"));
        hour.setPrefWidth(50);
        hour.setEditable(true);
        hour.setCellValueFactory(new PropertyValueFactory<>("hour"));

        // The header "Topic" is passed literally and not through the translator, so it reads the
        // same in every language.
        TableColumn<LogEvent, String> topic = new TableColumn<>("Topic");
        topic.setPrefWidth(100);
        topic.setEditable(false);
        topic.setCellValueFactory(new PropertyValueFactory<>("topic"));

        TableColumn<LogEvent, String> message = new TableColumn<>(LangTranslator.translate("Message"));
        message.setPrefWidth(250);
        message.setEditable(false);
        message.setCellValueFactory(new PropertyValueFactory<>("message"));

        TableColumn<LogEvent, String> room = new TableColumn<>(LangTranslator.translate("Location"));
        room.setPrefWidth(50);
        room.setEditable(false);
        room.setCellValueFactory(new PropertyValueFactory<>("room"));

        tableOfEvents.getColumns().addAll(id, date, hour, topic, message, room);
        // setItems makes the table show this same list. Later additions or removals on events_Obl
        // appear without another call, and any list installed before is replaced.
        tableOfEvents.setItems(events_Obl);
    }

    /**
     * Builds the enrolment device columns. They show in the order name, location, type, MAC,
     * followed by a hidden id that still counts in getColumns().
     */
    static void createTableDevices(TableView enrolmentDevices) {
        // Device` name
        TableColumn<Device, String> name = new TableColumn<>(LangTranslator.translate("Name"));
        name.setPrefWidth(120);
        name.setCellValueFactory(new PropertyValueFactory<Device, String>("name"));
        // Device` type
        TableColumn<Device, String> type = new TableColumn<>(LangTranslator.translate("Type"));
        type.setPrefWidth(80);
        type.setEditable(false);
        type.setCellValueFactory(new PropertyValueFactory<Device, String>("type"));
        // Device` mac
        TableColumn<Device, String> mac = new TableColumn<>("MAC");
        mac.setPrefWidth(100);
        mac.setEditable(false);
        mac.setCellValueFactory(new PropertyValueFactory<Device, String>("mac"));
        // Device` id
        TableColumn<Device, String> id = new TableColumn<>("id");
        id.setCellValueFactory(new PropertyValueFactory<Device, String>("id"));
        id.setMinWidth(5);
        // Hiding through visibleProperty() has the same effect as setVisible(false): the id column
        // stays in the table but takes no space on screen.
        id.visibleProperty().set(false);
        // Device` location
        TableColumn<Device, String> loc_name = new TableColumn<>(LangTranslator.translate("Location"));
        loc_name.setPrefWidth(160);
        // The location column reads loc_name, the same property the other device tables use for
        // their Location header.
        loc_name.setCellValueFactory(new PropertyValueFactory<Device, String>("loc_name"));
        enrolmentDevices.getColumns().addAll(name, loc_name, type, mac, id);
    }

    /**
     * Builds the user-picking table for enrolment. The columns show in the order reg, sap, name,
     * location, department, pins.
     */
    static void createTableUsersInEnroll(TableView users_select_table) {
        // Name
        TableColumn<TUser, String> name = new TableColumn<>(LangTranslator.translate("Name"));
        name.setPrefWidth(200);
        // The raw PropertyValueFactory here is unchecked but resolves "name" by reflection in the
        // same way as the typed form.
        name.setCellValueFactory(new PropertyValueFactory("name"));
        // Location
        TableColumn<TUser, String> location = new TableColumn<>(LangTranslator.translate("Location"));
        location.setPrefWidth(160);
        location.setCellValueFactory(new PropertyValueFactory("location"));
        // Department
        TableColumn<TUser, String> department = new TableColumn<>(LangTranslator.translate("Department"));
        department.setPrefWidth(160);
        department.setCellValueFactory(new PropertyValueFactory("department"));
        // Pin
        TableColumn<TUser, String> pin = new TableColumn<>(LangTranslator.translate("PIN_code"));
        pin.setMinWidth(70);
        pin.setVisible(false);
        pin.setPrefWidth(70);
        pin.setCellValueFactory(new PropertyValueFactory<>("pin"));
        // PIN`s for enrolmnet
        TableColumn<TUser, String> pins = new TableColumn<>(LangTranslator.translate("PIN_code"));
        pins.setMinWidth(70);
        pins.setVisible(true);
        pins.setPrefWidth(70);
        // This PIN column is visible and reads the row's pins property.
        pins.setCellValueFactory(new PropertyValueFactory("pins"));
        // No
        TableColumn<TUser, String> sap = new TableColumn<>("No.");
        sap.setCellValueFactory(new PropertyValueFactory("sap"));
        // Only a minimum width is set, so sap starts at the default preferred width but cannot be
        // dragged narrower than 50.
        sap.setMinWidth(50);
        // RU
        TableColumn<TUser, String> reg = new TableColumn<>(LangTranslator.translate("Registered_user"));
        reg.setCellValueFactory(new PropertyValueFactory("reg"));
        reg.setPrefWidth(30);
        users_select_table.getColumns().addAll(reg, sap, name, location, department, pins);
    }

    /**
     * Builds the administrator list. A hidden id column comes first, then name, login user and
     * group, all read-only.
     */
    static void createTableAdministrators(TableView tableOfAdministrators) {
        TableColumn<Administrator, String> id = new TableColumn<>("id");
        id.setPrefWidth(50);
        id.setEditable(true);
        id.setCellValueFactory(new PropertyValueFactory<Administrator, String>("id"));
        // The id column is placed first in getColumns() but hidden, so the first visible column is
        // Name while index 0 is still id.
        id.setVisible(false);

        TableColumn<Administrator, String> name = new TableColumn<>(LangTranslator.translate("Name"));
        name.setPrefWidth(150);
        name.setEditable(false);
        name.setCellValueFactory(new PropertyValueFactory<Administrator, String>("name"));

        TableColumn<Administrator, String> user = new TableColumn<>(LangTranslator.translate("User"));
        user.setPrefWidth(150);
        user.setEditable(false);
        user.setCellValueFactory(new PropertyValueFactory<Administrator, String>("user"));

        TableColumn<Administrator, String> group_str = new TableColumn<>(LangTranslator.translate("Group"));
        group_str.setPrefWidth(150);
        group_str.setEditable(false);
        // The Group column shows the row's group_str property, a text form kept on the
        // Administrator row.
        group_str.setCellValueFactory(new PropertyValueFactory<Administrator, String>("group_str"));

        tableOfAdministrators.getColumns().addAll(id, name, user, group_str);
    }

    static void createUFTable(TableView uf_table) {
        TableColumn<TUser, String> num = new TableColumn<>("N.");
        num.setPrefWidth(30);
        // The N. column reads column_number from the row object, not from the row's position in
        // the table. Sorting or filtering therefore does not renumber it.
        num.setCellValueFactory(new PropertyValueFactory("column_number"));
        // Name
        TableColumn<TUser, String> name = new TableColumn<>(LangTranslator.translate("Name"));
        name.setPrefWidth(200);
        name.setCellValueFactory(new PropertyValueFactory("name"));
        // Location
        TableColumn<TUser, String> location = new TableColumn<>(LangTranslator.translate("Location"));
        location.setPrefWidth(160);
        location.setCellValueFactory(new PropertyValueFactory("location"));
        // Department
        TableColumn<TUser, String> department = new TableColumn<>(LangTranslator.translate("Department"));
        department.setPrefWidth(160);
        department.setCellValueFactory(new PropertyValueFactory("department"));
        // Pin
        TableColumn<TUser, String> pins = new TableColumn<>(LangTranslator.translate("PIN_code"));
        pins.setMinWidth(70);
        pins.setVisible(true);
        pins.setPrefWidth(70);
        // setVisible(true) is the default, so this line only states outright that this PIN column
        // shows.
        pins.setCellValueFactory(new PropertyValueFactory("pins"));
        // SAP
        TableColumn<TUser, String> sap = new TableColumn<>("No.");
        sap.setCellValueFactory(new PropertyValueFactory("sap"));
        sap.setMinWidth(50);
        // The staff number is flagged editable, but edits need the table itself to be editable and
        // an editing cell factory, neither of which this method sets.
        sap.setEditable(true);
        // RU
        TableColumn<TUser, String> reg = new TableColumn<>(LangTranslator.translate("Registered_user"));
        reg.setCellValueFactory(new PropertyValueFactory("reg"));
        reg.setPrefWidth(30);
        // ID
        TableColumn<TUser, String> id = new TableColumn<>("id");
        id.setCellValueFactory(new PropertyValueFactory("id"));
        id.setVisible(false);
        // The shown order is num, reg, name, location, department, pins, sap, with the hidden id
        // last.
        uf_table.getColumns().addAll(num, reg, name, location, department, pins, sap, id);
    }

    /**
     * Builds the finger-template columns. User and id are hidden, so only finger and template
     * show. getColumns() still lists them as user, finger, id, template.
     */
    static void createTemplatesTable(TableView templates_fingers_table) {
        TableColumn<Template, String> user = new TableColumn<>(LangTranslator.translate("User"));
        user.setMinWidth(200);
        user.setEditable(false);
        user.visibleProperty().set(false);
        user.setCellValueFactory(new PropertyValueFactory("user"));

        TableColumn<Template, String> finger = new TableColumn<>(LangTranslator.translate("Finger"));
        finger.setMinWidth(50);
        finger.setEditable(false);
        finger.setCellValueFactory(new PropertyValueFactory("finger"));

        TableColumn<Template, String> template = new TableColumn<>(LangTranslator.translate("Template"));
        template.setCellValueFactory(new PropertyValueFactory("template"));
        // With only a minimum of 5 and no preferred width, the template column starts at the
        // default width and can be shrunk almost to nothing.
        template.setMinWidth(5);

        TableColumn<Template, String> id = new TableColumn<>("id");
        id.setCellValueFactory(new PropertyValueFactory("id"));
        id.setMinWidth(5);
        id.visibleProperty().set(false);

        templates_fingers_table.getColumns().addAll(user, finger, id, template);
    }

    /**
     * Builds the columns for devices found alive. The Description header shows each device's name
     * property, and the on-screen order is description, location, MAC, type.
     */
    static void initAliveTable(TableView foundDevices) {
        TableColumn<Device, String> mac = new TableColumn<Device, String>("MAC");
        mac.setPrefWidth(50);
        mac.setEditable(true);
        mac.setCellValueFactory(new PropertyValueFactory<Device, String>("mac"));

        TableColumn<Device, String> type = new TableColumn<Device, String>(LangTranslator.translate("Type"));
        type.setPrefWidth(50);
        type.setEditable(false);
        type.setCellValueFactory(new PropertyValueFactory<Device, String>("type"));

        TableColumn<Device, String> desc = new TableColumn<Device, String>(LangTranslator.translate("Description"));
        desc.setPrefWidth(100);
        desc.setEditable(false);
        // The Description column reads the row's name property; no separate description property
        // is used.
        desc.setCellValueFactory(new PropertyValueFactory<Device, String>("name"));

        TableColumn<Device, String> loc_name = new TableColumn<Device, String>(LangTranslator.translate("Location"));
        loc_name.setPrefWidth(150);
        loc_name.setCellValueFactory(new PropertyValueFactory<Device, String>("loc_name"));

        foundDevices.getColumns().addAll(desc, loc_name, mac, type);
    }

    static void createTableKnownDevices(TableView knownDevices) {
        // Online comes first and is only 30 wide, so this flag column stays narrow at the left
        // edge of the known-devices table.
        TableColumn<Device, String> online = new TableColumn<Device, String>(LangTranslator.translate("Online"));
        online.setPrefWidth(30);
        online.setEditable(false);
        online.setCellValueFactory(new PropertyValueFactory<Device, String>("online"));

        TableColumn<Device, String> mac = new TableColumn<Device, String>("MAC");
        mac.setPrefWidth(100);
        mac.setEditable(true);
        mac.setCellValueFactory(new PropertyValueFactory<Device, String>("mac"));

        TableColumn<Device, String> type = new TableColumn<Device, String>(LangTranslator.translate("Type"));
        // No width is given for type, so it starts at the default preferred width.
        type.setEditable(false);
        type.setCellValueFactory(new PropertyValueFactory<Device, String>("type"));

        TableColumn<Device, String> desc = new TableColumn<Device, String>(LangTranslator.translate("Description"));
        // A minimum width of 200 keeps the description readable: when the table resizes its
        // columns, this one never drops below 200.
        desc.setMinWidth(200);
        desc.setEditable(false);
        desc.setCellValueFactory(new PropertyValueFactory<Device, String>("name"));

        TableColumn<Device, String> loc_name = new TableColumn<Device, String>(LangTranslator.translate("Location"));
        loc_name.setPrefWidth(160);
        loc_name.setCellValueFactory(new PropertyValueFactory<Device, String>("loc_name"));

        TableColumn<Device, String> id = new TableColumn<Device, String>("id");
        id.setCellValueFactory(new PropertyValueFactory<Device, String>("id"));
        id.setMinWidth(5);
        // The hidden id column is added last, so the visible order is online, description, MAC,
        // location, type.
        id.visibleProperty().set(false);

        knownDevices.getColumns().addAll(online, desc, mac, loc_name, type, id);
    }

    /**
     * Builds the location–device columns and installs device_props_Obl as the rows, so changes to
     * that list show up in the table without another call.
     */
    static void createTableLocationDevices(TableView devices_tree, ObservableList<Device> device_props_Obl) {
        TableColumn<Device, String> loc_name = new TableColumn<Device, String>(LangTranslator.translate("Location"));
        loc_name.setPrefWidth(140);
        loc_name.setCellValueFactory(new PropertyValueFactory("loc_name"));

        TableColumn<Device, String> name = new TableColumn<Device, String>(LangTranslator.translate("Name"));
        name.setPrefWidth(150);
        // Only the name column is flagged editable; location and type carry no such flag or are
        // set false.
        name.setEditable(true);
        name.setCellValueFactory(new PropertyValueFactory("name"));

        TableColumn<Device, String> type = new TableColumn<Device, String>(LangTranslator.translate("Type"));
        type.setEditable(false);
        type.setCellValueFactory(new PropertyValueFactory("type"));

        devices_tree.getColumns().addAll(loc_name, name, type);
        devices_tree.setItems(device_props_Obl);
    }

    /**
     * Builds the device database columns. They are built MAC first but shown as location, name,
     * type, MAC, following the addAll order.
     */
    static void createDeviceTable(TableView devices_dbt) {
        // MAC
        TableColumn<Device, String> mac = new TableColumn<Device, String>("MAC");
        mac.setPrefWidth(100);
        // The MAC column is flagged editable here, unlike name and type.
        mac.setEditable(true);
        mac.setCellValueFactory(new PropertyValueFactory<Device, String>("mac"));
        // Type
        TableColumn<Device, String> type = new TableColumn<Device, String>(LangTranslator.translate("Type"));
        type.setPrefWidth(80);
        type.setEditable(false);
        type.setCellValueFactory(new PropertyValueFactory("type"));
        // NAME
        TableColumn<Device, String> name = new TableColumn<Device, String>(LangTranslator.translate("Name"));
        name.setPrefWidth(150);
        name.setEditable(false);
        name.setCellValueFactory(new PropertyValueFactory("name"));
        // LOC NAME
        TableColumn<Device, String> loc_name = new TableColumn<Device, String>(LangTranslator.translate("Location"));
        loc_name.setPrefWidth(140);
        loc_name.setCellValueFactory(new PropertyValueFactory("loc_name"));

        devices_dbt.getColumns().addAll(loc_name, name, type, mac);
    }

    /**
     * Builds the per-device user list and binds its columns to the row's id, name, finger, slot
     * and sap properties.
     */
    static void TableUsersInDevice(TableView users_dbt) {
        // ID
        TableColumn<User, String> id = new TableColumn<User, String>("id");
        id.setPrefWidth(50);
        id.setEditable(false);
        id.setCellValueFactory(new PropertyValueFactory("id"));
        id.setVisible(false);

        // Name
        TableColumn<User, String> name = new TableColumn<User, String>(LangTranslator.translate("Name"));
        name.setPrefWidth(250);
        name.setEditable(false);
        name.setCellValueFactory(new PropertyValueFactory("name"));

        // Finger
        TableColumn<User, String> finger = new TableColumn<User, String>(LangTranslator.translate("Finger"));
        finger.setPrefWidth(50);
        finger.setEditable(false);
        finger.setCellValueFactory(new PropertyValueFactory("finger"));

        // Slot
        TableColumn<User, String> slot = new TableColumn<User, String>(LangTranslator.translate("Job_position"));
        slot.setPrefWidth(50);
        slot.setEditable(false);
        slot.setCellValueFactory(new PropertyValueFactory("slot"));

        TableColumn<User, String> sap = new TableColumn<User, String>("No.");
        sap.setPrefWidth(100);
        // The staff-number column is flagged editable, but the table and cell factory must also
        // allow editing before any cell changes.
        sap.setEditable(true);
        sap.setCellValueFactory(new PropertyValueFactory("sap"));

        // Only the number and name columns are shown
        users_dbt.getColumns().addAll(sap, name);
    }

    /**
     * Builds a list of entries showing time and name. A hidden id column sits first in
     * getColumns().
     */
    static void createStaffTable(TableView staff_table) {
        // ID
        TableColumn<TEntry, String> id = new TableColumn<TEntry, String>("id");
        id.setPrefWidth(10);
        id.setEditable(false);
        id.setCellValueFactory(new PropertyValueFactory("id"));
        id.setVisible(false);
        // name
        TableColumn<TEntry, String> name = new TableColumn<TEntry, String>(LangTranslator.translate("Name"));
        name.setPrefWidth(300);
        name.setEditable(true);
        // The Name column reads user_name from the entry row, the same property the entries table
        // uses.
        name.setCellValueFactory(new PropertyValueFactory("user_name"));
        // time
        TableColumn<TEntry, String> time = new TableColumn<TEntry, String>("time");
        time.setPrefWidth(150);
        time.setEditable(true);
        time.setCellValueFactory(new PropertyValueFactory("time"));
        // add
        staff_table.getColumns().addAll(id, time, name);
    }

    /**
     * Builds the admin-group columns: a hidden id, the group name, and a wide rights column.
     */
    static void createTableGroups(TableView groups_table) {
        // ID
        TableColumn<AdminGroup, String> id = new TableColumn<AdminGroup, String>("id");
        id.setPrefWidth(50);
        id.setVisible(false);
        id.setCellValueFactory(new PropertyValueFactory<AdminGroup, String>("id"));
        id.setVisible(false);
        // Group name
        TableColumn<User, String> name = new TableColumn<User, String>(LangTranslator.translate("Name"));
        name.setPrefWidth(150);
        name.setCellValueFactory(new PropertyValueFactory<User, String>("name"));
        // Rights
        TableColumn<User, String> prv = new TableColumn<User, String>(LangTranslator.translate("Rights"));
        // Rights is given 600, by far the widest column here, so the long rights text has room.
        prv.setPrefWidth(600);
        prv.setCellValueFactory(new PropertyValueFactory<User, String>("prv"));

        groups_table.getColumns().addAll(id, name, prv);
    }

    /**
     * Builds the admin location list. Name is visible and editable; the number column is added but
     * hidden.
     */
    static void createTableAdminLocations(TableView admin_locations_tbl) {
        // Name
        TableColumn<TLocation, String> name = new TableColumn<TLocation, String>(LangTranslator.translate("Name"));
        name.setPrefWidth(350);
        name.setEditable(true);
        name.setCellValueFactory(new PropertyValueFactory<TLocation, String>("name"));
        // No
        TableColumn<TLocation, String> number = new TableColumn<TLocation, String>(LangTranslator.translate("Number"));
        number.setEditable(false);
        // The hidden number column stays in getColumns() after name, so index 1 is number even
        // though it is not on screen.
        number.setVisible(false);
        number.setCellValueFactory(new PropertyValueFactory<TLocation, String>("number"));
        admin_locations_tbl.getColumns().addAll(name, number);
    }

    /**
     * Builds the change-log columns and installs changes_Obl as the table's rows.
     */
    static void createTableChanges(TableView tableOfChanges, ObservableList<LogChange> changes_Obl) {
        TableColumn<LogChange, String> id = new TableColumn<LogChange, String>("id");
        id.setPrefWidth(50);
        id.setCellValueFactory(new PropertyValueFactory<LogChange, String>("id"));

        TableColumn<LogChange, String> time = new TableColumn<LogChange, String>(LangTranslator.translate("Time"));
        time.setPrefWidth(150);
        time.setEditable(true);
        time.setCellValueFactory(new PropertyValueFactory<LogChange, String>("time"));

        TableColumn<LogChange, String> event = new TableColumn<LogChange, String>(LangTranslator.translate("Event"));
        event.setPrefWidth(50);
        event.setEditable(true);
        event.setCellValueFactory(new PropertyValueFactory<LogChange, String>("event"));

        TableColumn<LogChange, String> slot = new TableColumn<LogChange, String>("slot");
        slot.setPrefWidth(100);
        slot.setEditable(false);
        slot.setVisible(false);
        slot.setCellValueFactory(new PropertyValueFactory<LogChange, String>("slot"));

        TableColumn<LogChange, String> user_id = new TableColumn<LogChange, String>("No.");
        user_id.setPrefWidth(70);
        user_id.setEditable(true);
        user_id.setCellValueFactory(new PropertyValueFactory<LogChange, String>("user_id"));

        TableColumn<LogChange, String> location = new TableColumn<LogChange, String>(LangTranslator.translate("Location"));
        location.setPrefWidth(100);
        location.setEditable(false);
        location.setCellValueFactory(new PropertyValueFactory<LogChange, String>("location"));

        TableColumn<LogChange, String> administrator = new TableColumn<LogChange, String>(LangTranslator.translate("Administrator"));
        administrator.setPrefWidth(250);
        administrator.setEditable(false);
        administrator.setCellValueFactory(new PropertyValueFactory<LogChange, String>("administrator"));

        TableColumn<LogChange, String> creation = new TableColumn<LogChange, String>(LangTranslator.translate("Edit_date"));
        creation.setPrefWidth(150);
        creation.setEditable(false);
        creation.setCellValueFactory(new PropertyValueFactory<LogChange, String>("creation"));

        // The column headed by the Save key shows the row's original_id property.
        TableColumn<LogChange, String> original_id = new TableColumn<LogChange, String>(LangTranslator.translate("Save"));
        original_id.setPrefWidth(100);
        original_id.setEditable(false);
        original_id.setCellValueFactory(new PropertyValueFactory<LogChange, String>("original_id"));

        tableOfChanges.getColumns().addAll(id, time, event, user_id, location, administrator, creation, original_id);
        // setItems ties the table to changes_Obl itself, so later changes to that list appear
        // without another call. Any earlier list is replaced.
        tableOfChanges.setItems(changes_Obl);
    }

    /**
     * Builds the working-hours summary: staff number, name, worked hours, rests, time deviation,
     * and the entry and exit values.
     */
    static void createTableHours(TableView hours_table) {
        // user_id
        TableColumn<WorkingHours, String> user_number = new TableColumn<WorkingHours, String>("No.");
        user_number.setPrefWidth(70);
        user_number.setCellValueFactory(new PropertyValueFactory<WorkingHours, String>("user_number"));
        // user_name
        TableColumn<WorkingHours, String> user_name = new TableColumn<WorkingHours, String>(LangTranslator.translate("Name"));
        user_name.setPrefWidth(300);
        user_name.setCellValueFactory(new PropertyValueFactory<WorkingHours, String>("user_name"));
        // hours
        TableColumn<WorkingHours, String> hours = new TableColumn<WorkingHours, String>(LangTranslator.translate("Worked_hours"));
        hours.setPrefWidth(80);
        hours.setCellValueFactory(new PropertyValueFactory<WorkingHours, String>("hours"));
        // rest
        TableColumn<WorkingHours, String> rest = new TableColumn<WorkingHours, String>(LangTranslator.translate(LangTranslator.translate("Rests")));
        rest.setPrefWidth(80);
        rest.setCellValueFactory(new PropertyValueFactory<WorkingHours, String>("rest"));
        // marker
        TableColumn<WorkingHours, String> marker = new TableColumn<WorkingHours, String>(LangTranslator.translate("Time_deviation"));
        marker.setPrefWidth(80);
        marker.setCellValueFactory(new PropertyValueFactory<WorkingHours, String>("marker"));
        // bad_in
        TableColumn<WorkingHours, String> bad_in = new TableColumn<WorkingHours, String>(LangTranslator.translate("Enter"));
        bad_in.setPrefWidth(160);
        // The Enter column reads bad_entry, and the Exit column below reads bad_exit. The headers
        // and property names differ, so renaming either side must keep this pairing.
        bad_in.setCellValueFactory(new PropertyValueFactory<WorkingHours, String>("bad_entry"));
        // bad_out
        TableColumn<WorkingHours, String> bad_out = new TableColumn<WorkingHours, String>(LangTranslator.translate("Exit"));
        bad_out.setPrefWidth(160);
        bad_out.setCellValueFactory(new PropertyValueFactory<WorkingHours, String>("bad_exit"));

        // Columns show in creation order here because the addAll lists them the same way they were
        // built.
        hours_table.getColumns().addAll(user_number, user_name, hours, rest, marker, bad_in, bad_out);
    }

    /**
     * Builds the location list with an editable name column and a visible id column labelled by
     * the ID_number key.
     */
    static void createTableLocations(TableView<TLocation> locations_list) {
        // Name
        TableColumn<TLocation, String> name = new TableColumn<TLocation, String>(LangTranslator.translate("Location"));
        name.setPrefWidth(150);
        name.setEditable(true);
        name.setCellValueFactory(new PropertyValueFactory<TLocation, String>("name"));
        // No
        TableColumn<TLocation, String> id = new TableColumn<TLocation, String>(LangTranslator.translate("ID_number"));
        id.setEditable(false);
        // setVisible(true) is the default, so the id column would show even without this line.
        id.setVisible(true);
        id.setCellValueFactory(new PropertyValueFactory<TLocation, String>("id"));
        locations_list.getColumns().addAll(name, id);
    }

    /**
     * Builds the department list. The name is editable, and a second column is added but hidden.
     */
    static void createTableDepartments(TableView<TDepartment> departments_table) {
        // Name
        TableColumn<TDepartment, String> name = new TableColumn<TDepartment, String>(LangTranslator.translate("Department"));
        name.setPrefWidth(250);
        name.setEditable(true);
        name.setCellValueFactory(new PropertyValueFactory<TDepartment, String>("name"));
        // parent
        TableColumn<TDepartment, String> parent = new TableColumn<TDepartment, String>(LangTranslator.translate("Location"));
        parent.setEditable(false);
        parent.setVisible(false);
        // The hidden column under the Location header reads the department's id property.
        parent.setCellValueFactory(new PropertyValueFactory<TDepartment, String>("id"));
        departments_table.getColumns().addAll(name, parent);
    }

    /**
     * Builds a two-column type/MAC list and installs inside_Obl as its rows. The energy table
     * below uses the same layout with its own list.
     */
    static void createTableInside(TableView inside_tbl, ObservableList<Device> inside_Obl) {
        TableColumn<Device, String> type = new TableColumn<Device, String>(LangTranslator.translate("Type"));
        type.setPrefWidth(80);
        type.setEditable(false);
        type.setCellValueFactory(new PropertyValueFactory<Device, String>("type"));

        TableColumn<Device, String> mac = new TableColumn<Device, String>("MAC");
        mac.setPrefWidth(100);
        mac.setEditable(false);
        mac.setCellValueFactory(new PropertyValueFactory<Device, String>("mac"));

        inside_tbl.getColumns().addAll(type, mac);
        // The table shows inside_Obl directly, so adding or removing devices in that list updates
        // the table without another call.
        inside_tbl.setItems(inside_Obl);

    }

    /**
     * Builds the same type and MAC columns as the inside table, but its rows come from energy_Obl.
     */
    static void createTableEnergy(TableView energy_tbl, ObservableList<Device> energy_Obl) {
        TableColumn<Device, String> type = new TableColumn<Device, String>(LangTranslator.translate("Type"));
        type.setPrefWidth(80);
        type.setEditable(false);
        type.setCellValueFactory(new PropertyValueFactory<Device, String>("type"));

        TableColumn<Device, String> mac = new TableColumn<Device, String>("MAC");
        mac.setPrefWidth(100);
        mac.setEditable(false);
        mac.setCellValueFactory(new PropertyValueFactory<Device, String>("mac"));

        energy_tbl.getColumns().addAll(type, mac);
        energy_tbl.setItems(energy_Obl);

    }

    /**
     * Builds the pairs table. The insideMac and energyMac headers are the literal property names
     * and are not translated.
     */
    static void createTablePairs(TableView pairs_tbl, ObservableList<Pair> pairs_Obl) {
        TableColumn<Pair, String> insideMac = new TableColumn<Pair, String>("insideMac");
        insideMac.setPrefWidth(150);
        insideMac.setEditable(false);
        insideMac.setCellValueFactory(new PropertyValueFactory<Pair, String>("insideMac"));

        TableColumn<Pair, String> energyMac = new TableColumn<Pair, String>("energyMac");
        energyMac.setPrefWidth(150);
        energyMac.setEditable(false);
        energyMac.setCellValueFactory(new PropertyValueFactory<Pair, String>("energyMac"));

        TableColumn<Pair, String> id = new TableColumn<Pair, String>("id");
        id.setPrefWidth(50);
        id.setCellValueFactory(new PropertyValueFactory<Pair, String>("id"));

        pairs_tbl.getColumns().addAll(id, insideMac, energyMac);
        // id is shown first, then the two MACs. Installing pairs_Obl keeps the table in step with
        // later changes to that list.
        pairs_tbl.setItems(pairs_Obl);

    }

    /**
     * Builds the room list. Its visible column is headed with the Room key and reads each device's
     * name property.
     */
    static void ceateTableRooms(TableView rooms) {
        TableColumn<Device, String> mac = new TableColumn<Device, String>("MAC");
        mac.setVisible(false);
        mac.setEditable(true);
        mac.setCellValueFactory(new PropertyValueFactory<Device, String>("mac"));

        TableColumn<Device, String> type = new TableColumn<Device, String>(LangTranslator.translate("Type"));
        type.setVisible(false);
        type.setCellValueFactory(new PropertyValueFactory("type"));

        TableColumn<Device, String> name = new TableColumn<Device, String>(LangTranslator.translate("Room"));
        name.setEditable(false);
        // The room column is read-only, so rows can only be changed through the underlying Device
        // objects.
        name.setCellValueFactory(new PropertyValueFactory("name"));

        TableColumn<Device, String> loc_name = new TableColumn<Device, String>(LangTranslator.translate("Location"));
        loc_name.setVisible(false);
        loc_name.setCellValueFactory(new PropertyValueFactory("loc_name"));
        // Only the room name column is added to the table
        rooms.getColumns().addAll(name);

    }

    static void createListDevices(TableView in_devices) {
        // The lowercase key "name" is passed to the translator here, while other tables use
        // "Name".
        TableColumn<String, String> name = new TableColumn<String, String>(LangTranslator.translate("name"));
        name.setEditable(false);
        name.setPrefWidth(250);
        name.setCellValueFactory(new PropertyValueFactory("name"));

        TableColumn<Device, String> mac = new TableColumn<Device, String>("MAC");
        mac.setEditable(false);
        mac.setCellValueFactory(new PropertyValueFactory("mac"));
        // Name and MAC are shown in that order. The name column is 250 wide, and MAC takes the
        // default width.
        in_devices.getColumns().addAll(name, mac);
    }

    static void createTableShedule(TableView rules_tbl) {
        // Only the name column gets a width, 50. The other schedule columns start at the default
        // preferred width.
        TableColumn<ScheduleRule, String> name = new TableColumn<ScheduleRule, String>(LangTranslator.translate("Name"));
        name.setPrefWidth(50);
        name.setCellValueFactory(new PropertyValueFactory("name"));

        TableColumn<ScheduleRule, String> time = new TableColumn<ScheduleRule, String>(LangTranslator.translate("Time"));
        time.setCellValueFactory(new PropertyValueFactory("time"));

        TableColumn<ScheduleRule, String> repeat = new TableColumn<ScheduleRule, String>(LangTranslator.translate("Repeat"));
        repeat.setCellValueFactory(new PropertyValueFactory("repeat"));

        // The users and devices columns share the translated Group header and are told apart only
        // by the " u" and " d" suffixes added after translation.
        TableColumn<ScheduleRule, String> users = new TableColumn<ScheduleRule, String>(LangTranslator.translate("Group") + " u");
        users.setCellValueFactory(new PropertyValueFactory("users"));

        TableColumn<ScheduleRule, String> devices = new TableColumn<ScheduleRule, String>(LangTranslator.translate("Group") + " d");
        devices.setCellValueFactory(new PropertyValueFactory("devices"));

        TableColumn<ScheduleRule, String> access = new TableColumn<ScheduleRule, String>(LangTranslator.translate("Access"));
        access.setCellValueFactory(new PropertyValueFactory("access"));

        // Columns show in creation order: name, time, repeat, user group, device group, access.
        rules_tbl.getColumns().addAll(name, time, repeat, users, devices, access);

    }

    static void createTableNotifications(TableView event_alerts_tbl) {
        // The header "Time" is passed literally and not translated, unlike the other notification
        // headers.
        TableColumn<Device, String> time = new TableColumn<Device, String>("Time");
        time.setEditable(false);
        time.setCellValueFactory(new PropertyValueFactory("time"));

        TableColumn<String, String> name = new TableColumn<String, String>(LangTranslator.translate("name"));
        name.setEditable(false);
        name.setPrefWidth(250);
        name.setCellValueFactory(new PropertyValueFactory("name"));

        TableColumn<String, String> location = new TableColumn<String, String>(LangTranslator.translate("Location"));
        location.setCellValueFactory(new PropertyValueFactory("location"));

        TableColumn<String, String> type = new TableColumn<String, String>(LangTranslator.translate("Type"));
        type.setCellValueFactory(new PropertyValueFactory("type"));

        TableColumn<String, String> repeat = new TableColumn<String, String>(LangTranslator.translate("Repeat"));
        repeat.setCellValueFactory(new PropertyValueFactory("repeat"));

        TableColumn<String, String> deleted = new TableColumn<String, String>(LangTranslator.translate("Deleted"));
        deleted.setCellValueFactory(new PropertyValueFactory("deleted"));

        TableColumn<String, String> interval = new TableColumn<String, String>(LangTranslator.translate("Interval"));
        interval.setCellValueFactory(new PropertyValueFactory("interval"));

        // Columns show as time, location, type, repeat, interval, following this addAll.
        event_alerts_tbl.getColumns().addAll(time, location, type, repeat, interval);
    }
}
