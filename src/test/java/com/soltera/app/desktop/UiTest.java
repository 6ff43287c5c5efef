package com.soltera.app.desktop;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;

/**
 * Shared harness of the UI tests: one JavaFX toolkit for the run, the program started as
 * FPManagement starts it, controls looked up by fx:id, and dialogs read and closed.
 * The tests run in the folder that holds encfg.ini, against its database and broker.
 */
public abstract class UiTest {

    static FPManagement app;
    static Stage stage;

    @BeforeAll
    static void toolkit() throws Exception {
        if (stage == null) {
            CompletableFuture<Void> started = new CompletableFuture<>();
            Platform.startup(() -> started.complete(null));
            started.get(30, TimeUnit.SECONDS);
            Platform.setImplicitExit(false);
            stage = fx(Stage::new);
        }
    }

    /** Runs on the FX thread and waits for the result. */
    static <T> T fx(Callable<T> job) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(job.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(60, TimeUnit.SECONDS);
    }

    static void run(Runnable job) throws Exception {
        fx(() -> { job.run(); return null; });
    }

    /** Runs on the FX thread without waiting: for handlers that stop in a modal dialog. */
    static void later(Runnable job) {
        Platform.runLater(job);
    }

    /** Waits until the FX thread has handled what was queued before. */
    static void settle() throws Exception {
        run(() -> { });
    }

    /** Starts the program on a fresh stage: the login view. */
    static void startProgram() throws Exception {
        closeOtherWindows();
        if (app != null && app.tcontroller != null) {
            // the main view shown before stops taking the broker's messages, as when its program closes
            app.tcontroller.secureConnection.diconnect();
        }
        run(() -> {
            try {
                app = new FPManagement();
                app.start(stage);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** Types into the login view and presses its button; returns the main view's controller. */
    static FXMLTehnopolisController login(String user, String password) throws Exception {
        startProgram();
        run(() -> {
            ((TextField) find("#email_tf")).setText(user);
            ((TextField) find("#password_tf")).setText(password);
            ((Button) find("#login_btn")).fire();
        });
        return app.tcontroller;
    }

    /** Looks a node up in the program's main stage by CSS selector, e.g. "#login_btn". */
    @SuppressWarnings("unchecked")
    static <T extends Node> T find(String selector) {
        return find(stage.getScene().getRoot(), selector);
    }

    @SuppressWarnings("unchecked")
    static <T extends Node> T find(Parent root, String selector) {
        return (T) root.lookup(selector);
    }

    /** The root of the newest window, other than the main stage, whose title is the given one. */
    static Parent window(String title) throws Exception {
        for (int i = 0; i < 100; i++) {
            Parent root = fx(() -> {
                for (Window w : Window.getWindows()) {
                    if (w != stage && w instanceof Stage && w.isShowing()
                            && title.equals(((Stage) w).getTitle())) {
                        return w.getScene().getRoot();
                    }
                }
                return null;
            });
            if (root != null) {
                return root;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no window titled " + title);
    }

    /** Waits for a dialog, returns its text and closes it with its first button. */
    static String dialog() throws Exception {
        for (int i = 0; i < 100; i++) {
            String text = fx(() -> {
                for (Window w : Window.getWindows()) {
                    if (w.isShowing() && w.getScene().getRoot() instanceof DialogPane) {
                        DialogPane pane = (DialogPane) w.getScene().getRoot();
                        String content = pane.getContentText();
                        Node ok = pane.lookupButton(ButtonType.OK);
                        if (ok == null && !pane.getButtonTypes().isEmpty()) {
                            ok = pane.lookupButton(pane.getButtonTypes().get(0));
                        }
                        if (ok != null) {
                            ((Button) ok).fire();
                        } else {
                            ((Stage) w).close();
                        }
                        return content == null ? "" : content;
                    }
                }
                return null;
            });
            if (text != null) {
                return text;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog shown");
    }

    /** Closes every window but the main stage: dialogs and windows left by an earlier test. */
    static void closeOtherWindows() throws Exception {
        run(() -> {
            for (Window w : Window.getWindows().toArray(new Window[0])) {
                if (w != stage) {
                    w.hide();
                }
            }
        });
    }

    /**
     * Answers the file dialog of a FileChooser (a GTK window the toolkit can't reach) as a person
     * would: waits for the window titled title, types path into it and presses Return until it
     * closes. Call it from the test thread after starting the handler with later.
     */
    static void fileDialog(String title, String path) throws Exception {
        String name = "^" + title + "$";
        String window = xdotool("search", "--sync", "--onlyvisible", "--name", name).split("\n")[0];
        xdotool("windowfocus", "--sync", window);
        // Ctrl+L opens the location field in both kinds of dialog
        xdotool("key", "ctrl+l");
        Thread.sleep(500);
        xdotool("key", "ctrl+a");
        xdotool("type", "--delay", "20", path);
        // the first Return may only close the completion popup
        for (int i = 0; i < 10; i++) {
            Thread.sleep(1000);
            if (xdotool("search", "--onlyvisible", "--name", name).isEmpty()) {
                return;
            }
            xdotool("key", "Return");
        }
        xdotool("key", "Escape");
        throw new AssertionError("file dialog " + title + " still open");
    }

    private static String xdotool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("xdotool"));
        command.addAll(List.of(args));
        Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        if (!p.waitFor(30, TimeUnit.SECONDS)) {
            p.destroy();
            throw new AssertionError("no answer from " + command);
        }
        return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
    }

    /** Runs SQL on the program's own connection. */
    static void sql(String text) throws Exception {
        try (Statement st = Globals.connection.createStatement()) {
            st.execute(text);
        }
    }

    /** Empties every table and puts the first-login rows back. */
    static void resetDatabase() throws Exception {
        if (Globals.connection == null) {
            Globals.init();
        }
        sql("DO $$ DECLARE t text; BEGIN FOR t IN SELECT tablename FROM pg_tables WHERE schemaname = 'public' "
                + "LOOP EXECUTE 'TRUNCATE TABLE ' || quote_ident(t) || ' RESTART IDENTITY CASCADE'; END LOOP; END $$");
        try (InputStream in = UiTest.class.getResourceAsStream("/seed.sql")) {
            sql(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
