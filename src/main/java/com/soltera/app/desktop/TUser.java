/*
 * Holds one user for the user tables. The getters return raw columns or derive display text: a
 * masked PIN, a tick for registration and the status as a number. The eleven-argument constructor
 * fills it from a query row; otherwise the empty constructor and the setters build it. Card
 * number, email, phone and address start as empty strings, while the other strings stay null until
 * set.
 */
package com.soltera.app.desktop;

/**
 * One row of t_users (joined with t_users_pin). The sap is the personnel number that templates,
 * devices and entries refer to; id is the table's own serial.
 */
public class TUser {

    private String sap;
    private String name;
    private String loc_number;
    private String status;
    private String location;
    private String department;
    private String pin;
    private boolean reg;
    private String beginDate;
    private String endDate;
    private String id;
    private String cardNumber = "";
    private String email = "";
    private String phone = "";
    private String address = "";
    private int column_number;

    public TUser() {
    }

    /**
     * loc_name and sub_loc_name go into location and department, so those fields hold names while
     * loc_number holds the location's number.
     */
    public TUser(String sap, String name, String loc_number, String status, String loc_name, String sub_loc_name,
            String pin, boolean reg, String start_date, String end_date, String id) {
        this.sap = sap;
        this.name = name;
        this.loc_number = loc_number;
        this.status = status;
        this.location = loc_name;
        this.department = sub_loc_name;
        this.pin = pin;
        this.reg = reg;
        this.beginDate = start_date;
        this.endDate = end_date;
        this.id = id;
    }

    public String getSap() {
        return sap;
    }

    public void setSap(String sap) {
        this.sap = sap;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the same name as getName under a second property name.
     */
    public String getUser_name() {
        return name;
    }

    public String getLoc_number() {
        return loc_number;
    }

    public void setLoc_number(String loc_number) {
        this.loc_number = loc_number;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Gives the status as a number, or -1 when it is null or not an integer: "2" gives 2 and
     * "active" gives -1.
     */
    public int getStatusInt() {
        try {
            return Integer.parseInt(status);
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    /**
     * Shows "****" for any stored PIN and an empty string for null or empty, so a table never
     * shows the PIN itself.
     */
    public String getPins() {
        if (pin != null && !pin.equals("")) {
            return "****";
        }
        return "";
    }

    /**
     * Gives a tick when registered and empty text otherwise.
     */
    public String getReg() {
        return reg ? "✓" : "";
    }

    public String getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(String beginDate) {
        this.beginDate = beginDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getId() {
        return id;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getColumn_number() {
        return column_number;
    }

    public void setColumn_number(int column_number) {
        this.column_number = column_number;
    }

}
