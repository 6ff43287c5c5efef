/*
 * Decrypts the settings file encfg.ini with a key built from Globals.MAIL, parses its KEY=value
 * lines into static fields of Globals, then opens a PostgreSQL connection from the database
 * settings just read and loads work shifts from shifts.ini into Globals.shifts. All of this runs
 * in the constructor in that fixed order: the settings must be parsed before the connection is
 * opened. A missing driver or a failed connection propagates out of the constructor. The open
 * connection is kept in con and handed out by getConnection.
 */
package com.soltera.app.desktop;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class ConfigLoader {
    /**
     * Set once by the constructor and returned by getConnection; nothing in this class closes it.
     */
    Connection con;
    
    
    public ConfigLoader() throws ClassNotFoundException, SQLException {
        Path file = Paths.get("Config.ini");
        Charset charset = Charset.forName("UTF-8");
        Random rand = new Random();
        // A value from 0 to 9999 that is put in front of the MQTT client id read below.
        int randomNum = rand.nextInt(10000);
        File encryptedFile = new File("encfg.ini");
        // When decryption fails readDecripted returns null, and the String constructor below then
        // throws NullPointerException out of this constructor.
        byte[] filebytes=readDecripted(Globals.MAIL, encryptedFile);
        
        // UTF-8, as the settings editor saves it
        String content = new String(filebytes, charset);
        // Lines are split on \n only, so with \r\n endings each value keeps a trailing \r; the
        // file needs \n endings for the exact comparisons with "true" below to match.
        String[] lines = content.split("\\n");
        
        String line = null;
        String[] parser = null;
        
        
        for (int i = 0; i < lines.length; i++) {
            line=lines[i];
            // split drops trailing empty strings, so both an empty line and "KEY=" give a single
            // element; a value that itself contains = is cut there, since only parser[1] is read.
            parser = line.split("=");
            // lines without a value are skipped
            if(parser.length==1){
            	continue;
            }
            // Keys match case-sensitively; an unknown key falls through the switch and is ignored,
            // and a repeated key overwrites the earlier value.
            switch (parser[0]) {
                case "LANG_FILES":
                    Globals.LANG_MOD = parser[1];
                    break;
                case "SHORT_LANG":
                    Globals.SHORT_LANG = parser[1];
                    break;
                case "COMPANY":
                    Globals.COMPANY = parser[1];
                    break;
                case "DB_LOCATION":
                    Globals.DB_LOCATION = parser[1];
                    break;
                case "DB_USER":
                    Globals.DB_USER = parser[1];
                    break;
                case "DB_PASS":
                    Globals.DB_PASS = parser[1];
                    break;
                case "MQTT_PASS":
                    Globals.MQTT_PASS = parser[1];
                    break;
                case "MQTT_USER":
                    Globals.MQTT_USER = parser[1];
                    break;
                case "MQTT_CLIENT":
                    // With randomNum 42 and the line MQTT_CLIENT=desk, the client id becomes
                    // "42desk".
                    Globals.MQTT_CLIENT = randomNum + parser[1];
                    break;
                case "MQTT_CA_FILE":
                    Globals.MQTT_CA_FILE = parser[1];
                    break;
                case "MQTT_CCRT_FILE":
                    Globals.MQTT_CCRT_FILE = parser[1];
                    break;
                case "MQTT_CKEY_FILE":
                    Globals.MQTT_CKEY_FILE = parser[1];
                    break;

                case "MQTT_SECURE_BROKER":
                    Globals.MQTT_SECURE_BROKER = parser[1];
                    break;
                case "MQTT_SECURE_PORT":
                    Globals.MQTT_SECURE_PORT = parser[1];
                    break;
                case "HOTEL":
                    // A flag is true only for the exact text "true"; any other value, including
                    // "TRUE", sets it to false.
                    Globals.HOTEL = parser[1].equals("true");
                    break;
                case "TECHNO":
                    Globals.TECHNO = parser[1].equals("true");
                    break;
                case "USB_ENROLL":
                    Globals.USB_ENROLL = parser[1].equals("true");
                    break;
                case "SHIFTS":
                    Globals.SHIFTS = parser[1].equals("true");
                    break;
                case "GROUPS":
                    Globals.GROUPS = parser[1].equals("true");
                    break;
                case "STRICT_PASSWORD":
                    Globals.STRICT_PASSWORD = parser[1].equals("true");
                    break;
                case "CARD":
                    Globals.CARD = parser[1].equals("true");
                    break;
                case "AUTOSAP":
                    Globals.AUTOSAP = parser[1].equals("true");
                    break;
                case "ADMIN_MAIL":
                    Globals.ADMIN_MAIL = parser[1].equals("true");
                    break;
                case "ENERGY":
                    Globals.ENERGY = parser[1].equals("true");
                    break;
                case "MASHINES":
                    Globals.MASHINES = parser[1].equals("true");
                    break; 
                case "RELAYS":
                    Globals.RELAYS = parser[1].equals("true");
                    break;   
                case "DEBUG":
                    Globals.DEBUG = parser[1].equals("true");
                    break;  
                case "ANTIPASS_GROUPS":
                    Globals.ANTIPASS_GROUPS = parser[1].equals("true");
                    break;  
                case "TLS":
                    Globals.TLS = parser[1];
                    break;
                case "MAX_FINGERS":
                	// A non-numeric value throws NumberFormatException, which this constructor
                	// does not catch.
                	Globals.MAX_FINGERS= Integer.parseInt(parser[1]);
                    break;
                case "WINBET":
                    Globals.WINBET = parser[1].equals("true");
                    break; 
                case "CARD_SCANNER":
                    Globals.CARD_SCANNER = parser[1].equals("true");
                    break; 
                case "IMPORT":
                    Globals.IMPORT = parser[1].equals("true");
                    break; 
                case "SENSOR":
                    Globals.SENSOR = parser[1];
                    break; 
                case "SLOT_ZERO":
                    Globals.SLOT_ZERO = parser[1].equals("true");
                    break; 
            }
        }
        
        // Loads the PostgreSQL JDBC driver; ClassNotFoundException propagates to the caller if it
        // is absent.
        Class.forName("org.postgresql.Driver");
        // DB_LOCATION supplies everything after "jdbc:postgresql:" in the URL, so it must already
        // have been read from the settings; if the settings lack it, whatever Globals held before
        // is used.
        con = DriverManager.getConnection("jdbc:postgresql:" + Globals.DB_LOCATION,
                Globals.DB_USER, Globals.DB_PASS);
        
        // Runs last, after the connection is open; readShifts reads only the local shifts.ini.
        readShifts();
    }

    public Connection getConnection() {
        return con;
    }
    
    
    
    /**
     * Builds an AES key from the UTF-8 bytes of key, so the key text must encode to 16, 24 or 32
     * bytes or init throws InvalidKeyException. The whole file is read into an array sized to the
     * file length and decrypted in one doFinal call, using the provider's default mode and padding
     * for "AES". Any of the listed exceptions is printed and null is returned instead of being
     * thrown.
     */
    static public byte[] readDecripted(String key, File inputFile){
       byte[] outputBytes = null;
       int cipherMode=Cipher.DECRYPT_MODE;
       try {
           byte[] keyBytes = key.getBytes("UTF8");
           Key secretKey = new SecretKeySpec(keyBytes, "AES");
           Cipher cipher = Cipher.getInstance("AES");
           cipher.init(cipherMode, secretKey);
           FileInputStream inputStream = new FileInputStream(inputFile);
           byte[] inputBytes = new byte[(int) inputFile.length()];
           inputStream.read(inputBytes);
           outputBytes = cipher.doFinal(inputBytes);
           inputStream.close();
           return outputBytes;
       } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | BadPaddingException
               | IllegalBlockSizeException | IOException e) {
           e.printStackTrace();
   
       }
       return outputBytes;
   }
   
   /**
    * Replaces Globals.shifts with a new empty list before reading, so a missing or unreadable file
    * leaves no shifts rather than the previous ones. When shifts.ini is missing an empty file is
    * created and the method returns without reading. Only lines whose key is SHIFT are used, and
    * each must carry text after = or parser[1] throws ArrayIndexOutOfBoundsException, which the
    * IOException handler does not catch.
    */
   public static void readShifts() {
       Globals.shifts = new ArrayList<>();
       Path file = Paths.get("./shifts.ini");
       Charset charset = Charset.forName("UTF-8");

       File f = new File("./shifts.ini");
       if (!f.exists() || f.isDirectory()) {
           try {
               f.createNewFile();
           } catch (IOException ex) {
               Logger.getLogger(FXMLShiftsController.class.getName()).log(Level.SEVERE, null, ex);
           }
           return;
       }

       try (BufferedReader reader = Files.newBufferedReader(file, charset)) {
           String line = null;
           String[] parser = null;
           int num = 0;
           while ((line = reader.readLine()) != null) {
               parser = line.split("=");
               switch (parser[0]) {
                   case "SHIFT":
                       // at most 10 shifts are loaded
                       num++;
                       if (num <= 10) {
                           addShift(num, parser[1]);
                       }
                       break;
               }
           }
       } catch (IOException x) {
           System.err.format("IOException: %s%n", x);
       }
   }

   /**
    * Reads fixed character positions of the text Shift.forSave writes, "hh:mm hh:mm rr": begin hour
    * 0-1, begin minutes 3-4, end hour 6-7, end minutes 9-10, and rest minutes 12-13 when the text
    * is longer than 13: "08:00 17:30 45" gives begin 08:00, end 17:30, rest 45. The separator
    * characters are not checked, and text shorter than 11 characters throws.
    */
   private static void addShift(int num, String shift) {
       String begin_hour = shift.substring(0, 2);
       String begin_minutes = shift.substring(3, 5);
       String end_hour = shift.substring(6, 8);
       String end_minutes = shift.substring(9, 11);
       String rest_minutes = "";
       if (shift.length() > 13) {
           rest_minutes = shift.substring(12, 14);
       }

       // The Shift constructor takes begin hour, end hour, begin minutes, end minutes and rest
       // minutes in that order, which differs from the order in the text; rest minutes stays empty
       // when the text has 13 characters or fewer.
       Shift sh = new Shift(num, begin_hour, end_hour, begin_minutes, end_minutes, rest_minutes);
       Globals.shifts.add(sh);
   }
    
}
