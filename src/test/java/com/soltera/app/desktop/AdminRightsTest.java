/*
 * Checks administrators, rights groups and the password tab through the main window, comparing
 * what the tables show with what the admin tables hold. Before each test the database is reset and
 * seeded with the inherited STAFF data. The tests then log in and drive fields, buttons and check
 * boxes through the inherited helpers. BOXES and RIGHTS pair each check box with an admins_group
 * column in the same order, so a row of RIGHTS values lines up with a tick pattern. The last test
 * turns TECHNO on to reach the password tab.
 */
package com.soltera.app.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;
import java.util.stream.Stream;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DatePicker;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Administrators, their locations and rights groups, and what a group's rights leave of the main
 * window; the password tab shown when TECHNO is set.
 */
class AdminRightsTest extends MainWindowTest {

    /** The group check boxes, in the order of the admins_group columns RIGHTS lists. */
    static final List<String> BOXES = List.of("p_view_entries", "p_insert_pin", "p_enroll_Users", "p_system", "p_debug",
            "p_staff", "p_correct_entries", "p_export", "p_manage_admins", "p_manage_access", "p_check_hours");
    /**
     * These are the eleven admins_group columns, one per BOXES entry and in the same order. The
     * SELECTs and the INSERT below use this list as their column list.
     */
    static final String RIGHTS = "view_entries, edit_pin, enroll_fp, edit_system, view_debug, view_staff, make_changes, "
            + "make_exports, manage_admins, manage_access, view_hours";

    @BeforeEach
    void staff() throws Exception {
        // The reset runs before every test because tests add groups and admins and change the
        // admin password.
        resetDatabase();
        sql(STAFF);
    }

    /** Ticks exactly the given rights' boxes. */
    static void tick(String... boxes) throws Exception {
        // Every one of the eleven boxes is set, and those not named are cleared, so no tick from
        // earlier leaks in. tick() with no arguments clears them all.
        run(() -> BOXES.forEach(b -> ((CheckBox) find("#" + b)).setSelected(List.of(boxes).contains(b))));
    }

    @Test
    void rightsGroupsAreCreatedChangedAndDeleted() throws Exception {
        login("admin", "admin");
        tab("groups_tab");
        // Pressing Change with no group chosen only shows a dialog.
        press("ag_change");
        assertEquals(LangTranslator.translate("No_group_selected"), dialog());

        type("group_name", "Clerks");
        tick("p_view_entries", "p_export", "p_check_hours");
        press("ag_new_group");
        // The new group gets id 2, because the seeded Administrators group holds id 1. Its ticks
        // map to the 1st, 8th and 11th columns.
        assertEquals("Clerks|t|f|f|f|f|f|f|t|f|f|t\n", rows("SELECT name, " + RIGHTS + " FROM admins_group WHERE id = 2"));

        // All boxes are cleared first, so the check below proves that selecting the group loads
        // its rights.
        tick();
        select("groups_table", AdminGroup::getName, "Clerks");
        assertEquals(List.of(true, false, false, false, false, false, false, true, false, false, true),
                fx(() -> BOXES.stream().map(b -> ((CheckBox) find("#" + b)).isSelected()).toList()));
        type("group_name", "Clerks 2");
        tick("p_view_entries", "p_insert_pin", "p_staff", "p_correct_entries", "p_check_hours");
        press("ag_change");
        // Boxes 1, 2, 6, 7 and 11 were ticked, which gives t|t|f|f|f|t|t|f|f|f|t.
        assertEquals("Clerks 2|t|t|f|f|f|t|t|f|f|f|t\n", rows("SELECT name, " + RIGHTS + " FROM admins_group WHERE id = 2"));

        select("groups_table", AdminGroup::getName, "Clerks 2");
        press("ag_delete");
        assertEquals("Administrators\n", rows("SELECT name FROM admins_group"));
        assertEquals(List.of("Administrators"), shown("groups_table", AdminGroup::getName));
    }

    @Test
    void administratorsAreAddedChangedAndDeletedWithTheirLocations() throws Exception {
        login("admin", "admin");
        tab("admins_tab");
        press("adm_change");
        assertEquals(LangTranslator.translate("No_administrator_selected"), dialog());

        type("administrator_name_txt", "Clerk One");
        type("administrator_nikname_txt", "clerk");
        type("administrator_pass_txt", "pw1");
        type("administrator_mail_txt", "clerk@corp.test");
        choose("admin_group", "Administrators");
        press("add_new_admin_btn");
        // password <> 'pw1' shows the password is not stored as typed. crypt('pw1', password) =
        // password shows it is stored as a crypt hash of pw1. group_id 1 is Administrators.
        String clerk = "SELECT name, nikname, password <> 'pw1', password = crypt('pw1', password), email, group_id "
                + "FROM administrators WHERE nikname = 'clerk'";
        assertEquals("Clerk One|clerk|t|t|clerk@corp.test|1\n", rows(clerk));

        // Selecting the administrator fills the form, including the group choice box.
        select("tableOfAdministrators", Administrator::getUser, "clerk");
        assertEquals("Clerk One clerk@corp.test Administrators", text("administrator_name_txt") + " "
                + text("administrator_mail_txt") + " " + fx(() -> ((ChoiceBox<?>) find("#admin_group")).getValue()));
        type("administrator_name_txt", "Clerk Uno");
        press("adm_change");
        assertEquals("Clerk Uno|clerk|t|t|clerk@corp.test|1\n", rows(clerk), "an empty password field keeps the password");

        // The administrator is selected again before the location buttons, which act on the chosen
        // administrator.
        select("tableOfAdministrators", Administrator::getUser, "clerk");
        // with no location chosen, Add and Delete only say so
        press("adm_add_location");
        assertEquals(LangTranslator.translate("No_location_selected"), dialog());
        press("adm_delete_location");
        assertEquals(LangTranslator.translate("No_location_selected"), dialog());
        // Neither refused press wrote a location row.
        assertEquals("", rows("SELECT * FROM admin_locations"));
        choose("admins_locations", "Warehouse");
        press("adm_add_location");
        choose("admins_locations", "Head office");
        press("adm_add_location");
        assertEquals(List.of("Head office", "Warehouse"), shown("admin_locations_tbl", TLocation::getName).stream().sorted().toList());
        select("admin_locations_tbl", TLocation::getName, "Warehouse");
        press("adm_delete_location");
        // The remaining row pairs administrator 2, the new clerk, with location 1, the Head office
        // kept after Warehouse was deleted.
        assertEquals("2|1\n", rows("SELECT admin_id, location_id FROM admin_locations"));

        press("delete_admin_btn");
        assertEquals("admin\n", rows("SELECT nikname FROM administrators"));
        // Deleting the administrator also removed its remaining location link.
        assertEquals("", rows("SELECT * FROM admin_locations"));
        assertEquals(List.of("admin"), shown("tableOfAdministrators", Administrator::getUser));
    }

    @Test
    void aNewAdministratorSeesOnlyWhatItsGroupAndLocationsAllow() throws Exception {
        // This seeds group 2 with only view_entries and view_hours, and an administrator in it
        // limited to location 2. It also adds one entry at location 1 and one at location 2.
        sql("INSERT INTO admins_group (name, " + RIGHTS + ") VALUES ('Clerks', true, false, false, false, false, false, "
                + "false, false, false, false, true);"
                + "INSERT INTO administrators (name, nikname, password, email, group_id) "
                + "VALUES ('Clerk One', 'clerk', crypt('pw1', gen_salt('bf')), 'clerk@corp.test', 2);"
                + "INSERT INTO admin_locations (admin_id, location_id) VALUES (2, 2);"
                + "INSERT INTO entries (time, location, event, user_id) VALUES "
                + "('2024-03-04 08:00', '1', 'enter', 101), ('2024-03-04 09:00', '2', 'enter', 201)");
        login("admin", "admin");
        // The full administrator sees all ten tabs. This is the baseline that the clerk's view is
        // compared with.
        assertEquals(List.of("event_tab", "online_tab", "export_tab", "enroll_tab", "devices_tab", "asign_tab",
                "indevices_tab", "admins_tab", "groups_tab", "tab_chanes"), tabs());

        login("clerk", "pw1");
        // The clerk's group leaves only two tabs, hides five menus and disables the four edit and
        // export buttons.
        assertEquals(List.of("event_tab", "export_tab"), tabs());
        assertEquals("[false, false, false, false, false]", fx(() -> Stream.of("m_setings", "m_locations", "m_exports",
                "m_debug", "m_clocks").map(m -> menu(m).isVisible()).toList()).toString());
        assertEquals("[true, true, true, true]", fx(() -> Stream.of("change_hour_btn", "del_entry_btn", "insert_entry_btn",
                "export_btn").map(b -> find("#" + b).isDisabled()).toList()).toString());
        // The search starts before both entries' date, so only location filtering can drop one.
        // The single result is the location-2 entry.
        run(() -> ((DatePicker) find("#entries_start_dp")).setValue(LocalDate.of(2024, 3, 1)));
        press("evt_search");
        assertEquals(List.of("Georgi Dimitrov"), shown("tableOfEntries", TEntry::getUser_name));
    }

    @Test
    void passwordTabChangesThePasswordWhenTechnoIsSet() throws Exception {
        // TECHNO set in the working folder's settings is what makes the password tab appear.
        loginWithSettings("admin", "admin", "TECHNO=true");
        assertTrue(tabs().contains("password_tab"));
        tab("password_tab");
        type("pass1", "n3w");
        // The second field differs from the first only in letter case, and that is enough for the
        // save to be refused.
        type("pass2", "n3W");
        press("pass_save");
        assertEquals(LangTranslator.translate("Password_doesnot_match"), dialog());
        // The inherited PASSWORDS query reads t|f before the change and f|t after, so its two
        // flags swap when the new password is stored.
        assertEquals("t|f\n", rows(PASSWORDS));

        type("pass2", "n3w");
        press("pass_save");
        assertEquals(LangTranslator.translate("Password_changed"), dialog());
        assertEquals("f|t\n", rows(PASSWORDS));
        // Logging in with the new password succeeds.
        assertNotNull(login("admin", "n3w"));
    }
}
