/*
 * Exercises the Reports menu windows against a database seeded once with March 2024 entries for
 * three Sofia employees and one in Plovdiv, plus one February day. Each monthly report is exported
 * through the save dialog by export into the temporary dir and read back with POI, where header
 * and lines flatten the day-header row and the employee rows into short strings for the
 * assertions. The shifts editor writes the real shifts.ini in the working directory, so data keeps
 * its former bytes and restoreShifts puts them back after all tests. The plan import reads
 * workbooks built by writePlan, and its result is checked in work_plan.
 */
package com.soltera.app.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.RadioButton;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reports menu: the monthly report (Form 76, limited Form 76, shifts), the work shifts editor and
 * the monthly plan import, on March 2024 (the 1st is a Friday) with three employees in Sofia.
 */
class ReportsTest extends UiTest {

    /**
     * A relative path, so it names the shifts.ini of the working directory that the editor is
     * expected to save to, not a file in dir.
     */
    static final Path SHIFTS = Path.of("shifts.ini");
    static final String WORK_PLAN = "SELECT year, month, user_id, user_name, work_place, days, email FROM work_plan "
            + "ORDER BY user_id";
    /**
     * Null when no shifts.ini existed before the tests; restoreShifts then deletes the file
     * instead of writing these bytes back.
     */
    static byte[] shiftsBefore;

    @TempDir
    static Path dir;

    @BeforeAll
    static void data() throws Exception {
        resetDatabase();
        sql("INSERT INTO t_locations (number, name) VALUES (10, 'Sofia'), (20, 'Plovdiv');"
                + "INSERT INTO t_sub_locations (name, parent) VALUES ('Production', 10), ('Office', 10);"
                + "INSERT INTO t_users (sap, name, loc_number, loc_name, sub_loc_name, status) VALUES"
                + " (101, 'Ivan Petrov', 10, 'Sofia', 'Production', 3), (102, 'Maria Ivanova', 10, 'Sofia', 'Production', 3),"
                + " (103, 'Georgi Dimitrov', 10, 'Sofia', 'Office', 3), (201, 'Other Person', 20, 'Plovdiv', '', 3);"
                + "INSERT INTO entries (time, location, event, user_id, slot) VALUES"
                // a break from 12:00 to 12:30; a day that ends 40 minutes before the shift; last month
                + " ('2024-03-04 08:00','10','enter',101,1), ('2024-03-04 12:00','10','exit',101,1),"
                + " ('2024-03-04 12:30','10','enter',101,1), ('2024-03-04 17:00','10','exit',101,1),"
                + " ('2024-03-05 07:50','10','enter',101,1), ('2024-03-05 16:20','10','exit',101,1),"
                + " ('2024-02-29 08:00','10','enter',101,1), ('2024-02-29 17:00','10','exit',101,1),"
                // a night shift, and a short day with an access event inside
                + " ('2024-03-04 20:00','10','enter',102,2), ('2024-03-05 06:00','10','exit',102,2),"
                + " ('2024-03-06 09:15','10','enter',102,2), ('2024-03-06 10:00','10','access',102,2),"
                + " ('2024-03-06 13:45','10','exit',102,2),"
                + " ('2024-03-01 08:05','10','enter',103,3), ('2024-03-01 17:10','10','exit',103,3),"
                + " ('2024-03-31 10:00','10','enter',103,3), ('2024-03-31 18:30','10','exit',103,3),"
                + " ('2024-03-04 08:00','20','enter',201,4), ('2024-03-04 17:00','20','exit',201,4),"
                // a night shift, and on the morning it ends a visit from 09:00 to 10:00
                + " ('2024-03-11 22:00','20','enter',201,4), ('2024-03-12 06:00','20','exit',201,4),"
                + " ('2024-03-12 09:00','20','enter',201,4), ('2024-03-12 10:00','20','exit',201,4)");
        // Taken before any test runs, since the shifts test overwrites the file.
        shiftsBefore = Files.exists(SHIFTS) ? Files.readAllBytes(SHIFTS) : null;
        login("admin", "admin");
    }

    @BeforeEach
    void closeWindows() throws Exception {
        // Runs before every test so that windows an earlier test opened, such as the shifts
        // editor, do not carry over into the next.
        closeOtherWindows();
    }

    @AfterAll
    static void restoreShifts() throws Exception {
        if (shiftsBefore == null) {
            Files.deleteIfExists(SHIFTS);
        } else {
            Files.write(SHIFTS, shiftsBefore);
        }
        // Called only after the file is back in its former state, so what it reads matches that
        // state.
        ConfigLoader.readShifts();
    }

    @Test
    @SuppressWarnings("unchecked")
    void form76HasEachEmployeesHoursPerDayUnderTheCompanyName() throws Exception {
        // The company name starts as "Soltera"; once saved it is what DBUtils.getCompany returns
        // and what the report prints in row 3.
        Parent company = open("m_set_company", "Edit_company_name");
        assertEquals("Soltera", text(company, "name"));
        type(company, "name", "Acme Works");
        run(() -> ((Button) find(company, "#Save_btn")).fire());
        assertEquals("Acme Works", DBUtils.getCompany());
        Parent view = open("m_monthly", "Monthly_report");
        run(() -> ((Button) find(view, "#btn_export")).fire());
        // Exporting before a location is chosen is expected only to show the warning, so the press
        // goes through run and no file dialog is answered.
        assertEquals(LangTranslator.translate("No_location_selected"), dialog());

        // Sofia with an empty department takes in all three Sofia employees, as the expected lines
        // show, and leaves out 201 of Plovdiv.
        choose(view, "");
        Sheet sheet = export(view, "form76");
        assertEquals(LangTranslator.translate("Company_name") + "     \" Acme Works \" ",
                sheet.getRow(3).getCell(0).getStringCellValue());
        assertTrue(sheet.getRow(3).getCell(11).getStringCellValue().endsWith(" МЕСЕЦ 3. 2024. г."));
        // March 2024 starts on a Friday, so its weekend pairs are the 2nd and 3rd, 9th and 10th
        // and so on up to the 30th and 31st.
        assertEquals(weekends(2, 3, 9, 10, 16, 17, 23, 24, 30, 31), header(sheet));
        // Breaks count here: Ivan's 4th runs 08:00 to 17:00 despite the 12:00 to 12:30 gap, 09:00,
        // and his 5th 07:50 to 16:20 is 08:30, 17.50 hours in 2 days; Maria's night from 20:00 to
        // 06:00 is 10:00 on the 4th; Georgi's 09:05 plus 08:30 is 17:35, written 17.58. February's
        // day is left out.
        assertEquals(Set.of("Ivan Petrov 4=09:00 5=08:30 | 2 17.50",
                "Maria Ivanova 4=10:00 6=04:30 | 2 14.50",
                "Georgi Dimitrov 1=09:05 31=08:30 | 2 17.58"), lines(sheet));

        // a night shift ends at the first exit of the next day
        run(() -> ((ChoiceBox<String>) find(view, "#location")).setValue("Plovdiv"));
        // 22:00 on the 11th to 06:00 on the 12th counts as 08:00 on the 11th, and the visit on the
        // 12th is a separate 01:00, so 9 + 8 + 1 = 18.00 hours in 3 days.
        assertEquals(Set.of("Other Person 4=09:00 11=08:00 12=01:00 | 3 18.00"), lines(export(view, "plovdiv")));
    }

    @Test
    void limitedFormCapsDaysAtEightHoursAndExcludedBreaksAreNotCounted() throws Exception {
        Parent view = open("m_monthly", "Monthly_report");
        // Production keeps Ivan and Maria and drops Georgi, who is in Office.
        choose(view, "Production");
        run(() -> {
            ((RadioButton) find(view, "#f768")).setSelected(true);
            ((CheckBox) find(view, "#depart")).setSelected(true);
        });
        // #f768 selects the limited form and #depart adds location and department in column 46;
        // Production's last entry is on the 6th, so only the 2nd and 3rd are marked.
        Sheet limited = export(view, "limited");
        // the month ends at the last day with entries
        assertEquals(weekends(2, 3), header(limited));
        // Each day is capped at 08:00: Ivan's 09:00 and 08:30 both become 08:00, 16.00 hours;
        // Maria's 10:00 night becomes 08:00 while her 04:30 stays, 12.50.
        assertEquals(Set.of("Ivan Petrov 4=08:00 5=08:00 | 2 16.00 | Sofia Production",
                "Maria Ivanova 4=08:00 6=04:30 | 2 12.50 | Sofia Production"), lines(limited));

        run(() -> {
            ((RadioButton) find(view, "#f76")).setSelected(true);
            ((CheckBox) find(view, "#depart")).setSelected(false);
            ((CheckBox) find(view, "#breaks")).setSelected(true);
        });
        // With breaks excluded, Ivan's 4th is 08:00 to 12:00 plus 12:30 to 17:00, 08:30, and his
        // total drops to 17.00.
        assertTrue(lines(export(view, "breaks")).contains("Ivan Petrov 4=08:30 5=08:30 | 2 17.00"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void savedShiftsAreReloadedAndNameEachDayOfTheShiftsReport() throws Exception {
        Parent editor = open("m_edit_shifts", "Edit_work_shifts");
        run(() -> {
            // Shift 1 runs 08:00 to 17:00 and shift 2 overnight from 20:00 to 06:00, each with 30
            // minutes of rest.
            shift(editor, 1, "08", "00", "17", "00", "30");
            shift(editor, 2, "20", "00", "06", "00", "30");
            ((Button) find(editor, "#save_btn")).fire();
        });
        assertEquals(LangTranslator.translate("File_saved"), dialog());
        // One SHIFT line per checked row in row order, each holding start, end and rest minutes.
        assertEquals("SHIFT=08:00 17:00 30\nSHIFT=20:00 06:00 30\n", Files.readString(SHIFTS));

        // Changes that are then cancelled must not stay in the editor: afterwards it shows the two
        // saved rows and an unchecked, empty third row.
        run(() -> {
            ((ChoiceBox<String>) find(editor, "#shift_h_out1")).setValue("18");
            ((CheckBox) find(editor, "#check3")).setSelected(true);
            ((Button) find(editor, "#cancel_btn")).fire();
        });
        assertEquals(List.of("true 08 00 17 00 30", "true 20 00 06 00 30", "false null null null null null"),
                fx(() -> List.of(shown(editor, 1), shown(editor, 2), shown(editor, 3))));

        Parent view = open("m_monthly", "Monthly_report");
        choose(view, "");
        // #fsh switches to the shifts report, where each day holds the matching shift's number and
        // hours stay 0.00. Ivan's 5th starts 10 minutes from 08:00 but ends 40 minutes before
        // 17:00, so it gets "?". Maria's 06:00 exit on the 5th makes that day a "?" too, giving
        // her 3 days.
        run(() -> ((RadioButton) find(view, "#fsh")).setSelected(true));
        // "?": entries on the day but no shift whose start and end both fall within half an hour
        assertEquals(Set.of("Ivan Petrov 4=1 5=? | 2 0.00",
                "Maria Ivanova 4=2 5=? 6=? | 3 0.00",
                "Georgi Dimitrov 1=1 31=? | 2 0.00"), lines(export(view, "shifts")));
    }

    @Test
    void planImportStoresOneRowPerEmployeeAndAReimportReplacesIt() throws Exception {
        // The same file in the temporary dir is overwritten for the reimport.
        Path plan = dir.resolve("plan.xls");
        Parent view = open("m_monthly_inex", "Import");
        run(() -> ((Button) find(view, "#import_btn")).fire());
        // Without a begin date the import stops at a warning; the date set next gives the stored
        // rows their year and month, 2024 and 3.
        assertEquals(LangTranslator.translate("Missing_start_end_date"), dialog());

        run(() -> ((DatePicker) find(view, "#begin_date")).setValue(LocalDate.of(2024, 3, 20)));
        // Day values are shift numbers from the definition rows; "O" matches none, so Ivan's 3rd
        // is stored as null.
        writePlan(plan, new Object[] {1, 1, "O", 2}, new Object[] {2, 2, 1});
        importPlan(view, plan);
        // Ivan's 1, 1, O, 2 becomes 08:00-17:00 twice, null and 20:00-06:00; workplace, name and
        // email come from their columns of each employee row.
        assertEquals("2024|3|101|Ivan Petrov|Line A|{1=08:00-17:00, 2=08:00-17:00, 3=null, 4=20:00-06:00}|ivan@corp.test\n"
                + "2024|3|102|Maria Ivanova|Line B|{1=20:00-06:00, 2=20:00-06:00, 3=08:00-17:00}|maria@corp.test\n",
                rows(WORK_PLAN));

        // After a reimport with shorter day lists the stored rows hold only the new days, so each
        // employee's row is replaced, not merged or added to.
        writePlan(plan, new Object[] {2, 2}, new Object[] {1});
        importPlan(view, plan);
        assertEquals("2024|3|101|Ivan Petrov|Line A|{1=20:00-06:00, 2=20:00-06:00}|ivan@corp.test\n"
                + "2024|3|102|Maria Ivanova|Line B|{1=08:00-17:00}|maria@corp.test\n", rows(WORK_PLAN));

        // a file that is not a workbook is not imported
        Path text = dir.resolve("notes.xls");
        Files.writeString(text, "not a plan");
        // A text file under an .xls name is picked; the import is expected to report an error
        // instead of File_is_imported.
        later(() -> ((Button) find(view, "#import_btn")).fire());
        fileDialog("Select Excel File", text.toString());
        assertEquals(LangTranslator.translate("Occured_error"), dialog());
    }

    @SuppressWarnings("unchecked")
    static void choose(Parent view, String department) throws Exception {
        // All three are set in one UI step: location, department, where empty means all of them,
        // and a date in March from which the report takes its month.
        run(() -> {
            ((ChoiceBox<String>) find(view, "#location")).setValue("Sofia");
            ((ChoiceBox<String>) find(view, "#department")).setValue(department);
            ((DatePicker) find(view, "#begin")).setValue(LocalDate.of(2024, 3, 15));
        });
    }

    /** Runs the chosen report into dir/name.xls through the save dialog and returns its sheet. */
    static Sheet export(Parent view, String name) throws Exception {
        // The press is queued with later, then the save dialog is answered with a path without
        // extension; the file read below has ".xls" added.
        later(() -> ((Button) find(view, "#btn_export")).fire());
        fileDialog("Save Excel File", dir.resolve(name).toString());
        assertEquals(LangTranslator.translate("File_saved"), dialog());
        try (InputStream in = Files.newInputStream(dir.resolve(name + ".xls"))) {
            return new HSSFWorkbook(in).getSheetAt(0);
        }
    }

    /** The day-header row: "day=letter" for the days that carry a letter. */
    static String header(Sheet sheet) {
        List<String> days = new ArrayList<>();
        // Row 9 is the day-header row; day d sits in column d + 1, so days 1 to 31 fill columns 2
        // to 32.
        Row row = sheet.getRow(9);
        for (int day = 1; day <= 31; day++) {
            // Days without a letter are blank and skipped, so in these tests the string lists only
            // weekend days.
            String v = row.getCell(day + 1).getStringCellValue();
            if (!v.isBlank()) {
                days.add(day + "=" + v);
            }
        }
        return String.join(" ", days);
    }

    /** Saturday and Sunday letters for the given days, which alternate Saturday, Sunday. */
    static String weekends(int... days) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < days.length; i++) {
            // Even positions take dayOfTheWeek[6] and odd ones dayOfTheWeek[0]: weekends(2, 3)
            // gives the letter at 6 for the 2nd and the one at 0 for the 3rd.
            list.add(days[i] + "=" + Globals.dayOfTheWeek[i % 2 == 0 ? 6 : 0]);
        }
        return String.join(" ", list);
    }

    /** Each employee row: name, "day=value" for each filled day, | days worked and hours [| department]. */
    static Set<String> lines(Sheet sheet) {
        Set<String> lines = new HashSet<>();
        // Employee rows start at 10, right under the header, and run to the last row; their order
        // does not matter since the result is a set.
        for (int r = 10; r <= sheet.getLastRowNum(); r++) {
            Row row = sheet.getRow(r);
            StringBuilder line = new StringBuilder(row.getCell(1).getStringCellValue());
            for (int day = 1; day <= 31; day++) {
                String v = row.getCell(day + 1).getStringCellValue();
                if (!v.isBlank()) {
                    line.append(' ').append(day).append('=').append(v);
                }
            }
            // Column 33 holds days worked and column 34 hours; Locale.ROOT keeps the decimal
            // point, so 17.5 prints as "17.50" under any default locale.
            line.append(String.format(Locale.ROOT, " | %.0f %.2f",
                    row.getCell(33).getNumericCellValue(), row.getCell(34).getNumericCellValue()));
            // Column 46 exists only when the department option is checked, which adds "| Sofia
            // Production".
            if (row.getCell(46) != null) {
                line.append(" | ").append(row.getCell(46).getStringCellValue());
            }
            lines.add(line.toString());
        }
        return lines;
    }

    @SuppressWarnings("unchecked")
    static void shift(Parent editor, int n, String... values) {
        ((CheckBox) find(editor, "#check" + n)).setSelected(true);
        // Values come in this box order, and the row number is appended to each id, so shift 2
        // fills #shift_h_in2 and the rest of its row.
        String[] boxes = {"#shift_h_in", "#shift_m_in", "#shift_h_out", "#shift_m_out", "#shift_m_rest"};
        for (int i = 0; i < boxes.length; i++) {
            ((ChoiceBox<String>) find(editor, boxes[i] + n)).setValue(values[i]);
        }
    }

    @SuppressWarnings("unchecked")
    static String shown(Parent editor, int n) {
        // Gives the check box and the five boxes as, for example, "true 08 00 17 00 30"; an unset
        // box prints null.
        StringBuilder s = new StringBuilder("" + ((CheckBox) find(editor, "#check" + n)).isSelected());
        for (String box : new String[] {"#shift_h_in", "#shift_m_in", "#shift_h_out", "#shift_m_out", "#shift_m_rest"}) {
            s.append(' ').append(((ChoiceBox<String>) find(editor, box + n)).getValue());
        }
        return s.toString();
    }

    /**
     * A plan as ImportShifts reads it: shift definitions (number in column 4, hours in column 5),
     * a title row, then one row per employee: workplace, number, name, days 1.. from column 4, email in column 35.
     */
    static void writePlan(Path file, Object[] ivan, Object[] maria) throws Exception {
        // Rows 0 and 1 define shift 1 as 08:00-17:00 and shift 2 as 20:00-06:00, row 2 holds the
        // title, and rows 3 and 4 the two employees.
        try (HSSFWorkbook wb = new HSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            HSSFSheet sheet = wb.createSheet();
            String[] hours = {"08:00-17:00", "20:00-06:00"};
            for (int i = 0; i < 2; i++) {
                HSSFRow row = sheet.createRow(i);
                row.createCell(4).setCellValue(i + 1);
                row.createCell(5).setCellValue(hours[i]);
            }
            // The title row, with "Name" in column 3, sits between the shift definitions and the
            // employees.
            sheet.createRow(2).createCell(3).setCellValue("Name");
            Object[][] people = {{"Line A", 101, "Ivan Petrov", "ivan@corp.test", ivan},
                                 {"Line B", 102, "Maria Ivanova", "maria@corp.test", maria}};
            for (int r = 0; r < people.length; r++) {
                HSSFRow row = sheet.createRow(3 + r);
                row.createCell(1).setCellValue((String) people[r][0]);
                row.createCell(2).setCellValue((Integer) people[r][1]);
                row.createCell(3).setCellValue((String) people[r][2]);
                row.createCell(35).setCellValue((String) people[r][3]);
                Object[] days = (Object[]) people[r][4];
                for (int d = 0; d < days.length; d++) {
                    // Integers become numeric cells, the shift numbers; anything else, such as
                    // "O", becomes a text cell.
                    if (days[d] instanceof Integer) {
                        row.createCell(4 + d).setCellValue((Integer) days[d]);
                    } else {
                        row.createCell(4 + d).setCellValue((String) days[d]);
                    }
                }
            }
            wb.write(out);
        }
    }

    static void importPlan(Parent view, Path plan) throws Exception {
        // Same pattern as export: a queued press, the answered file dialog, then the confirmation
        // message.
        later(() -> ((Button) find(view, "#import_btn")).fire());
        fileDialog("Select Excel File", plan.toString());
        assertEquals(LangTranslator.translate("File_is_imported"), dialog());
    }
}
