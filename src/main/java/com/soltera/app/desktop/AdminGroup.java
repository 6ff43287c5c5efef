/*
 * Holds one administrator group: its id, its name and eleven boolean permission flags, each with a
 * getter and setter. AdminsGroups builds instances from rows of the admins_group table and writes
 * them back through the getters. getPrv turns the flags that are set into a short string of letter
 * tags in a fixed order.
 */
package com.soltera.app.desktop;

public class AdminGroup {
    /**
     * Kept as text, as ResultSet.getString returns it. AdminsGroups.update and delete put it
     * unquoted into a WHERE clause, so it is expected to hold a number.
     */
    private String id;
    private String name;
    private boolean view_entries;
    private boolean edit_pin;
    private boolean enroll_fp;
    private boolean edit_system;
    private boolean view_debug;
    private boolean view_staff;
    private boolean make_exports;
    private boolean make_changes;
    private boolean manage_admins;
    private boolean manage_access, view_hours;
    private String prv;

    /**
     * Parameters come in a different order from the fields: make_changes is the seventh argument
     * and make_exports the eighth, while the fields and getPrv put make_exports first. Callers
     * must pass flags in parameter order, as AdminsGroups.read does, or the two permissions are
     * silently swapped. The prv field is not set here.
     */
    public AdminGroup(String id, String name, boolean view_entries, boolean edit_pin, boolean enroll_fp, boolean edit_system, boolean view_debug, boolean view_staff,boolean make_changes,boolean make_exports,boolean manage_admins,boolean manage_access,boolean view_hours) {
        this.id = id;
        this.name = name;
        this.view_entries = view_entries;
        this.edit_pin = edit_pin;
        this.enroll_fp = enroll_fp;
        this.edit_system = edit_system;
        this.view_debug = view_debug;
        this.view_staff = view_staff;
        this.make_exports = make_exports;
        this.make_changes = make_changes;
        this.manage_admins = manage_admins;
        this.manage_access = manage_access;
        this.view_hours = view_hours;
    }

    public boolean isManage_admins() {
        return manage_admins;
    }

    public void setManage_admins(boolean manage_admins) {
        this.manage_admins = manage_admins;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isView_entries() {
        return view_entries;
    }

    public void setView_entries(boolean view_entries) {
        this.view_entries = view_entries;
    }

    public boolean isEdit_pin() {
        return edit_pin;
    }

    public void setEdit_pin(boolean edit_pin) {
        this.edit_pin = edit_pin;
    }

    public boolean isEnroll_fp() {
        return enroll_fp;
    }

    public void setEnroll_fp(boolean enroll_fp) {
        this.enroll_fp = enroll_fp;
    }

    public boolean isEdit_system() {
        return edit_system;
    }

    public void setEdit_system(boolean edit_system) {
        this.edit_system = edit_system;
    }

    public boolean isView_debug() {
        return view_debug;
    }

    public void setView_debug(boolean view_debug) {
        this.view_debug = view_debug;
    }

    public boolean isView_staff() {
        return view_staff;
    }

    public void setView_staff(boolean view_staff) {
        this.view_staff = view_staff;
    }

    public boolean isMake_exports() {
        return make_exports;
    }

    public void setMake_exports(boolean make_exports) {
        this.make_exports = make_exports;
    }

    public boolean isMake_changes() {
        return make_changes;
    }

    public void setMake_changes(boolean make_changes) {
        this.make_changes = make_changes;
    }

    public boolean isView_hours() {
      return view_hours;
    }

    public void setView_hours(boolean view_hours) {
        this.view_hours = view_hours;
    }

    public boolean isManage_access() {
        return manage_access;
    }

    public void setManage_access(boolean manage_access) {
        this.manage_access = manage_access;
    }

    /**
     * Appends "| x " for each true flag, checked in the order view_entries, edit_pin, enroll_fp,
     * edit_system, view_debug, view_staff, make_exports, make_changes, manage_admins,
     * manage_access, view_hours, so the letters do not come out alphabetically. For example, with
     * only view_entries and manage_admins true the result is "| c | b ", and with every flag false
     * it is the empty string. The prv field is neither read nor changed.
     */
    public String getPrv(){
        String result = "";
        if(this.view_entries){
            result+="| c ";
        }
        if(this.edit_pin){
            result+="| g ";
        }
        if(this.enroll_fp){
            result+="| d ";
        }
        if(this.edit_system){
            result+="| a ";
        }
        if(this.view_debug){
            result+="| h ";
        }
        if(this.view_staff){
            result+="| i ";
        }
        if(this.make_exports){
            result+="| f ";
        }
        if(this.make_changes){
            result+="| e ";
        }
        if(this.manage_admins){
            result+="| b ";
        }
        if(this.manage_access){
            result+="| j ";
        }
        if(this.view_hours){
            result+="| k ";
        }
//        view_entries = c,edit_pin =g , enroll_fp=d , edit_system=a , view_debug=h, view_staff=i, make_exports=f, make_changes=e, manage_admins=b, manage_access=j, view_hours=k

        return result;
    }

    /**
     * Prints the id, the name, each flag under its field name and then prv, in declaration order.
     */
    @Override
    public String toString() {
        return "AdminGroup{" +
                "id=" + id +
                ", name=" + name +
                ", view_entries=" + view_entries +
                ", edit_pin=" + edit_pin +
                ", enroll_fp=" + enroll_fp +
                ", edit_system=" + edit_system +
                ", view_debug=" + view_debug +
                ", view_staff=" + view_staff +
                ", make_exports=" + make_exports +
                ", make_changes=" + make_changes +
                ", manage_admins=" + manage_admins +
                ", manage_access=" + manage_access +
                ", view_hours=" + view_hours +
                ", prv=" + prv +
                '}';
    }


}
