/*
 * After Globals.init, creates an empty .xls file whose name carries a random number from 0 to
 * 9999.
 */
package com.soltera.app.tests;

import com.soltera.app.desktop.Globals;

import java.io.File;
import java.io.IOException;
import java.util.Random;

public class TestExportComo {

    public static void main(String[] args) throws IOException {

        Globals.init();

        Random rand = new Random();
        int rand_int1 = rand.nextInt(10000);
        File exportfile = new File("C:\\Users\\user\\Desktop\\ex_como_" + rand_int1 + ".xls");
        // If a file of that name already exists, it is left untouched.
        exportfile.createNewFile();
    }
}
