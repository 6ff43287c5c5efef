/*
 * Reads a whole .xls stream into an in-memory HSSFWorkbook; the constructor throws if the stream
 * is not a readable workbook.
 */
package com.soltera.app.desktop;

import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Opens .xls workbooks for the reports.
 */
public class ExcelUtils {

    public static HSSFWorkbook constructWorkbook(InputStream inputStream) throws IOException {
        return new HSSFWorkbook(inputStream);
    }
}
