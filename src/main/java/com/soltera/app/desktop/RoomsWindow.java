/*
 * Opens the rooms window from the language-specific FXMLRooms FXML through one shared instance,
 * showing at most one window at a time by means of the created flag. After loading, it stores the
 * FXML controller in the static controller field and gives it the Stage. Closing the window calls
 * FXMLRoomsController.closeConnection and clears the flag, so the window can be opened again.
 */
package com.soltera.app.desktop;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class RoomsWindow {

    public static FXMLRoomsController controller = null;
    private static RoomsWindow rw = null;
    private boolean created = false;

    private RoomsWindow() {

    }

    public static RoomsWindow getInstance() {
        if (rw == null) {
            rw = new RoomsWindow();
        }
        return rw;
    }

    public void createWindow() {

        if (created) {
            return;
        }
        // The flag is set before loading. If the load throws IOException, it stays true, and later
        // calls return without opening anything.
        created = true;

        try {
            FXMLLoader fxmlLoader = new FXMLLoader();
            fxmlLoader.setLocation(getClass().getResource("FXMLRooms" + Globals.LANG_MOD + ".fxml"));
            Scene scene = new Scene((Parent) fxmlLoader.load(), 800, 600);
            Stage stage = new Stage();
            stage.setTitle(LangTranslator.translate("Rooms"));
            stage.setScene(scene);
            stage.show();
            // Closing the window does not reset this field, so it keeps the controller of the last
            // window that was opened.
            controller = fxmlLoader.getController();
            stage.setOnCloseRequest(ev -> {
                FXMLRoomsController.closeConnection();
                created = false;
            });
            controller.setStage(stage);

        } catch (IOException e) {
            Logger logger = Logger.getLogger(getClass().getName());
            logger.log(Level.SEVERE, "Failed to create new Window.", e);
        }

    }
}
