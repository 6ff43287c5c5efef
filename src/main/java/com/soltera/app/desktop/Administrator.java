package com.soltera.app.desktop;

/**
 * One row of administrators. user is the login name (the nikname column) and group_id points at
 * admins_group. The password is only set for an administrator that is about to be added.
 */
public class Administrator {

    private String id;
    private String name;
    private String user;
    private String group_id;
    private String password;
    private String email;

    public Administrator(String id, String name, String user, String group_id, String password) {
        this.id = id;
        this.name = name;
        this.user = user;
        this.group_id = group_id;
        this.password = password;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUser() {
        return user;
    }

    public String getGroup_id() {
        return group_id;
    }

    public String getGroup_str() {
        return AdminsGroups.getName(group_id);
    }

    public String getPassword() {
        return password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

}
