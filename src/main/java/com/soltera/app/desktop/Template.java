package com.soltera.app.desktop;

public class Template {
    
    private String template;
    private int user;
    private int finger;
    private int id;

    public Template(String template, int user, int finger, int id) {
        this.template = template;
        this.user = user;
        this.finger = finger;
        this.id = id;
    }

    public String getSap() {        
        return ""+user;
    }

    
    /**
     * @return the template
     */
    public String getTemplate() {
        return template;
    }

    /**
     * @param template the template to set
     */
    public void setTemplate(String template) {
        this.template = template;
    }

    /**
     * @return the user
     */
    public int getUser() {
        return user;
    }

    /**
     * @param user the user to set
     */
    public void setUser(int user) {
        this.user = user;
    }

    /**
     * @return the finger
     */
    public int getFinger() {
        return finger;
    }

    /**
     * @param finger the finger to set
     */
    public void setFinger(int finger) {
        this.finger = finger;
    }

    /**
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "Template{"
                + "template= "
                + ", user=" + user
                + ", finger=" + finger
                + ", id=" + id
                + "}\n";
    }

}
