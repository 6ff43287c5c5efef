/*
 * Plain holder for six text values describing an administrator: id, name, nik, department,
 * location and sprv, each with a getter and setter and no checks or conversions.
 */
package com.soltera.app.desktop;

public class AdminList {
    private String name;
    private String id;
    private String nik;
    private String department;
    private String location;
    private String sprv;

    /**
     * Takes id before name, although the name field is declared first, so positional callers must
     * follow this parameter order.
     */
    public AdminList(String id,String name, String nik, String department, String location, String sprv) {
        this.name = name;
        this.id = id;
        this.nik = nik;
        this.department = department;
        this.location = location;
        this.sprv = sprv;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getNik() {
        return nik;
    }

    public String getDepartment() {
        return department;
    }

    public String getSprv() {
        return sprv;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setNik(String nik) {
        this.nik = nik;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public void setSprv(String sprv) {
        this.sprv = sprv;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Lists name first, so the printed order differs from the constructor's argument order.
     */
    @Override
    public String toString() {
        return "AdminList{" +
                "name=" + name +
                ", id=" + id +
                ", nik=" + nik +
                ", department=" + department +
                ", location=" + location +
                ", sprv=" + sprv +
                '}';
    }
}
