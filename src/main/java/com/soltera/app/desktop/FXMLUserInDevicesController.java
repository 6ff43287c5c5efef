/*
 * Shows one user's name and, in a table set up by TablesFactory, the devices that TUsers returns
 * for that user's getSap value.
 */
package com.soltera.app.desktop;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;

public class FXMLUserInDevicesController implements Initializable 
{
    TUser                           user;
    
    @FXML private Label             user_name;
    
    @FXML private TableView         in_devices;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) 
    {
        user_name.setText(LangTranslator.translate("User_name"));
        
        TablesFactory.createListDevices(in_devices);        
    }
    
    /**
     * Uses the FXML-injected controls, so it only works once the view has loaded; it replaces the
     * translated placeholder with the user's name.
     */
    public void setUser(TUser user)
    {
        this.user = user;
        
        user_name.setText(user.getName());
        
        in_devices.setItems(TUsers.getDevicesForUser(user.getSap()));
    }
    
    
}
