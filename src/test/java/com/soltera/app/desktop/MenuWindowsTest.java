/*
 * Drives the Connections and Help menu windows of the logged-in main window against a database
 * seeded once with three log rows. The password test changes admin's stored password from "admin"
 * to "n3w" and checks both states with the shared PASSWORDS query. The log test narrows rows by
 * start date and filter through search, which fills the window's controls in one UI step and then
 * reads the table's items back as "topic message" strings.
 */
package com.soltera.app.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.List;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The windows of the Connections and Help menus: change password, system log, version. */
class MenuWindowsTest extends MainWindowTest {

    @BeforeAll
    static void admin() throws Exception {
        resetDatabase();
        // The rows sit one hour, zero and 40 days before now, so a start date of yesterday takes
        // the first two and one 60 days back takes all three.
        sql("INSERT INTO log (time, topic, message, room) VALUES (now() - interval '1 hour', 'alive', 'e0e0e0e0e001/access/10.0.0.5', ''),"
                + "(now(), 'staff', 'e0e0e0e0e001/101,102', ''), (now() - interval '40 days', 'alive', 'e0e0e0e0e002/inside/10.0.0.6', '')");
        login("admin", "admin");
    }

    @Test
    void changePasswordWindowWantsTheOldPassword() throws Exception {
        Parent window = open("m_change_pass", "Change_password");
        type(window, "old_pass", "wrong");
        type(window, "new_pass1", "n3w");
        type(window, "new_pass2", "n3w");
        run(() -> ((Button) find(window, "#save_btn")).fire());
        // A wrong old password brings the message and leaves the stored password as it was: "t|f"
        // means it still matches "admin" and not "n3w".
        assertEquals(LangTranslator.translate("Incorrect_old_password"), dialog());
        assertEquals("t|f\n", rows(PASSWORDS));

        type(window, "old_pass", "admin");
        run(() -> ((Button) find(window, "#save_btn")).fire());
        // With the right old password the same new-password fields are saved, and the two flags
        // flip to "f|t".
        assertEquals("f|t\n", rows(PASSWORDS));
        // closed as its window's close box does, so that the menu can open it again
        run(() -> {
            Stage s = (Stage) window.getScene().getWindow();
            s.fireEvent(new WindowEvent(s, WindowEvent.WINDOW_CLOSE_REQUEST));
            s.close();
        });
    }

    @Test
    void systemLogListsTheRowsOfADateRangeThatMatchTheFilter() throws Exception {
        Parent window = open("m_debug", "System_log");
        LocalDate yesterday = LocalDate.now().minusDays(1);
        // The two rows of the last day come newest first; the filter "access" keeps only the row
        // whose message holds that word.
        assertEquals(List.of("staff e0e0e0e0e001/101,102", "alive e0e0e0e0e001/access/10.0.0.5"), search(window, yesterday, ""));
        assertEquals(List.of("alive e0e0e0e0e001/access/10.0.0.5"), search(window, yesterday, "access"));
        assertEquals(3, search(window, yesterday.minusDays(60), "").size());
    }

    /** Sets the start date and the filter, presses Search and returns the rows as "topic message". */
    static List<String> search(Parent window, LocalDate from, String filter) throws Exception {
        run(() -> {
            ((DatePicker) find(window, "#events_start_dp")).setValue(from);
            ((TextField) find(window, "#events_filter")).setText(filter);
            ((Button) find(window, "#btn_aply")).fire();
        });
        return fx(() -> ((TableView<?>) find(window, "#tableOfEvents")).getItems().stream()
                .map(e -> ((LogEvent) e).getTopic() + " " + ((LogEvent) e).getMessage()).toList());
    }

    @Test
    void helpShowsTheVersion() throws Exception {
        run(() -> menu("m_version").fire());
        assertEquals(LangTranslator.translate("Version") + " 1.9.0", dialog());
    }
}
