/*
 * Exercises the Devices tab and the Connections menu against two StandIn terminals, one access and
 * one attendance. The database is reset once, and both StandIns live for the whole class, so each
 * test clears or inserts the devices rows it needs. Results are checked by polling, either the
 * found-devices table or a StandIn's state through await. Database rows are read with rows, which
 * joins columns with | and ends each row with a newline.
 */
package com.soltera.app.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import javafx.scene.Parent;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Devices tab and Connections menu, with two terminal stand-ins on the broker. */
class TerminalDevicesTest extends UiTest {

    /**
     * Created in start and closed in stop; each is listed and chosen by its mac.
     */
    static StandIn door;
    static StandIn gate;

    @BeforeAll
    static void start() throws Exception {
        resetDatabase();
        // Location number 1, Head office, is what the location choice box offers, and saved
        // devices store its number.
        sql("INSERT INTO t_locations (number, name) VALUES (1, 'Head office')");
        door = new StandIn("access");
        gate = new StandIn("attendance");
        login("admin", "admin");
    }

    @AfterAll
    static void stop() throws Exception {
        door.close();
        gate.close();
    }

    /** Presses Call and waits until both terminals are listed. */
    static void call() throws Exception {
        press("ping_btn");
        awaitFound(door.mac, gate.mac);
    }

    /** Waits until the live devices list these terminals. */
    static void awaitFound(String... macs) throws Exception {
        // Polls up to 50 times at 100 ms, about five seconds; the assert after the loop then
        // reports a miss. The table may also list other macs.
        for (int i = 0; i < 50 && !shown("foundDevices", Device::getMac).containsAll(List.of(macs)); i++) {
            Thread.sleep(100);
        }
        assertTrue(shown("foundDevices", Device::getMac).containsAll(List.of(macs)));
    }

    @Test
    void callListsLiveTerminalsThatAreClearedAndSavedWithTheirLocation() throws Exception {
        // With no device rows, the save checks below see only the rows this test writes.
        sql("DELETE FROM devices");
        openDevicesTab();
        call();
        // Clearing empties the found list at once, so the second Call shows that the replies
        // arrive anew.
        press("clear_devices_btn");
        assertEquals(List.of(), shown("foundDevices", Device::getMac));

        call();
        // a terminal saved without a location is refused
        select("foundDevices", Device::getMac, gate.mac);
        type("device_description", "Main gate");
        press("save_edited_device");
        assertEquals(LangTranslator.translate("Missing_location"), dialog());
        // rows returns an empty string for no rows, so the refused save wrote nothing.
        assertEquals("", rows("SELECT mac FROM devices"));

        select("foundDevices", Device::getMac, door.mac);
        // The mac and type fields are filled from the chosen found row; they are read on the FX
        // thread because they are controls.
        run(() -> {
            assertEquals(door.mac, ((TextField) find("#device_mac")).getText());
            assertEquals("access", ((TextField) find("#device_type")).getText());
            ((TextField) find("#device_description")).setText("Back door");
            ((ChoiceBox<String>) find("#device_location_cb")).setValue("Head office");
        });
        press("save_edited_device");
        assertEquals(LangTranslator.translate("Saved"), dialog());
        // Location is stored as the number 1, not the name, and the address comes from the found
        // row, since nothing typed one.
        assertEquals("Back door|access|" + door.mac + "|127.0.0.1|1\n",
                rows("SELECT name, type, mac, ip_address, location FROM devices"));

        // the saved device, chosen from the known list, is changed in place
        select("knownDevices", Device::getMac, door.mac);
        type("device_description", "Yard door");
        press("save_edited_device");
        assertEquals(LangTranslator.translate("Saved"), dialog());
        // There is still one row, now with the new name, so saving from the known list updates the
        // row instead of inserting one.
        assertEquals("Yard door|1\n", rows("SELECT name, location FROM devices"));
    }

    @Test
    void contextMenuActsOnTheDeviceChosenInTheSearchedList() throws Exception {
        sql("DELETE FROM devices");
        sql("INSERT INTO devices (name, ip_address, type, mac, location) VALUES ('Back door', '127.0.0.1', 'access', '"
                + door.mac + "', 1), ('Main gate', '127.0.0.1', 'attendance', '" + gate.mac + "', 1)");
        // The gate gets one system row and one event row and the door gets one system row, so the
        // info window's counts below can only be the gate's.
        sql("INSERT INTO log (time, topic, message) VALUES ('2025-03-04 05:06:07', 'system', '" + gate.mac
                + " offline'), ('2025-03-04 06:00:00', 'event', '" + gate.mac + "/42/in'), "
                + "('2025-03-04 07:00:00', 'system', '" + door.mac + " offline')");
        openDevicesTab();

        // restart and delete act on the row chosen in the searched list, whose order is its own
        press("clear_devices_btn");
        // search leaves exactly one row and selects index 0, so the context menu acts on the gate
        // whatever order the full list had.
        search("gate");
        run(() -> item("knownDevices", "restart_device").fire());
        // await returns the gate's state once restarts is above zero; exactly 1, with 0 for the
        // door, shows that one request reached only the gate.
        assertEquals(1L, counter(gate.await(s -> counter(s, "restarts") > 0), "restarts"));
        assertEquals(0L, counter(door.state(), "restarts"));
        // restarted, the terminal announces itself again; so it answers a ping
        awaitFound(gate.mac);
        press("clear_devices_btn");
        search("gate");
        // Ping goes to the chosen device only: after the clear, the gate reappears but the door
        // must not.
        run(() -> item("knownDevices", "ping_device").fire());
        awaitFound(gate.mac);
        assertFalse(shown("foundDevices", Device::getMac).contains(door.mac));

        search("gate");
        run(() -> item("knownDevices", "get_device_info").fire());
        // The info window is found by the translated Info title followed by the device name.
        Parent info = window(LangTranslator.translate("Info") + ": Main gate");
        // The will is the gate's system row and the last message is its event row; the door's
        // later system row must not show up.
        assertEquals("2025-03-04 05:06:07", fx(() -> ((TextField) find(info, "#last_will")).getText()));
        assertEquals("2025-03-04 06:00:00", fx(() -> ((TextField) find(info, "#last_message")).getText()));
        assertEquals(1, fx(() -> ((TableView<?>) find(info, "#last20wills_tbl")).getItems().size()));
        assertEquals(2, fx(() -> ((TableView<?>) find(info, "#last20messages_tbl")).getItems().size()));
        // Closes the info window so it does not stay open through the delete step and later tests.
        closeOtherWindows();

        search("gate");
        // later and not run, because the handler stops in a confirmation dialog, and run would
        // wait on it.
        later(() -> item("knownDevices", "remove_device").fire());
        // The first dialog is the confirmation, accepted with its OK or first button; the second
        // reports the deletion.
        assertEquals(LangTranslator.translate("Sure_deleting"), dialog());
        assertEquals(LangTranslator.translate("Device_deleted"), dialog());
        assertEquals("Back door\n", rows("SELECT name FROM devices"));
    }

    /** Searches the device list and chooses its only row. */
    static void search(String text) throws Exception {
        type("device_search_filter", text);
        press("device_search_btn");
        assertEquals(1, shown("knownDevices", Device::getMac).size());
        run(() -> ((TableView<?>) find("#knownDevices")).getSelectionModel().select(0));
    }

    /** Opens the tab anew, which reads the devices again. */
    static void openDevicesTab() throws Exception {
        tab("event_tab");
        tab("devices_tab");
    }

    static long counter(Map<String, Object> state, String name) {
        // A missing counter makes the cast yield null, and unboxing that null throws
        // NullPointerException.
        return (Long) ((Map<?, ?>) state.get("counters")).get(name);
    }

    @Test
    void connectionsMenuDisconnectsConnectsRefreshesAndSetsTheClocks() throws Exception {
        openDevicesTab();
        Circle lamp = find("#circle");
        press("disconnect_btn");
        // The lamp turns red as soon as the disconnect runs, and a Call while disconnected reports
        // the lost connection.
        assertEquals(Color.RED, lamp.getFill());
        assertFalse(FXMLTehnopolisController.getMqtt().isConnected());
        press("ping_btn");
        assertEquals(LangTranslator.translate("Connection_lost"), dialog());

        press("connect_btn");
        assertEquals(Color.GREEN, lamp.getFill());
        press("clear_devices_btn");
        // Clearing first means both StandIns must answer again over the new connection.
        call();

        // Refresh reopens the database; the one logged in stays the administrator
        run(() -> menu("m_refresh").fire());
        assertEquals("Administrator", Globals.ADMINISTRATOR.getName());
        // Refresh must not add administrators, so the count stays at one.
        assertEquals("1\n", rows("SELECT count(*) FROM administrators"));

        // each terminal sets its clock to the time sent: within seconds of its own
        run(() -> menu("m_clocks").fire());
        for (StandIn terminal : List.of(door, gate)) {
            // Waits until each StandIn has recorded a timesync; clock_offset is the gap between
            // the time sent and its own clock and must be under 5 seconds either way.
            Map<String, Object> state = terminal.await(s -> s.get("timesync") != null);
            assertTrue(Math.abs(((Number) state.get("clock_offset")).doubleValue()) < 5, state.toString());
        }
    }
}
