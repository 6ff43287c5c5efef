package com.soltera.app.desktop;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

/** What the tests of the main window's own jobs share: tabs, buttons, menu items, table rows and SQL rows. */
abstract class MainWindowTest extends UiTest {

    /** Two locations with departments, three employees. */
    static final String STAFF = "INSERT INTO t_locations (number, name) VALUES (1, 'Head office'), (2, 'Warehouse');"
            + "INSERT INTO t_sub_locations (name, parent) VALUES ('IT', 1), ('Sales', 1), ('Stock', 2);"
            + "INSERT INTO t_users (sap, name, loc_number, loc_name, sub_loc_name, status, pin) VALUES"
            + " (101, 'Ivan Petrov', 1, 'Head office', 'IT', 3, ''), (102, 'Maria Ivanova', 1, 'Head office', 'Sales', 3, ''),"
            + " (201, 'Georgi Dimitrov', 2, 'Warehouse', 'Stock', 3, '');";

    /** Whether admin's password is still "admin", and whether it is "n3w". */
    static final String PASSWORDS = "SELECT password = crypt('admin', password), password = crypt('n3w', password) "
            + "FROM administrators WHERE nikname = 'admin'";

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

    static void press(String id) throws Exception {
        run(() -> ((ButtonBase) find("#" + id)).fire());
    }

    static void type(String field, String text) throws Exception {
        run(() -> ((TextField) find("#" + field)).setText(text));
    }

    static String text(String field) throws Exception {
        return fx(() -> ((TextField) find("#" + field)).getText());
    }

    @SuppressWarnings("unchecked")
    static void choose(String choiceBox, String item) throws Exception {
        run(() -> ((ChoiceBox<String>) find("#" + choiceBox)).getSelectionModel().select(item));
    }

    /** A menu of the menu bar, or an item of one. */
    static MenuItem menu(String id) {
        List<Menu> menus = ((MenuBar) find("#upMenu")).getMenus();
        return Stream.concat(menus.stream(), menus.stream().flatMap(m -> m.getItems().stream()))
                .filter(i -> id.equals(i.getId())).findFirst().get();
    }

    /** The rows a table shows, each turned into text. */
    @SuppressWarnings("unchecked")
    static <T> List<String> shown(String table, Function<T, String> text) throws Exception {
        return fx(() -> ((TableView<T>) find("#" + table)).getItems().stream().map(text).toList());
    }

    /** Selects the first row of a table whose text contains part. */
    @SuppressWarnings("unchecked")
    static <T> void select(String table, Function<T, String> text, String part) throws Exception {
        run(() -> {
            TableView<T> t = find("#" + table);
            t.getSelectionModel().select(t.getItems().stream().filter(r -> text.apply(r).contains(part)).findFirst().get());
        });
    }

    /** The rows of a query, a line each, columns separated by |. */
    static String rows(String query) throws Exception {
        List<String> lines = new ArrayList<>();
        try (Statement st = Globals.connection.createStatement(); ResultSet rs = st.executeQuery(query)) {
            while (rs.next()) {
                List<String> cols = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    cols.add(rs.getString(i));
                }
                lines.add(String.join("|", cols));
            }
        }
        return String.join("\n", lines);
    }
}
