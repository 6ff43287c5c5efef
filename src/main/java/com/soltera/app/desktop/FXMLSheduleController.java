/*
 * Creates and deletes schedule rules that grant or deny a users group access to a devices group,
 * from a start date and hour, once or repeating. initialize labels the controls, loads both groups
 * into combo boxes and the rules into rules_tbl, and keeps hour_txt to a partial HH:MM shape while
 * it is typed. addRulle checks the form with isValidRule, inserts a row into schedule and reloads
 * the table. deleteRule removes the selected row by id and also reloads.
 */
package com.soltera.app.desktop;

import java.net.URL;
import java.time.LocalDate;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;

public class FXMLSheduleController implements Initializable {

@FXML
  private DatePicker start_date;
  @FXML
  private TableView<ScheduleRule> rules_tbl;
  @FXML
  private RadioButton granted_rb;
  @FXML
  private ToggleGroup access;
  @FXML
  private RadioButton devied_rb;
  @FXML
  private TextField hour_txt;
  @FXML
  private ComboBox<DeviceGroup> devices_cb;
  @FXML
  private ComboBox<UsersGroup> users_cb;
  @FXML
  private RadioButton once_rb;
  @FXML
  private ToggleGroup repeat;
  @FXML
  private RadioButton daily_rb;
  @FXML
  private RadioButton weekly_rb;
  @FXML
  private RadioButton monthly_rb;
  @FXML
  private Button add_rule_btn;
  @FXML
  private TextField rule_name;

  private Pattern pattern;
  private Matcher matcher;

  /**
   * Full 24-hour time: hour 0 to 23 with an optional leading zero, minute 00 to 59. "7:05" and
   * "23:59" match; "24:00" and "7:5" do not.
   */
  private static final String TIME24HOURS_PATTERN = "([01]?[0-9]|2[0-3]):[0-5][0-9]";
  @FXML
  private Label lb_hour;
  @FXML
  private Label lb_start_date;
  @FXML
  private Label lb_group_devices;
  @FXML
  private Label lb_group_users;
  @FXML
  private Label lb_rules;
  @FXML
  private Label lb_rule_name;


	@Override
	public void initialize(URL url, ResourceBundle rb) {

    granted_rb.setText(LangTranslator.translate("Granted"));
    devied_rb.setText(LangTranslator.translate("Denied"));

    once_rb.setText(LangTranslator.translate("Once"));
    daily_rb.setText(LangTranslator.translate("Daily"));
    weekly_rb.setText(LangTranslator.translate("Weekly"));
    monthly_rb.setText(LangTranslator.translate("Monthly"));

    add_rule_btn.setText(LangTranslator.translate("Add_rule"));

    lb_hour.setText(LangTranslator.translate("Hour"));
    lb_start_date.setText(LangTranslator.translate("Start_date"));
    lb_group_devices.setText(LangTranslator.translate("Group_devices"));
    lb_rule_name.setText(LangTranslator.translate("Rule_name"));
    lb_rules.setText(LangTranslator.translate("Rules"));
    lb_group_users.setText(LangTranslator.translate("Group_users"));

    pattern = Pattern.compile(TIME24HOURS_PATTERN);

    devices_cb.setItems(DBUtils.getDevicesGroup());
    users_cb.setItems(DBUtils.getUsersGroup());

    hour_txt.setText("00:00");
  
    hour_txt.textProperty().addListener(new ChangeListener<String>() {
        @Override
        public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            // Rejects any edit that leaves this partial shape, so typing can pass through "1",
            // "12", "12:" and "12:3", while "123" or a letter restores the old text. Whether the
            // result is a real time is left to validate.
            if (!newValue.matches("\\d{0,2}([\\:]\\d{0,2})?")) {
                hour_txt.setText(oldValue);
            }
        }
    });

    TablesFactory.createTableShedule(rules_tbl);
    rules_tbl.setItems(DBUtils.getScheduleRules());

	}


	@FXML
	private void addRulle(ActionEvent event) {
		
		// access becomes the SQL literal true or false. The repeat codes are 0 once, 1 daily, 2
		// weekly and 3 monthly, and 0 stays when no repeat button is selected.
		String access = granted_rb.isSelected()?"true":"false";
		int repeat = 0;
		if(daily_rb.isSelected()) repeat = 1;
		if(weekly_rb.isSelected()) repeat = 2;
		if(monthly_rb.isSelected()) repeat = 3;

		LocalDate start = start_date.getValue();

    // Validation runs before the query is built, because building it reads both combo selections
    // and the start date.
    if(!isValidRule()) return;

		
		// LocalDate.toString gives ISO yyyy-MM-dd, and the hour text follows it after a space to
		// form the start value.
		String query = "INSERT INTO schedule (s_name,d_group,a_group,access,start,repeat)"
			+ " VALUES ('"+
					rule_name.getText().replace("'", "''")+"', "+
					devices_cb.getSelectionModel().getSelectedItem().getId()+","+
					users_cb.getSelectionModel().getSelectedItem().getId()+","+
					access+", '"+
					start.toString()+" "+
					hour_txt.getText()+"',"+
					repeat+");";
		
		DBUtils.send(query);
		rules_tbl.setItems(DBUtils.getScheduleRules());
	}

  /**
   * Checks the fields in form order and shows a warning for the first failure only, without
   * waiting for it to be closed. A start date before today is rejected; today itself is accepted.
   */
  private boolean isValidRule(){

    if(rule_name.getText().length() < 1){
      Alert alert = new Alert(Alert.AlertType.WARNING, LangTranslator.translate("No_name_of_the_rule"));
      alert.show();
      return false;
    }

    if(devices_cb.getSelectionModel().getSelectedIndex() == -1){
      Alert alert = new Alert(Alert.AlertType.WARNING, LangTranslator.translate("No_devices_group_chosen"));
      alert.show();
      return false;
    }
    
     if(users_cb.getSelectionModel().getSelectedIndex() == -1){
      Alert alert = new Alert(Alert.AlertType.WARNING, LangTranslator.translate("No_users_group_chosen"));
      alert.show();
      return false;
    }

    if(start_date.getValue() == null || start_date.getValue().isBefore(LocalDate.now())){
      Alert alert = new Alert(Alert.AlertType.WARNING, LangTranslator.translate("Wrong_begin_date"));
      alert.show();
      return false;
    }

    if(!validate(hour_txt.getText())){
      Alert alert = new Alert(Alert.AlertType.WARNING, LangTranslator.translate("Wrong_hour"));
      alert.show();
      return false;
    }
    return true;
  }


  /**
   * Needs initialize to have compiled the pattern. The whole text must match, so "12:30 " with a
   * trailing space fails.
   */
  public boolean validate(String time){
    matcher = pattern.matcher(time);
    return matcher.matches();
	}

  @FXML 
  private void deleteRule(ActionEvent event) {
      
    // With no rule selected, nothing is deleted.
    if(rules_tbl.getSelectionModel().getSelectedIndex() == -1) return;

    String query = "DELETE FROM schedule WHERE id="+rules_tbl.getSelectionModel().getSelectedItem().getId();

    DBUtils.send(query);
		rules_tbl.setItems(DBUtils.getScheduleRules());
  }
  
}
