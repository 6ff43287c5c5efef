/*
 * Initializes globals, loads users with TUsers.readTUsers, then prints each user that
 * DBUtils.getUsersInLocation returns for location "3", prefixed with "u:".
 */
package com.soltera.app.tests;

import com.soltera.app.desktop.DBUtils;
import com.soltera.app.desktop.Globals;
import com.soltera.app.desktop.TUsers;

public class TestUsersEnteredInLocation {
   
    public static void main(String[] args) {
               
        Globals.init();
        TUsers.readTUsers();
        
        DBUtils.getUsersInLocation("3").forEach(u -> System.out.println("u:" + u));
        
    }
}
