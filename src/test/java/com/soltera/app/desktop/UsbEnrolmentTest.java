package com.soltera.app.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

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

    /** Changes to the Scan button and the scan windows' text made off the JavaFX thread. */
    static final List<String> offThread = new CopyOnWriteArrayList<>();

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
        run(() -> watch(find("#enroll_btn_local").disableProperty(), "Scan button"));
    }

    static void watch(ObservableValue<?> value, String name) {
        value.addListener((o, was, now) -> {
            if (!Platform.isFxApplicationThread()) {
                offThread.add(name + ": " + now);
            }
        });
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
    void afm31EnrolsManyFingersInARowAndStoresNothingWhenUnplugged() throws Exception {
        enrolTwoFingersThenRefuseOne("AFM31");

        // many scans in a row: each stores its template
        for (int i = 0; i < 20; i++) {
            sql("DELETE FROM templates WHERE finger > 2");
            scan(3 + i % 8);
            assertEquals(LangTranslator.translate("Template_saved"), dialog(), "scan " + i);
            assertEquals("1\n2\n" + (3 + i % 8) + "\n", rows(FINGERS));
        }
        sql("DELETE FROM templates WHERE finger > 2");

        // the sensor is gone: the scan fails and must not give finger 3 the last template
        unplug();
        scan(3);
        scanEnds();
        assertEquals("1\n2\n", rows(FINGERS));
        assertEquals(List.of(), offThread);
    }

    @Test
    void sm25StoresNothingWhenTheTemplateIsCutOff() throws Exception {
        // a bad line breaks the template's transfer off: in the sensor's answer, then in the template
        for (int cut : new int[] {10, 100}) {
            closeOtherWindows();
            sql("DELETE FROM templates");
            plug("SM25", "--cut", String.valueOf(cut));
            press("search_enroll_btn");
            scan(1);
            scanEnds();
            assertEquals("", rows(FINGERS), "cut after " + cut + " bytes");
            unplug();
        }
    }

    void enrolTwoFingersThenRefuseOne(String kind) throws Exception {
        closeOtherWindows();
        offThread.clear();
        sql("DELETE FROM templates");
        plug(kind);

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
        assertEquals(List.of(), offThread);
    }

    /** Starts the sensor stand-in with args and waits until its link is made. */
    void plug(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("/usr/bin/python3", "stubs/sensor.py"));
        command.addAll(List.of(args));
        sensor = new ProcessBuilder(command)
                .directory(new File(System.getProperty("basedir", "."))).redirectError(Redirect.DISCARD).start();
        new BufferedReader(new InputStreamReader(sensor.getInputStream())).readLine();
    }

    /** Waits until the scan has enabled the Scan button again and handed its result to the FX thread. */
    static void scanEnds() throws Exception {
        for (int i = 0; i < 200 && fx(() -> find("#enroll_btn_local").isDisabled()); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(1000);   // what the scan hands to the FX thread once it ends
        settle();
    }

    /** Selects the employee and the finger and presses Scan. */
    static void scan(int finger) throws Exception {
        // as a person would, wait until the last scan has enabled the button again
        for (int i = 0; i < 100 && fx(() -> find("#enroll_btn_local").isDisabled()); i++) {
            Thread.sleep(100);
        }
        run(() -> {
            ((TableView<?>) find("#users_select_table")).getSelectionModel().select(0);
            ((RadioButton) find("#finger" + finger)).setSelected(true);
            ((Button) find("#enroll_btn_local")).fire();
            Window.getWindows().stream().filter(w -> w.isShowing() && w instanceof Stage
                    && LangTranslator.translate("Scan").equals(((Stage) w).getTitle())).reduce((a, b) -> b)
                    .ifPresent(w -> watch(((Text) w.getScene().lookup("#info")).textProperty(), "scan window"));
        });
    }
}
