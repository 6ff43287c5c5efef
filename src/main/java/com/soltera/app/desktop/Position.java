package com.soltera.app.desktop;

/**
 * One row of positions: the id, called index here, and the job position's name.
 */
public class Position {

    private int index;
    private String name;

    public Position(int index, String name) {
        this.index = index;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

}
