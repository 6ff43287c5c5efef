package com.soltera.app.desktop;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Opens an FXML view of this package in a new window of the given title and size. Each call opens
 * another window and returns its controller (null when the view could not be loaded).
 */
public class WindowFactory {
    private static WindowFactory wf = null;

    private WindowFactory() {}

    public static WindowFactory getInstance() {
        if (wf == null) {
            wf = new WindowFactory();
        }
        return wf;
    }

    public Object createWindow(String fxml, String title, int width, int height) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader();
            fxmlLoader.setLocation(getClass().getResource(fxml));
            Scene scene = new Scene((Parent) fxmlLoader.load(), width, height);
            Stage stage = new Stage();
            stage.setTitle(title);
            stage.setScene(scene);
            stage.show();
            return fxmlLoader.getController();
        } catch (IOException e) {
            Logger logger = Logger.getLogger(getClass().getName());
            logger.log(Level.SEVERE, "Failed to create new Window.", e);
            return null;
        }
    }
}
