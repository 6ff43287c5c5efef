/*
 * Entry point that only names a translations workbook path and never uses it.
 */
package com.soltera.app.tools;

public class TranslatorFromExcel {

    public static void main(String[] param) {

        String inFile = "resources/translations.xls";
    }
}
