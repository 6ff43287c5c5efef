package com.soltera.app.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The settings file: what the editor encrypts is what the program decrypts. */
class SettingsFileTest {

    @Test
    void writtenSettingsAreReadBack(@TempDir Path dir) {
        File file = dir.resolve("encfg.ini").toFile();
        String text = "DB_USER=fp\nCOMPANY=Acme Ltd\nMQTT_SECURE_PORT=8883\n";
        Crypto.writeEncriptedFile(Globals.MAIL, text.getBytes(StandardCharsets.UTF_8), file);
        assertEquals(text, new String(ConfigLoader.readDecripted(Globals.MAIL, file), StandardCharsets.UTF_8));
    }
}
