/*
 * Binds a view to a controller whose initialize has an empty body, so loading the view runs no
 * setup here.
 */
package com.soltera.app.desktop;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;

public class FXMLPowerController implements Initializable {

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }    
    
}
