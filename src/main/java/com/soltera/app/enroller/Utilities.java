package com.soltera.app.enroller;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Hex conversion of sensor packets and the time stamp of log entries.
 */
public class Utilities {

    /**
     * Two hex digits, either case, give one byte: "55AA00ff" gives 55 AA 00 FF. The length must be
     * even.
     */
    public static byte[] convertHexStringToByteArray(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4)
                    + Character.digit(hex.charAt(2 * i + 1), 16));
        }
        return bytes;
    }

    /**
     * Two lowercase hex digits per byte, without separators, so callers can cut the text by
     * position.
     */
    public static String convertByteArrayToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public static String getDateTime() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }
}
