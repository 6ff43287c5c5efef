package com.soltera.app.enroller;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.ProcessBuilder.Redirect;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The command-line enroller finds the AFM31 sensor (the stand-in) and prints the template it reads. */
class EnrollerTest {

    @Test
    @Timeout(60)
    void printsTheTemplateReadFromTheSensor() throws Exception {
        Process sensor = new ProcessBuilder("/usr/bin/python3", "stubs/sensor.py", "AFM31")
                .directory(new File(System.getProperty("basedir", "."))).redirectError(Redirect.DISCARD).start();
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            new BufferedReader(new InputStreamReader(sensor.getInputStream())).readLine();   // the link is made
            System.setOut(new PrintStream(out, true));
            Enroller.main(new String[0]);
        } finally {
            System.setOut(console);
            sensor.destroy();
            sensor.waitFor();
        }
        assertTrue(out.toString().matches("(?s).*\nGenerated template [0-9a-f]{996}\r?\n.*"), out.toString());
    }
}
