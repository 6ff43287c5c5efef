/*
 * Drives the hotel and energy features against one inside terminal and two energy relays on the
 * MQTT broker, checking the database, broker messages and each terminal's reported state. Setup
 * registers the three devices as online, logs relay 1 as powered on and adds one user with two
 * fingerprint templates, then logs in with HOTEL and ENERGY set. The rooms window shows one button
 * per energy device, colored from the logged or reported power state. Tests close it with a close
 * request so its broker connection goes too. The devices are shared, and the pairing test leaves
 * one pair behind.
 */
package com.soltera.app.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The hotel jobs (HOTEL=true, ENERGY=true): pairing door and energy controllers, the rooms' power
 * window, sending an employee to a room's terminal and powering a device off, with an inside
 * terminal and two energy relays on the broker.
 */
class HotelTest extends UiTest {

    /**
     * Button styles for power on and off, compared as exact strings.
     */
    static final String GREEN = "-fx-background-color: #00ff00";
    static final String RED = "-fx-background-color: #ff0000";
    /**
     * Two different 996-character templates, so the door's records show which finger got which.
     */
    static final String TEMPLATE_A = "0a".repeat(498);
    static final String TEMPLATE_B = "0b".repeat(498);

    /**
     * Created before the devices insert because their MACs go into those rows; closed in stop.
     */
    static StandIn door;
    static StandIn relay1;
    static StandIn relay2;

    @BeforeAll
    static void start() throws Exception {
        resetDatabase();
        door = new StandIn("inside");
        relay1 = new StandIn("energy");
        relay2 = new StandIn("energy");
        sql("INSERT INTO devices (name, ip_address, type, mac, online) VALUES ('Room 101', '127.0.0.1', 'inside', '"
                + door.mac + "', true), ('Relay 101', '127.0.0.1', 'energy', '" + relay1.mac
                + "', true), ('Relay 102', '127.0.0.1', 'energy', '" + relay2.mac + "', true)");
        // the server-side logger keeps what relays report on "room", with the device's name
        sql("INSERT INTO log (time, topic, message, room) VALUES (now(), 'room', '" + relay1.mac
                + "/power/on/1741064767000', 'Relay 101')");
        // The sap 4711 is what the enroll filter searches, and the pin 2580 reappears in the
        // door's user records.
        sql("INSERT INTO t_users (sap, name, loc_number, loc_name, sub_loc_name, status, pin) "
                + "VALUES (4711, 'Ivan Petrov', 1, 'Office', 'IT', 3, '2580')");
        // "user" is quoted because it is a reserved word in PostgreSQL.
        sql("INSERT INTO templates (\"user\", finger, template) VALUES (4711, 1, '" + TEMPLATE_A + "'), (4711, 2, '"
                + TEMPLATE_B + "')");
        loginWithSettings("admin", "admin", "HOTEL=true", "ENERGY=true");
    }

    @AfterAll
    static void stop() throws Exception {
        door.close();
        relay1.close();
        relay2.close();
    }

    @Test
    void pairsAreSavedReloadedAndRemoved() throws Exception {
        assertTrue(fx(() -> menu("m_energy").isVisible()));
        // the servers learn of a new pair on "system"
        MQTTConnection listener = new MQTTConnection(Globals.MQTT_SECURE_BROKER, Globals.MQTT_SECURE_PORT,
                Globals.MQTT_CA_FILE, Globals.MQTT_CCRT_FILE, Globals.MQTT_CKEY_FILE, "hotel-test-system");
        // Subscribing before the pair is saved means the "changes" message cannot arrive unseen.
        listener.connectBroker();
        BlockingQueue<String> system = new LinkedBlockingQueue<>();
        listener.getClient().subscribe("system", 1, (topic, m) -> system.add(new String(m.getPayload())));
        Parent w = open("m_energy", "Energy_settings");
        TableView<?> pairs = find(w, "#pairs_tbl");
        // Setting both MACs and pressing Pair in one run writes the pair at once, as the next
        // query shows.
        run(() -> {
            ((TextField) find(w, "#inside_mac")).setText(door.mac);
            ((TextField) find(w, "#energy_mac")).setText(relay1.mac);
            ((Button) find(w, "#pair_btn")).fire();
        });
        assertEquals(door.mac + "|" + relay1.mac + "\n", rows("SELECT device_mac, energy_mac FROM energy"));
        String message;
        // Other messages on "system" are skipped; a 10-second poll returning null ends the loop
        // and fails the assertion below.
        do {
            message = system.poll(10, TimeUnit.SECONDS);
        } while (message != null && !message.equals("changes"));
        // Disconnected before asserting so a failure does not leave this client on the broker.
        listener.diconnect();
        assertEquals("changes", message);
        // The window's table shows the new pair without a reload.
        assertEquals(List.of(door.mac + "|" + relay1.mac), fx(() -> pairs(pairs)));

        // a pair saved elsewhere appears on Ping
        sql("INSERT INTO energy (device_mac, energy_mac) VALUES ('" + door.mac + "', '" + relay2.mac + "')");
        // Ping reloads the pairs, so the row inserted straight into the table appears.
        run(() -> ((Button) find(w, "#ping_btn")).fire());
        assertEquals(List.of(door.mac + "|" + relay1.mac, door.mac + "|" + relay2.mac), fx(() -> pairs(pairs)));

        // Removing the selected first row deletes relay 1's pair from both the table and the list.
        run(() -> {
            pairs.getSelectionModel().select(0);
            ((Button) find(w, "#remove_btn")).fire();
        });
        assertEquals(door.mac + "|" + relay2.mac + "\n", rows("SELECT device_mac, energy_mac FROM energy"));
        assertEquals(List.of(door.mac + "|" + relay2.mac), fx(() -> pairs(pairs)));
        closeOtherWindows();
    }

    /**
     * The table is wildcard-typed, so each row is cast to Pair and read as "inside|energy".
     */
    static List<String> pairs(TableView<?> table) {
        return table.getItems().stream().map(p -> ((Pair) p).getInsideMac() + "|" + ((Pair) p).getEnergyMac())
                .collect(Collectors.toList());
    }

    /** Opens the rooms window from the Rooms menu; returns its buttons by caption. */
    static Map<String, Button> openRooms() throws Exception {
        // Checks that the parent menu is visible before opening the window from it.
        assertTrue(fx(() -> menu("m_power_state").getParentMenu().isVisible()));
        GridPane grid = find(open("m_power_state", "Rooms"), "#button_grid");
        // Every grid child is taken as a button keyed by its text, the device name; two devices
        // with the same name would make toMap throw.
        return fx(() -> grid.getChildren().stream().map(n -> (Button) n)
                .collect(Collectors.toMap(Button::getText, b -> b)));
    }

    /** Closes the rooms window as its user does, which also drops its broker connection. */
    static void closeRooms(Map<String, Button> buttons) throws Exception {
        run(() -> {
            // Any button leads to the window; firing WINDOW_CLOSE_REQUEST runs the window's close
            // handling, which hiding the stage would not.
            Window w = buttons.values().iterator().next().getScene().getWindow();
            w.fireEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSE_REQUEST));
        });
    }

    static void awaitStyle(Button button, String style) throws Exception {
        // Polls up to 100 times at 100 ms, about ten seconds, since a style changes only after a
        // relay's report crosses the broker.
        for (int i = 0; i < 100 && !style.equals(fx(button::getStyle)); i++) {
            Thread.sleep(100);
        }
        // The button's text is the failure message, naming the room.
        assertEquals(style, fx(button::getStyle), button.getText());
    }

    @Test
    void roomButtonsShowTheLoggedStateAndFollowTheRelays() throws Exception {
        Map<String, Button> buttons = openRooms();
        try {
            // Only the two energy devices get buttons; the inside terminal does not.
            assertEquals(List.of("Relay 101", "Relay 102"), buttons.keySet().stream().sorted().collect(Collectors.toList()));
            // Relay 101 is green from its logged power/on report; Relay 102 has no report and is
            // red.
            assertEquals(GREEN, buttons.get("Relay 101").getStyle());
            assertEquals(RED, buttons.get("Relay 102").getStyle());

            // what a relay that is no room, or a short report, says on "room" leaves the window as it is
            MQTTConnection other = new MQTTConnection(Globals.MQTT_SECURE_BROKER, Globals.MQTT_SECURE_PORT,
                    Globals.MQTT_CA_FILE, Globals.MQTT_CCRT_FILE, Globals.MQTT_CKEY_FILE, "hotel-test-room");
            other.connectBroker();
            // QoS 0 and no retain, so only clients connected now, such as the open window, see
            // these reports.
            other.getClient().publish("room", "aabbccddeeff/power/on/1741064767000".getBytes(), 0, false);
            other.getClient().publish("room", (relay2.mac + "/power").getBytes(), 0, false);
            other.diconnect();

            // The button of a relay that is off turns it on; the button goes green once the
            // relay's report arrives.
            run(() -> buttons.get("Relay 102").fire());
            assertEquals("on", relay2.await(s -> "on".equals(s.get("power"))).get("power"));
            awaitStyle(buttons.get("Relay 102"), GREEN);

            run(() -> buttons.get("Relay 101").fire());
            assertEquals("off", relay1.await(s -> "off".equals(s.get("power"))).get("power"));
            awaitStyle(buttons.get("Relay 101"), RED);
            // Relay 102 stays green, so a report repaints only its own relay's button.
            assertEquals(GREEN, fx(buttons.get("Relay 102")::getStyle));
        } finally {
            closeRooms(buttons);
        }
    }

    @Test
    void roomsWindowThatLosesItsConnectionClosesAndOpensAgain() throws Exception {
        // The returned buttons are not needed; only the window's broker connection matters here.
        openRooms();
        // a client with the window's id takes its place on the broker, which drops the window's connection
        MQTTConnection other = new MQTTConnection(Globals.MQTT_SECURE_BROKER, Globals.MQTT_SECURE_PORT, Globals.MQTT_CA_FILE,
                Globals.MQTT_CCRT_FILE, Globals.MQTT_CKEY_FILE, FXMLRoomsController.connection.client.getClientId());
        other.connectBroker();
        other.diconnect();
        String title = LangTranslator.translate("Rooms");
        // A stage counts as the rooms window by its translated title.
        Callable<Boolean> shown = () -> Window.getWindows().stream()
                .anyMatch(w -> w instanceof Stage && title.equals(((Stage) w).getTitle()));
        // Gives the window about ten seconds to close itself after losing the broker.
        for (int i = 0; i < 100 && fx(shown); i++) {
            Thread.sleep(100);
        }
        assertFalse(fx(shown));
        // Reopening after the forced close still finds both relay buttons.
        Map<String, Button> buttons = openRooms();
        closeRooms(buttons);
        assertEquals(2, buttons.size());
    }

    @Test
    void deviceListPowersARelayOffAndItsRoomTurnsRed() throws Exception {
        Map<String, Button> buttons = openRooms();
        try {
            assertEquals(GREEN, buttons.get("Relay 101").getStyle());
            // the tab opened anew reads the devices again
            tab("event_tab");
            tab("devices_tab");
            // Selects relay 1's row by its MAC.
            select("knownDevices", Device::getMac, relay1.mac);
            assertTrue(fx(() -> item("knownDevices", "m_power_off").isVisible()));
            run(() -> item("knownDevices", "m_power_off").fire());
            assertEquals("off", relay1.await(s -> "off".equals(s.get("power"))).get("power"));
            // only the chosen device is told
            assertEquals(null, door.state().get("power"));
            // The open rooms window repaints relay 1's button red once its off report arrives.
            awaitStyle(buttons.get("Relay 101"), RED);
        } finally {
            closeRooms(buttons);
        }
    }

    @Test
    void accommodationSendsTheEmployeesTemplatesToTheChosenRoom() throws Exception {
        tab("enroll_tab");
        type("enroll_filter_txt", "4711");
        press("en_refresh");
        run(() -> ((TableView<?>) find("#users_select_table")).getSelectionModel().select(0));
        assertTrue(fx(() -> find("#sendTemplate_btn").isVisible()));
        // With no room selected, Send only shows a dialog.
        press("sendTemplate_btn");
        assertEquals(LangTranslator.translate("No_room_selected"), dialog());

        // sent twice: the second time the room's terminal forgets the guest before taking it again
        for (int i = 0; i < 2; i++) {
            // Only the inside terminal Room 101 is listed as a room; the relays are not.
            assertEquals(List.of("Room 101"), shown("rooms", Device::getName));
            run(() -> ((TableView<?>) find("#rooms")).getSelectionModel().select(0));
            press("sendTemplate_btn");
            assertEquals(LangTranslator.translate("Template_send"), dialog());
            // Each send inserts one record per finger, so the door's insert counter reads 2 after
            // the first send and 4 after the second.
            long inserts = 2 * (i + 1);
            // The counter is cast to Long and unboxed, so it is compared by value with inserts.
            Map<String, Object> state = door.await(s -> (Long) ((Map<?, ?>) s.get("counters")).get("inserts") == inserts);
            // The TreeMap orders the door's users by slot so the string comparison does not depend
            // on map order; card is null as the user has none.
            assertEquals("{1={card=null, pin=2580, sap=4711, template=" + TEMPLATE_A + "}, 2={card=null, pin=2580, sap=4711, template="
                    + TEMPLATE_B + "}}", new TreeMap<>((Map<?, ?>) state.get("users")).toString());
            // device_users still holds one row per slot after the second send, so resending adds
            // no duplicate rows.
            assertEquals("4711|1\n4711|2\n", rows("SELECT user_id, slot FROM device_users ORDER BY slot"));
        }
    }
}
