/*
 * Drives a small window with a status text and a close button: the text starts as "-", setText
 * replaces it from any thread, and closeWindow hides the window.
 */
package com.soltera.app.desktop;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.text.Text;

public class FXMLScannerController implements Initializable { 
    @FXML
    private Text info;
    @FXML
    private Button close_btn;
     @Override
    public void initialize(URL url, ResourceBundle rb) {
        close_btn.setText(LangTranslator.translate("Close"));
        info.setText("-");
    }
    
    /** Callable from any thread: the text reaches the window on the JavaFX thread. */
    public void setText(String txt){
        Platform.runLater(() -> info.setText(txt));
    }
    @FXML
    public void closeWindow(){
        // Hides the window that holds the button, found through the button's scene.
        close_btn.getScene().getWindow().hide();
    }
    
}
