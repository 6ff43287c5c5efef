package com.soltera.app.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.scene.control.TableView;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Assign tab and Assigned users tab: users sent to two terminals, and what is done with the users
 * of one terminal. An enrolment device named first in the device list is known too, so that a
 * device looked up by its place in the wrong list goes astray.
 */
class TerminalAssignTest extends UiTest {

    static StandIn door;
    static StandIn hall;

    @BeforeAll
    static void start() throws Exception {
        resetDatabase();
        door = new StandIn("access");
        hall = new StandIn("attendance");
        sql("INSERT INTO t_locations (number, name) VALUES (1, 'Head office')");
        sql("INSERT INTO t_users (sap, name, loc_number, loc_name, sub_loc_name, status, pin) VALUES "
                + "(401, 'Ivan Petrov', 1, 'Head office', 'IT', 3, '1111'), (402, 'Maria Ivanova', 1, 'Head office', 'IT', 3, '2222')");
        sql("INSERT INTO templates (\"user\", finger, template) VALUES (401, 1, repeat('a1', 498)), (401, 2, repeat('b2', 498))");
        sql("INSERT INTO devices (name, ip_address, type, mac, location) VALUES ('Desk', '10.0.0.8', 'enroll', '00000000d35c', 1), "
                + "('Door', '127.0.0.1', 'access', '" + door.mac + "', 1), ('Hall', '127.0.0.1', 'attendance', '" + hall.mac + "', 1)");
        login("admin", "admin");
    }

    @AfterAll
    static void stop() throws Exception {
        door.close();
        hall.close();
    }

    /** Each test starts with no users in the database's records of the terminals, nor in them. */
    @BeforeEach
    void emptyTerminals() throws Exception {
        sql("DELETE FROM device_users");
        for (StandIn terminal : List.of(door, hall)) {
            terminal.close();
            terminal.start();
        }
    }

    /** On the Assign tab, sends the users with these numbers to these terminals. */
    static void send(List<String> saps, StandIn... terminals) throws Exception {
        tab("asign_tab");
        run(() -> {
            TableView<TUser> users = find("#al_users_table");
            users.getSelectionModel().clearSelection();
            users.getItems().stream().filter(u -> saps.contains(u.getSap()))
                    .forEach(u -> users.getSelectionModel().select(u));
            ((TableView<?>) find("#devices_tree")).getSelectionModel().clearSelection();
        });
        for (StandIn terminal : terminals) {
            select("devices_tree", Device::getMac, terminal.mac);
        }
        press("transfer_btn");
        assertEquals(LangTranslator.translate("Fingerprints_send"), dialog());
        tab("indevices_tab");
    }

    /** What the terminal holds, a line per slot in slot order: slot|sap|pin|template. */
    static String held(StandIn terminal) throws Exception {
        StringBuilder b = new StringBuilder();
        terminal.users().entrySet().stream()
                .sorted((x, y) -> Integer.parseInt(x.getKey()) - Integer.parseInt(y.getKey()))
                .forEach(e -> b.append(e.getKey()).append("|").append(e.getValue().get("sap")).append("|")
                        .append(e.getValue().get("pin")).append("|").append(e.getValue().get("template")).append("\n"));
        return b.toString();
    }

    /** What the database records for the terminal, in the same form. */
    static String recorded(StandIn terminal) throws Exception {
        return rows("SELECT slot, sap, pin, template FROM device_users JOIN t_users ON sap = user_id "
                + "JOIN devices ON devices.id = device_id LEFT JOIN templates ON templates.id = template_id "
                + "WHERE mac = '" + terminal.mac + "' ORDER BY slot");
    }

    /** Waits until the terminal holds what the database records, with this many slots. */
    static void assertInStep(StandIn terminal, int slots) throws Exception {
        String recorded = recorded(terminal);
        assertEquals(slots, recorded.lines().count());
        for (int i = 0; i < 100 && !held(terminal).equals(recorded); i++) {
            Thread.sleep(100);
        }
        assertEquals(recorded, held(terminal));
    }

    /** On the Assigned users tab, chooses the terminal and then the user. */
    static void choose(StandIn terminal, int sap) throws Exception {
        select("devices_dbt", Device::getMac, terminal.mac);
        run(() -> {
            TableView<TUserFinger> users = find("#users_dbt");
            users.getItems().stream().filter(u -> u.getSap() == sap).forEach(u -> users.getSelectionModel().select(u));
        });
    }

    @Test
    void chosenUsersReachTheChosenTerminalsInTheSlotsRecorded() throws Exception {
        send(List.of("402"), door);
        assertInStep(door, 1);
        // a user already in a terminal is removed from it and sent again
        send(List.of("401", "402"), door, hall);
        assertInStep(door, 3);
        assertInStep(hall, 3);
        assertEquals("1111", door.users().values().stream().filter(u -> u.get("sap").equals(401L)).findFirst().get().get("pin"));
    }

    @Test
    void usersOfATerminalAreListedFilteredAndChangedOnIt() throws Exception {
        send(List.of("401", "402"), door);
        assertInStep(door, 3);
        select("devices_dbt", Device::getMac, door.mac);
        assertEquals(List.of(401, 402), shown("users_dbt", TUserFinger::getSap));
        type("filterUD_txt", "petrov");
        press("in_filter");
        assertEquals(Set.of(401), new HashSet<>(shown("users_dbt", TUserFinger::getSap)));

        choose(door, 401);
        run(() -> item("users_dbt", "mi_set_antipass").fire());
        assertEquals(List.of(401L), door.await(s -> !((List<?>) s.get("antipass")).isEmpty()).get("antipass"));
        run(() -> item("users_dbt", "mi_remove_antipassback").fire());
        assertEquals(List.of(), door.await(s -> ((List<?>) s.get("antipass")).isEmpty()).get("antipass"));
        run(() -> item("users_dbt", "grant_access_btn").fire());
        assertEquals(Map.of("401", "granted"), door.await(s -> !((Map<?, ?>) s.get("access")).isEmpty()).get("access"));
        run(() -> item("users_dbt", "remove_access_btn").fire());
        assertEquals(Map.of("401", "removed"), door.await(s -> ((Map<?, ?>) s.get("access")).containsValue("removed")).get("access"));

        choose(door, 401);
        press("remove_user_from_device");
        assertInStep(door, 1);
        choose(door, 402);
        press("delete_all_users_from_device");
        assertInStep(door, 0);
    }

    @Test
    void usersAreSentAgainToATerminalThatLostThem() throws Exception {
        send(List.of("401", "402"), hall);
        assertInStep(hall, 3);
        hall.close();
        hall.start();

        select("devices_dbt", Device::getMac, hall.mac);
        later(() -> item("devices_dbt", "btn_sendUsersAgain").fire());
        assertEquals(LangTranslator.translate("All_fingers_again"), dialog());
        assertInStep(hall, 3);
    }
}
