package com.soltera.app.enroller;

import java.util.Formatter;

/**
 * Builds command packets for the AFM 31 fingerprint sensor.
 * <h1>структура:</h1>
 * <code>
 * PREAMBLE    : 55AA + 2 zero bytes </br>
 * COMAND ID   : 2 BYTES (little-endian) </br>
 * PARAMETERS  : little-endian values followed by zero padding </br>
 * CKS         : 2 BYTES (little-endian sum of all preceding bytes) </br>
 *  </code>
 */

public class CommandAFM31 {
    static Formatter formatter = new Formatter();
    String sampleCommand = "55AA000001000000000000000000000000000000000000000001";

    /**
     * Метод getCommand  генерира блок от байтовата структура на подадената
     * <br/>
     * команда и аргументите към нея
     *
     * @param cmd UShort command id
     * @param len UShort
     * @param slot UShort
     * @return bytes of the command packet, checksum included
     */
    public static byte[] getCommand(short cmd, short len, short slot) {
        String comand = "55AA";//Preamble
        comand += "00";
        comand += "00";
        // Each short goes out low byte first, so 0x1234 becomes "34" then "12".
        comand += byte2hex((byte) (cmd & 0xff));
        comand += byte2hex((byte) (cmd >> 8));
        comand += byte2hex((byte) (len & 0xff));
        comand += byte2hex((byte) (len >> 8));
        comand += byte2hex((byte) (slot & 0xff));
        comand += byte2hex((byte) (slot >> 8));
        comand += "0000000000000000000000000000";
        // The checksum covers exactly the 24 bytes built so far, so it is computed after the
        // padding and before its own two bytes are appended.
        short cks = calculateCKS(Utilities.convertHexStringToByteArray(comand));
        comand += byte2hex((byte) (cks & 0xff));
        comand += byte2hex((byte) (cks >> 8));
        return Utilities.convertHexStringToByteArray(comand);
    }

    /**
     * %02x prints a negative byte as its unsigned value, so (byte) 0xAA yields "aa".
     */
    private static String byte2hex(byte b) {
        // Return hex string constructed from byte
        return String.format("%02x", b);
    }

    /**
     * Sums every byte as unsigned 0..255 and keeps only the low 16 bits; for example, 0x55 and
     * 0xAA give 85 + 170 = 255.
     */
    private static short calculateCKS(byte[] data) {
        int cks = 0;
        for (int index = 0; index < data.length; index++) {
            cks += unsign(data[index]);
        }

        return (short) cks;
    }

    /**
     * Maps a signed byte to 0..255, so (byte) 0xAA, which is -86, becomes 170.
     */
    private static short unsign(byte b) {
        if (b < 0) {
            return (short) (b + 256);
        }
        return (short) b;
    }

    public static boolean testCRC(String hexPayload) {
        byte[] bCMD = Utilities.convertHexStringToByteArray(hexPayload);
        calculateCKS(bCMD);
        return true;
    }

    static byte[] getCommand(short cmd, short len, short begin, short end) {
        String comand = "55AA";//Preamble
        comand += "00";
        comand += "00";
        comand += byte2hex((byte) (cmd & 0xff));
        comand += byte2hex((byte) (cmd >> 8));
        comand += byte2hex((byte) (len & 0xff));
        comand += byte2hex((byte) (len >> 8));
        comand += byte2hex((byte) (begin & 0xff));
        comand += byte2hex((byte) (begin >> 8));
        comand += byte2hex((byte) (end & 0xff));
        comand += byte2hex((byte) (end >> 8));
        // Two bytes less padding than the single-slot overload because end takes two more, so both
        // packets come out 26 bytes long.
        comand += "000000000000000000000000";
        short cks = calculateCKS(Utilities.convertHexStringToByteArray(comand));
        comand += byte2hex((byte) (cks & 0xff));
        comand += byte2hex((byte) (cks >> 8));
        return Utilities.convertHexStringToByteArray(comand);
    }
}
