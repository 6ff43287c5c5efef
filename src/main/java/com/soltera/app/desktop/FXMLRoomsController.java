/*
 * Shows one coloured button per room in a grid and switches rooms on or off over MQTT. On
 * initialize it opens a broker connection, subscribes to topic "room" and loads the rooms from
 * PowerState into two parallel lists, rooms and buttons, with room_mac_index mapping each mac to
 * their shared index. A button click publishes set_power/on or set_power/off with the room's mac
 * as topic. The colour and powered flag change only when a power message comes back through
 * messageArrived and switchColor runs on the FX thread: green means powered, red unpowered.
 */
package com.soltera.app.desktop;

import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class FXMLRoomsController implements Initializable, MqttCallback {

  Stage stage;
  /**
   * Static so that closeConnection can disconnect it without an instance; each initialize replaces
   * it with a new connection.
   */
  static MQTTConnection connection = null;
  PowerState state;
  Scene scene;
  ArrayList<Room> rooms;
  ArrayList<Button> buttons;
  /**
   * Maps a room's mac to its index in both rooms and buttons; with duplicate macs the last index
   * wins.
   */
  HashMap<String, Integer> room_mac_index;

  /**
   * Written by the lambda in changeState, because a lambda cannot assign a local variable.
   */
  Room r = null;

  @FXML
  private GridPane button_grid;
  /**
   * Buttons per grid row before readRooms wraps to the next row.
   */
  int columns = Globals.ROOM_COLUMNS;

  @Override
  public void initialize(URL url, ResourceBundle rb) {
    room_mac_index = new HashMap<>();
    buttons = new ArrayList<Button>();

    ////MQTT////
    Random rand = new Random();
    // A random suffix below 10000 gives each window its own client id; suffix 42, for example,
    // yields MQTT_CLIENT + "room42".
    int randomNum = rand.nextInt(10000);
    connection = new MQTTConnection(
        Globals.MQTT_SECURE_BROKER,
        Globals.MQTT_SECURE_PORT,
        Globals.MQTT_CA_FILE,
        Globals.MQTT_CCRT_FILE,
        Globals.MQTT_CKEY_FILE,
        Globals.MQTT_CLIENT + "room" + randomNum);
    connection.connectBroker();
    // Registers this controller, so broker events reach connectionLost and messageArrived.
    connection.setCallback(this);

    try {
      // QoS 0 subscription; every message on this topic is handed to messageArrived.
      connection.client.subscribe("room", 0);
    } catch (MqttException ex) {
      Logger.getLogger(FXMLTehnopolisController.class.getName()).log(Level.SEVERE, null, ex);
    }

    state = new PowerState();
    // Runs after FXML has injected button_grid, which readRooms fills.
    readRooms();

  }

  public void showRooms() {
  }

  /**
   * Finds the room by its displayed name and requests the opposite of its stored power state, with
   * QoS 0 and not retained. If names repeat, the last match wins; an unknown name sends nothing.
   * The stored state is not changed here, so a second click before any reply sends the same
   * command again.
   */
  public void changeState(String name) {
    r = null;
    rooms.stream()
        .filter(room -> room.getName().equals(name))
        .forEach(ru -> {
          System.out.println("rm:" + ru.getMac());
          r = ru;
        });

    if (r == null) {
      return;
    }

    String mac = r.getMac();
    String message;

    if (r.isIsPowered()) {
      message = "set_power/off";
    } else {
      message = "set_power/on";
    }

    try {

      connection.client.publish(mac, message.getBytes(), 0, false);
    } catch (MqttException ex) {
      System.out.println("Can't send power state!");
    }
  }

  @Override
  public void connectionLost(Throwable cause) {
    System.out.println("Connection lost!");
    if (stage != null) {
      // closed on the FX thread as its user closes it, so that the Rooms menu can open it again
      Platform.runLater(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
    }
  }

  @Override
  public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {

    String message = mqttMessage.toString();

    // Any payload containing "power" is parsed as mac/x/state, on the FX thread that owns the buttons.
    if (message.contains("power")) {
      Platform.runLater(() -> switchColor(message));
    }

  }

  @Override
  public void deliveryComplete(IMqttDeliveryToken token) {
  }

  /**
   * Builds one button per room, placed row by row. With columns 3, rooms 0 to 4 land at (0,0),
   * (1,0), (2,0), (0,1) and (1,1). An SQLException is logged.
   */
  private void readRooms() {
    try {
      rooms = state.getStates();
      int x = 0;
      int y = 0;

      final double BUTTON_PADDING = 5;
      final double MIN_HEIGHT = 30;
      final double MIN_WIDTH = 30;
      final double MAX_HEIGHT = 70;
      final double MAX_WIDTH = 100;
      final double PREF_HEIGHT = 40;
      final double PREF_WIDTH = 70;

      button_grid.setPadding(new Insets(BUTTON_PADDING));
      button_grid.setHgap(BUTTON_PADDING);
      button_grid.setVgap(BUTTON_PADDING);
      button_grid.setAlignment(Pos.CENTER);
      button_grid.setPrefSize(PREF_WIDTH, PREF_HEIGHT);

      room_mac_index.clear();
      for (int r = 0; r < rooms.size(); r++) {

        Button btn = new Button();
        buttons.add(btn);
        // Index r matches the button's position in buttons because both lists grow together in
        // this loop.
        room_mac_index.put(rooms.get(r).getMac(), r);

        btn.setPrefSize(PREF_WIDTH, PREF_HEIGHT);
        btn.setMinSize(MIN_WIDTH, MIN_HEIGHT);
        btn.setMaxSize(MAX_WIDTH, MAX_HEIGHT);

        button_grid.add(btn, x, y);
        btn.setText(rooms.get(r).getName());
        btn.setPadding(Insets.EMPTY);

        btn.setOnAction(
            new EventHandler<ActionEvent>() {
              @Override
              public void handle(ActionEvent e) {
                // The button text is the room name, so changeState looks the room up by name.
                pressedButton(btn.getText());
              }

              private void pressedButton(String text) {
                changeState(text);
              }
            });

        if (rooms.get(r).isIsPowered()) {
          btn.setStyle("-fx-background-color: #00ff00");
        } else {
          btn.setStyle("-fx-background-color: #ff0000");
        }

        x++;
        if (x >= columns) {
          x = 0;
          y++;
        }
      }

    } catch (SQLException ex) {
      Logger.getLogger(FXMLRoomsController.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

  private void switchColor(String message) {
    // first part is the room mac, third part the power state ("on" or other)
    String[] parse = message.split("/");
    // parse[0] must be a mac loaded by readRooms, e.g. "mac/x/on"; any third part other than "on"
    // counts as off. A mac of no room, or a message of fewer parts, changes nothing.
    Integer index = room_mac_index.get(parse[0]);
    if (index == null || parse.length < 3) {
      return;
    }

    if (parse[2].equals("on")) {
      buttons.get(index).setStyle("-fx-background-color: #00ff00");
      rooms.get(index).setIsPowered(true);

    } else {
      buttons.get(index).setStyle("-fx-background-color: #ff0000");
      rooms.get(index).setIsPowered(false);

    }

  }

  /**
   * Disconnects only when the connection reports itself connected, and a failed disconnect is
   * swallowed. initialize must have run first, since connection starts as null.
   */
  public static void closeConnection() {
    if (connection.connected) {
      try {
        connection.client.disconnect();
      } catch (MqttException ex) {
        System.out.println("");
      }
    }

  }

  public Stage getStage() {
    return stage;
  }

  public void setStage(Stage stage) {
    this.stage = stage;
  }

}
