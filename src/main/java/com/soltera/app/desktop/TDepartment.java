package com.soltera.app.desktop;

/**
 * One row of t_sub_locations: a department name and the number of its parent location.
 */
public class TDepartment {

    private String parent;
    private String name;

    public TDepartment(String parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getParent() {
        return parent;
    }

    public String getId() {
        return parent;
    }

}
