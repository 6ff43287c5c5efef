/*
 * Prints the result of CommandAFM31.testCRC for one fixed hex string, prefixed with "crc = ".
 */
package com.soltera.app.tests;

import com.soltera.app.enroller.CommandAFM31;

public class TestEnroll {

    public static void main(String[] args) {
        
        System.out.println("crc = " +  CommandAFM31.testCRC("55AA00004600020001000000000000000000000000000000"));
        
    }
}
