/*
 * Lists log events in a table, filtered by text and a date range. initialize creates the list
 * behind the table, binds it through TablesFactory, and sets the range from the first day of the
 * current month to today. listEvents passes the limit, the same list, the filter text and both
 * dates to Events.readEvents, which fills that list.
 */
package com.soltera.app.desktop;

import java.net.URL;
import java.time.LocalDate;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

public class FXMLDebugController implements Initializable {

	@FXML
	private TableView tableOfEvents;

	@FXML
	private DatePicker events_start_dp;
	@FXML
	private DatePicker events_end_dp;
	@FXML
	private TextField events_filter;

	private ObservableList<LogEvent> events_Obl;

	@FXML
	private Label lb_filter;
	@FXML
	private Button btn_aply;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		lb_filter.setText(LangTranslator.translate("Filter"));
		btn_aply.setText(LangTranslator.translate("Search"));
		events_Obl = FXCollections.observableArrayList();
		TablesFactory.createTableEvents(tableOfEvents, events_Obl);

		// Builds day 1 of today's year and month, so on the 17th the range starts 16 days back.
		events_start_dp.setValue(LocalDate.of(LocalDate.now().getYear(), LocalDate.now().getMonth(), 1));
		events_end_dp.setValue(LocalDate.now());
	}

	

	@FXML
	private void listEvents(ActionEvent event) {
		int limit = Globals.LIST_LIMIT;
		// A cleared date picker gives null, and that null is passed on to Events.readEvents as it
		// is.
		LocalDate start = events_start_dp.getValue();
		LocalDate end = events_end_dp.getValue();
		Events.readEvents(limit, events_Obl, events_filter.getText(), start, end);
		// This is the same list object bound in initialize, so the table shows whatever readEvents
		// left in it.
		tableOfEvents.setItems(events_Obl);
	}

}
