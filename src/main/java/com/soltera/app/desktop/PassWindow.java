/*
 * Opens the password-change window from an FXML file chosen by Globals.LANG_MOD, keeping at most
 * one such window open. It uses a lazily created shared instance plus a created flag. createWindow
 * does nothing while the flag is set, and the window's close request clears the flag so the next
 * call can open a new window.
 */
package com.soltera.app.desktop;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class PassWindow {
    private static PassWindow pw=null;
    private boolean created=false;
    
    private PassWindow(){}
    
    public static PassWindow getInstance() {        
        // The object is created on the first call, and every later call returns that same object.
        if (pw==null){
            pw = new PassWindow();                   
        }
        return pw;
    }
        

    public void createWindow() {

        if (created){
            return;
        }
        // The flag is set before loading. If the FXML load throws IOException, the flag stays
        // true, so later calls return early and show no window.
        created=true;
        try {
            FXMLLoader fxmlLoader = new FXMLLoader();
            fxmlLoader.setLocation(getClass().getResource("FXMLPassword"+Globals.LANG_MOD+".fxml"));
            Scene scene = new Scene((Parent) fxmlLoader.load(), 490, 300);
            Stage stage = new Stage();
            stage.setTitle(LangTranslator.translate("Change_password"));
            stage.setScene(scene);
            stage.show();
            // Resetting the flag here is the only way the window can be opened again.
            stage.setOnCloseRequest((WindowEvent ev) ->  {
                created = false;
            });
        } catch (IOException e) {
            Logger logger = Logger.getLogger(getClass().getName());
            logger.log(Level.SEVERE, "Failed to create new Window.", e);
        }

    }
}
