/*
 * Command-line entry point whose main method does nothing.
 */
package com.soltera.app.tests;

public class ExportMonth {

    public static void main(String[] args) {
    }
}
