/*
 * Runs a form of ten numbered shift rows, each a check box with choice boxes for begin hour, begin
 * minutes, end hour, end minutes and rest minutes. On initialize it sets the translated labels,
 * gives every hour box one shared list and every minute and rest box another, then reads the
 * shifts and shows whatever Globals.shifts holds. Save rebuilds Globals.shifts from the checked
 * rows and writes it to ./shifts.ini as SHIFT= lines, and load clears the form before reading
 * again. Globals.shifts is the state that reading, showing and saving all share.
 */
package com.soltera.app.desktop;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;

public class FXMLShiftsController  implements Initializable
{
    /**
     * Row 1: the check box decides whether the row is saved, and the four choice boxes hold begin
     * and end hour and minutes; its rest box is shift_m_rest1 further down. Rows 2 to 10 repeat
     * this pattern with the matching number suffix.
     */
    @FXML private CheckBox          check1;
    @FXML private ChoiceBox<String> shift_h_in1;
    @FXML private ChoiceBox<String> shift_m_in1;
    @FXML private ChoiceBox<String> shift_h_out1;
    @FXML private ChoiceBox<String> shift_m_out1;
    
    @FXML private CheckBox          check2;
    @FXML private ChoiceBox<String> shift_h_in2;
    @FXML private ChoiceBox<String> shift_m_in2;
    @FXML private ChoiceBox<String> shift_h_out2;
    @FXML private ChoiceBox<String> shift_m_out2;
    
    @FXML private CheckBox          check3;
    @FXML private ChoiceBox<String> shift_h_in3;
    @FXML private ChoiceBox<String> shift_m_in3;
    @FXML private ChoiceBox<String> shift_h_out3;
    @FXML private ChoiceBox<String> shift_m_out3; 
    
    @FXML private CheckBox          check4;
    @FXML private ChoiceBox<String> shift_h_in4;
    @FXML private ChoiceBox<String> shift_m_in4;
    @FXML private ChoiceBox<String> shift_h_out4;
    @FXML private ChoiceBox<String> shift_m_out4;
    
    @FXML private CheckBox          check5;
    @FXML private ChoiceBox<String> shift_h_in5;
    @FXML private ChoiceBox<String> shift_m_in5;
    @FXML private ChoiceBox<String> shift_h_out5;
    @FXML private ChoiceBox<String> shift_m_out5;
    
    @FXML private CheckBox          check6;
    @FXML private ChoiceBox<String> shift_h_in6;
    @FXML private ChoiceBox<String> shift_m_in6;
    @FXML private ChoiceBox<String> shift_h_out6;
    @FXML private ChoiceBox<String> shift_m_out6;
    
    @FXML private CheckBox          check7;
    @FXML private ChoiceBox<String> shift_h_in7;
    @FXML private ChoiceBox<String> shift_m_in7;
    @FXML private ChoiceBox<String> shift_h_out7;
    @FXML private ChoiceBox<String> shift_m_out7;
    
    @FXML private CheckBox          check8;
    @FXML private ChoiceBox<String> shift_h_in8;
    @FXML private ChoiceBox<String> shift_m_in8;
    @FXML private ChoiceBox<String> shift_h_out8;
    @FXML private ChoiceBox<String> shift_m_out8;
    
    @FXML private CheckBox          check9;
    @FXML private ChoiceBox<String> shift_h_in9;
    @FXML private ChoiceBox<String> shift_m_in9;
    @FXML private ChoiceBox<String> shift_h_out9;
    @FXML private ChoiceBox<String> shift_m_out9;
    
    @FXML private CheckBox          check10;
    @FXML private ChoiceBox<String> shift_h_in10;
    @FXML private ChoiceBox<String> shift_m_in10;
    @FXML private ChoiceBox<String> shift_h_out10;
    @FXML private ChoiceBox<String> shift_m_out10;
    
    /**
     * One list instance serves every hour box and one serves every minute and rest box. showShifts
     * turns a stored string into a selection with indexOf on these lists, so a stored value only
     * matches when it has exactly the same two-digit text.
     */
    private ObservableList<String> hours;
    private ObservableList<String> minutes;
    
    /**
     * Kept as a field because the forEach lambda in saveInFile reassigns it with +=, and Java does
     * not allow that for a captured local variable. Being static, one value is shared by all
     * instances of the controller.
     */
    static String output = "";
        
    @FXML private Button            cancel_btn;
    @FXML private Button            save_btn;
    
    @FXML private Label             lb_edit_shifts;
     
    /**
     * One rest box per row, filled from the minutes list, so a rest can only be chosen as 00 to 55
     * in five-minute steps.
     */
    @FXML private ChoiceBox<String> shift_m_rest1;
    @FXML private ChoiceBox<String> shift_m_rest2;
    @FXML private ChoiceBox<String> shift_m_rest3;
    @FXML private ChoiceBox<String> shift_m_rest4;
    @FXML private ChoiceBox<String> shift_m_rest5;
    @FXML private ChoiceBox<String> shift_m_rest6;
    @FXML private ChoiceBox<String> shift_m_rest7;
    @FXML private ChoiceBox<String> shift_m_rest8;
    @FXML private ChoiceBox<String> shift_m_rest9;
    @FXML private ChoiceBox<String> shift_m_rest10;
    
    
    /**
     * The order matters: the lists must be set on the choice boxes before readShifts runs, because
     * showShifts selects by index into those items, and an index into an empty box selects
     * nothing.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) 
    {
        cancel_btn.setText(LangTranslator.translate("Cancel"));
        save_btn.setText(LangTranslator.translate("Save"));
        lb_edit_shifts.setText(LangTranslator.translate("Edit_shifts"));
        
        check1.setText(LangTranslator.translate("Shift1"));
        check2.setText(LangTranslator.translate("Shift2"));
        check3.setText(LangTranslator.translate("Shift3"));
        check4.setText(LangTranslator.translate("Shift4"));
        check5.setText(LangTranslator.translate("Shift5"));
        check6.setText(LangTranslator.translate("Shift6"));
        check7.setText(LangTranslator.translate("Shift7"));
        check8.setText(LangTranslator.translate("Shift8"));
        check9.setText(LangTranslator.translate("Shift9"));
        check10.setText(LangTranslator.translate("Shift10"));
        
        // Twenty-four entries, where the index equals the hour, e.g. "07" sits at index 7 and "23"
        // at index 23.
        hours = FXCollections.observableArrayList(
                    "00","01","02","03","04","05","06","07","08","09","10","11","12","13","14",
                    "15","16","17","18","19","20","21","22","23");
            
        // Twelve entries in five-minute steps, so the index times 5 gives the minute, e.g. "35"
        // sits at index 7. A stored minute such as "07" is not in the list, and indexOf returns -1
        // for it.
        minutes = FXCollections.observableArrayList(
                    "00","05","10","15","20","25","30","35","40","45","50","55");
        
        // Each row gets the same two lists, so every row offers the same choices; rows 2 to 10
        // below repeat this.
        shift_h_in1.setItems(hours);
        shift_m_in1.setItems(minutes);
        shift_h_out1.setItems(hours);
        shift_m_out1.setItems(minutes);
        shift_m_rest1.setItems(minutes);
        
        shift_h_in2.setItems(hours);
        shift_m_in2.setItems(minutes);
        shift_h_out2.setItems(hours);
        shift_m_out2.setItems(minutes);
        shift_m_rest2.setItems(minutes);
        
        shift_h_in3.setItems(hours);
        shift_m_in3.setItems(minutes);
        shift_h_out3.setItems(hours);
        shift_m_out3.setItems(minutes);
        shift_m_rest3.setItems(minutes);
        
        shift_h_in4.setItems(hours);
        shift_m_in4.setItems(minutes);
        shift_h_out4.setItems(hours);
        shift_m_out4.setItems(minutes);
        shift_m_rest4.setItems(minutes);
        
        shift_h_in5.setItems(hours);
        shift_m_in5.setItems(minutes);
        shift_h_out5.setItems(hours);
        shift_m_out5.setItems(minutes);
        shift_m_rest5.setItems(minutes);
        
        shift_h_in6.setItems(hours);
        shift_m_in6.setItems(minutes);
        shift_h_out6.setItems(hours);
        shift_m_out6.setItems(minutes);
        shift_m_rest6.setItems(minutes);
        
        shift_h_in7.setItems(hours);
        shift_m_in7.setItems(minutes);
        shift_h_out7.setItems(hours);
        shift_m_out7.setItems(minutes);
        shift_m_rest7.setItems(minutes);
        
        shift_h_in8.setItems(hours);
        shift_m_in8.setItems(minutes);
        shift_h_out8.setItems(hours);
        shift_m_out8.setItems(minutes);
        shift_m_rest8.setItems(minutes);
        
        shift_h_in9.setItems(hours);
        shift_m_in9.setItems(minutes);
        shift_h_out9.setItems(hours);
        shift_m_out9.setItems(minutes);
        shift_m_rest9.setItems(minutes);
        
        shift_h_in10.setItems(hours);
        shift_m_in10.setItems(minutes);
        shift_h_out10.setItems(hours);
        shift_m_out10.setItems(minutes);
        shift_m_rest10.setItems(minutes);
        
        // Called last so that the rows are filled in only after every box has its items.
        readShifts();  
    }

        
    /**
     * ConfigLoader.readShifts is called first and showShifts then displays Globals.shifts.
     * showShifts only turns rows on and never clears them, so a row with no matching shift keeps
     * whatever state it had before.
     */
    private void readShifts()
    {
        ConfigLoader.readShifts();
        
        showShifts();        
    }
       
    /**
     * The form is cleared before reading. Without that, a row that is checked on screen but has no
     * matching saved shift would stay checked with its old times.
     */
    @FXML private void load(ActionEvent event)
    {
        clearComponents();
        readShifts();
    }
    
    
    /**
     * Rebuilds Globals.shifts from the form, going through rows 1 to 10 in order, so the list and
     * the file keep row order. Rows that are not checked are left out, and the finished list is
     * then written by saveInFile.
     */
    @FXML private void save(ActionEvent event)
    {
        // Emptying the list first makes it hold only what the form shows now; without this, saving
        // twice would add every shift a second time.
        Globals.shifts.clear();
        
        if (check1.isSelected())
        {
            insertShift(1, shift_h_in1.getSelectionModel().getSelectedItem(),
                    shift_m_in1.getSelectionModel().getSelectedItem(),
                    shift_h_out1.getSelectionModel().getSelectedItem(),
                    shift_m_out1.getSelectionModel().getSelectedItem(),
                    shift_m_rest1.getSelectionModel().getSelectedItem());           
        }
        if (check2.isSelected())
        {
            insertShift(2, shift_h_in2.getSelectionModel().getSelectedItem(),
                    shift_m_in2.getSelectionModel().getSelectedItem(),
                    shift_h_out2.getSelectionModel().getSelectedItem(),
                    shift_m_out2.getSelectionModel().getSelectedItem(),
                    shift_m_rest2.getSelectionModel().getSelectedItem());
        }
        if (check3.isSelected())
        {
            insertShift(3, shift_h_in3.getSelectionModel().getSelectedItem(),
                    shift_m_in3.getSelectionModel().getSelectedItem(),
                    shift_h_out3.getSelectionModel().getSelectedItem(),
                    shift_m_out3.getSelectionModel().getSelectedItem(),
                    shift_m_rest3.getSelectionModel().getSelectedItem());
        }
        
        if (check4.isSelected())
        {
            insertShift(4, shift_h_in4.getSelectionModel().getSelectedItem(),
                    shift_m_in4.getSelectionModel().getSelectedItem(),
                    shift_h_out4.getSelectionModel().getSelectedItem(),
                    shift_m_out4.getSelectionModel().getSelectedItem(),
                    shift_m_rest4.getSelectionModel().getSelectedItem());
        }
        if (check5.isSelected())
        {
            insertShift(5, shift_h_in5.getSelectionModel().getSelectedItem(),
                    shift_m_in5.getSelectionModel().getSelectedItem(),
                    shift_h_out5.getSelectionModel().getSelectedItem(),
                    shift_m_out5.getSelectionModel().getSelectedItem(),
                    shift_m_rest5.getSelectionModel().getSelectedItem());
        }
        if (check6.isSelected())
        {
            insertShift(6, shift_h_in6.getSelectionModel().getSelectedItem(),
                    shift_m_in6.getSelectionModel().getSelectedItem(),
                    shift_h_out6.getSelectionModel().getSelectedItem(),
                    shift_m_out6.getSelectionModel().getSelectedItem(),
                    shift_m_rest6.getSelectionModel().getSelectedItem());
        }
        if (check7.isSelected())
        {
            insertShift(7, shift_h_in7.getSelectionModel().getSelectedItem(),
                    shift_m_in7.getSelectionModel().getSelectedItem(),
                    shift_h_out7.getSelectionModel().getSelectedItem(),
                    shift_m_out7.getSelectionModel().getSelectedItem(),
                    shift_m_rest7.getSelectionModel().getSelectedItem());
        }
        if (check8.isSelected())
        {
            insertShift(8, shift_h_in8.getSelectionModel().getSelectedItem(),
                    shift_m_in8.getSelectionModel().getSelectedItem(),
                    shift_h_out8.getSelectionModel().getSelectedItem(),
                    shift_m_out8.getSelectionModel().getSelectedItem(),
                    shift_m_rest8.getSelectionModel().getSelectedItem());
        }
        if (check9.isSelected())
        {
            insertShift(9, shift_h_in9.getSelectionModel().getSelectedItem(),
                    shift_m_in9.getSelectionModel().getSelectedItem(),
                    shift_h_out9.getSelectionModel().getSelectedItem(),
                    shift_m_out9.getSelectionModel().getSelectedItem(),
                    shift_m_rest9.getSelectionModel().getSelectedItem());
        }
        if (check10.isSelected())
        {
            insertShift(10, shift_h_in10.getSelectionModel().getSelectedItem(),
                    shift_m_in10.getSelectionModel().getSelectedItem(),
                    shift_h_out10.getSelectionModel().getSelectedItem(),
                    shift_m_out10.getSelectionModel().getSelectedItem(),
                    shift_m_rest10.getSelectionModel().getSelectedItem());
        }
      
        // Runs even when no row passed insertShift, in which case an empty list is written and the
        // file is left empty.
        saveInFile();
    }
    
    
    
    /**
     * number is the row, 1 to 10. A row counts only when all four time boxes hold a selection; a
     * cleared ChoiceBox reports null, which is rejected here. rest is not checked, so a row with
     * no rest chosen still gives a Shift whose rest is null.
     */
    void insertShift (int number, String bh, String bm, String eh, String em, String rest)
    {
        // skip shifts whose begin or end time is not fully chosen
        if(bh == null || bh.equals("") || bm == null || bm.equals("")
                || eh == null || eh.equals("") || em == null || em.equals(""))
        {
            // The row is dropped without any message, and save still goes on to write the file and
            // show its confirmation.
            return;
        }
        // Shift receives the values in the order begin hour, end hour, begin minutes, end minutes,
        // rest, not in this method's own parameter order.
        Globals.shifts.add(new Shift(number,bh,eh,bm,em,rest));
    }

  

    
    
    /**
     * For each Shift, selects the row whose number matches getNumber. Numbers outside 1 to 10
     * match no branch and are ignored; if two shifts share a number, the later one's values are
     * applied last. Each value is turned into an index with indexOf on hours or minutes.
     */
    private void showShifts()
    {
        Globals.shifts.forEach((s) ->
        {
            // Prints each shift's rest time to standard output; this has no effect on the form.
            System.out.println("s: "+s.getRest_time());
            // Example: shift 1 with begin "08":"30", end "16":"00" and rest "15" checks row 1 and
            // selects hour indexes 8 and 16, and minute indexes 6, 0 and 3.
            if (s.getNumber()==1)
            {
                check1.selectedProperty().set(true);
                shift_h_in1.getSelectionModel().select(hours.indexOf(s.getBegin_hour()));
                shift_m_in1.getSelectionModel().select(minutes.indexOf(s.getBegin_minutes()));
                shift_h_out1.getSelectionModel().select(hours.indexOf(s.getEnd_hour()));
                shift_m_out1.getSelectionModel().select(minutes.indexOf(s.getEnd_minutes()));
                shift_m_rest1.getSelectionModel().select(minutes.indexOf(s.getRest_time()));
                        
            }
            if (s.getNumber()==2)
            {
                check2.selectedProperty().set(true);
                shift_h_in2.getSelectionModel().select(hours.indexOf(s.getBegin_hour()));
                shift_m_in2.getSelectionModel().select(minutes.indexOf(s.getBegin_minutes()));
                shift_h_out2.getSelectionModel().select(hours.indexOf(s.getEnd_hour()));
                shift_m_out2.getSelectionModel().select(minutes.indexOf(s.getEnd_minutes()));
                shift_m_rest2.getSelectionModel().select(minutes.indexOf(s.getRest_time()));
            }
            if (s.getNumber()==3)
            {
                check3.selectedProperty().set(true);
                shift_h_in3.getSelectionModel().select(hours.indexOf(s.getBegin_hour()));
                shift_m_in3.getSelectionModel().select(minutes.indexOf(s.getBegin_minutes()));
                shift_h_out3.getSelectionModel().select(hours.indexOf(s.getEnd_hour()));
                shift_m_out3.getSelectionModel().select(minutes.indexOf(s.getEnd_minutes()));
                shift_m_rest3.getSelectionModel().select(minutes.indexOf(s.getRest_time()));
            }
           
            if (s.getNumber()==4)
            {
                check4.selectedProperty().set(true);
                shift_h_in4.getSelectionModel().select(hours.indexOf(s.getBegin_hour()));
                shift_m_in4.getSelectionModel().select(minutes.indexOf(s.getBegin_minutes()));
                shift_h_out4.getSelectionModel().select(hours.indexOf(s.getEnd_hour()));
                shift_m_out4.getSelectionModel().select(minutes.indexOf(s.getEnd_minutes()));
                shift_m_rest4.getSelectionModel().select(minutes.indexOf(s.getRest_time()));
            }
            if (s.getNumber()==5)
            {
                check5.selectedProperty().set(true);
                shift_h_in5.getSelectionModel().select(hours.indexOf(s.getBegin_hour()));
                shift_m_in5.getSelectionModel().select(minutes.indexOf(s.getBegin_minutes()));
                shift_h_out5.getSelectionModel().select(hours.indexOf(s.getEnd_hour()));
                shift_m_out5.getSelectionModel().select(minutes.indexOf(s.getEnd_minutes()));
                shift_m_rest5.getSelectionModel().select(minutes.indexOf(s.getRest_time()));
            }
            if (s.getNumber()==6)
            {
                check6.selectedProperty().set(true);
                shift_h_in6.getSelectionModel().select(hours.indexOf(s.getBegin_hour()));
                shift_m_in6.getSelectionModel().select(minutes.indexOf(s.getBegin_minutes()));
                shift_h_out6.getSelectionModel().select(hours.indexOf(s.getEnd_hour()));
                shift_m_out6.getSelectionModel().select(minutes.indexOf(s.getEnd_minutes()));
                shift_m_rest6.getSelectionModel().select(minutes.indexOf(s.getRest_time()));
            }
            if (s.getNumber()==7)
            {
                check7.selectedProperty().set(true);
                shift_h_in7.getSelectionModel().select(hours.indexOf(s.getBegin_hour()));
                shift_m_in7.getSelectionModel().select(minutes.indexOf(s.getBegin_minutes()));
                shift_h_out7.getSelectionModel().select(hours.indexOf(s.getEnd_hour()));
                shift_m_out7.getSelectionModel().select(minutes.indexOf(s.getEnd_minutes()));
                shift_m_rest7.getSelectionModel().select(minutes.indexOf(s.getRest_time()));
            }
            if (s.getNumber()==8)
            {
                check8.selectedProperty().set(true);
                shift_h_in8.getSelectionModel().select(hours.indexOf(s.getBegin_hour()));
                shift_m_in8.getSelectionModel().select(minutes.indexOf(s.getBegin_minutes()));
                shift_h_out8.getSelectionModel().select(hours.indexOf(s.getEnd_hour()));
                shift_m_out8.getSelectionModel().select(minutes.indexOf(s.getEnd_minutes()));
                shift_m_rest8.getSelectionModel().select(minutes.indexOf(s.getRest_time()));
            }
            if (s.getNumber()==9)
            {
                check9.selectedProperty().set(true);
                shift_h_in9.getSelectionModel().select(hours.indexOf(s.getBegin_hour()));
                shift_m_in9.getSelectionModel().select(minutes.indexOf(s.getBegin_minutes()));
                shift_h_out9.getSelectionModel().select(hours.indexOf(s.getEnd_hour()));
                shift_m_out9.getSelectionModel().select(minutes.indexOf(s.getEnd_minutes()));
                shift_m_rest9.getSelectionModel().select(minutes.indexOf(s.getRest_time()));
            }
            if (s.getNumber()==10)
            {
                check10.selectedProperty().set(true);
                shift_h_in10.getSelectionModel().select(hours.indexOf(s.getBegin_hour()));
                shift_m_in10.getSelectionModel().select(minutes.indexOf(s.getBegin_minutes()));
                shift_h_out10.getSelectionModel().select(hours.indexOf(s.getEnd_hour()));
                shift_m_out10.getSelectionModel().select(minutes.indexOf(s.getEnd_minutes()));
                shift_m_rest10.getSelectionModel().select(minutes.indexOf(s.getRest_time()));
            }
            
        });
        
    }
    
    
    
    /**
     * The relative path ./shifts.ini is resolved against the process's working directory, the same
     * location that every save targets.
     */
    private void saveInFile()
    {
        File f = new File("./shifts.ini");
        // When the path is a directory, createNewFile does not replace it, and the
        // FileOutputStream below then throws an IOException, which leads to the warning alert.
        if (!f.exists() || f.isDirectory())
        {
            try {
                f.createNewFile();
            } 
            catch (IOException ex) 
            {
                // A failure to create the file is only logged, and the method goes on to try the
                // write anyway.
                Logger.getLogger(FXMLShiftsController.class.getName()).log(Level.SEVERE, null, ex);
            }		
        }
        
        // The static field still holds the text of the previous save, so it has to be reset before
        // appending.
        output = "";          
        Globals.shifts.forEach((s) ->
        {
          // Writes one line per shift, in the order of Globals.shifts, as SHIFT= followed by the
          // text from forSave.
          output += "SHIFT="+s.forSave()+"\n";
                
        });
                
        // With append set to false, FileOutputStream truncates any existing content, so the file
        // ends up holding only the shifts in the current list.
        try (DataOutputStream outstream = new
                DataOutputStream(new FileOutputStream(f, false)))
        {
            // getBytes without an argument encodes with the platform's default charset.
            byte[] data = output.getBytes();
            outstream.write(data);
            outstream.close();
            // The confirmation only appears after the write and close succeed. On an IOException
            // the user is told of the error instead.
            Alert alert = new Alert(Alert.AlertType.INFORMATION, LangTranslator.translate("File_saved"));
            alert.show();
        }
        catch(IOException e) {
        // On a failed write the error goes to standard error and a translated warning alert;
        // Globals.shifts still keeps the new list.
        System.err.println("Problem writing to the file shifts.ini");
        Alert alert = new Alert(Alert.AlertType.WARNING, LangTranslator.translate("Occured_error"));
        alert.show();
        }	
    }
        
    
    /**
     * Unchecks every row and clears every selection, so each box then reports null until
     * readShifts fills it again. Rows 2 to 10 repeat row 1's steps.
     */
    private void clearComponents()
    {
        check1.selectedProperty().set(false);
        shift_h_in1.getSelectionModel().clearSelection();
        shift_m_in1.getSelectionModel().clearSelection();
        shift_h_out1.getSelectionModel().clearSelection();
        shift_m_out1.getSelectionModel().clearSelection();
        shift_m_rest1.getSelectionModel().clearSelection();
        
        check2.selectedProperty().set(false);
        shift_h_in2.getSelectionModel().clearSelection();
        shift_m_in2.getSelectionModel().clearSelection();
        shift_h_out2.getSelectionModel().clearSelection();
        shift_m_out2.getSelectionModel().clearSelection();
        shift_m_rest2.getSelectionModel().clearSelection();
        
        check3.selectedProperty().set(false);
        shift_h_in3.getSelectionModel().clearSelection();
        shift_m_in3.getSelectionModel().clearSelection();
        shift_h_out3.getSelectionModel().clearSelection();
        shift_m_out3.getSelectionModel().clearSelection();
        shift_m_rest3.getSelectionModel().clearSelection();
        
        check4.selectedProperty().set(false);
        shift_h_in4.getSelectionModel().clearSelection();
        shift_m_in4.getSelectionModel().clearSelection();
        shift_h_out4.getSelectionModel().clearSelection();
        shift_m_out4.getSelectionModel().clearSelection();
        shift_m_rest4.getSelectionModel().clearSelection();
        
        check5.selectedProperty().set(false);
        shift_h_in5.getSelectionModel().clearSelection();
        shift_m_in5.getSelectionModel().clearSelection();
        shift_h_out5.getSelectionModel().clearSelection();
        shift_m_out5.getSelectionModel().clearSelection();
        shift_m_rest5.getSelectionModel().clearSelection();
        
        check6.selectedProperty().set(false);
        shift_h_in6.getSelectionModel().clearSelection();
        shift_m_in6.getSelectionModel().clearSelection();
        shift_h_out6.getSelectionModel().clearSelection();
        shift_m_out6.getSelectionModel().clearSelection();
        shift_m_rest6.getSelectionModel().clearSelection();
        
        check7.selectedProperty().set(false);
        shift_h_in7.getSelectionModel().clearSelection();
        shift_m_in7.getSelectionModel().clearSelection();
        shift_h_out7.getSelectionModel().clearSelection();
        shift_m_out7.getSelectionModel().clearSelection();
        shift_m_rest7.getSelectionModel().clearSelection();
        
        check8.selectedProperty().set(false);
        shift_h_in8.getSelectionModel().clearSelection();
        shift_m_in8.getSelectionModel().clearSelection();
        shift_h_out8.getSelectionModel().clearSelection();
        shift_m_out8.getSelectionModel().clearSelection();
        shift_m_rest8.getSelectionModel().clearSelection();
        
        check9.selectedProperty().set(false);
        shift_h_in9.getSelectionModel().clearSelection();
        shift_m_in9.getSelectionModel().clearSelection();
        shift_h_out9.getSelectionModel().clearSelection();
        shift_m_out9.getSelectionModel().clearSelection();
        shift_m_rest9.getSelectionModel().clearSelection();
        
        check10.selectedProperty().set(false);
        shift_h_in10.getSelectionModel().clearSelection();
        shift_m_in10.getSelectionModel().clearSelection();
        shift_h_out10.getSelectionModel().clearSelection();
        shift_m_out10.getSelectionModel().clearSelection();
        shift_m_rest10.getSelectionModel().clearSelection();
    }
    
}
