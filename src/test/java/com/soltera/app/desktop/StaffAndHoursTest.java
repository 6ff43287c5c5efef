/*
 * Drives the at-work and time report tabs of the main window against STAFF plus a fourth employee,
 * with entries timed relative to now for the at-work count and on 4 and 5 March 2024 for the
 * report. The at-work tab is checked through its table rows and count label. The report buttons
 * that write files go through save, which answers the save dialog inside the temporary dir and
 * reads the file back.
 */
package com.soltera.app.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The at-work tab (who entered a location in the last day, and how many) and the time report tab's
 * four buttons: worked hours table, hours to CSV, entries to CSV and the SAP text file.
 */
class StaffAndHoursTest extends MainWindowTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void entries() throws Exception {
        resetDatabase();
        // The report's entries follow the seven relative ones, which is why the entries export
        // below numbers the head office rows 8 to 12.
        sql(STAFF + "INSERT INTO t_users (sap, name, loc_number, loc_name, sub_loc_name, status) VALUES "
                + "(103, 'Elena Koleva', 1, 'Head office', 'IT', 3);"
                + "INSERT INTO entries (time, location, event, user_id) VALUES "
                // now: 101 and 102 inside the head office, 103 went out again, 201 in the warehouse
                // (its head office entry is too old to count), 999 unknown
                + "(now() - interval '2 days', '1', 'enter', 201), (now() - interval '5 hours', '1', 'enter', 103),"
                + "(now() - interval '4 hours', '1', 'exit', 103), (now() - interval '3 hours', '1', 'enter', 101),"
                + "(now() - interval '3 hours', '1', 'enter', 102), (now() - interval '2 hours', '2', 'enter', 201),"
                + "(now() - interval '1 hours', '1', 'enter', 999),"
                // the report's days: 101 works 9 hours, 102 only 3; the next day 101 never leaves
                + "('2024-03-04 08:00', '1', 'enter', 101), ('2024-03-04 09:00', '1', 'enter', 102),"
                + "('2024-03-04 12:00', '1', 'exit', 102), ('2024-03-04 17:00', '1', 'exit', 101),"
                + "('2024-03-05 08:30', '1', 'enter', 101), ('2024-03-05 09:00', '2', 'enter', 201)");
        login("admin", "admin");
    }

    @Test
    void countsWhoIsAtWorkInALocationAndDepartment() throws Exception {
        tab("online_tab");
        press("btn_get_staff");
        assertEquals(LangTranslator.translate("No_location_selected"), dialog());

        choose("getstaff_location", "Head office");
        press("btn_get_staff");
        // 101 and 102 entered 3 hours ago and never left; 103 left again, 201's head office entry
        // is two days old and 999 is no known employee, so the count is 2.
        assertEquals(List.of("Ivan Petrov", "Maria Ivanova"), staff());
        assertEquals(LangTranslator.translate("Number") + ": 2", fx(() -> ((Label) find("#working_count")).getText()));

        choose("getstaff_department", "IT");
        press("btn_get_staff");
        // Only Ivan works in IT; Maria is in Sales.
        assertEquals(List.of("Ivan Petrov"), staff());
        assertEquals(LangTranslator.translate("Number") + ": 1", fx(() -> ((Label) find("#working_count")).getText()));

        // with WINBET only the РВ terminals' entries count, and each employee's latest one: 103 went out
        sql("INSERT INTO devices (name, ip_address, type, mac, location) VALUES ('РВ 1', '127.0.0.1', 'attendance', 'e0e0e0e0e0f1', 1);"
                + "UPDATE entries SET device_mac = 'e0e0e0e0e0f1' WHERE time > now() - interval '1 day'");
        loginWithSettings("admin", "admin", "WINBET=true");
        tab("online_tab");
        choose("getstaff_location", "Head office");
        press("btn_get_staff");
        // With every last-day entry now tied to that terminal, the same two remain inside, because
        // 103's latest entry is its exit.
        assertEquals(List.of("Ivan Petrov", "Maria Ivanova"), staff());
    }

    static List<String> staff() throws Exception {
        // Sorted, so the check does not depend on the table's row order.
        return shown("staff_table", (TEntry e) -> e.getUser_name()).stream().sorted().toList();
    }

    @Test
    void reportsWorkedHoursOfALocationAsTableAndFiles() throws Exception {
        tab("export_tab");
        run(() -> {
            ((DatePicker) find("#export_begin")).setValue(LocalDate.of(2024, 3, 4));
            ((DatePicker) find("#export_end")).setValue(LocalDate.of(2024, 3, 5));
        });
        // The dates are set first, so the missing location is the only thing reported.
        press("export_hours_btn");
        assertEquals(LangTranslator.translate("No_location_selected"), dialog());

        choose("export_location", "Head office");
        press("export_hours_btn");
        // Day rows carry the date in the name field and leave the rest empty, hence the leading
        // space and five trailing ones. Ivan's 08:00 to 17:00 gives 09:00:00; Maria's 03:00:00 and
        // Ivan's open day on the 5th, with "?" for the missing exit and 00:00:00, carry "<<".
        assertEquals(List.of(" 04-03-2024     ", "101 Ivan Petrov 09:00:00 00:00:00  04-03-2024 08:00 04-03-2024 17:00",
                "102 Maria Ivanova 03:00:00 00:00:00 << 04-03-2024 09:00 04-03-2024 12:00", " 05-03-2024     ",
                "101 Ivan Petrov 00:00:00 00:00:00 << 05-03-2024 08:30 ?"),
                shown("hours_table", (WorkingHours h) -> String.join(" ", h.getUser_number(), h.getUser_name(), h.getHours(),
                        h.getRest(), h.getMarker(), h.getBad_entry(), h.getBad_exit())));

        // The CSV holds the same rows, in the order number, name, entry, exit, hours, rest.
        assertEquals(",04-03-2024,,,,\n101,Ivan Petrov,04-03-2024 08:00,04-03-2024 17:00,09:00:00,00:00:00\n"
                + "102,Maria Ivanova,04-03-2024 09:00,04-03-2024 12:00,03:00:00,00:00:00\n,05-03-2024,,,,\n"
                + "101,Ivan Petrov,05-03-2024 08:30,?,00:00:00,00:00:00\n", save("export_excel_hours_btn", "hours", ".csv"));
        List<String> entries = save("export_btn", "entries", ".csv").lines().toList();
        assertEquals(List.of("12,enter,Head office,IT,Ivan Petrov,Head office,101,05-03-2024 08:30",
                "11,exit,Head office,IT,Ivan Petrov,Head office,101,04-03-2024 17:00"), entries.subList(0, 2));
        // Only the five head office entries of the two days appear, newest first: 12 is Ivan's
        // 08:30 on the 5th and 8 his 08:00 on the 4th, while 201's warehouse entry is left out.
        assertEquals(List.of("12", "11", "10", "9", "8"), entries.stream().map(l -> l.split(",")[0]).toList());
        List<String> sap = save("export_sap_btn", "sap", ".txt").lines().toList();
        String head = "E2BPCC1UPTEVEN000" + " ".repeat(32);
        // The first two lines carry the times of the two newest entries, 08:30 on the 5th and
        // 17:00 on the 4th, so this file is newest first too.
        assertEquals(List.of(head + "00000100000002RPVCLNT100P1012024030508300020240305083000101101",
                head + "00000200000002RPVCLNT100P2012024030417000020240304170000101101"), sap.subList(0, 2));
        assertEquals(5, sap.size());

        // without an end date the entries are not saved, no file is asked for and none is said to be saved
        run(() -> ((DatePicker) find("#export_end")).setValue(null));
        // Both entry exports need an end date, and each is tried in turn.
        for (String button : List.of("export_btn", "export_sap_btn")) {
            press(button);
            assertEquals(LangTranslator.translate("Missing_period"), dialog());
            assertTrue(fx(() -> Window.getWindows().stream().noneMatch(w -> w.getScene().getRoot() instanceof DialogPane)));
        }
    }

    /** Presses a button that saves a file, answers its save dialog and returns what it wrote. */
    static String save(String button, String name, String extension) throws Exception {
        // The press is queued with later so that the test can go on to fill the save dialog; the
        // name is given without extension and read back with it.
        later(() -> ((Button) find("#" + button)).fire());
        fileDialog("Save to File", dir.resolve(name).toString());
        assertEquals(LangTranslator.translate("File_saved"), dialog());
        return Files.readString(dir.resolve(name + extension));
    }
}
