package com.soltera.app.desktop;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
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

    /**
     * Logs in as login does, with these lines (e.g. "CARD=true") added to the working folder's
     * encfg.ini as the settings editor saves them; a key given twice keeps its last value. The
     * login view reads the file as it loads; then the file is put back as it was.
     */
    static FXMLTehnopolisController loginWithSettings(String user, String password, String... lines) throws Exception {
        File file = new File("encfg.ini");
        byte[] saved = Files.readAllBytes(file.toPath());
        String settings = new String(ConfigLoader.readDecripted(Globals.MAIL, file), StandardCharsets.UTF_8);
        Crypto.writeEncriptedFile(Globals.MAIL,
                (settings + "\n" + String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8), file);
        try {
            return login(user, password);
        } finally {
            Files.write(file.toPath(), saved);
        }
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

    /** Shows the main window's tab with this fx:id. */
    static void tab(String id) throws Exception {
        run(() -> {
            TabPane tabs = find("#tab_pane");
            tabs.getTabs().stream().filter(t -> id.equals(t.getId())).forEach(t -> tabs.getSelectionModel().select(t));
        });
    }

    /** The ids of the tabs the main window shows. */
    static List<String> tabs() throws Exception {
        return fx(() -> ((TabPane) find("#tab_pane")).getTabs().stream().map(Tab::getId).toList());
    }

    /** Fires the button, radio button or check box with this fx:id in the main window. */
    static void press(String id) throws Exception {
        run(() -> ((ButtonBase) find("#" + id)).fire());
    }

    /** The button of a window that shows this text: some buttons have no fx:id. */
    static Button button(Parent root, String text) {
        return (Button) root.lookupAll(".button").stream().filter(n -> text.equals(((Button) n).getText()))
                .findFirst().get();
    }

    /** Fires the button of a window that shows this text. */
    static void press(Parent root, String text) throws Exception {
        run(() -> button(root, text).fire());
    }

    /** Types into the text field with this fx:id, of the main window or of a window's root. */
    static void type(String field, String text) throws Exception {
        run(() -> ((TextField) find("#" + field)).setText(text));
    }

    static void type(Parent root, String field, String text) throws Exception {
        run(() -> ((TextField) find(root, "#" + field)).setText(text));
    }

    /** The text of the text field with this fx:id, of the main window or of a window's root. */
    static String text(String field) throws Exception {
        return fx(() -> ((TextField) find("#" + field)).getText());
    }

    static String text(Parent root, String field) throws Exception {
        return fx(() -> ((TextField) find(root, "#" + field)).getText());
    }

    /** A menu of the main window's menu bar, or an item of one. */
    static MenuItem menu(String id) {
        List<Menu> menus = ((MenuBar) find("#upMenu")).getMenus();
        return Stream.concat(menus.stream(), menus.stream().flatMap(m -> m.getItems().stream()))
                .filter(i -> id.equals(i.getId())).findFirst().get();
    }

    /** Fires the menu item and returns the window it opens, whose title is title as translated. */
    static Parent open(String item, String title) throws Exception {
        run(() -> menu(item).fire());
        return window(LangTranslator.translate(title));
    }

    /** An item of the context menu of a table in the main window. */
    static MenuItem item(String table, String id) {
        return ((TableView<?>) find("#" + table)).getContextMenu().getItems().stream()
                .filter(m -> id.equals(m.getId())).findFirst().get();
    }

    /** The rows a table of the main window shows, each turned into a value. */
    @SuppressWarnings("unchecked")
    static <T, R> List<R> shown(String table, Function<T, R> value) throws Exception {
        return fx(() -> ((TableView<T>) find("#" + table)).getItems().stream().map(value).toList());
    }

    /** Selects the first row of a table of the main window whose text contains part. */
    @SuppressWarnings("unchecked")
    static <T> void select(String table, Function<T, String> text, String part) throws Exception {
        run(() -> {
            TableView<T> t = find("#" + table);
            t.getSelectionModel().select(t.getItems().stream().filter(r -> text.apply(r).contains(part)).findFirst().get());
        });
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

    /** The rows of a query, each a line ending in a newline, columns separated by |. */
    static String rows(String query) throws Exception {
        StringBuilder b = new StringBuilder();
        try (Statement st = Globals.connection.createStatement(); ResultSet rs = st.executeQuery(query)) {
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    b.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                b.append("\n");
            }
        }
        return b.toString();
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
