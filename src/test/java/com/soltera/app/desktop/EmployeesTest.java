/*
 * Drives the Employees and Locations menus' windows and the enrol tab. The checks cover dialog
 * texts, table rows and database rows, and for deletes and edits also the state held by door. One
 * StandIn of type "access" serves every test and is closed at the end. Before each test, the
 * employee, location, device and alert tables are truncated, reseeded with two locations, three
 * departments, three active employees and one with status 2, and followed by a fresh admin login.
 * intoTerminal sends clear and insert messages to door's MAC through the controller's MQTT client
 * and waits until door's state lists the expected numbers. After that, tests watch the same state
 * change as the windows act. choose, select and names all work by shown text.
 */
package com.soltera.app.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.SingleSelectionModel;
import javafx.scene.control.TableView;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Employees and Locations menus: add, list, edit, inactive employees, locations and departments. */
class EmployeesTest extends UiTest {

    /**
     * Shared by all tests. Its mac is both the MAC given to the devices rows and the topic that
     * intoTerminal publishes to.
     */
    static StandIn door;

    @BeforeAll
    static void start() throws Exception {
        // The full reset runs once per class, and each test's own truncation below does the rest.
        resetDatabase();
        door = new StandIn("access");
    }

    @AfterAll
    static void stop() throws Exception {
        door.close();
    }

    /** Two locations with departments, three active employees and a sick one; then a fresh login. */
    @BeforeEach
    void data() throws Exception {
        // Alerts and device links are cleared too, so each test starts without rules or terminal
        // assignments.
        sql("TRUNCATE t_locations, t_sub_locations, t_users, t_users_pin, templates, devices, device_users, alerts");
        sql("INSERT INTO t_locations (number, name) VALUES (1, 'Head office'), (2, 'Warehouse')");
        sql("INSERT INTO t_sub_locations (name, parent) VALUES ('Sales', 1), ('Accounts', 1), ('Stores', 2)");
        // Employees 5, 6 and 7 have status 3 and count as active. Employee 8 has status 2 and
        // appears only in the inactive list. The PINs of 5 and 6 are repeated in t_users_pin.
        sql("INSERT INTO t_users (sap, name, loc_number, loc_name, sub_loc_name, status, pin) VALUES "
                + "(5, 'Ivan Petrov', 1, 'Head office', 'Sales', 3, '1111'), "
                + "(6, 'Maria Ivanova', 1, 'Head office', 'Accounts', 3, '2222'), "
                + "(7, 'Georgi Dimitrov', 2, 'Warehouse', 'Stores', 3, NULL), "
                + "(8, 'Elena Koleva', 2, 'Warehouse', 'Stores', 2, NULL)");
        sql("INSERT INTO t_users_pin (sap, pin) VALUES (5, '1111'), (6, '2222')");
        // The fresh login makes the main window load the reseeded data.
        login("admin", "admin");
    }

    /** Chooses the item shown as text in a ChoiceBox or ComboBox. */
    @SuppressWarnings("unchecked")
    static void choose(Parent w, String id, String text) throws Exception {
        // This picks the first item whose String.valueOf equals the text, through the selection
        // model that ChoiceBox and ComboBox share. If no item matches, get() throws and the test
        // fails.
        run(() -> {
            Node box = find(w, "#" + id);
            SingleSelectionModel<Object> model = box instanceof ChoiceBox ? ((ChoiceBox<Object>) box).getSelectionModel()
                    : ((ComboBox<Object>) box).getSelectionModel();
            List<Object> items = box instanceof ChoiceBox ? ((ChoiceBox<Object>) box).getItems() : ((ComboBox<Object>) box).getItems();
            model.select(items.stream().filter(i -> text.equals(String.valueOf(i))).findFirst().get());
        });
    }

    static void date(Parent w, String id, LocalDate day) throws Exception {
        run(() -> ((DatePicker) find(w, "#" + id)).setValue(day));
    }

    /** Chooses the row of the table that shows the name. */
    static void select(Parent w, String table, String name) throws Exception {
        // The row index is found by shown name, using the same names mapping as the assertions.
        run(() -> ((TableView<?>) find(w, "#" + table)).getSelectionModel()
                .select(names(find(w, "#" + table)).indexOf(name)));
    }

    static List<String> names(TableView<?> t) {
        // Employees, departments and devices are shown by name, and any other row by toString.
        return t.getItems().stream().map(r -> r instanceof TUser ? ((TUser) r).getName() : r instanceof TDepartment
                ? ((TDepartment) r).getName() : r instanceof Device ? ((Device) r).getName() : r.toString())
                .collect(Collectors.toList());
    }

    static List<String> rows(Parent w, String table) throws Exception {
        return fx(() -> names((TableView<?>) find(w, "#" + table)));
    }

    /** Puts users into the terminal as a transfer does, with pin sap*1111. */
    static void intoTerminal(int... saps) throws Exception {
        // "clear" goes first, so the terminal holds only the given users. Slots count from 1 in
        // argument order, and each PIN is sap*1111. For example, intoTerminal(5, 6) puts 5 with
        // PIN 5555 in slot 1 and 6 with 6666 in slot 2.
        FXMLTehnopolisController.getMqtt().publish(door.mac, "clear".getBytes(), 1, false);
        int slot = 1;
        for (int sap : saps) {
            FXMLTehnopolisController.getMqtt().publish(door.mac,
                    ("insert/" + slot++ + "/" + sap + "/" + (sap * 1111) + "/null/null").getBytes(), 1, false);
        }
        // The wait compares with the sorted numbers that saps returns, so callers must pass them
        // in ascending order or the wait never succeeds.
        List<Long> expected = java.util.Arrays.stream(saps).mapToObj(Long::valueOf).collect(Collectors.toList());
        door.await(s -> saps(s).equals(expected));
    }

    @SuppressWarnings("unchecked")
    static List<Long> saps(Map<String, Object> state) {
        return ((Map<String, Map<String, Object>>) state.get("users")).values().stream().map(u -> (Long) u.get("sap"))
                .sorted().collect(Collectors.toList());
    }

    /** The numbers the terminal holds, once it holds count users. */
    static List<Long> terminalSaps(int count) throws Exception {
        // This waits on the count rather than on exact numbers. After employee 5 is deleted from a
        // terminal holding 5 and 6, terminalSaps(1) gives [6].
        return saps(door.await(s -> saps(s).size() == count));
    }

    @Test
    void addEmployeeSavesEachFormAndRefusesAUsedNumberOrNoLocation() throws Exception {
        // Numbers 5 to 8 are taken, so 9 is offered. Accounts is chosen although Sales was
        // inserted first.
        Parent w = open("m_add_employee", "Missing_location");
        // the next free number is offered, the first location and its first department chosen
        assertEquals("9", text(w, "id"));
        assertEquals("Head office", fx(() -> ((ChoiceBox<?>) find(w, "#location")).getValue()));
        assertEquals("Accounts", fx(() -> ((ChoiceBox<?>) find(w, "#department")).getValue()));
        type(w, "name", "Petar Stoyanov");
        choose(w, "location", "Warehouse");
        choose(w, "department", "Stores");
        type(w, "pin", "4444");
        date(w, "begin", LocalDate.of(2025, 1, 6));
        date(w, "end", LocalDate.of(2025, 12, 31));
        type(w, "email", "petar@corp.test");
        type(w, "phone", "0888 123 456");
        type(w, "address", "1 Main St");
        press(w, "Save");
        assertEquals("OK", dialog());
        // A successful save clears the form and offers the next number, 10.
        assertEquals("", text(w, "name"));
        assertEquals("10", text(w, "id"));
        // the main window knows the new employee without a restart
        tab("enroll_tab");
        assertTrue(shown("users_select_table", TUser::getName).contains("Petar Stoyanov"));

        // a number in use, by an active employee, by an inactive one, or by the one just saved
        type(w, "name", "Someone Else");
        // Number 6 belongs to an active employee, 8 to the status-2 one and 9 to the employee just
        // saved, and each is refused with the same message.
        for (String used : List.of("6", "9", "8")) {
            type(w, "id", used);
            press(w, "Save");
            assertEquals("Select_different_ID", dialog());
        }
        // a PIN in use
        type(w, "id", "10");
        type(w, "pin", "4444");
        press(w, "Save");
        assertEquals("PIN_used_by_another_user", dialog());

        // with cards on, the card number is saved too
        loginWithSettings("admin", "admin", "CARD=true");
        Parent c = open("m_add_employee", "Missing_location");
        assertTrue(fx(() -> find(c, "#card").isVisible()));
        type(c, "name", "Nadya Ilieva");
        type(c, "card", "0012345678");
        press(c, "Save");
        assertEquals("OK", dialog());
        assertEquals("9|Petar Stoyanov|2|Warehouse|Stores|3|4444|2025-01-06 00:00:00|2025-12-31 00:00:00||"
                + "petar@corp.test|0888 123 456|1 Main St\n"
                + "10|Nadya Ilieva|1|Head office|Accounts|3|null|" + LocalDate.now() + " 00:00:00|null|0012345678|||\n",
                rows("SELECT sap, name, loc_number, loc_name, sub_loc_name, status, pin, start_date, end_date, card,"
                        + " email, phone, address FROM t_users WHERE sap > 8 ORDER BY sap"));

        // without any location the form is refused
        closeOtherWindows();
        // With no locations at all, the form is refused, and the count of new employees stays at
        // 2.
        sql("DELETE FROM t_locations");
        Parent n = open("m_add_employee", "Missing_location");
        type(n, "name", "Nobody");
        press(n, "Save");
        assertEquals("No_location_selected", dialog());
        assertEquals("2\n", rows("SELECT count(*) FROM t_users WHERE sap > 8"));
    }

    @Test
    void employeesListFindsByTextLocationAndDepartment() throws Exception {
        Parent w = open("m_list_employees", "Users_list");
        // Only the three status-3 employees are listed, in name order.
        assertEquals(List.of("Georgi Dimitrov", "Ivan Petrov", "Maria Ivanova"), rows(w, "w_users_table"));
        press(w, "Edit user");
        assertEquals("No_user_selected", dialog());
        // The lowercase filter matches two names that start with a capital "Iv", so the search
        // ignores case.
        type(w, "filter", "ivan");
        press(w, "Refresh");
        assertEquals(List.of("Ivan Petrov", "Maria Ivanova"), rows(w, "w_users_table"));
        assertEquals(LangTranslator.translate("Found") + ": 2", fx(() -> ((Label) find(w, "#lb_found")).getText()));
        type(w, "filter", "");
        choose(w, "location", "Head office");
        choose(w, "department", "Accounts");
        press(w, "Refresh");
        assertEquals(List.of("Maria Ivanova"), rows(w, "w_users_table"));
        // the inactive employee of the warehouse is not listed
        choose(w, "location", "Warehouse");
        press(w, "Refresh");
        assertEquals(List.of("Georgi Dimitrov"), rows(w, "w_users_table"));
        // a number finds its employee
        type(w, "filter", "5");
        press(w, "Refresh");
        assertEquals(List.of("Ivan Petrov"), rows(w, "w_users_table"));
    }

    @Test
    void deletingFromTheListRemovesTheEmployeeFromDatabaseAndTerminals() throws Exception {
        // Employees 5 and 6 each have a template and a link to the device whose MAC is door's, and
        // door is loaded with both.
        sql("INSERT INTO templates (\"user\", finger, template) VALUES (5, 1, 'aa'), (6, 1, 'bb')");
        sql("INSERT INTO devices (id, name, mac, type) VALUES (1, 'Back door', '" + door.mac + "', 'access')");
        sql("INSERT INTO device_users (device_id, user_id, slot, template_id) VALUES (1, 5, 1, 1), (1, 6, 2, 2)");
        intoTerminal(5, 6);
        Parent w = open("m_list_employees", "Users_list");

        // with the terminals out of reach the employee stays
        press("disconnect_btn");
        select(w, "w_users_table", "Ivan Petrov");
        // The button goes through later so the test can go on to answer the confirmation dialog
        // that it raises.
        later(() -> button(w, "Delete user").fire());
        assertEquals("User_will_be_deleted", dialog());
        // The two connection dialogs are compared as a set because their order is not fixed.
        assertEquals(Set.of("Connection_lost", "Device_connection_lost"), Set.of(dialog(), dialog()));
        assertEquals(List.of("Georgi Dimitrov", "Ivan Petrov", "Maria Ivanova"), rows(w, "w_users_table"));

        press("connect_btn");
        select(w, "w_users_table", "Ivan Petrov");
        later(() -> button(w, "Delete user").fire());
        assertEquals("User_will_be_deleted", dialog());
        // Only employee 6 remains in the terminal once the delete is confirmed.
        assertEquals(List.of(6L), terminalSaps(1));
        assertEquals(List.of("Georgi Dimitrov", "Maria Ivanova"), rows(w, "w_users_table"));
        // Employee 5's row, PIN row and template are gone, and device_users keeps only employee
        // 6's link.
        assertEquals("0|0|0|1\n", rows("SELECT (SELECT count(*) FROM t_users WHERE sap = 5), "
                + "(SELECT count(*) FROM t_users_pin WHERE sap = 5), (SELECT count(*) FROM templates WHERE \"user\" = 5), "
                + "(SELECT count(*) FROM device_users)"));
    }

    /** Answers the dialog with Cancel and returns its text. */
    static String cancel() throws Exception {
        // This polls up to 100 times, 100 ms apart, for a showing window whose root is a
        // DialogPane. It then fires that dialog's Cancel button and returns its content text. If
        // no dialog shows, it fails.
        for (int i = 0; i < 100; i++) {
            String text = fx(() -> Window.getWindows().stream()
                    .filter(d -> d.isShowing() && d.getScene().getRoot() instanceof DialogPane).findFirst()
                    .map(d -> (DialogPane) d.getScene().getRoot()).map(p -> {
                        ((Button) p.lookupButton(ButtonType.CANCEL)).fire();
                        return p.getContentText();
                    }).orElse(null));
            if (text != null) {
                return text;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog shown");
    }

    @Test
    void employeeDevicesAndNotificationRules() throws Exception {
        // Employee 6 is linked to both devices and employee 5 only to Back door. Employee 5's link
        // must not appear in employee 6's list.
        sql("INSERT INTO devices (id, name, mac, type) VALUES (1, 'Back door', 'aa0000000001', 'access'), "
                + "(2, 'Main gate', 'aa0000000002', 'attendance')");
        sql("INSERT INTO device_users (device_id, user_id, slot, template_id) VALUES (2, 6, 1, 0), (1, 6, 2, 0), (1, 5, 3, 0)");
        Parent w = open("m_list_employees", "Users_list");
        select(w, "w_users_table", "Maria Ivanova");
        press(w, "Devices");
        Parent d = window("Devices_ID");
        assertEquals("Maria Ivanova", fx(() -> ((Label) find(d, "#user_name")).getText()));
        assertEquals(List.of("Back door", "Main gate"), rows(d, "in_devices"));

        press(w, "Notifications");
        Parent n = window("Notifications");
        assertEquals("Maria Ivanova", fx(() -> ((Label) find(n, "#user_lbl")).getText()));
        // without a type nothing is saved
        choose(n, "location_cb", "Head office");
        // A location alone, with no type chosen, writes no alert.
        press(n, "Save");
        assertEquals("0\n", rows("SELECT count(*) FROM alerts"));

        // once, late on a Monday, no repeat chosen
        choose(n, "type_cb", "Late_in");
        // 2 June 2025 is a Monday. With no repeat chosen, the rule is stored as a single row for
        // that time, and its repeat is empty.
        date(n, "date_dp", LocalDate.of(2025, 6, 2));
        type(n, "hour_txt", "08:30");
        press(n, "Save");
        // weekly from a Wednesday, on Mondays and Fridays: the first of each on or after it; not
        // saved until an hour is typed
        choose(n, "location_cb", "Warehouse");
        choose(n, "type_cb", "Early_out");
        // The weekly rule starts on Wednesday 4 June. The first Friday on or after it is 6 June,
        // and the first Monday is 9 June. The first Save, before the hour is typed, writes
        // nothing.
        date(n, "date_dp", LocalDate.of(2025, 6, 4));
        choose(n, "repeat_cb", "Weekly");
        assertTrue(fx(() -> find(n, "#check_boxes").isVisible()));
        assertFalse(fx(() -> find(n, "#days_box").isVisible()));
        run(() -> {
            ((CheckBox) find(n, "#m_cb")).setSelected(true);
            ((CheckBox) find(n, "#f_cb")).setSelected(true);
        });
        type(n, "email_txt", "boss@corp.test");
        press(n, "Save");
        type(n, "hour_txt", "7:00");
        press(n, "Save");
        // every third day, not saved until the days are typed
        choose(n, "location_cb", "Head office");
        choose(n, "type_cb", "Access_denied");
        type(n, "hour_txt", "12:00");
        // The date field still holds 4 June from the weekly rule, so this rule starts that day at
        // 12:00.
        choose(n, "repeat_cb", "Interval");
        assertFalse(fx(() -> find(n, "#check_boxes").isVisible()));
        assertTrue(fx(() -> find(n, "#days_box").isVisible()));
        press(n, "Save");
        // The first Save here, before the days are typed, writes nothing, so the interval rule is
        // the fourth row.
        type(n, "repeat_days", "3");
        press(n, "Save");
        // Late_in is stored as type 0, Early_out as 1 and Access_denied as 3. Weekly is stored as
        // repeat 2 and interval as repeat 4. The weekly choice wrote one row per ticked day,
        // Monday first.
        assertEquals("1|6|2025-06-02 08:30:00|0|f|null||null\n"
                + "2|6|2025-06-09 07:00:00|1|f|2|boss@corp.test|null\n"
                + "2|6|2025-06-06 07:00:00|1|f|2|boss@corp.test|null\n"
                + "1|6|2025-06-04 12:00:00|3|f|4||3\n",
                rows("SELECT location, \"user\", time, type, archived, repeat, email, days_interval FROM alerts ORDER BY id"));
        assertEquals(4, fx(() -> ((TableView<?>) find(n, "#event_alerts_tbl")).getItems().size()));

        // the newest rule, listed first
        run(() -> ((TableView<?>) find(n, "#event_alerts_tbl")).getSelectionModel().select(0));
        press(n, "Delete");
        assertEquals(3, fx(() -> ((TableView<?>) find(n, "#event_alerts_tbl")).getItems().size()));
        assertEquals("0\n", rows("SELECT count(*) FROM alerts WHERE days_interval = 3"));
    }

    @Test
    void editingFromTheListAndTheEnrolTabSavesAndSendsTheNewCode() throws Exception {
        // the enrol tab refuses a PIN held by an employee outside its list
        tab("enroll_tab");
        // The filter hides employee 6, who holds 2222. The refusal therefore shows that the PIN
        // check looks beyond the listed employees.
        type("enroll_filter_txt", "georgi");
        press("en_refresh");
        select("users_select_table", TUser::getName, "Georgi Dimitrov");
        type("enroll_pin_txt", "2222");
        press("edit_pin_btn");
        assertEquals("PIN_used_by_another_user", dialog());
        assertEquals("null\n", rows("SELECT pin FROM t_users WHERE sap = 7"));
        type("enroll_filter_txt", "");
        press("en_refresh");

        // device_users links only 5 and 6, but the terminal holds 5, 6 and 7 in slots 1 to 3, with
        // PINs 5555, 6666 and 7777.
        sql("INSERT INTO devices (id, name, mac, type) VALUES (1, 'Back door', '" + door.mac + "', 'access')");
        sql("INSERT INTO device_users (device_id, user_id, slot, template_id) VALUES (1, 5, 1, 0), (1, 6, 2, 0)");
        intoTerminal(5, 6, 7);
        Parent w = open("m_list_employees", "Users_list");
        select(w, "w_users_table", "Ivan Petrov");
        press(w, "Edit user");
        Parent e = window("Edit_user");
        assertEquals("Ivan Petrov", text(e, "name"));
        assertEquals("1111", text(e, "pin"));
        assertEquals("Sales", fx(() -> ((ChoiceBox<?>) find(e, "#department")).getValue()));
        assertEquals("Status", fx(() -> ((Label) find(e, "#lb_status")).getText()));

        // a PIN of another employee is refused
        type(e, "pin", "2222");
        press(e, "Save");
        assertEquals("PIN_used_by_another_user", dialog());
        // The refused PIN left employee 5's stored PIN unchanged.
        assertEquals("1111", rows("SELECT pin FROM t_users WHERE sap = 5").trim());

        type(e, "name", "Ivan P. Petrov");
        type(e, "pin", "3333");
        choose(e, "location", "Warehouse");
        choose(e, "department", "Stores");
        date(e, "begin", LocalDate.of(2025, 2, 3));
        type(e, "email", "ivan@corp.test");
        press(e, "Save");
        // A successful save closes the edit window.
        assertFalse(fx(() -> e.getScene().getWindow().isShowing()));
        assertEquals("Ivan P. Petrov|3333|2|Warehouse|Stores|3|2025-02-03 00:00:00|ivan@corp.test\n",
                rows("SELECT name, pin, loc_number, loc_name, sub_loc_name, status, start_date, email FROM t_users WHERE sap = 5"));
        // The new PIN reaches slot 1, and slot 2 still holds 6666, so only the edited employee was
        // sent.
        assertEquals("3333", slot(door.await(s -> "3333".equals(slot(s, "1").get("pin"))), "1").get("pin"));
        assertEquals("6666", slot(door.state(), "2").get("pin"));

        // an employee on holiday leaves the terminals
        press(w, "Refresh");
        select(w, "w_users_table", "Maria Ivanova");
        press(w, "Edit user");
        Parent m = window("Edit_user");
        choose(m, "status", "Holiday");
        press(m, "Save");
        // Holiday is stored as status 1. The employee is taken out of the terminal and out of
        // device_users, and 5 and 7 stay.
        assertEquals(List.of(5L, 7L), terminalSaps(2));
        assertEquals("5\n", rows("SELECT user_id FROM device_users"));
        assertEquals("1\n", rows("SELECT status FROM t_users WHERE sap = 6"));

        // from the enrol tab's list
        tab("enroll_tab");
        type("enroll_filter_txt", "georgi");
        press("en_refresh");
        select("users_select_table", TUser::getName, "Georgi Dimitrov");
        // The enrol tab's context menu item opens the same edit window for the selected employee.
        run(() -> item("users_select_table", "enrollEditUserMenu").fire());
        Parent g = window("Edit_user");
        assertEquals("Georgi Dimitrov", text(g, "name"));
        type(g, "phone", "0877 000 111");
        type(g, "pin", "7070");
        press(g, "Save");
        assertEquals("0877 000 111|7070\n", rows("SELECT phone, pin FROM t_users WHERE sap = 7"));
        // The new PIN reaches slot 3, although device_users holds no row for employee 7.
        assertEquals("7070", slot(door.await(s -> "7070".equals(slot(s, "3").get("pin"))), "3").get("pin"));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> slot(Map<String, Object> state, String slot) {
        // A slot the terminal does not hold yields an empty map, so get("pin") returns null rather
        // than failing while await polls.
        return ((Map<String, Map<String, Object>>) state.get("users")).getOrDefault(slot, Map.of());
    }

    @Test
    void inactiveEmployeesAreFoundSetBackToWorkAndDeleted() throws Exception {
        // Employee 9 has status 0, so the inactive list shows them next to the status-2 employee.
        sql("INSERT INTO t_users (sap, name, loc_number, loc_name, sub_loc_name, status) VALUES "
                + "(9, 'Petar Stoyanov', 1, 'Head office', 'Sales', 0)");
        intoTerminal(9);
        Parent w = open("m_not_available", "List_with_inactive_users");
        assertEquals(List.of("Elena Koleva", "Petar Stoyanov"), rows(w, "w_users_table"));
        type(w, "filter", "elena");
        press(w, "Refresh");
        assertEquals(List.of("Elena Koleva"), rows(w, "w_users_table"));
        type(w, "filter", "");
        choose(w, "location", "Head office");
        press(w, "Refresh");
        assertEquals(List.of("Petar Stoyanov"), rows(w, "w_users_table"));
        assertEquals(LangTranslator.translate("Count:") + " 1", fx(() -> ((Label) find(w, "#found")).getText()));

        select(w, "w_users_table", "Petar Stoyanov");
        later(() -> button(w, "Delete user").fire());
        // Cancelling the confirmation leaves the terminal still holding employee 9.
        assertEquals("User_will_be_deleted", cancel());
        assertEquals(List.of(9L), saps(door.state()));
        later(() -> button(w, "Delete user").fire());
        // Confirming removes employee 9 from the terminal and from the list, which now has nothing
        // at the chosen location.
        assertEquals("User_will_be_deleted", dialog());
        assertEquals(List.of(), terminalSaps(0));
        assertEquals(List.of(), rows(w, "w_users_table"));

        // The location filter is cleared so the other inactive employee is listed again.
        run(() -> ((ComboBox<?>) find(w, "#location")).getSelectionModel().clearSelection());
        press(w, "Refresh");
        select(w, "w_users_table", "Elena Koleva");
        press(w, "Set on work");
        assertEquals(List.of(), rows(w, "w_users_table"));
        // Setting the employee back to work makes status 3, and employee 9 is gone from t_users.
        assertEquals("5|3\n6|3\n7|3\n8|3\n", rows("SELECT sap, status FROM t_users ORDER BY sap"));
    }

    @Test
    void locationsAreAddedRenamedEverywhereAndDeleted() throws Exception {
        Parent w = open("m_location", "New_location");
        assertEquals(List.of("Head office", "Warehouse"), rows(w, "locations_table"));
        press(w, "Edit location");
        assertEquals("No_location_selected", dialog());
        // The checks run in order: an empty form reports the missing id first, and an id alone
        // reports the missing name.
        press(w, "Save");
        assertEquals("Missing_location_ID", dialog());
        type(w, "loc_id", "3");
        press(w, "Save");
        assertEquals("No_location_selected", dialog());
        type(w, "loc_name", "Plant");
        press(w, "Save");
        type(w, "loc_id", "4");
        type(w, "loc_name", "Depot");
        press(w, "Save");
        // Plant was saved as location 3 and Depot as 4, and the table lists locations by name.
        assertEquals(List.of("Depot", "Head office", "Plant", "Warehouse"), rows(w, "locations_table"));

        select(w, "locations_table", "Plant");
        press(w, "Edit location");
        Parent e = window("Edit_location");
        assertEquals("Plant", text(e, "loc_name"));
        type(e, "loc_name", "Factory");
        press(e, "Save");
        assertFalse(fx(() -> e.getScene().getWindow().isShowing()));
        assertEquals(List.of("Depot", "Factory", "Head office", "Warehouse"), rows(w, "locations_table"));
        // Each of these tabs is visited before the four choice boxes are checked for the new name.
        tab("enroll_tab");
        tab("export_tab");
        tab("devices_tab");
        for (String list : List.of("#entries_location_cb", "#enroll_location_cb", "#export_location", "#device_location_cb")) {
            assertTrue(fx(() -> ((ChoiceBox<?>) find(list)).getItems().contains("Factory")), list);
        }
        Parent u = open("m_add_employee", "Missing_location");
        assertEquals(List.of("Depot", "Factory", "Head office", "Warehouse"),
                fx(() -> List.copyOf(((ChoiceBox<?>) find(u, "#location")).getItems())));

        select(w, "locations_table", "Depot");
        later(() -> button(w, "Delete location").fire());
        assertEquals("Location_delete", dialog());
        assertEquals(List.of("Factory", "Head office", "Warehouse"), rows(w, "locations_table"));
        // Factory keeps the number 3 that Plant had, so renaming changes only the name.
        assertEquals("1|Head office\n2|Warehouse\n3|Factory\n", rows("SELECT number, name FROM t_locations ORDER BY number"));
    }

    @Test
    void departmentsAreAddedUnderALocationRenamedAndDeleted() throws Exception {
        sql("INSERT INTO t_sub_locations (name, parent) VALUES ('Transport', 1), ('Line 1', 2), ('Line_1', 1)");
        Parent w = open("m_department", "New_department");
        press(w, "Edit department");
        assertEquals("Missing_department", dialog());
        type(w, "sub_loc_name", "Transport");
        press(w, "Save");
        // A name without a chosen location is refused. With Warehouse chosen, the table shows only
        // its departments.
        assertEquals("No_location_selected", dialog());
        type(w, "sub_loc_name", "");
        choose(w, "location", "Warehouse");
        assertEquals(List.of("Line 1", "Stores"), rows(w, "departments_table"));
        press(w, "Save");
        assertEquals("No_name_entered", dialog());
        // Warehouse gets its own Transport, separate from Head office's, and then a Line_1.
        // Warehouse is chosen again after each save before the next step.
        type(w, "sub_loc_name", "Transport");
        press(w, "Save");
        choose(w, "location", "Warehouse");
        type(w, "sub_loc_name", "Line_1");
        press(w, "Save");
        choose(w, "location", "Warehouse");
        assertEquals(List.of("Line 1", "Line_1", "Stores", "Transport"), rows(w, "departments_table"));

        select(w, "departments_table", "Transport");
        press(w, "Edit department");
        Parent e = window("Edit_department");
        assertEquals("Transport", text(e, "sub_loc_name"));
        // Only Warehouse's Transport is renamed, and Head office's Transport is still listed in
        // the final query.
        type(e, "sub_loc_name", "Logistics");
        press(e, "Save");
        assertFalse(fx(() -> e.getScene().getWindow().isShowing()));
        choose(w, "location", "Warehouse");
        assertEquals(List.of("Line 1", "Line_1", "Logistics", "Stores"), rows(w, "departments_table"));

        // the _ in the name is no wildcard: Line 1 stays, and so does Line_1 of the other location
        select(w, "departments_table", "Line_1");
        later(() -> button(w, "Delete department").fire());
        assertEquals("Department_will_be_deleted", dialog());
        assertEquals(List.of("Line 1", "Logistics", "Stores"), rows(w, "departments_table"));
        // Of the three Line rows, only Warehouse's "Line_1" is gone.
        assertEquals("Accounts|1\nLine 1|2\nLine_1|1\nLogistics|2\nSales|1\nStores|2\nTransport|1\n",
                rows("SELECT name, parent FROM t_sub_locations ORDER BY name"));
    }
}
