/*
 * Converts the first sheet of ./translations.xls into a UTF-8 XML dictionary written to
 * ./CompactDictionary.xml. Row 0 holds long language names and row 1 holds short names, from
 * column 1 on. Each later row holds a source text in column 0 and one translation per language in
 * the matching column. loadFile collects the names into the static lists, then appends to the
 * static xmlString one lang element per language, with a message for each translated row. Nothing
 * resets these static fields, so each run of loadFile adds to what earlier runs left.
 */
package com.soltera.app.tools;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import com.soltera.app.desktop.CellStyles;
import com.soltera.app.desktop.ExcelUtils;

public class Excel2xml {

	public static Path inputFile;  
	public static Path outputFile;
	public static ArrayList<String> longNames = new ArrayList<String>();  
	public static ArrayList<String> shortNames = new ArrayList<String>();
	private static int numLang = 0;
	/**
	 * Opening text of the document; loadFile appends the lang elements and the closing data tag to
	 * it.
	 */
	private static String xmlString = "<?xml version=\"1.0\" encoding=\"utf-8\" ?> \n\t <data> \n\t";  

	public static void main(String[] args) {
		outputFile =  FileSystems.getDefault().getPath("./compactDictionary.xml"); 
		loadFile();
	}
	private static void loadFile() {
		HSSFWorkbook workbook = null;
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(new File("./translations.xls"));
		} catch (FileNotFoundException ex) {
			Logger.getLogger(Excel2xml.class.getName()).log(Level.SEVERE, null, ex);
		}
		try {
			workbook = ExcelUtils.constructWorkbook(inputStream);
		} catch (IOException ex) {
			Logger.getLogger(Excel2xml.class.getName()).log(Level.SEVERE, null, ex);
		}
		CellStyles.getStyles(workbook);
		Sheet sheet = workbook.getSheetAt(0);                   
		Row row0 = sheet.getRow(0);                           //цикъл за пълнене на ArrayList-а с имената на езиците
		Row row1 = sheet.getRow(1); 
		Cell cell = row0.getCell(0);
		String stringCellValue = "-";
		int i = 1; 
		do {
			cell = row0.getCell(i);
			if (cell == null) break;
			stringCellValue = cell.getStringCellValue();
			if (stringCellValue.equals("")) break;
			System.out.println(stringCellValue);
			longNames.add(stringCellValue);
			i++;
			// Stops after column 200 even if more names follow.
			if (i > 200) break;
		} while (true);
		// numLang ends one above the number of names read. With names in columns 1 to 3 and column
		// 4 empty, i and numLang are both 4, and the loop below handles three languages.
		numLang = i;
		i = 1; 
		do {
			cell = row1.getCell(i);
			if (cell == null) break;
			stringCellValue = cell.getStringCellValue();
			if (stringCellValue.equals("")) break;
			System.out.println(stringCellValue);
			shortNames.add(stringCellValue);
			i++;
			if (i > 200) break;
		} while (true);
		// Language i reads its translations from column i + 1 and is paired by position with the
		// entry at index i of shortNames.
		for (i = 0; i < numLang - 1; i++) {
			xmlString +="<lang language = \"" + escape(longNames.get(i)) + "\" short = \"" + escape(shortNames.get(i)) + "\"> \n";
			int r = 2;
			do {
				Row row = sheet.getRow(r);
				if (row == null) break;
				cell = row.getCell(0);
				Cell cellTran = row.getCell(i + 1);
				// The message list for a language ends at the first missing row, empty source text
				// or missing translation cell; an empty translation skips only that row.
				if ((cellTran == null) || (cell == null) || (cell.getStringCellValue().equals(""))) break;
				if (!cellTran.getStringCellValue().equals(""))  
					xmlString += "\t\t<message old=\"" + escape(cell.getStringCellValue()) + "\" translate=\"" + escape(cellTran.getStringCellValue()) + "\" />\n";
				r++;
				if (r > 200) break;
			} while (true);
			xmlString += "</lang> \n";
		}
		xmlString += "</data>";
		System.out.println(xmlString);
		File f=new File("./CompactDictionary.xml");
		try {
			f.createNewFile();
			DataOutputStream outstream = new DataOutputStream(new FileOutputStream(f, false));
			byte[] body = xmlString.getBytes("UTF-8");
			outstream.write(body);
			outstream.close();
		} catch (IOException ex) {
			Logger.getLogger(Excel2xml.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
	// Text as an XML attribute value: &, < and " are written as entities.
	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
