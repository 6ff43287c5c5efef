package com.soltera.app.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;

import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Enrolment through a USB sensor on the enrol tab: Search finds the sensor stand-in, Scan stores
 * its template for the selected employee and finger. The program tells the sensor type itself
 * (Search sets Globals.SENSOR), so each test only plugs in the stand-in of its type.
 */
class UsbEnrolmentTest extends UiTest {

    static final String FINGERS = "SELECT finger FROM templates WHERE \"user\" = 4711 ORDER BY finger";

    Process sensor;

    @BeforeAll
    static void usbEnrolmentOn() throws Exception {
        resetDatabase();
        sql("INSERT INTO t_users (sap, name, loc_number, loc_name, sub_loc_name, status) "
                + "VALUES (4711, 'Ivan Petrov', 1, 'Office', 'IT', 3)");
        loginWithSettings("admin", "admin", "USB_ENROLL=true");
        tab("enroll_tab");
        type("enroll_filter_txt", "4711");
        press("en_refresh");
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
        assertEquals("1\n2\n", rows(FINGERS));
    }

    void enrolTwoFingersThenRefuseOne(String kind) throws Exception {
        closeOtherWindows();
        sql("DELETE FROM templates");
        sensor = new ProcessBuilder("/usr/bin/python3", "stubs/sensor.py", kind)
                .directory(new File(System.getProperty("basedir", "."))).redirectError(Redirect.DISCARD).start();
        new BufferedReader(new InputStreamReader(sensor.getInputStream())).readLine();   // the link is made

        // a second press must find the sensor again
        press("search_enroll_btn");
        press("search_enroll_btn");
        assertFalse(fx(() -> find("#enroll_btn_local").isDisabled()));

        scan(1);
        assertEquals(LangTranslator.translate("Template_saved"), dialog());
        scan(2);
        assertEquals(LangTranslator.translate("Template_saved"), dialog());
        scan(1);
        assertEquals(LangTranslator.translate("Fingerprint_enrolled"), dialog());

        assertEquals("1\n2\n", rows(FINGERS));
        String[] templates = rows("SELECT template FROM templates WHERE \"user\" = 4711 ORDER BY finger").split("\n");
        assertEquals(996, templates[0].length());
        assertEquals(996, templates[1].length());
        assertNotEquals(templates[0], templates[1]);
    }

    /** Selects the employee and the finger and presses Scan. */
    static void scan(int finger) throws Exception {
        run(() -> {
            ((TableView<?>) find("#users_select_table")).getSelectionModel().select(0);
            ((RadioButton) find("#finger" + finger)).setSelected(true);
            ((Button) find("#enroll_btn_local")).fire();
        });
    }
}
