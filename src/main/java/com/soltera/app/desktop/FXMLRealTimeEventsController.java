/*
 * Sets up the events table once the view loads: the current Globals.ADMINISTRATOR is wrapped in a
 * ComponentsAccess and passed with the injected table to TablesFactory.createTableEntries.
 */
package com.soltera.app.desktop;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TableView;

public class FXMLRealTimeEventsController implements Initializable {

    @FXML
    private TableView tableOfEvents;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        ComponentsAccess access = new ComponentsAccess(Globals.ADMINISTRATOR);

        TablesFactory.createTableEntries(tableOfEvents,access);
    }

}
