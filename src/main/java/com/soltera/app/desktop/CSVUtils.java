package com.soltera.app.desktop;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * Writes comma separated lines. A value holding a comma, a quote or a line break is quoted, with
 * inner quotes doubled; null is written as an empty value.
 */
public class CSVUtils {

    private static final char SEPARATOR = ',';

    public static void writeLine(Writer w, List<String> values) throws IOException {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String value : values) {
            if (!first) {
                sb.append(SEPARATOR);
            }
            first = false;
            if (value == null) {
                continue;
            }
            if (value.indexOf(SEPARATOR) >= 0 || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
                sb.append('"').append(value.replace("\"", "\"\"")).append('"');
            } else {
                sb.append(value);
            }
        }
        sb.append("\n");
        w.append(sb.toString());
    }
}
