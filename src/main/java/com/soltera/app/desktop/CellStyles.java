/*
 * Builds the bordered, centred cell styles that the report sheets use and returns them keyed by
 * name. Every style starts from the same bordered base, and the bold and orange variants only add
 * a font or a fill on top.
 */
package com.soltera.app.desktop;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;

/**
 * Cell styles of the report sheets: "normal_cell_style" (thin border, centred), "bold_cell_style"
 * (the same with a bold font) and "orange_cell_style" (the same on an orange fill). Each call
 * creates new styles in the given workbook.
 */
public class CellStyles {

    /**
     * The styles belong to wb and apply only to cells of that workbook. Keys must match exactly,
     * because a mistyped key makes the map return null.
     */
    public static Map<String, HSSFCellStyle> getStyles(HSSFWorkbook wb) {
        Map<String, HSSFCellStyle> styles = new HashMap<>();

        styles.put("normal_cell_style", createBorderedStyle(wb));

        HSSFCellStyle bold = createBorderedStyle(wb);
        HSSFFont font = wb.createFont();
        font.setBold(true);
        bold.setFont(font);
        styles.put("bold_cell_style", bold);

        HSSFCellStyle orange = createBorderedStyle(wb);
        // The orange fill only shows because the next line sets a SOLID_FOREGROUND pattern; with
        // no fill pattern the colour would not be drawn.
        orange.setFillForegroundColor(IndexedColors.ORANGE.getIndex());
        orange.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        styles.put("orange_cell_style", orange);

        return styles;
    }

    private static HSSFCellStyle createBorderedStyle(HSSFWorkbook wb) {
        HSSFCellStyle style = wb.createCellStyle();
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
        style.setAlignment(HorizontalAlignment.CENTER);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        return style;
    }
}
