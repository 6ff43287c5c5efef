/*
 * Supplies the translated list of user status labels and decides which status numbers count as
 * deletable. getList builds a new observable list on every call, in a fixed order where index 3 is
 * the active-user label.
 */
package com.soltera.app.desktop;

import java.util.ArrayList;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class Status {

    static Status status = null;
    private static ArrayList<String> sts = new ArrayList<>();
    private static ObservableList list;

    static ObservableList getList() {

        list = FXCollections.observableArrayList(
                LangTranslator.translate("Left"),
                LangTranslator.translate("Holiday"),
                LangTranslator.translate("Sick"),
                LangTranslator.translate("Active_user")
        );

        return list;

    }

    /**
     * Only 3, the index of the active-user label in getList, returns false. Every other number,
     * including negative ones, returns true.
     */
    public static boolean isForDelete(int num) {

        if (num == 3) {
            return false;
        }

        return true;
    }

}
