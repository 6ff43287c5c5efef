/*
 * Drives the Enrol tab against two StandIn terminals that are both in device group 1, with cards
 * switched on for the one login the class makes. Three users cover the cases: 301 has no template
 * and no card, for finger enrolment; 302 has a card and one template, for the group sends; 303 has
 * no card, for card scanning. Each result is checked in the database through rows and on the
 * terminals by polling StandIn state with await. Each test picks its employee by a name filter.
 */
package com.soltera.app.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import javafx.scene.control.ChoiceBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Enrol tab through terminals: a finger and a card scanned on a terminal, and a user's PIN,
 * fingerprints and access sent to the terminals of a device group. Cards are on (CARD and
 * CARD_SCANNER), as the settings editor writes them.
 */
class TerminalEnrolTest extends UiTest {

    static StandIn desk;
    static StandIn door;

    @BeforeAll
    static void start() throws Exception {
        resetDatabase();
        desk = new StandIn("attendance");
        door = new StandIn("access");
        sql("INSERT INTO t_locations (number, name) VALUES (1, 'Head office')");
        // Only 302 has a card, and its template below is ab repeated 498 times, 996 characters,
        // the same length as a scanned one.
        sql("INSERT INTO t_users (sap, name, loc_number, loc_name, sub_loc_name, status, card) VALUES "
                + "(301, 'Ivan Petrov', 1, 'Head office', 'IT', 3, null), (302, 'Maria Ivanova', 1, 'Head office', 'IT', 3, "
                + "'0000012345'), (303, 'Georgi Dimitrov', 1, 'Head office', 'IT', 3, null)");
        // user is quoted because it is a reserved word in PostgreSQL.
        sql("INSERT INTO templates (\"user\", finger, template) VALUES (302, 2, repeat('ab', 498))");
        sql("INSERT INTO devices (name, ip_address, type, mac, location) VALUES ('Desk', '127.0.0.1', 'attendance', '"
                + desk.mac + "', 1), ('Door', '127.0.0.1', 'access', '" + door.mac + "', 1)");
        sql("INSERT INTO devices_group (name) VALUES ('Gates')");
        // Every device row joins group 1; RESTART IDENTITY in resetDatabase makes Gates id 1.
        sql("INSERT INTO d_groups (device_id, device_g_id) SELECT id, 1 FROM devices");
        // The card keys are in encfg.ini only while the login view loads; the file is restored
        // afterwards, but the program has already read them.
        loginWithSettings("admin", "admin", "CARD=true", "CARD_SCANNER=true");
        tab("enroll_tab");
    }

    @AfterAll
    static void stop() throws Exception {
        desk.close();
        door.close();
    }

    /** Searches the employees and chooses the only one found. */
    static void employee(String filter) throws Exception {
        type("enroll_filter_txt", filter);
        press("en_refresh");
        run(() -> {
            TableView<?> users = find("#users_select_table");
            // Requiring exactly one match keeps a filter that matches two names from enrolling the
            // wrong employee.
            assertEquals(1, users.getItems().size());
            users.getSelectionModel().select(0);
        });
    }

    @Test
    void fingerScannedOnTheTerminalIsStoredForTheChosenFinger() throws Exception {
        employee("petrov");
        // With no enrolment device chosen, enrol must warn instead of scanning.
        run(() -> {
            ((TableView<?>) find("#enrolmentDevices")).getSelectionModel().clearSelection();
            ((RadioButton) find("#finger3")).setSelected(true);
        });
        press("enroll_btn");
        assertEquals(LangTranslator.translate("No_enrollment_selected"), dialog());

        select("enrolmentDevices", Device::getMac, desk.mac);
        press("enroll_btn");
        assertEquals(LangTranslator.translate("Template_saved"), dialog());
        // last_template is what the desk StandIn sent for the scan, and the row must hold exactly
        // that under finger 3.
        String scanned = (String) desk.state().get("last_template");
        assertEquals(996, scanned.length());
        assertEquals("3|" + scanned + "\n", rows("SELECT finger, template FROM templates WHERE \"user\" = 301"));

        employee("petrov");
        // Enrolling again with the same finger and device is refused, so the template count stays
        // at one.
        press("enroll_btn");
        assertEquals(LangTranslator.translate("Fingerprint_enrolled"), dialog());
        run(() -> ((TableView<?>) find("#users_select_table")).getSelectionModel().clearSelection());
        press("enroll_btn");
        assertEquals(LangTranslator.translate("No_user_selected"), dialog());
        assertEquals("1\n", rows("SELECT count(*) FROM templates WHERE \"user\" = 301"));
    }

    @Test
    void cardScannedOnTheTerminalIsStoredForTheEmployee() throws Exception {
        // The card button is visible only because CARD was on when the login view loaded.
        assertTrue(fx(() -> find("#enroll_card").isVisible()));
        employee("dimitrov");
        select("enrolmentDevices", Device::getMac, door.mac);
        press("enroll_card");
        // The scanned card is taken from the door's state, and t_users is then polled for about
        // five seconds, as the row may be written after the handler returns.
        String card = (String) door.await(s -> s.get("last_card") != null).get("last_card");
        for (int i = 0; i < 50 && !rows("SELECT card FROM t_users WHERE sap = 303").equals(card + "\n"); i++) {
            Thread.sleep(100);
        }
        assertEquals(card + "\n", rows("SELECT card FROM t_users WHERE sap = 303"));
    }

    @Test
    void groupPinFingerprintsAndAccessReachTheTerminals() throws Exception {
        employee("ivanova");
        // Index 0 is Gates, the only group.
        run(() -> ((ChoiceBox<GroupDevices>) find("#group_devices_auto")).getSelectionModel().select(0));
        press("setToGroup_btn");
        assertEquals(LangTranslator.translate("Template_send"), dialog());
        String template = "ab".repeat(498);
        assertHeld(template, null);

        employee("ivanova");
        type("enroll_pin_txt", "4321");
        press("edit_pin_btn");
        assertEquals("4321\n", rows("SELECT pin FROM t_users WHERE sap = 302"));
        assertHeld(template, "4321");

        employee("ivanova");
        run(() -> item("users_select_table", "enrollDeletePin").fire());
        // getString returns a SQL null as null, and StringBuilder.append writes it as the text
        // null.
        assertEquals("null\n", rows("SELECT pin FROM t_users WHERE sap = 302"));
        assertHeld(template, null);

        employee("ivanova");
        run(() -> item("users_select_table", "enrollDeleteTemplates").fire());
        assertEquals("", rows("SELECT * FROM templates WHERE \"user\" = 302"));
        assertHeld(null, null);

        // sent again without fingerprints, then its access stopped
        employee("ivanova");
        press("setToGroup_btn");
        // The dialog is only closed; its text is not checked here.
        dialog();
        // "-" expects the user still held but with a null template, since its templates were
        // deleted.
        assertHeld("-", null);
        employee("ivanova");
        run(() -> item("users_select_table", "enrollDeleteTemplates1").fire());
        // device_users is left empty, so neither terminal records the user.
        assertEquals("", rows("SELECT * FROM device_users"));
        assertHeld(null, null);
    }

    /**
     * Waits until both terminals hold employee 302 as the database records it (slot, the given
     * template and PIN, the card), or hold nothing when template is null ("-": held without one).
     */
    static void assertHeld(String template, String pin) throws Exception {
        for (StandIn terminal : List.of(desk, door)) {
            // Builds the expected text of the StandIn's users map, with the slot taken from
            // device_users for that terminal, for example {1={card=0000012345, pin=4321, sap=302,
            // template=abab…}}; a null template expects {}.
            String expected = template == null ? "{}" : "{" + rows("SELECT slot FROM device_users JOIN devices ON devices.id = device_id "
                    + "WHERE mac = '" + terminal.mac + "'").trim() + "={card=0000012345, pin=" + pin + ", sap=302, template="
                    + ("-".equals(template) ? null : template) + "}}";
            // Polls until the StandIn's users text matches; the assertion after it reports the
            // last state if it never did.
            Map<String, Object> state = terminal.await(s -> expected.equals(s.get("users").toString()));
            assertEquals(expected, state.get("users").toString());
        }
    }
}
