package com.soltera.app.desktop;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;

/** What the tests of the terminal jobs share: tabs, buttons, context menus, device rows and SQL rows. */
abstract class TerminalTest extends UiTest {

    static void tab(String id) throws Exception {
        run(() -> {
            TabPane tabs = find("#tab_pane");
            tabs.getTabs().stream().filter(t -> id.equals(t.getId())).forEach(t -> tabs.getSelectionModel().select(t));
        });
    }

    static void press(String id) throws Exception {
        run(() -> ((Button) find("#" + id)).fire());
    }

    /** An item of the context menu of a table. */
    static MenuItem item(String table, String id) {
        return ((TableView<?>) find("#" + table)).getContextMenu().getItems().stream()
                .filter(m -> id.equals(m.getId())).findFirst().get();
    }

    /** The MACs of the devices listed in a table. */
    static List<String> macs(String table) throws Exception {
        return fx(() -> {
            List<String> macs = new ArrayList<>();
            ((TableView<?>) find("#" + table)).getItems().forEach(d -> macs.add(((Device) d).getMac()));
            return macs;
        });
    }

    /** Selects the device with this MAC in a table, alone or added to the selection. */
    static void select(String table, String mac) throws Exception {
        run(() -> {
            TableView<?> t = find("#" + table);
            t.getItems().stream().filter(d -> ((Device) d).getMac().equals(mac)).findFirst()
                    .ifPresent(d -> t.getSelectionModel().select(t.getItems().indexOf(d)));
        });
    }

    /** The rows of a query, a line each, columns separated by |. */
    static String rows(String query) throws Exception {
        StringBuilder b = new StringBuilder();
        try (ResultSet rs = Globals.connection.createStatement().executeQuery(query)) {
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    b.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                b.append("\n");
            }
        }
        return b.toString();
    }
}
