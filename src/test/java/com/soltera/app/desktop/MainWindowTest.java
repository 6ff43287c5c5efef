package com.soltera.app.desktop;

import javafx.scene.control.ChoiceBox;

/** What the tests of the main window's own jobs share: staff rows, a password query and choice boxes. */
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

    @SuppressWarnings("unchecked")
    static void choose(String choiceBox, String item) throws Exception {
        run(() -> ((ChoiceBox<String>) find("#" + choiceBox)).getSelectionModel().select(item));
    }
}
