/*
 * Drives the login view, the main window and the settings editor through the UiTest helpers. The
 * database is reset once for the class. Each test then starts the program afresh, through login or
 * openEditor, so the tests share only the database and the settings file. The editor tests copy
 * encfg.ini's bytes before touching it, so they can put the file back or compare against it.
 */
package com.soltera.app.desktop;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Parent;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.MenuBar;
import javafx.scene.control.TextArea;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Start: login window, main window with the broker lamp, and the settings editor. */
class StartTest extends UiTest {

    /**
     * A relative path resolves against the working folder, so this is the same file that
     * UiTest.loginWithSettings rewrites.
     */
    static final Path SETTINGS = Path.of("encfg.ini");

    @BeforeAll
    static void data() throws Exception {
        // resetDatabase puts back the first-login rows, and the admin/admin logins below depend on
        // them.
        resetDatabase();
    }

    @Test
    void seededAdministratorOpensMainWindowConnected() throws Exception {
        // login returns the new program's controller, which is non-null only if the main view
        // opened.
        assertNotNull(login("admin", "admin"));
        MenuBar menus = find("#upMenu");
        // The whole list is compared in order, so a tab that is added, hidden or moved fails here.
        assertEquals(List.of("event_tab", "online_tab", "export_tab", "enroll_tab", "devices_tab", "asign_tab",
                "indevices_tab", "admins_tab", "groups_tab", "tab_chanes"), tabs());
        // Hidden menus are filtered out first, so only the menus the administrator sees are
        // compared.
        assertEquals(List.of("h_guests", "m_employees", "m_locations", "m_exports", "m_setings", "m_connection",
                "m_help"), fx(() -> menus.getMenus().stream().filter(m -> m.isVisible()).map(m -> m.getId())
                        .collect(Collectors.toList())));
        assertEquals(Color.GREEN, ((Circle) find("#circle")).getFill());
        // A green lamp together with isConnected shows that the broker connection was made during
        // login.
        assertTrue(FXMLTehnopolisController.getMqtt().isConnected());
    }

    @Test
    void wrongPasswordWarnsAndEmptiesBothFields() throws Exception {
        // login starts a fresh FPManagement, so a null controller means the main view never
        // opened.
        assertNull(login("admin", "wrong"));
        assertEquals(LangTranslator.translate("Wrong_username_password"), dialog());
        assertEquals("", text("email_tf"));
        assertEquals("", text("password_tf"));
    }

    @Test
    void editorReadsAndSavesTheSettingsForTheNextStart() throws Exception {
        // Raw bytes are kept so the finally block can restore the file exactly.
        byte[] original = Files.readAllBytes(SETTINGS);
        // nanoTime makes the name differ on each run, so a value left by an earlier save cannot
        // pass, and the Cyrillic text checks that non-ASCII survives the round trip.
        String company = "Фирма " + System.nanoTime();
        try {
            Parent editor = openEditor(Globals.MAIL);
            TextArea text = find(editor, "#txt_field");
            press(editor, "Read");
            assertTrue(text.getText().contains("\nDB_LOCATION=//"), text.getText());
            run(() -> {
                // (?m) makes ^ and $ match at every line, so only the COMPANY line changes, and
                // NOTE becomes the new last line.
                text.setText(text.getText().replaceAll("(?m)^COMPANY=.*$", "COMPANY=" + company) + "\nNOTE=Офис София");
                button(editor, "Save").fire();
            });
            assertEquals("File saved!", dialog());
            // read again, the text is as it was typed
            press(editor, "Read");
            assertTrue(text.getText().endsWith("\nNOTE=Офис София"), text.getText());
            // A fresh start reads the saved file again, so both Globals.COMPANY and the stage
            // title must carry the new name.
            startProgram();
            assertEquals(company, Globals.COMPANY);
            assertEquals(company, fx(stage::getTitle));
        } finally {
            Files.write(SETTINGS, original);
            // Globals.init reloads the restored settings for the tests that follow.
            Globals.init();
        }
    }

    @Test
    void editorRefusesASecretOfOtherLength() throws Exception {
        byte[] original = Files.readAllBytes(SETTINGS);
        Parent editor = openEditor("short");
        press(editor, "Read");
        assertEquals("Too short secret!", dialog());
        press(editor, "Save");
        assertEquals("Too short secret!", dialog());
        // Globals.MAIL plus one character is one too long, so the message switches from short to
        // long.
        type(editor, "pass", Globals.MAIL + "x");
        press(editor, "Read");
        assertEquals("Too long secret!", dialog());
        assertEquals("", ((TextArea) find(editor, "#txt_field")).getText());
        // The file still equals the copy taken first, so the refused Save wrote nothing.
        assertArrayEquals(original, Files.readAllBytes(SETTINGS));
    }

    /** Opens the editor through the login view's configuration link and types the secret. */
    static Parent openEditor(String secret) throws Exception {
        startProgram();
        // The configuration link is the first node with the hyperlink style class in the login
        // view.
        run(() -> ((Hyperlink) find(".hyperlink")).fire());
        Parent editor = window("Edit configuration file");
        type(editor, "pass", secret);
        return editor;
    }
}
