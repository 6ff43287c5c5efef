package com.soltera.app.desktop;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Enrolment through a USB sensor on the enrol tab: Search finds the sensor stand-in, Scan stores
 * its template for the selected employee and finger. The program tells the sensor type itself
 * (Search sets Globals.SENSOR), so each test only plugs in the stand-in of its type.
 */
class UsbEnrolmentTest extends UiTest {

    static final Path SETTINGS = Path.of("encfg.ini");
    static byte[] savedSettings;
    Process sensor;

    @BeforeAll
    static void usbEnrolmentOn() throws Exception {
        // USB_ENROLL=true in the working folder's settings, as the settings editor writes it
        savedSettings = Files.readAllBytes(SETTINGS);
        String settings = new String(ConfigLoader.readDecripted(Globals.MAIL, SETTINGS.toFile()), UTF_8);
        Crypto.writeEncriptedFile(Globals.MAIL,
                settings.replace("USB_ENROLL=false", "USB_ENROLL=true").getBytes(UTF_8), SETTINGS.toFile());
        resetDatabase();
        sql("INSERT INTO t_users (sap, name, loc_number, loc_name, sub_loc_name, status) "
                + "VALUES (4711, 'Ivan Petrov', 1, 'Office', 'IT', 3)");
        login("admin", "admin");
        run(() -> {
            TabPane tabs = find("#tab_pane");
            tabs.getTabs().stream().filter(t -> "enroll_tab".equals(t.getId())).forEach(t -> tabs.getSelectionModel().select(t));
            ((TextField) find("#enroll_filter_txt")).setText("4711");
            ((Button) find("#en_refresh")).fire();
        });
    }

    @AfterAll
    static void restoreSettings() throws Exception {
        Files.write(SETTINGS, savedSettings);
    }

    @AfterEach
    void unplug() throws Exception {
        if (sensor.isAlive()) {
            sensor.destroy();
            sensor.waitFor();
        }
    }

    @Test
    void sm25EnrolsFingers() throws Exception {
        enrolTwoFingersThenRefuseOne("SM25");
    }

    @Test
    void afm31EnrolsFingersAndStoresNothingWhenUnplugged() throws Exception {
        enrolTwoFingersThenRefuseOne("AFM31");

        // the sensor is gone: the scan fails and must not give finger 3 the last template
        unplug();
        scan(3);
        for (int i = 0; i < 100 && fx(() -> find("#enroll_btn_local").isDisabled()); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(1000);   // what the scan hands to the FX thread once it ends
        settle();
        assertEquals(List.of(1, 2), fingers());
    }

    void enrolTwoFingersThenRefuseOne(String kind) throws Exception {
        closeOtherWindows();
        sql("DELETE FROM templates");
        sensor = new ProcessBuilder("/usr/bin/python3", "stubs/sensor.py", kind)
                .directory(new File(System.getProperty("basedir", "."))).redirectError(Redirect.DISCARD).start();
        new BufferedReader(new InputStreamReader(sensor.getInputStream())).readLine();   // the link is made

        // a second press must find the sensor again
        run(() -> ((Button) find("#search_enroll_btn")).fire());
        run(() -> ((Button) find("#search_enroll_btn")).fire());
        assertFalse(fx(() -> find("#enroll_btn_local").isDisabled()));

        scan(1);
        assertEquals(LangTranslator.translate("Template_saved"), dialog());
        scan(2);
        assertEquals(LangTranslator.translate("Template_saved"), dialog());
        scan(1);
        assertEquals(LangTranslator.translate("Fingerprint_enrolled"), dialog());

        assertEquals(List.of(1, 2), fingers());
        assertEquals(996, template(1).length());
        assertEquals(996, template(2).length());
        assertNotEquals(template(1), template(2));
    }

    /** Selects the employee and the finger and presses Scan. */
    static void scan(int finger) throws Exception {
        run(() -> {
            ((TableView<?>) find("#users_select_table")).getSelectionModel().select(0);
            ((RadioButton) find("#finger" + finger)).setSelected(true);
            ((Button) find("#enroll_btn_local")).fire();
        });
    }

    static List<Integer> fingers() throws Exception {
        List<Integer> fingers = new ArrayList<>();
        try (ResultSet rs = Globals.connection.createStatement()
                .executeQuery("SELECT finger FROM templates WHERE \"user\" = 4711 ORDER BY finger")) {
            while (rs.next()) {
                fingers.add(rs.getInt(1));
            }
        }
        return fingers;
    }

    static String template(int finger) throws Exception {
        try (PreparedStatement st = Globals.connection.prepareStatement(
                "SELECT template FROM templates WHERE \"user\" = 4711 AND finger = ?")) {
            st.setInt(1, finger);
            ResultSet rs = st.executeQuery();
            rs.next();
            return rs.getString(1);
        }
    }
}
