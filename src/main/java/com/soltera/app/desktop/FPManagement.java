/*
 * JavaFX entry point that opens on the login view and swaps the stage's scene as the user moves on
 * to the main screen. Each goto method builds an FXML name from Globals.LANG_MOD or Globals.SCREEN
 * and installs it through replaceSceneContent. It then hands this application to the new
 * controller so that controller can call the next goto. Unless Globals.DEBUG is set, stop
 * announces the administrator's exit over MQTT, waits a second, disconnects and then closes the
 * rooms connection.
 */
package com.soltera.app.desktop;

import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;

public class FPManagement extends Application {

  /**
   * The primary stage, kept so replaceSceneContent can replace its scene.
   */
  private Stage stage;
  MqttClient mqtt = null;
  FXMLTehnopolisController tcontroller;

  @Override
  public void start(Stage primaryStage) throws Exception {
    stage = primaryStage;
    // This first load only builds the opening scene; gotoLogin below loads the login view again
    // with its controller linked to this application.
    Parent root = FXMLLoader.load(getClass().
            getResource("FXMLLogin" + Globals.LANG_MOD + ".fxml"));
    // loading the login view has read the settings, COMPANY among them
    stage.setTitle(Globals.COMPANY);
    Scene scene = new Scene(root);

    stage.setScene(scene);
    primaryStage.show();

    gotoLogin();

    // Closing the window ends the JavaFX runtime, which then calls stop.
    stage.setOnCloseRequest((e) -> {
      Platform.exit();
    });
  }

  @Override
  public void stop() throws Exception {
	  // In debug mode none of the shutdown messaging or disconnecting runs.
	  if (Globals.DEBUG){
		  return;
	  } 
    mqtt = FXMLTehnopolisController.getMqtt();
    if (Globals.ADMINISTRATOR != null) {
      String payload = Globals.ADMINISTRATOR.getName() + " exited";
      try {
        mqtt.publish("system", payload.getBytes(), 0, false);
      } catch (MqttException ex) {
      }
    }
    try {
      // The pause leaves time for the QoS 0 message to go out before the client disconnects.
      Thread.sleep(1000);
    } catch (InterruptedException ex) {
      Logger.getLogger(FXMLTehnopolisController.class.getName()).
              log(Level.SEVERE, null, ex);
    }
    // Disconnects only when the controller reports a live connection.
    if (FXMLTehnopolisController.connected) {
      mqtt.disconnect();
    }
    try {
      FXMLRoomsController.closeConnection();
    } catch (NullPointerException ex) {
    }
  }

  public static void main(String[] args) {

    launch(args);
  }

  public void gotoLogin() {
    try {
      FXMLLoginController login = (FXMLLoginController) replaceSceneContent(
              "FXMLLogin" + Globals.LANG_MOD + ".fxml");
      login.setApp(this);
    } catch (Exception ex) {
      Logger.getLogger(FPManagement.class.getName()).
              log(Level.SEVERE, null, ex);
    }
  }

  public void gotoProgram() {
    try {
      tcontroller = (FXMLTehnopolisController) replaceSceneContent(
              "FXMLTehnopolis"+Globals.SCREEN+".fxml");
      tcontroller.setApp(this);
    } catch (Exception ex) {
      Logger.getLogger(FPManagement.class.getName()).
              log(Level.SEVERE, null, ex);
    }

  }

  public void gotoLocalSystem() {
    try {
      FXMLTehnopolisController program = (FXMLTehnopolisController) 
			  replaceSceneContent("FXMLTehnopolis"+Globals.LANG_MOD+".fxml");
      program.setApp(this);
    } catch (Exception ex) {
      Logger.getLogger(FPManagement.class.getName()).
              log(Level.SEVERE, null, ex);
    }

  }

  /**
   * Loads the FXML from this class's resources, with the location also set so that references
   * inside the file resolve. The root must be an AnchorPane; it becomes the stage's new scene,
   * sized to its content, and the view's controller is returned. The stream is closed even when
   * loading fails.
   */
  private Initializable replaceSceneContent(String fxml) throws Exception {
    FXMLLoader loader = new FXMLLoader();
    InputStream in = FPManagement.class.getResourceAsStream(fxml);
    loader.setBuilderFactory(new JavaFXBuilderFactory());
    loader.setLocation(FPManagement.class.getResource(fxml));
    AnchorPane page;
    try {
      page = (AnchorPane) loader.load(in);
    } finally {
      in.close();
    }
    Scene scene = new Scene(page);

    stage.setScene(scene);
    stage.sizeToScene();
    return (Initializable) loader.getController();
  }
}
