package com.soltera.app.desktop;

/**
 * One user's line of shifts for the shifts export.
 */
public class ShiftsLine {

}
