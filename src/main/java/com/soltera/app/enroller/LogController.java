/*
 * Appends each exception's stack trace, after a timestamp from Utilities.getDateTime, to a named
 * log file in the working directory, through one lazily created shared instance.
 */
package com.soltera.app.enroller;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;

public class LogController {

    private static LogController logControllerInstance = null;
    private static final String LOG_FILE_LOCATION = "./";
    private static final String LOG_FILE_EXTENSION = ".log";

    private LogController() {}

    /**
     * Synchronized so that two threads making the first call at the same time cannot create two
     * instances.
     */
    public static synchronized LogController getInstance() {
        if(logControllerInstance == null)
            logControllerInstance = new LogController();
        return logControllerInstance;
    }

    public void log(String logName, Exception exception) {
        // Opens <logName>.log in append mode, so earlier entries are kept; try-with-resources
        // closes the writer, which flushes the entry to disk.
        try (var bufferedWriter = new BufferedWriter(new FileWriter(LOG_FILE_LOCATION + logName + LOG_FILE_EXTENSION, true))) {
            bufferedWriter.append(Utilities.getDateTime() + "\n" + convertExceptionStackTraceToString(exception) + "\n\n");
        }
        catch (IOException ioException) {
            // A failed write is printed on standard error instead of being thrown to the caller.
            System.err.println(convertExceptionStackTraceToString(ioException));
        }
    }

    private String convertExceptionStackTraceToString(Exception exception) {
        var byteArrayOutputStream = new ByteArrayOutputStream();
        var printStream = new PrintStream(byteArrayOutputStream);

        exception.printStackTrace(printStream);
        // Closing flushes the PrintStream into the buffer before its bytes are read.
        printStream.close();

        return byteArrayOutputStream.toString();
    }
}
