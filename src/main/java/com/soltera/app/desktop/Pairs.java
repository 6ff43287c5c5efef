/*
 * Loads every row of the energy table into Pair objects and hands them out either as the backing
 * ArrayList or as a new JavaFX ObservableList. The constructor, getPairs and getObservable each
 * call update first, so every call reruns the query on Globals.connection and refills the list.
 */
package com.soltera.app.desktop;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class Pairs {

    private ArrayList<Pair> pairs = new ArrayList<>();

    public Pairs() {
        update();
    }

    /**
     * Returns the same list instance that later updates clear and refill, so a caller holding it
     * will see its contents change.
     */
    public ArrayList<Pair> getPairs() {
        update();
        return pairs;
    }

    public void setPairs(ArrayList<Pair> pairs) {
        this.pairs = pairs;
    }

    public void update() {

        try {
            // The list is cleared before the query runs. If an SQLException occurs, the list stays
            // empty or partly filled instead of keeping old rows, and the error is only logged.
            pairs.clear();
            String query = "SELECT * FROM energy";
            try (Statement stmt = Globals.connection.createStatement()) {
                ResultSet rs = stmt.executeQuery(query);
                while (rs.next()) {
                    pairs.add(new Pair(rs.getString("device_mac"), rs.getString("energy_mac"),rs.getInt("id")));
                }
            }

        } catch (SQLException ex) {
            Logger.getLogger(Pairs.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public ObservableList<Pair> getObservable() {
        update();
        // Copies the pairs into a new observable list, so adding or removing items there does not
        // change pairs.
        ObservableList<Pair> list_pairs = FXCollections.observableArrayList();
        for (Pair pair : pairs) {
            list_pairs.add(pair);
        }
        return list_pairs;
    }
}
