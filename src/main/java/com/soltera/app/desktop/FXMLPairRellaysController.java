/*
 * Sets translated texts on the relay pairing view's labels and buttons when FXML loading calls
 * initialize. The two MAC text fields and three tables are injected by the loader but not read
 * anywhere in this class.
 */
package com.soltera.app.desktop;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

public class FXMLPairRellaysController implements Initializable {

    /**
     * Declared with a wildcard row type, so these tables have no row class fixed here.
     */
    @FXML
    private TableView<?> inside_tbl;
    @FXML
    private TableView<?> energy_tbl;
    @FXML
    private TableView<?> pairs_tbl;
    @FXML
    private TextField inside_mac;
    @FXML
    private TextField energy_mac;
    @FXML
    private Label lb_controller;
    @FXML
    private Label lb_relays;
    @FXML
    private Button btn_ping;
    @FXML
    private Button btn_assign;
    @FXML
    private Label lb_pairs;
    @FXML
    private Button btn_remove;
    @FXML
    private Button btn_clear;
    @FXML
    private Button btn_pair;
    
    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Each key goes through LangTranslator.translate, and the result replaces any text the
        // control had.
        lb_controller.setText(LangTranslator.translate("Controller"));
        lb_relays.setText(LangTranslator.translate("Relays"));
        btn_ping.setText(LangTranslator.translate("Ping"));
        btn_assign.setText(LangTranslator.translate("Assign"));
        lb_pairs.setText(LangTranslator.translate("Pairs"));
        btn_remove.setText(LangTranslator.translate("Remove"));
        btn_clear.setText(LangTranslator.translate("Clear"));
        btn_pair.setText(LangTranslator.translate("Pair"));
        
    }    

    @FXML
    private void ping(ActionEvent event) {
    }

    @FXML
    private void asign(ActionEvent event) {
    }

    @FXML
    private void remove(ActionEvent event) {
    }

    @FXML
    private void clear(ActionEvent event) {
    }

    @FXML
    private void pair(ActionEvent event) {
    }
    
}
