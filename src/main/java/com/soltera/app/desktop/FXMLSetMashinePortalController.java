/*
 * Edits which machines belong to which portal, with portalArray as the working set of
 * portal-machine pairs. initialize loads every row of mashines_portals into portalArray and lists
 * each portal once; selecting a portal fills in_portal_tbl with that portal's machines. The copy
 * and remove actions change only the lists and portalArray. Nothing reaches the database until
 * saveTable empties the table and inserts every pair again.
 */
package com.soltera.app.desktop;

import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;

public class FXMLSetMashinePortalController implements Initializable {

  @FXML
  private ListView<Device> all_devices_tbl;
  @FXML
  private ListView<Device> portals_tbl;
  @FXML
  private ListView<Device> in_portal_tbl;
  @FXML
  private Button save_btn;

  /**
   * Working set of pairs; on save, each entry becomes one row of mashines_portals.
   */
  ArrayList<PortalM> portalArray = new ArrayList<PortalM>();
  @FXML
  private Label lb_portal;
  @FXML
  private Label lb_mashines2portal;
  @FXML
  private Label lb_devices;

  /**
   * One portal-machine pair; lookups compare its two Device fields with equals.
   */
  private static class PortalM {

    int id;
    Device portal = null;
    Device mashine = null;

    public PortalM(int id, Device portal, Device mashine) {
      this.portal = portal;
      this.mashine = mashine;
    }

  }

  @Override
  public void initialize(URL url, ResourceBundle rb) {

    save_btn.setText(LangTranslator.translate("Save"));
    lb_portal.setText(LangTranslator.translate("Portal"));
    lb_mashines2portal.setText(LangTranslator.translate("Mashine_to_portal"));
    lb_devices.setText(LangTranslator.translate("Devices"));

    all_devices_tbl.setItems(Devices.getObservableList());

    updatePortals();
    updateMashines();
    // Any change of the selected portal, including clearing it, rebuilds in_portal_tbl from
    // portalArray.
    portals_tbl.getSelectionModel().selectedItemProperty().addListener((InvalidationListener) ob -> updateMashines());

  }

  /**
   * Adds the selected device to the portal list unless some pair already uses it as a portal. A
   * portal added here has no pairs yet, so saving writes nothing for it until a machine is copied
   * to it.
   */
  @FXML
  private void copyToPortals(ActionEvent event) {
    Device device = all_devices_tbl.getSelectionModel().getSelectedItem();
    if (device == null) {
      return;
    }
    if (portalArray.stream().anyMatch(p -> p.portal.equals(device))) {
      return;
    }
    portals_tbl.getItems().add(device);
    portals_tbl.refresh();

  }

  /**
   * Needs a selected device and a selected portal. If portal P already has machine M, copying M to
   * P again does nothing, while copying M to another portal Q adds a second pair. The new pair
   * goes into both in_portal_tbl and portalArray.
   */
  @FXML
  private void copyToMashines(ActionEvent event) {
    Device device = all_devices_tbl.getSelectionModel().getSelectedItem();
    if (device == null) {
      return;
    }

    if (portalArray.stream().anyMatch(p -> p.mashine.equals(device) && p.portal.equals(portals_tbl.getSelectionModel().getSelectedItem()))) {
      return;
    }
    if (portals_tbl.getSelectionModel().getSelectedIndex() == -1) {
      System.out.println("no selection");
      return;
    }

    in_portal_tbl.getItems().add(device);
    in_portal_tbl.refresh();

    portalArray.add(new PortalM(
            0,
            portals_tbl.getSelectionModel().getSelectedItem(),
            device
    )
    );

  }

  /**
   * Drops the selected portal from the list, together with every pair that has it as portal.
   */
  @FXML
  private void removePortal(ActionEvent event) {
    // the selection moves once the item is removed, so remember it first
    Device selectedPortal = portals_tbl.getSelectionModel().getSelectedItem();
    portals_tbl.getItems().remove(portals_tbl.getSelectionModel().getSelectedIndex());
    portals_tbl.refresh();
    ArrayList<PortalM> newarray = new ArrayList<PortalM>();
    portalArray.forEach(p -> {
      if (!p.portal.equals(selectedPortal)) {
        newarray.add(p);
      }
    });
    portalArray = newarray;
    portals_tbl.refresh();
  }

  /**
   * Drops the selected machine from in_portal_tbl and removes only its pair with the selected
   * portal; pairs of the same machine with other portals stay.
   */
  @FXML
  private void removeMashine(ActionEvent event) {
    // the selection moves once the item is removed, so remember it first
    Device selectedMashine = in_portal_tbl.getSelectionModel().getSelectedItem();
    in_portal_tbl.getItems().remove(in_portal_tbl.getSelectionModel().getSelectedIndex());
    in_portal_tbl.refresh();

    ArrayList<PortalM> newarray = new ArrayList<PortalM>();
    portalArray.forEach(p -> {
      if (!p.portal.equals(portals_tbl.getSelectionModel().getSelectedItem())
              || !p.mashine.equals(selectedMashine)) {
        newarray.add(p);
      }
    });
    portalArray = newarray;
    portals_tbl.refresh();

  }

  private void updatePortals() {

    portals_tbl.setItems(
            getPortals()
    );
  }

  private void updateMashines() {
    in_portal_tbl.setItems(
            getMashines()
    );
  }

  /**
   * Each row adds a pair to portalArray, while the returned list keeps each portal once, in
   * first-seen order. On an SQLException the error is logged and the rows read so far are kept.
   */
  private ObservableList<Device> getPortals() {
    ObservableList<Device> list = FXCollections.observableArrayList();

    String query = "SELECT * FROM mashines_portals";
    try (Statement stmt = Globals.connection.createStatement()) {

      ResultSet rs = stmt.executeQuery(query);

      while (rs.next()) {
        Device portal = Devices.getDeviceByMac(rs.getString("portal"));
        Device mashine = Devices.getDeviceByMac(rs.getString("mashine"));
        int id = rs.getInt("id");

        PortalM port = new PortalM(
                id,
                portal,
                mashine
        );
        portalArray.add(port);

        if (!list.stream().anyMatch(p -> p.equals(portal))) {
          list.add(portal);
        }

      }

    } catch (SQLException ex) {
      Logger.getLogger(FXMLSetMashinePortalController.class.getName()).log(Level.SEVERE, null, ex);
    }
    return list;
  }

  /**
   * Empty when no portal is selected. Otherwise it holds the machine of every pair whose portal
   * equals the selection, in portalArray order.
   */
  private ObservableList<Device> getMashines() {
    ObservableList<Device> list = FXCollections.observableArrayList();

    if (portals_tbl.getSelectionModel().getSelectedIndex() == -1) {
      return list;
    }
    Device selected = portals_tbl.getSelectionModel().getSelectedItem();

    portalArray.forEach(p -> {
      if (selected.equals(p.portal)) {
        list.add(p.mashine);
      }
    });
    return list;
  }

  /**
   * Rebuilds the table from scratch with one TRUNCATE and then one INSERT per pair, all sent as a
   * single string. Two pairs, for example, give three statements.
   */
  @FXML
  private void saveTable(ActionEvent event) {
    String query = "TRUNCATE mashines_portals; \n";
    for (int i = 0; i < portalArray.size(); i++) {

      query += "INSERT INTO mashines_portals (portal, mashine) VALUES ('" + portalArray.get(i).portal.getMac() + "','" + portalArray.get(i).mashine.getMac() + "'); \n";

    }
    System.out.println("qe:" + query);
    DBUtils.send(query);

  }

}
