/*
 * Drives the events tab of the main window and checks what its tables, the exported workbook and
 * the entries and old_entries tables then hold. The database is reset once, then refilled before
 * each test with five entries whose ids restart at 1, so the seeded rows are ids 1 to 5 and new
 * rows start at 6. The search and changes helpers set the date pickers to a whole month and fill
 * the text and combo filters. They then press the button and return each shown row as one
 * space-joined string, so assertions compare ordered lists. Manual entries for today are checked
 * on the gate terminal's reported antipass list.
 */
package com.soltera.app.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The events tab: entries listed by dates, name, number, location, department and device; their
 * export to .xls; corrections and deletions kept in old_entries and listed on the changes tab; and
 * manual entries, which for today also reach the terminal's antipassback list.
 */
class EventsTabTest extends MainWindowTest {

    /**
     * Shared by all tests and closed once in unplug; its MAC is what ties seeded and manual
     * entries to the Main gate device.
     */
    static StandIn gate;

    @TempDir
    static Path dir;

    @BeforeAll
    static void staff() throws Exception {
        // Created before the device insert because its MAC goes into the Main gate row.
        gate = new StandIn("access");
        resetDatabase();
        // The store door's fixed MAC matches the seeded entry for user 201, so that entry lists
        // under Store door at location 2.
        sql(STAFF + "INSERT INTO devices (name, ip_address, type, mac, location) VALUES ('Main gate', '127.0.0.1', "
                + "'access', '" + gate.mac + "', 1), ('Store door', '127.0.0.1', 'attendance', 'e0e0e0e0e002', 2)");
        // Logging in once here means every test starts on the already open main window.
        login("admin", "admin");
    }

    @AfterAll
    static void unplug() throws Exception {
        gate.close();
    }

    @BeforeEach
    void entries() throws Exception {
        // TRUNCATE with RESTART IDENTITY clears what an earlier test corrected, deleted or
        // inserted, and resets ids so these rows get 1 to 5 in order; GATE is replaced by the
        // gate's MAC only after the whole statement is built.
        sql(("TRUNCATE entries, old_entries RESTART IDENTITY;"
                + "INSERT INTO entries (time, location, event, user_id, slot, device_mac) VALUES "
                + "('2024-03-04 08:00', '1', 'enter', 101, 1, 'GATE'), ('2024-03-04 08:15', '1', 'enter', 102, 2, 'GATE'),"
                + "('2024-03-04 09:00', '2', 'enter', 201, 3, 'e0e0e0e0e002'), ('2024-03-04 17:00', '1', 'exit', 101, 1, 'GATE'),"
                + "('2024-02-20 08:00', '1', 'enter', 101, 1, 'GATE')").replace("GATE", gate.mac));
    }

    /**
     * Ordering by id keeps logged changes in the order they were made.
     */
    static final String OLD = "SELECT time, event, user_id, location, department, administrator, original_id "
            + "FROM old_entries ORDER BY id";

    /** Fills the month (yyyy-MM) and filters, presses Search and returns "id name device location department" rows. */
    static List<String> search(String month, String name, String number, String location, String department,
            String device) throws Exception {
        dates("entries_start_dp", "entries_end_dp", month);
        type("entries_filter", name);
        type("entries_filter_num", number);
        type("entries_filter_device", device);
        choose("entries_location_cb", location);
        choose("entries_department_cb", department);
        // The table is read only after Search, so every field above must be set before the press.
        press("evt_search");
        // Names, devices and places contain spaces, so only the leading id can be split back out,
        // as ids does.
        return shown("tableOfEntries", (TEntry e) -> e.getId() + " " + e.getUser_name() + " " + e.getDevice_name()
                + " " + e.getUser_location() + " " + e.getDepartment());
    }

    /**
     * Keeps the first space-separated token of each row, the entry id; a row starting "3 " yields
     * "3".
     */
    static List<String> ids(List<String> rows) {
        return rows.stream().map(r -> r.split(" ")[0]).toList();
    }

    /**
     * The start is the first of the month and the end its last day; "2024-02" gives 2024-02-01 to
     * 2024-02-29, as 2024 is a leap year.
     */
    static void dates(String start, String end, String month) throws Exception {
        LocalDate first = LocalDate.parse(month + "-01");
        run(() -> {
            ((DatePicker) find("#" + start)).setValue(first);
            ((DatePicker) find("#" + end)).setValue(first.plusMonths(1).minusDays(1));
        });
    }

    @Test
    void listsEntriesByDatesNameNumberLocationDepartmentAndDevice() throws Exception {
        // All four March entries show newest first, ids 4 down to 1; entry 5 from February falls
        // outside the range.
        assertEquals(List.of("4 Ivan Petrov Main gate Head office IT", "3 Georgi Dimitrov Store door Warehouse Stock",
                "2 Maria Ivanova Main gate Head office Sales", "1 Ivan Petrov Main gate Head office IT"),
                search("2024-03", "", "", null, null, ""));
        assertEquals(List.of("5"), ids(search("2024-02", "", "", null, null, "")));
        // Lowercase "maria" still finds user 102, so the name filter ignores case.
        assertEquals(List.of("2"), ids(search("2024-03", "maria", "", null, null, "")));
        assertEquals(List.of("3"), ids(search("2024-03", "", "201", null, null, "")));
        // Location and department together keep only user 101's two March entries.
        assertEquals(List.of("4", "1"), ids(search("2024-03", "", "", "Head office", "IT", "")));
        // The partial device name "Store" is enough to match Store door.
        assertEquals(List.of("3"), ids(search("2024-03", "", "", null, null, "Store")));

        // with no start date, every entry is listed
        search("2024-03", "", "", null, null, "");
        // The end picker still holds 31 March from the search above, and the February entry 5
        // comes last as the oldest.
        run(() -> ((DatePicker) find("#entries_start_dp")).setValue(null));
        press("evt_search");
        assertEquals(List.of("4", "3", "2", "1", "5"), shown("tableOfEntries", TEntry::getId));
    }

    @Test
    void exportsTheListedEntriesToExcel() throws Exception {
        // Only the Head office entries 4, 2 and 1 are listed and so exported; user 201's entry is
        // at the warehouse.
        search("2024-03", "", "", "Head office", null, "");
        // Fired through later so the test can go on to answer the file dialog the button opens.
        later(() -> ((Button) find("#evt_export")).fire());
        // The name is given without an extension, yet the file read below is entries.xls.
        fileDialog("Save Excel File", dir.resolve("entries").toString());
        assertEquals(LangTranslator.translate("File_saved"), dialog());
        List<String> rows = new ArrayList<>();
        try (InputStream in = Files.newInputStream(dir.resolve("entries.xls"))) {
            // Column 0 is the user number, 1 the name, 2 the time as dd-MM-yyyy HH:mm and 4 the
            // device; column 3 is not checked.
            for (Row r : new HSSFWorkbook(in).getSheet("Entries")) {
                rows.add((int) r.getCell(0).getNumericCellValue() + " " + r.getCell(1).getStringCellValue() + " "
                        + r.getCell(2).getStringCellValue() + " " + r.getCell(4).getStringCellValue());
            }
        }
        // Iterating every row yields exactly these three, so the sheet holds no header row.
        assertEquals(List.of("101 Ivan Petrov 04-03-2024 17:00 Main gate", "102 Maria Ivanova 04-03-2024 08:15 Main gate",
                "101 Ivan Petrov 04-03-2024 08:00 Main gate"), rows);
    }

    @Test
    void correctsCopiesAndDeletesTheSelectedEntryAndListsTheChanges() throws Exception {
        search("2024-03", "", "", null, null, "");
        type("set_time_txt", "04-03-2024 08:05");
        press("change_hour_btn");
        assertEquals("0\n", rows("SELECT count(*) FROM old_entries"), "nothing selected, nothing changed");

        // Selecting user 102's entry 2 loads its time into the time field.
        select("tableOfEntries", (TEntry e) -> e.getUser_name(), "Maria");
        assertEquals("04-03-2024 08:15", text("set_time_txt"));
        // Copy fills the user number field from the selected entry.
        run(() -> item("tableOfEntries", "toe_copy").fire());
        assertEquals("102", text("e_user_number"));
        // Moves entry 2 from 08:15 to 08:05; the row is updated in place with genuine false and
        // the old time goes to old_entries.
        type("set_time_txt", "04-03-2024 08:05");
        press("change_hour_btn");
        select("tableOfEntries", (TEntry e) -> e.getUser_name(), "Georgi");
        // Deleting entry 3 removes it from entries and logs it with original_id 3.
        press("del_entry_btn");

        assertEquals("1|2024-03-04 08:00:00|t\n2|2024-03-04 08:05:00|f\n4|2024-03-04 17:00:00|t\n5|2024-02-20 08:00:00|t\n",
                rows("SELECT id, time, genuine FROM entries ORDER BY id"));
        // Each logged row keeps the time before the change and the event with a marker that
        // differs for a correction and a deletion. It also holds the location, the user's
        // department, the administrator and the id it came from.
        assertEquals("2024-03-04 08:15:00|enter ->время|102|1|Sales|Administrator|2\n"
                + "2024-03-04 09:00:00|enter ->изтрит|201|2|Stock|Administrator|3\n",
                rows(OLD));

        tab("tab_chanes");
        // The deletion of entry 3 lists before the correction of entry 2.
        assertEquals(List.of("201 enter ->изтрит 3", "102 enter ->время 2"), changes("2024-03", ""));
        // The filter keeps only the change for user 102.
        assertEquals(List.of("102 enter ->время 2"), changes("2024-03", "Maria"));
        // Both logged rows carry March times, so February shows nothing.
        assertEquals(List.of(), changes("2024-02", ""));
    }

    /**
     * Same month-and-filter pattern as search, with rows read as "user event original_id".
     */
    static List<String> changes(String month, String filter) throws Exception {
        dates("changes_start_dp", "changes_end_dp", month);
        type("changes_filter", filter);
        press("ch_apply");
        return shown("tableOfChanges", (LogChange c) -> c.getUser_id() + " " + c.getEvent() + " " + c.getOriginal_id());
    }

    @Test
    void insertsManualEntriesAndTellsTheTerminalOfTodaysOnes() throws Exception {
        // Number 999 is rejected with a dialog and the count stays at the five seeded rows.
        manual("999", false);
        assertEquals(LangTranslator.translate("Invalid_userid"), dialog());
        assertEquals("5\n", rows("SELECT count(*) FROM entries"));

        manual("101", false);
        // An enter for today puts 101 on the gate's antipass list; await polls the gate's state
        // until the list is non-empty.
        assertEquals("[101]", gate.await(s -> !((List<?>) s.get("antipass")).isEmpty()).get("antipass").toString());
        manual("101", true);
        // An exit for the same user empties the list again.
        assertEquals("[]", gate.await(s -> ((List<?>) s.get("antipass")).isEmpty()).get("antipass").toString());

        // Manual rows take today's date, the typed 10:30 and the device's location 1.
        String at = LocalDate.now() + " 10:30:00|1|";
        // Ids above 5 are exactly the two manual inserts, both with slot 0 and genuine f.
        assertEquals(at + "enter|101|0|f\n" + at + "exit|101|0|f\n", rows("SELECT time, location, event, user_id, slot, "
                + "genuine FROM entries WHERE id > 5 AND device_mac = '" + gate.mac + "' ORDER BY id"));
        // Each manual insert is also logged with its own marker, the user's IT department and
        // original_id 0.
        assertEquals("enter ->ръчно|IT|0\nexit ->ръчно|IT|0\n", rows("SELECT event, department, original_id FROM old_entries"));
    }

    /** Fills the new-entry fields for today at the main gate and presses Save. */
    static void manual(String number, boolean exit) throws Exception {
        // Choosing Main gate makes that gate the terminal whose antipass list the saved entry
        // updates.
        choose("entry_devices_cb", "Main gate");
        run(() -> ((DatePicker) find("#entries_date_dp")).setValue(LocalDate.now()));
        type("e_user_number", number);
        type("e_time", "10:30");
        press(exit ? "e_exit_rb" : "e_enter_rb");
        press("insert_entry_btn");
    }
}
