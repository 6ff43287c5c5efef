/*
 * Manages pairs of a door-controller mac and an energy-controller mac stored in the energy table.
 * initialize labels the controls, loads the pairs into pairs_tbl and builds the three tables
 * through TablesFactory. pair inserts a row from the two text fields and remove deletes the
 * selected row, and both then reload pairs_tbl. After a pair, a "changes" message goes out on
 * topic "system", but only if setConnection has supplied a connection.
 */
package com.soltera.app.desktop;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

public class FXMLSetEnergyController implements Initializable {

  private ObservableMessage message = null;
  MQTTConnection secureConnection = null;

  @FXML
  private TableView inside_tbl;
  @FXML
  private TableView energy_tbl;
  @FXML
  private TableView pairs_tbl;
  /**
   * Static lists are shared by every instance. inside_Obl and energy_Obl are only handed to
   * TablesFactory here, while updateTables replaces pairs_Obl each time it runs.
   */
  static ObservableList<Device> inside_Obl = FXCollections.observableArrayList();
  static ObservableList<Device> energy_Obl = FXCollections.observableArrayList();
  static ObservableList<Pair> pairs_Obl = FXCollections.observableArrayList();
  @FXML
  private TextField inside_mac;
  @FXML
  private TextField energy_mac;
  @FXML
  private Label lb_inside;
  @FXML
  private Label lb_energy;
  @FXML
  private Button ping_btn;
  @FXML
  private Button assign_btn;
  @FXML
  private Label lb_pairs;
  @FXML
  private Button remove_btn;
  @FXML
  private Button clear_btn;
  @FXML
  private Button pair_btn;

  /**
   * Initializes the controller class.
   */
  @Override
  public void initialize(URL url, ResourceBundle rb) {
    lb_inside.setText(LangTranslator.translate("Door_controller"));
    lb_energy.setText(LangTranslator.translate("Energy_controller"));

    ping_btn.setText(LangTranslator.translate("Ping"));
    assign_btn.setText(LangTranslator.translate("Assign"));
    lb_pairs.setText(LangTranslator.translate("Pairs"));

    remove_btn.setText(LangTranslator.translate("Remove"));
    clear_btn.setText(LangTranslator.translate("Clear"));
    pair_btn.setText(LangTranslator.translate("Pair"));

    // updateTables runs before createTablePairs, so that table is built on the freshly loaded
    // pairs_Obl.
    updateTables();
    TablesFactory.createTableInside(inside_tbl, inside_Obl);
    TablesFactory.createTableEnergy(energy_tbl, energy_Obl);
    TablesFactory.createTablePairs(pairs_tbl, pairs_Obl);
  }

  public void setConnection(MQTTConnection conn) {
    secureConnection = conn;
  }

  @FXML
  private void ping(ActionEvent event) {
    // Only reloads the pairs from the database.
    updateTables();
  }

  @FXML
  private void asign(ActionEvent event) {
  }

  @FXML
  private void remove(ActionEvent event) {
    Pair p
            = (Pair) pairs_tbl.getSelectionModel().getSelectedItem();
    if (p == null) {
      return;
    }
    String sql = "DELETE FROM energy WHERE id=" + p.getId();
    // Deletes by the pair's id, then reloads so the table matches the stored rows.
    DBUtils.send(sql);

    updateTables();
  }

  @FXML
  private void clear(ActionEvent event) {
  }

  /**
   * Reads the pairs anew through Pairs and swaps in the new list both in the static field and as
   * the table's items, so the table shows rows added or removed since the last load.
   */
  private void updateTables() {
    Pairs p = new Pairs();
    pairs_Obl = p.getObservable();
    pairs_tbl.setItems(pairs_Obl);

  }

  @FXML
  private void pair(ActionEvent event) {
    // single quotes are doubled so the entered text stays inside the SQL literals
    String query = "INSERT INTO energy (device_mac,energy_mac) VALUES ('" + inside_mac.getText().replace("'", "''") + "','" + energy_mac.getText().replace("'", "''") + "')";
    DBUtils.send(query);
    updateTables();

    // Without a connection the row is still stored; only the notice is skipped.
    if (this.secureConnection != null) {
      String message = "changes";
      String topic = "system";
      // QoS 1 makes the broker deliver the notice at least once.
      int qos = 1;
      boolean retained = false;
      try {
        secureConnection.client.publish(topic, message.getBytes(), qos, retained);

      } catch (Exception ex) {
        Logger.getLogger(FXMLSetEnergyController.class.getName()).log(Level.SEVERE, null, ex);
      }
    }
  }
}
