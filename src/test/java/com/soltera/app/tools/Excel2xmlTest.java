/*
 * Builds a small .xls workbook in a temporary folder, runs the Excel2xml tool there in a separate
 * JVM, and compares the CompactDictionary.xml it writes with the exact expected text. The expected
 * text shows that each sheet column from the second on becomes one lang element, that empty cells
 * yield no message, and that XML special characters are escaped.
 */
package com.soltera.app.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The translation tool: ./translations.xls in, ./CompactDictionary.xml out. */
class Excel2xmlTest {

    @Test
    void writesOneLangPerColumnInUtf8(@TempDir Path dir) throws Exception {
        // Row 0 holds the language names, row 1 their short codes, and later rows hold a key in
        // column 0 with its translations. Example: Română is empty for "Изход", so its lang
        // element keeps only the "Вход" message.
        String[][] cells = {{"", "English", "Română"}, {"", "en", "ro"},
                {"Вход", "Enter", "Intrare"}, {"Изход", "Exit", ""}, {"Запис & изход", "Save & \"exit\" <", ""}};
        HSSFWorkbook workbook = new HSSFWorkbook();
        Sheet sheet = workbook.createSheet();
        for (int r = 0; r < cells.length; r++) {
            Row row = sheet.createRow(r);
            for (int c = 0; c < cells[r].length; c++) {
                row.createCell(c).setCellValue(cells[r][c]);
            }
        }
        try (OutputStream out = Files.newOutputStream(dir.resolve("translations.xls"))) {
            workbook.write(out);
        }

        // main works in the working folder, so it runs in a JVM of its own there, under a locale
        // whose default charset is not UTF-8
        ProcessBuilder builder = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Excel2xml.class.getName())
                .directory(dir.toFile())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.INHERIT);
        // With the C locale the default charset is not UTF-8, so the Cyrillic keys and "ă" survive
        // only if the tool writes UTF-8 explicitly.
        builder.environment().put("LC_ALL", "C");
        Process tool = builder.start();
        // If the tool is still running after 60 seconds, exitValue throws
        // IllegalThreadStateException and the test fails.
        tool.waitFor(60, TimeUnit.SECONDS);
        assertEquals(0, tool.exitValue());

        // Files.readString decodes as UTF-8, and every space, tab and newline of the expected text
        // must match.
        assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\" ?> \n\t <data> \n\t"
                + "<lang language = \"English\" short = \"en\"> \n"
                + "\t\t<message old=\"Вход\" translate=\"Enter\" />\n"
                + "\t\t<message old=\"Изход\" translate=\"Exit\" />\n"
                + "\t\t<message old=\"Запис &amp; изход\" translate=\"Save &amp; &quot;exit&quot; &lt;\" />\n"
                + "</lang> \n"
                + "<lang language = \"Română\" short = \"ro\"> \n"
                + "\t\t<message old=\"Вход\" translate=\"Intrare\" />\n"
                + "</lang> \n"
                + "</data>", Files.readString(dir.resolve("CompactDictionary.xml")));
    }
}
