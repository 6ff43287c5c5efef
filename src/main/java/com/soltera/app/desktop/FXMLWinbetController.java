/*
 * Controller for a screen that needs no setup, since initialize does nothing.
 */
package com.soltera.app.desktop;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;

/**
 * FXML Controller class
 *
 */
public class FXMLWinbetController implements Initializable {

    @Override
    public void initialize(URL url, ResourceBundle rb) {

    }
}
