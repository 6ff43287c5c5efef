/*
 * Drives a form for creating, listing and deleting rows of the alerts table for one user.
 * initialize translates the labels, fills the location, type and repeat choice boxes and wires
 * their listeners. setT_user must come next, since save refuses a null user and readTable reads
 * that user's id. save validates through fieldsError, builds one or more INSERT strings from the
 * form (one per checked weekday for the Weekly choice) and hands them to DBUtils.send. clearFields
 * then resets the form and reloads the table, and every reload refills the same static alerts
 * list, shared by all instances.
 */
package com.soltera.app.desktop;

import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

public class FXMLNotifyController implements Initializable {

    @FXML
    private ChoiceBox<String> location_cb;
    @FXML
    private Label user_lbl;
    @FXML
    private Label location_lbl;
    @FXML
    private TableView<NotificationEvent> event_alerts_tbl;
    @FXML
    private DatePicker date_dp;
    @FXML
    private Label date_lbl;
    @FXML
    private Label hour_lbl;
    @FXML
    private TextField hour_txt;
    @FXML
    private Label type_lbl;
    @FXML
    private ChoiceBox<String> type_cb;
    @FXML
    private Label repeat_lbl;
    @FXML
    private ChoiceBox<String> repeat_cb;
    @FXML
    private Button add_btn;
    @FXML
    private TextField email_txt;
    @FXML
    private Label mail_lbl;
    @FXML
    private HBox check_boxes;
    @FXML
    private CheckBox m_cb;
    @FXML
    private CheckBox t_cb;
    @FXML
    private CheckBox w_cb;
    @FXML
    private CheckBox th_cb;
    @FXML
    private CheckBox f_cb;
    @FXML
    private CheckBox sa_cb;
    @FXML
    private CheckBox su_cb;
    @FXML
    private HBox days_box;
    @FXML
    private TextField repeat_days;
    @FXML
    private Label interval_lb;

    /**
     * Set by setT_user; save stops while it is null, and readTable and every INSERT use its getSap
     * value for the user column.
     */
    private TUser user;

    /**
     * Reassigned by getList and getType; each call makes a new list, so the repeat and type choice
     * boxes never share one.
     */
    private static ObservableList list;
    /**
     * Static, so every controller instance fills and shows this one list; readTable clears and
     * refills it rather than creating a new one.
     */
    private static ObservableList<NotificationEvent> alerts = FXCollections.observableArrayList();

    private static ObservableList getList() {
        // This order fixes the indexes the rest of the class tests and stores: 0 no repeat, 1
        // daily, 2 weekly (weekday boxes), 3 monthly, 4 interval (day count box).
        list = FXCollections.observableArrayList(LangTranslator.translate("No_repeat"), LangTranslator.translate("Daily"), LangTranslator.translate("Weekly"), LangTranslator.translate("Monthly"),LangTranslator.translate("Interval"));
        return list;
    }

    private static ObservableList getType() {
        // getSelectedType stores the index in this order, so Late_in is written as 0 and
        // Access_denied as 3 in the type column.
        list = FXCollections.observableArrayList(LangTranslator.translate("Late_in"), LangTranslator.translate("Early_out"), LangTranslator.translate("Access_granted"), LangTranslator.translate("Access_denied"));
        return list;
    }

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        user_lbl.setText(LangTranslator.translate("User"));
        location_lbl.setText(LangTranslator.translate("Location"));
        date_lbl.setText(LangTranslator.translate("Date"));
        hour_lbl.setText(LangTranslator.translate("Hour"));
        type_lbl.setText(LangTranslator.translate("Type"));
        repeat_lbl.setText(LangTranslator.translate("Repeat"));
        add_btn.setText(LangTranslator.translate("Save"));
        mail_lbl.setText(LangTranslator.translate("Email"));

        m_cb.setText(LangTranslator.translate("m_cb"));
        t_cb.setText(LangTranslator.translate("t_cb"));
        w_cb.setText(LangTranslator.translate("w_cb"));
        th_cb.setText(LangTranslator.translate("th_cb"));
        f_cb.setText(LangTranslator.translate("f_cb"));
        sa_cb.setText(LangTranslator.translate("sa_cb"));
        su_cb.setText(LangTranslator.translate("su_cb"));
        
        interval_lb.setText(LangTranslator.translate("Interval_in_days"));

        //init location choices
        TLocations.read();
        location_cb.setItems(TLocations.getObservableList());

        repeat_cb.setItems(FXMLNotifyController.getList());
        type_cb.setItems(FXMLNotifyController.getType());
        // The weekday boxes start hidden because no repeat choice is selected yet.
        hideButtons();

        // only accept hour input of the form HH:mm while typing
        hour_txt.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // This is looser than fieldsError so partial input like "9:" or an empty field can
                // be typed; any other edit is undone by restoring the old text, e.g. typing a
                // letter after "9" puts "9" back.
                if (!newValue.matches("\\d{0,2}([\\:]\\d{0,2})?")) {
                    hour_txt.setText(oldValue);
                }
            }
        });
        repeat_cb.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observableValue, Number oldValue, Number newValue) {
                // Index 2 (Weekly) shows the weekday check boxes and index 4 (Interval) the day
                // count box; any other index, including -1 after clearSelection, hides both.
                if (repeat_cb.getSelectionModel().getSelectedIndex() == 2) {
                    showButtons();
                } else {
                    hideButtons();
                }
                if (repeat_cb.getSelectionModel().getSelectedIndex() == 4) {
                    days_box.setVisible(true);
                } else {
                    days_box.setVisible(false);
                }
            }
        });
        // Defaults to today so getTime and selectedDays have a date even if the user never opens
        // the picker.
        date_dp.setValue(LocalDate.now());

        days_box.setVisible(false);
        TablesFactory.createTableNotifications(event_alerts_tbl);
        // Prefills the recipient with the administrator's address; clearFields restores the same
        // value after each save.
        email_txt.setText(Globals.ADMINISTRATOR.getEmail());

    }

    private void hideButtons() {
        check_boxes.setVisible(false);
    }

    private void showButtons() {
        check_boxes.setVisible(true);
    }

    @FXML
    private void delete(ActionEvent event) {
        // -1 means no row is selected, so there is no id to delete.
        if (event_alerts_tbl.getSelectionModel().getSelectedIndex() == -1) {
            return;
        }
        int id = event_alerts_tbl.getSelectionModel().getSelectedItem().getId();
        String query = "DELETE FROM alerts WHERE id=" + id + ";";
        DBUtils.send(query);
        // Reload from the database so the deleted row disappears from the table.
        event_alerts_tbl.setItems(readTable());
    }

    @FXML
    private void edit(ActionEvent event) {

    }

    @FXML
    private void save(ActionEvent event) {
        // Without a user there is no value for the user column, so setT_user must have run first.
        if (user == null) {
            System.out.println("Null user!");
            return;
        }
        if (fieldsError()) {
            return;
        }
        String query = "";
        // Weekly saves one row per checked weekday through selectedDays; if no box is checked the
        // query stays empty.
        if (repeat_cb.getSelectionModel().getSelectedIndex() == 2) {
            query = selectedDays();
        }else {
           // Numeric values (location id, user, type index, repeat index) go in unquoted; time and
           // email are quoted, the email passed through sqlText first.
           query = String.format("INSERT INTO alerts(location,\"user\",time,type,archived,repeat,email) VALUES (%s, %s,'%s', %s, %s, %s, '%s'); \n",
                    getSelectedLocation(location_cb.getSelectionModel().getSelectedItem()), user.getSap(), getTime(), getSelectedType(), "false", getRepeat(), sqlText(email_txt.getText()));
        }
        // Interval replaces the query built just above with one that also fills days_interval,
        // using only the digits of the typed count, so "1 4" becomes 14.
        if (repeat_cb.getSelectionModel().getSelectedIndex() == 4) {
            query = String.format("INSERT INTO alerts(location,\"user\",time,type,archived,repeat,email,days_interval) VALUES (%s, %s,'%s', %s, %s, %s, '%s', %s); \n",
                    getSelectedLocation(location_cb.getSelectionModel().getSelectedItem()), user.getSap(), getTime(), getSelectedType(), "false", getRepeat(), sqlText(email_txt.getText()),digitsOnly(repeat_days.getText()));
        }
        System.out.println("debug: " + query);
        DBUtils.send(query);
        // Clearing the repeat selection fires its listener, which hides the weekday and interval
        // boxes again.
        clearFields();

    }

    /**
     * Builds one INSERT per checked weekday box, each dated on the next occurrence of that weekday
     * on or after the picked date at the typed hour, all concatenated into one string.
     */
    private String selectedDays() {
        String query = "";

        String date = date_dp.getValue().toString();
        System.out.println("date: " + date);
        LocalDate startDate = LocalDate.parse(date, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        // The hour may have one or two digits, with or without minutes: "9:30" and "09:30" both
        // give "... 09:30:00", and "9" gives "... 09:00".
        LocalDateTime alertTime = LocalDateTime.parse(getTime(), DateTimeFormatter.ofPattern("yyyy-MM-dd H:mm[:ss]"));
        // weekday of the start date, Monday = 0 (epoch day 0 was a Thursday)
        int day = Math.floorMod(startDate.toEpochDay() + 3, 7);
        System.out.println("start day: " + day);
        // Each offset comes from getDiffDays(weekday, start): with a Wednesday start (2), Monday
        // gives 5 days later and Friday 2 days later.
        if (m_cb.isSelected()) {
            query += String.format("INSERT INTO alerts(location,\"user\",time,type,archived,repeat,email) VALUES (%s, %s,'%s', %s, %s, %s, '%s'); \n",
                    getSelectedLocation(location_cb.getSelectionModel().getSelectedItem()), user.getSap(), alertTime.plusDays(getDiffDays(0, day)).toString(), getSelectedType(), "false", getRepeat(), sqlText(email_txt.getText()));
        }
        if (t_cb.isSelected()) {
           query += String.format("INSERT INTO alerts(location,\"user\",time,type,archived,repeat,email) VALUES (%s, %s,'%s', %s, %s, %s, '%s'); \n",
                    getSelectedLocation(location_cb.getSelectionModel().getSelectedItem()), user.getSap(), alertTime.plusDays(getDiffDays(1, day)).toString(), getSelectedType(), "false", getRepeat(), sqlText(email_txt.getText()));
        }
        if (w_cb.isSelected()) {
            query += String.format("INSERT INTO alerts(location,\"user\",time,type,archived,repeat,email) VALUES (%s, %s,'%s', %s, %s, %s, '%s'); \n",
                    getSelectedLocation(location_cb.getSelectionModel().getSelectedItem()), user.getSap(), alertTime.plusDays(getDiffDays(2, day)).toString(), getSelectedType(), "false", getRepeat(), sqlText(email_txt.getText()));
        }
        if (th_cb.isSelected()) {
           query += String.format("INSERT INTO alerts(location,\"user\",time,type,archived,repeat,email) VALUES (%s, %s,'%s', %s, %s, %s, '%s'); \n",
                    getSelectedLocation(location_cb.getSelectionModel().getSelectedItem()), user.getSap(), alertTime.plusDays(getDiffDays(3, day)).toString(), getSelectedType(), "false", getRepeat(), sqlText(email_txt.getText()));
        }
        if (f_cb.isSelected()) {
            query += String.format("INSERT INTO alerts(location,\"user\",time,type,archived,repeat,email) VALUES (%s, %s,'%s', %s, %s, %s, '%s'); \n",
                    getSelectedLocation(location_cb.getSelectionModel().getSelectedItem()), user.getSap(), alertTime.plusDays(getDiffDays(4, day)).toString(), getSelectedType(), "false", getRepeat(), sqlText(email_txt.getText()));
        }
        if (sa_cb.isSelected()) {
           query += String.format("INSERT INTO alerts(location,\"user\",time,type,archived,repeat,email) VALUES (%s, %s,'%s', %s, %s, %s, '%s'); \n",
                    getSelectedLocation(location_cb.getSelectionModel().getSelectedItem()), user.getSap(), alertTime.plusDays(getDiffDays(5, day)).toString(), getSelectedType(), "false", getRepeat(), sqlText(email_txt.getText()));
        }
        if (su_cb.isSelected()) {
            query += String.format("INSERT INTO alerts(location,\"user\",time,type,archived,repeat,email) VALUES (%s, %s,'%s', %s, %s, %s, '%s'); \n",
                    getSelectedLocation(location_cb.getSelectionModel().getSelectedItem()), user.getSap(), alertTime.plusDays(getDiffDays(6, day)).toString(), getSelectedType(), "false", getRepeat(), sqlText(email_txt.getText()));
        }
        System.out.println("qq: " + query);
        return query;
    }

    // doubles single quotes so the text stays inside its SQL string literal
    private static String sqlText(String text) {
        // Null passes through as null, which String.format then writes as the text null inside the
        // quotes.
        return text == null ? null : text.replace("'", "''");
    }

    // keeps only the digits of an unquoted numeric SQL value
    private static String digitsOnly(String text) {
        // Every non-digit is dropped, so "12 days" becomes "12" and text with no digits becomes
        // empty, which fieldsError rejects for Interval.
        return text == null ? null : text.replaceAll("[^0-9]", "");
    }


    /**
     * Returns the index as text, or NULL when nothing is selected.
     */
    private String getRepeat() {
        // No selection gives the SQL keyword NULL, written unquoted in the INSERT, since
        // fieldsError does not require a repeat choice.
        if (repeat_cb.getSelectionModel().getSelectedIndex() == -1) {
            return "NULL";
        }
        return "" + repeat_cb.getSelectionModel().getSelectedIndex();
    }

    private String getSelectedType() {
        // fieldsError rejects a missing type before any INSERT is built, so save never reaches
        // this empty result.
        if (type_cb.getSelectionModel().getSelectedIndex() == -1) {
            return "";
        }
        return "" + type_cb.getSelectionModel().getSelectedIndex();
    }

    private String getTime() {
        // Joins the picker's ISO date, a space, the typed hour and ":00", so "9:30" ends in
        // "9:30:00" while a bare "9" ends in "9:00", read as hour 9 minute 0.
        return date_dp.getValue().toString() + " " + hour_txt.getText() + ":00";
    }

    public TUser getT_user() {
        return user;
    }

    public void setT_user(TUser t_user) {
        this.user = t_user;
        // Needs the injected controls, so call it after FXML loading has run initialize; it also
        // loads this user's alerts into the table.
        this.user_lbl.setText(t_user.getName());
        event_alerts_tbl.setItems(readTable());
    }

    /**
     * Type, location and an hour such as 9:30 or 9 are required, and Interval needs its day count;
     * repeat and email are not checked here.
     */
    private boolean fieldsError() {
        // The checks run in order, and the first failure prints a console message and stops save;
        // no dialog is shown.
        if (type_cb.getSelectionModel().getSelectedIndex() == -1) {
            System.out.println("missing type selection");
            return true;
        }
        if (location_cb.getSelectionModel().getSelectedIndex() == -1) {
            System.out.println("missing location");
            return true;
        }
        // Accepts one or two digits with an optional two-digit minute part: "9" and "09:30" pass,
        // "9:" and "9:5" fail.
        if (!hour_txt.getText().matches("\\d{1,2}(:\\d{2})?")) {
            System.out.println("missing hour");
            return true;
        }
        // Applies only to Interval (index 4): the count must keep at least one digit after
        // digitsOnly.
        if (repeat_cb.getSelectionModel().getSelectedIndex() == 4 && digitsOnly(repeat_days.getText()).isEmpty()) {
            System.out.println("missing interval");
            return true;
        }
        return false;
    }

    private void clearFields() {
        // The date picker, weekday boxes and interval count keep their values for the next entry.
        hour_txt.setText("");
        repeat_cb.getSelectionModel().clearSelection();
        type_cb.getSelectionModel().clearSelection();
        location_cb.getSelectionModel().clearSelection();
        email_txt.setText(Globals.ADMINISTRATOR.getEmail());
        event_alerts_tbl.setItems(readTable());
    }

    private ObservableList readTable() {
        // Clearing first leaves the shared list holding only this query's rows, and a table
        // already bound to it sees the change at once.
        alerts.clear();
        // Selects only this user's rows that are not archived, newest id first.
        String query = "SELECT * FROM alerts WHERE \"user\"=" + user.getSap() + " AND archived=false ORDER BY id DESC";
        System.out.println("qq:" + query);
        try (Statement stmt = Globals.connection.createStatement(); ResultSet rs = stmt.executeQuery(query)) {

            while (rs.next()) {

                NotificationEvent e = new NotificationEvent();
                e.setId(rs.getInt("id"));
                e.setLocation(rs.getInt("location"));
                e.setRepeat(rs.getInt("repeat"));
                e.setTime(rs.getTimestamp("time"));
                e.setType(rs.getInt("type"));
                e.setEmail(rs.getString("email"));
                // A SQL NULL days_interval reads as 0, as getInt does for NULL.
                e.setInterval(rs.getInt("days_interval"));

                alerts.add(e);
            }
        } catch (SQLException ex) {
            // On error the list keeps whatever rows were read before the failure and is still
            // returned.
            Logger.getLogger(FXMLNotifyController.class.getName()).log(Level.SEVERE, null, ex);
        }
        return alerts;
    }

    String getSelectedLocation(String sel) {
        // Turns the displayed location name into the id text that goes unquoted into the INSERT.
        return TLocations.getID(sel);
    }
    
    private int getDiffDays(int check_day,int start_day){
        // Returns how many days after the start weekday the checked weekday comes, 0 to 6, both
        // counted with Monday = 0.
        if (check_day==start_day) return 0;
        // if start day is Tuesday 1 and check is Monday 0 -> expect days=6
        if (start_day>check_day) {
            // When start comes after check this equals 7 + check - start, since 6 + check - start
            // lies in 0..5 and the modulo leaves it unchanged: start Sunday 6, check Monday 0
            // gives 0 + 1 = 1.
            return ((6+check_day-start_day)%6)+1;
        }
        // The checked day falls later in the same week: Monday start 0 and Thursday check 3 give
        // 3.
        return check_day-start_day;
    }

}
