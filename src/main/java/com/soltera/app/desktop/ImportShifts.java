/*
 * Reads a shift roster from the first sheet of an .xls workbook into one UserWorkPlan per employee
 * row. While rows are scanned, any row whose column 5 holds a time range with ":" is recorded in
 * the static shifts map, keyed by the shift number in column 4. Rows after the three header rows
 * supply work place, id, name and e-mail from fixed columns, plus a shift number for each day
 * column. After the scan, rows without an id are dropped and each day's shift number is replaced
 * by the hours found for it.
 */
package com.soltera.app.desktop;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

public class ImportShifts {
    
    /**
     * Maps shift number to hours; checkShifts fills it and conv reads it. It is static and never
     * cleared, so entries from an earlier import remain for later calls.
     */
    static HashMap<String, String> shifts = new HashMap<>();
    
    /**
     * Only the binary .xls format is read, through HSSFWorkbook.
     */
    public static List<UserWorkPlan> readdata(String imputFile) throws FileNotFoundException, IOException, InvalidFormatException {
        FileInputStream in = new FileInputStream(imputFile);      
        HSSFWorkbook workbook = new HSSFWorkbook(in);
        
        ArrayList<UserWorkPlan> arr = new ArrayList<>();
        
        HSSFSheet sheet = workbook.getSheetAt(0);

        Iterator<Row> rowIterator = sheet.iterator();
        
        int rowIndex = 0;
        
        while(rowIterator.hasNext())  {
            rowIndex++;
            
            UserWorkPlan user_data = new UserWorkPlan();
            
            Row nextRow = rowIterator.next();
            
            // Runs before the header check, so shift definitions are picked up from header rows as
            // well as data rows.
            checkShifts(nextRow);
            Iterator<Cell> cellIterator = nextRow.cellIterator();
            
            // the first three rows are headers
            if (rowIndex <= 3) {
                continue;
            }            
                
            
            while (cellIterator.hasNext()) {
                Cell nextCell = cellIterator.next();
                
                // Columns 1, 2, 3 and 35 are fields and end with continue, so they never reach the
                // day-shift code below.
                switch (nextCell.getColumnIndex()) {
                    case 1:
                        switch (nextCell.getCellTypeEnum()) {
                            case BLANK:
                                break;
                            case STRING:
                                user_data.setWorkPlace(nextCell.getRichStringCellValue().toString());
                                break;                                            
                            default:
                                System.out.println("? " + nextCell.getCellTypeEnum());
                        }
                        continue;
                    case 2:
                        switch (nextCell.getCellTypeEnum()) {
                            case BLANK:
                                break;
                            case STRING:
                                user_data.setUserId(nextCell.getRichStringCellValue().toString());                               
                                break;
                            case NUMERIC:
                                // A numeric id is turned into text in the cell itself so its
                                // string value can be read.
                                nextCell.setCellType(Cell.CELL_TYPE_STRING);
                                user_data.setUserId(nextCell.getRichStringCellValue().toString());                                                              
                                break;
                            default:
                                System.out.println("? " + nextCell.getCellTypeEnum());
                        }
                        continue;
                    case 3:
                        switch (nextCell.getCellTypeEnum()) {
                            case BLANK:
                                break;
                            case STRING:
                                user_data.setName(""+nextCell.getRichStringCellValue());                                
                                break;                                            
                            default:
                                System.out.println("? " + nextCell.getCellTypeEnum());
                        }
                        continue;
                        
                    case 35:
                        switch (nextCell.getCellTypeEnum()) {
                            case BLANK:
                                break;
                            case STRING:
                                user_data.setEmail(""+nextCell.getRichStringCellValue());                                
                                break;                                            
                            default:
                                System.out.println("? " + nextCell.getCellTypeEnum());
                        }
                        continue;
                    default:                        
                }
                
                // Of the remaining columns, 4 to 36 except 35 are days; column 0 is dropped here.
                if (nextCell.getColumnIndex() < 3 || nextCell.getColumnIndex() > 36) { continue; }  
                
                switch (nextCell.getCellTypeEnum())
                {
                    // NUMERIC converts the cell to text and falls through to STRING.
                    case NUMERIC:
                        nextCell.setCellType(Cell.CELL_TYPE_STRING);
                    case STRING:
                        // The day key is the column minus three: column 4 is day "1" and column 10
                        // is day "7". Column 5 may already be text because checkShifts converted
                        // it.
                        user_data.getDayShift().put(""+(nextCell.getColumnIndex()-3), nextCell.getRichStringCellValue().toString());
                        break;
                    case BLANK:
                        break;
                    default:
                        System.out.println("? "+nextCell.getCellTypeEnum());
                    }
            }
                     
            arr.add(user_data);
            
            
        }
        
        // Rows with no id in column 2, such as blank rows, are dropped.
        List<UserWorkPlan> fin = arr.stream().filter(p -> p.userId != null).collect(Collectors.toList());        
        arr.clear();        
        
        fin.forEach((u) -> {
            // Conversion happens after the whole sheet is read, so shift definitions from any row
            // apply to every employee.
            u.setDayShift(convertShift(u.dayShift));
            System.out.println(u.getWorkPlace()+" "+u.getUserId()+" "+u.getName()+" "+u.dayShift);
        });
        
        System.out.println("Imported users:"+fin.size());
        return fin;
    }

    private static void checkShifts(Row nextRow) {
        // Rows with no column 5 are ignored.
        if (nextRow.getCell(5) == null) return;
        
        
        
        switch(nextRow.getCell(5).getCellTypeEnum()){
            case NUMERIC:
                // The cell is converted to text and falls through, so the ":" check also applies
                // to numeric cells.
                nextRow.getCell(5).setCellType(Cell.CELL_TYPE_STRING);
                
            case STRING:
                if (nextRow.getCell(5).getStringCellValue().contains(":")) {
                    String hours = nextRow.getCell(5).getStringCellValue();
                    // Column 4 is read as a number and truncated to an int, e.g. 2.0 gives the key
                    // "2".
                    String num = ""+(int)nextRow.getCell(4).getNumericCellValue();
                    shifts.put(num, hours);                    
                    System.out.println("Shift "+num+": "+hours);                        
                }
                break;
            default:
        }
        
    }
    
    private static HashMap<String, String> convertShift(HashMap<String, String> dayShift) {
        // Replaces each shift number with the hours read from the sheet
        
        HashMap<String, String> hm = new HashMap<>();
        
        // A new map is built; a shift number with no entry in shifts becomes null for that day.
        dayShift.forEach((d,v)->{
            hm.put(d, conv(v));
        });
        return hm;
    }
    
    private static String conv(String v) {
        return shifts.get(v);
    }
}
