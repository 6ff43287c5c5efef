package com.soltera.app.enroller;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The command-line enroller finds the AFM31 sensor (the stand-in) and prints the template it reads. */
class EnrollerTest {

    @Test
    @Timeout(60)
    void printsTheTemplateReadFromTheSensor() throws Exception {
        File root = new File(System.getProperty("basedir", "."));
        Process sensor = new ProcessBuilder("/usr/bin/python3", "stubs/sensor.py", "AFM31")
                .directory(root).redirectError(Redirect.DISCARD).start();
        String out;
        try {
            new BufferedReader(new InputStreamReader(sensor.getInputStream())).readLine();   // the link is made
            // run from the command line, in a JVM of its own
            Process enroller = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "-cp", System.getProperty("java.class.path"), Enroller.class.getName())
                    .directory(root).redirectErrorStream(true).start();
            out = new String(enroller.getInputStream().readAllBytes());
        } finally {
            sensor.destroy();
            sensor.waitFor();
        }
        assertTrue(out.matches("(?s).*\nGenerated template [0-9a-f]{996}\r?\n.*"), out);
    }
}
