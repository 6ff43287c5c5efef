/*
 * Calls Globals.init, reads shift work plans from a spreadsheet with ImportShifts.readdata, then
 * saves them with DBUtils.saveWorkPlan for a fixed month and year.
 */
package com.soltera.app.tests;

import com.soltera.app.desktop.DBUtils;
import com.soltera.app.desktop.Globals;
import com.soltera.app.desktop.ImportShifts;
import com.soltera.app.desktop.UserWorkPlan;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;

public class KamaxTest {
    
    
    public static void main(String[] args) throws ClassNotFoundException, SQLException, IOException, FileNotFoundException, InvalidFormatException {

        Globals.init();
        String year = "2021";
        int mnt = 2;
        // The first command-line argument, if given, replaces the built-in spreadsheet path.
        String imputFile = args.length > 0 ? args[0] : "C:\\Users\\user\\Desktop\\Client_Смени.xls";
        List<UserWorkPlan> importedList = ImportShifts.readdata(imputFile);

        // The month is passed as an int and the year as a string.
        DBUtils.saveWorkPlan(importedList, mnt, year);
     
    }
}
