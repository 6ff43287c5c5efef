/*
 * Drives the Access menu's windows through their controls and checks two things: the lists each
 * window shows and the rows it leaves in the database. A class-wide setup seeds one location, four
 * devices and three users, then logs in once with the group, machine and antipass settings on.
 * Before each test, windows other than the main one are closed. Each test truncates its own
 * tables, so group ids restart at 1. The helpers find list rows by their shown label. They pick
 * rows either by plain selection or by selection plus a synthetic mouse click, and read the lists
 * back through fx().
 */
package com.soltera.app.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javafx.event.Event;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The Access menu's windows, opened from the main window's menu: device groups, user groups,
 * schedule rules, machines and portals, antipass groups. The menu shows with GROUPS, MASHINES and
 * ANTIPASS_GROUPS set in the working folder's settings, which the login view reads.
 */
class AccessMenuTest extends UiTest {

    @BeforeAll
    static void accessMenuOn() throws Exception {
        // The reset comes before the seeding so the fixed location id 1 that the devices refer to
        // is free.
        resetDatabase();
        // There are three access devices and one attendance device, all at location 1.
        // machinesAndPortals reads their MAC values back from mashines_portals. All three users
        // have status 3.
        sql("INSERT INTO t_locations VALUES (1, 'Office');"
                + "INSERT INTO devices (name, ip_address, type, mac, location, online) VALUES "
                + "('Gate A', '10.0.0.1', 'access', 'AABBCC000001', 1, false),"
                + "('Gate B', '10.0.0.2', 'access', 'AABBCC000002', 1, false),"
                + "('Press 1', '10.0.0.3', 'access', 'AABBCC000003', 1, false),"
                + "('Turnstile', '10.0.0.4', 'attendance', 'AABBCC000004', 1, false);"
                + "INSERT INTO t_users (sap, name, loc_number, loc_name, sub_loc_name, status) VALUES "
                + "(101, 'Ivan Petrov', 1, 'Office', 'IT', 3), (102, 'Maria Ivanova', 1, 'Office', 'Sales', 3),"
                + "(103, 'Georgi Dimov', 1, 'Office', 'IT', 3)");
        // These settings decide whether the Access menu and its items are visible, and
        // openFromAccessMenu asserts that they are. The login happens once, so every test works in
        // the same main window.
        loginWithSettings("admin", "admin", "GROUPS=true", "MASHINES=true", "ANTIPASS_GROUPS=true");
    }

    @BeforeEach
    void closeWindows() throws Exception {
        // Tests leave their windows open, and this clears them so each test starts with only the
        // main window.
        closeOtherWindows();
    }

    @Test
    void deviceGroups() throws Exception {
        // Device groups live in devices_group, with the device links in d_groups.
        groupsOfDevices("group_devices", "Group_devices", "devices_group", "d_groups");

        // the enrol tab offers the groups for sending templates
        tab("enroll_tab");
        // The item labels are copied out through fx() so the assertion compares plain strings.
        List<String> offered = fx(() -> {
            List<String> names = new ArrayList<>();
            ((ChoiceBox<?>) find("#group_devices_auto")).getItems().forEach(g -> names.add(g.toString()));
            return names;
        });
        // Only the renamed group and the untouched one survive the scenario; the third group was
        // deleted.
        assertEquals(List.of("North gates", "South doors"), offered);
    }

    @Test
    void antipassGroups() throws Exception {
        // This runs the same scenario on the antipass tables. The closing query expects the same
        // device_g_id and device_id link columns there.
        groupsOfDevices("antipass_groups", "Antipass_groups", "antipass_group", "ap_groups");
    }

    /** Both windows: three groups, devices in and out of them (twice the same one), rename, delete. */
    void groupsOfDevices(String item, String title, String groups, String links) throws Exception {
        // RESTART IDENTITY makes the three new groups get ids 1, 2 and 3 whichever of the two
        // tests runs first.
        sql("TRUNCATE " + groups + ", " + links + " RESTART IDENTITY");
        Parent w = openFromAccessMenu(item, title);
        run(() -> {
            for (String name : List.of("North doors", "South doors", "Lab")) {
                ((TextField) find(w, "#new_group")).setText(name);
                ((Button) find(w, "#btn_new_group")).fire();
            }
            // The final query shows South doors holding Gate A, so adding follows the selected
            // group even without a click.
            select(w, "#groups_tbl", "South doors");          // chosen by keyboard, not clicked
            select(w, "#devices_tbl", "Gate A");
            ((Button) find(w, "#add_device_btn")).fire();
            // The click is what fills device_groups_tbl with the chosen group's members, which the
            // assertion below reads.
            click(w, "#groups_tbl", "North doors");
            // Gate A is added twice, and the list still shows it once, so a repeated add creates
            // no second link.
            for (String device : List.of("Gate A", "Gate B", "Gate A")) {
                select(w, "#devices_tbl", device);
                ((Button) find(w, "#add_device_btn")).fire();
            }
        });
        assertEquals(List.of("Gate A", "Gate B"), names(w, "#device_groups_tbl"));
        run(() -> {
            // This removes Gate A from the clicked group, renames that group, then adds Press 1 to
            // Lab and deletes Lab while it is chosen.
            select(w, "#device_groups_tbl", "Gate A");
            button(w, "Remove from group").fire();
            ((TextField) find(w, "#new_name")).setText("North gates");
            button(w, "Rename").fire();
            click(w, "#groups_tbl", "Lab");
            select(w, "#devices_tbl", "Press 1");
            ((Button) find(w, "#add_device_btn")).fire();
            button(w, "Delete group").fire();
        });
        assertEquals(List.of("North gates", "South doors"), names(w, "#groups_tbl"));
        // The expected rows are North gates with Gate B only, and South doors with Gate A.
        assertEquals("North gates|Gate B\nSouth doors|Gate A\n", rows("SELECT g.name, string_agg(d.name, ',') FROM "
                + groups + " g LEFT JOIN " + links + " l ON l.device_g_id = g.id LEFT JOIN devices d ON d.id = l.device_id "
                + "GROUP BY g.name ORDER BY g.name"));
        // Two links remain, so deleting Lab also removed Press 1's link rather than leaving it
        // orphaned.
        assertEquals("2\n", rows("SELECT count(*) FROM " + links));
    }

    @Test
    void userGroups() throws Exception {
        // User groups live in access_group, with the member links in a_groups.
        sql("TRUNCATE access_group, a_groups RESTART IDENTITY");
        Parent w = openFromAccessMenu("group_access", "Group_users");
        run(() -> {
            for (String name : List.of("ab", "Staff", "Visitors")) {   // two letters are too short
                ((TextField) find(w, "#new_group")).setText(name);
                ((Button) find(w, "#btn_new_group")).fire();
            }
            button(w, "Remove from group").fire();                    // nothing chosen: nothing happens
            // The lowercase filter "iv" matches both names that start "Iv" but not the third user,
            // so the search ignores case.
            click(w, "#groups_tbl", "Staff");
            ((TextField) find(w, "#filter")).setText("iv");
            ((Button) find(w, "#btn_search")).fire();
        });
        // The rows are sorted before comparing because the window's order is not checked.
        assertEquals(List.of("Ivan Petrov", "Maria Ivanova"), names(w, "#users_tbl").stream().sorted().toList());
        // selectAll puts both found users into the group with a single press of the shared add
        // button.
        run(() -> {
            ((ListView<?>) find(w, "#users_tbl")).getSelectionModel().selectAll();
            ((Button) find(w, "#add_device_btn")).fire();
        });
        assertEquals(List.of("Ivan Petrov", "Maria Ivanova"), names(w, "#users_group_tbl").stream().sorted().toList());
        // Removing the second user and renaming leaves "Office staff" with one member. Visitors
        // gets a member and is then deleted.
        run(() -> {
            select(w, "#users_group_tbl", "Maria Ivanova");
            button(w, "Remove from group").fire();
            ((TextField) find(w, "#new_name")).setText("Office staff");
            button(w, "Rename").fire();
            click(w, "#groups_tbl", "Visitors");
            ((TextField) find(w, "#filter")).setText("Georgi");
            ((Button) find(w, "#btn_search")).fire();
            select(w, "#users_tbl", "Georgi Dimov");
            ((Button) find(w, "#add_device_btn")).fire();
            button(w, "Delete group").fire();
        });
        // "ab" never appears, so the short name was refused and not just hidden.
        assertEquals(List.of("Office staff"), names(w, "#groups_tbl"));
        assertEquals("Office staff|Ivan Petrov\n", rows("SELECT g.name, u.name FROM access_group g "
                + "JOIN a_groups a ON a.access_g_id = g.id JOIN t_users u ON u.id = a.user_id"));
        // A single link remains, so deleting Visitors also removed its member link.
        assertEquals("1\n", rows("SELECT count(*) FROM a_groups"));
    }

    @Test
    void scheduleRules() throws Exception {
        // After the restart, the two device groups and the two user groups have ids 1 and 2. The
        // schedule rows below refer to these ids.
        sql("TRUNCATE devices_group, access_group, schedule RESTART IDENTITY;"
                + "INSERT INTO devices_group (name) VALUES ('North gates'), ('South doors');"
                + "INSERT INTO access_group (name) VALUES ('Staff'), ('Temporary')");
        Parent w = openFromAccessMenu("group_access1", "Shedule");
        // Three days ahead keeps the begin date clear of the check that refuses a past date, which
        // the yesterday case trips.
        LocalDate day = LocalDate.now().plusDays(3);
        run(() -> rule(w, "Morning", "North gates", "Staff", day, "07:30", "#weekly_rb", "#granted_rb"));
        run(() -> rule(w, "Night", "South doors", "Temporary", day, "22:00", "#daily_rb", "#devied_rb"));
        // A start of yesterday is refused with Wrong_begin_date. An hour of 24:00 is refused with
        // Wrong_hour. Neither attempt adds a row.
        run(() -> rule(w, "Late", "South doors", "Temporary", LocalDate.now().minusDays(1), "22:00", "#once_rb", "#granted_rb"));
        assertEquals(LangTranslator.translate("Wrong_begin_date"), dialog());
        run(() -> rule(w, "Late", "South doors", "Temporary", day, "24:00", "#once_rb", "#granted_rb"));
        assertEquals(LangTranslator.translate("Wrong_hour"), dialog());

        // Each row has device group id, user group id, access and repeat. Morning is 1, 1, granted
        // (t) and repeat 2 for weekly. Night is 2, 2, denied (f) and repeat 1 for daily.
        assertEquals("Morning|1|1|t|" + day + " 07:30:00|2\nNight|2|2|f|" + day + " 22:00:00|1\n",
                rows("SELECT s_name, d_group, a_group, access, start, repeat FROM schedule ORDER BY id"));
        // The table shows the time without seconds, followed by the user group name and then the
        // device group name.
        assertEquals(List.of("Morning|" + day + " 07:30|Staff|North gates", "Night|" + day + " 22:00|Temporary|South doors"),
                shownRules(w));
        // Row 0 is Morning, so only Night is left in the database and in the table.
        run(() -> {
            ((TableView<?>) find(w, "#rules_tbl")).getSelectionModel().select(0);
            button(w, "Delete rule").fire();
        });
        assertEquals("Night\n", rows("SELECT s_name FROM schedule"));
        assertEquals(1, shownRules(w).size());
    }

    /**
     * This fills the rule form and adds the rule, and callers run it inside run(...). Each combo
     * item whose text equals the name gets selected in turn, so with duplicate names the last one
     * wins. A name with no match leaves the previous selection in place. The repeat and access
     * radio buttons are chosen by id.
     */
    @SuppressWarnings("unchecked")
    static void rule(Parent w, String name, String devices, String users, LocalDate start, String hour,
            String repeat, String access) {
        ((TextField) find(w, "#rule_name")).setText(name);
        ComboBox<Object> d = find(w, "#devices_cb");
        d.getItems().stream().filter(g -> g.toString().equals(devices)).forEach(g -> d.getSelectionModel().select(g));
        ComboBox<Object> u = find(w, "#users_cb");
        u.getItems().stream().filter(g -> g.toString().equals(users)).forEach(g -> u.getSelectionModel().select(g));
        ((DatePicker) find(w, "#start_date")).setValue(start);
        ((TextField) find(w, "#hour_txt")).setText(hour);
        ((RadioButton) find(w, repeat)).setSelected(true);
        ((RadioButton) find(w, access)).setSelected(true);
        ((Button) find(w, "#add_rule_btn")).fire();
    }

    /**
     * Each shown rule is reduced to name|time|users|devices so whole tables can be compared as
     * strings.
     */
    @SuppressWarnings("unchecked")
    static List<String> shownRules(Parent w) throws Exception {
        return fx(() -> ((TableView<ScheduleRule>) find(w, "#rules_tbl")).getItems().stream()
                .map(r -> r.getName() + "|" + r.getTime() + "|" + r.getUsers() + "|" + r.getDevices()).toList());
    }

    @Test
    void machinesAndPortals() throws Exception {
        sql("TRUNCATE mashines_portals");
        // Portal pairs live in mashines_portals, which is emptied so this test starts with no
        // portals.
        Parent w = openFromAccessMenu("group_portals", "Машини и портали");
        run(() -> {
            select(w, "#all_devices_tbl", "Press 1");
            button(w, "Add to portal").fire();               // no portal chosen: nothing happens
            // Gate A and Gate B become portals. Gate A then gets Press 1 twice and Turnstile once,
            // and the list shows each machine only once.
            for (String portal : List.of("Gate A", "Gate B")) {
                select(w, "#all_devices_tbl", portal);
                button(w, "Add as portal").fire();
            }
            select(w, "#portals_tbl", "Gate A");
            for (String machine : List.of("Press 1", "Turnstile", "Press 1")) {
                select(w, "#all_devices_tbl", machine);
                button(w, "Add to portal").fire();
            }
            // no device chosen: neither button adds anything
            ((ListView<?>) find(w, "#all_devices_tbl")).getSelectionModel().clearSelection();
            button(w, "Add to portal").fire();
            button(w, "Add as portal").fire();
        });
        assertEquals(List.of("Gate A", "Gate B"), names(w, "#portals_tbl"));
        assertEquals(List.of("Press 1", "Turnstile"), names(w, "#in_portal_tbl"));
        // This moves Turnstile from Gate A to Gate B, saves, and hides the window, so the reopened
        // window must load its state from the database.
        run(() -> {
            select(w, "#portals_tbl", "Gate B");
            select(w, "#all_devices_tbl", "Turnstile");
            button(w, "Add to portal").fire();
            select(w, "#portals_tbl", "Gate A");
            select(w, "#in_portal_tbl", "Turnstile");
            button(w, "Remove machine").fire();
            ((Button) find(w, "#save_btn")).fire();
            w.getScene().getWindow().hide();
        });
        // Pairs are stored by MAC rather than by name. Gate A (…01) holds Press 1 (…03), and Gate
        // B (…02) holds Turnstile (…04).
        assertEquals("AABBCC000001|AABBCC000003\nAABBCC000002|AABBCC000004\n",
                rows("SELECT portal, mashine FROM mashines_portals ORDER BY portal"));

        Parent again = openFromAccessMenu("group_portals", "Машини и портали");
        assertEquals(List.of("Gate A", "Gate B"), names(again, "#portals_tbl"));
        run(() -> select(again, "#portals_tbl", "Gate B"));
        assertEquals(List.of("Turnstile"), names(again, "#in_portal_tbl"));
        // Removing the Gate A portal and saving also drops its machine pair, which leaves only
        // Gate B's row.
        run(() -> {
            select(again, "#portals_tbl", "Gate A");
            button(again, "Remove portal").fire();
            ((Button) find(again, "#save_btn")).fire();
        });
        assertEquals("AABBCC000002|AABBCC000004\n", rows("SELECT portal, mashine FROM mashines_portals"));
    }

    /** Fires the Access menu's item, which must be shown, and returns the window it opens. */
    static Parent openFromAccessMenu(String item, String title) throws Exception {
        // The item's parent menu must be the one with id m_groups, and both that menu and the item
        // must be visible.
        boolean shown = fx(() -> {
            Menu access = menu(item).getParentMenu();
            return "m_groups".equals(access.getId()) && access.isVisible() && menu(item).isVisible();
        });
        assertTrue(shown, item + " is not shown in the Access menu");
        return open(item, title);
    }

    /**
     * Users are shown by name, and any other item by its String.valueOf text, which is the label
     * that select and names match against.
     */
    static String label(Object item) {
        return item instanceof TUser ? ((TUser) item).getName() : String.valueOf(item);
    }

    static List<String> names(Parent w, String list) throws Exception {
        return fx(() -> {
            List<String> names = new ArrayList<>();
            ListView<?> view = find(w, list);
            // A list with no items yields an empty result instead of failing.
            if (view.getItems() != null) {
                view.getItems().forEach(i -> names.add(label(i)));
            }
            return names;
        });
    }

    /**
     * This picks the first row whose label equals the name. clearAndSelect replaces any earlier
     * selection, so multi-select lists end up with just this row. A name that is not present fails
     * with AssertionError.
     */
    static void select(Parent w, String list, String name) {
        ListView<?> view = find(w, list);
        for (int i = 0; i < view.getItems().size(); i++) {
            if (label(view.getItems().get(i)).equals(name)) {
                view.getSelectionModel().clearAndSelect(i);
                return;
            }
        }
        throw new AssertionError(name + " is not in " + list);
    }

    /** Selects the row and clicks the list, as a mouse click on the row does. */
    static void click(Parent w, String list, String name) {
        // The event goes to the list itself rather than to a row cell. It has click count 1, no
        // modifier or button-down flags, stillSincePress true and no pick result.
        select(w, list, name);
        Event.fireEvent(find(w, list), new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, false, false, false, false, false, true, null));
    }
}
