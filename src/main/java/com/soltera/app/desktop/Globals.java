/*
 * Holds process-wide settings and shared state as static fields: database and broker connection
 * settings, device type names, user status codes, feature switches, language and screen suffixes,
 * and display tables such as month and weekday names. Creating an instance runs init, which sets
 * an administrator built from fixed strings and opens the shared database connection. It then
 * swaps the weekday abbreviations when the short language is "ro". Other classes read and assign
 * these fields directly, so their values depend on what has run before.
 */
package com.soltera.app.desktop;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import javafx.scene.control.Alert;
import javafx.stage.Stage;

public class Globals {

        static final String FAKE_TEMPLATE = "041b5400ddb286708456fa1ff9e2888c01f7f707ee1a86ecc4b647ff164b870946a7070725538671c355f80f5e3b888844277208a1ab85e8c39609ef098c892344b703f8160486eac7974de67dfc8726876609e682c4878d07677048e2fc89a38428f61ff1dc855b44aa78c806158934c79709e005bd862eb4098fe22995864e1c0ac3d849dd855683aa40e0895589b14648741fa5f58555c24a0300c9958946448747ffa1828815c3f603ff51bb898e82f8fb0f1dc58642230947e12d4d8a36059803f8953d8a3c849645f8559686ce02f8f5ef014684d043fafbff0000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000024a223d144c156a114f48a64237932a46368356763352c97685312334523b1494121a88296142d44a6235c57333258140800000000000000000000000000000000000000000000000000000000000000000000000000000000000000041c56006112891583f73fff9d22876d0467fa27b29a86eb44b747ffb162898a01f7f707d6d2870847a707ffe9c2866f6593";
        static String VERSION = "1.9.0";
        static boolean EASYPAY = false;
        static Administrator ADMINISTRATOR;
        static String COMPANY = "Soltera";
        static String DB_LOCATION;
        static String DB_USER;
        static String DB_PASS;
        static String FILE_LOCATION;      
        static String MQTT_BROKER;
        static String MQTT_PORT;
        /**
         * Broker credentials and secure-connection file paths default to empty strings rather than
         * null.
         */
        static String MQTT_PASS = "";
        static String MQTT_USER = "";
        static String MQTT_CLIENT;
        static String MQTT_CA_FILE = "";
        static String MQTT_CCRT_FILE = "";
        static String MQTT_CKEY_FILE = "";
        static String MQTT_SECURE_BROKER = "";
        static String MQTT_SECURE_PORT = "";
        
        /**
         * Four topic names. QOS below has one entry per topic, holding 1 at the index of
         * "template" and 0 elsewhere.
         */
        static String[] TOPICS = {"alive", "staff", "template", "card"};
        static int[] QOS = {0, 0, 1, 0};
        public static Connection connection = null;
        /**
         * Display labels for the three QoS levels, at index 0 to 2.
         */
        public static String[] qos_list = {"QoS 0", "QoS 1", "QoS 2"};
        
        static String ENROLMENT_DEVICE = "enroll";
        static String ACCESS_DEVICE = "access";
        static String ENROLMENT_ACCESS_DEVICE = "enroll_access";
        static String ATTENDANCE_DEVICE = "attendance";
        static String INSIDE_DEVICE = "inside";
        static String OLOCK_DEVICE = "olock";
        
        static int MAX_FINGERS = 5000;
        public static String ADMIN_LOCATION = "";
        public static String ADMIN_DEPARTMENT = "";
        public static ArrayList<Integer> ADMINISTRATOR_LOCATIONS = new ArrayList<>();
        static int LIST_LIMIT = 5000;
        
        static Stage stage;
        
        /**
         * User status codes are strings, not ordinals: fired is "0", leave is "1" and normal is
         * "3".
         */
        public static final String STATUS_FIRED = "0";
        public static final String STATUS_NORMAL = "3";
        public static final String STATUS_LEAVE = "1";
        
        //PASSAGE EVENTS 
        public static final String EVENT_ENTER = "enter";
        public static final String EVENT_EXIT = "exit";
        public static final String EVENT_ACCESS = "access";
        
        //MINIMUM HOURS FOR DUTY TIME
        public static final int MINIMUM_HOURS = 4;
        
        //e-mail send to admin about all activity in the program        
        static String MAIL = "notify@corp.test";
        
        //AUTOSAP
        public static final String MARKER = "<<";
        static TEntry SELECTED_EVENT = null;
        static String response_message;
        
        /**
         * Twelve month names at index 0 to 11; the array is public and mutable, so a change is
         * seen everywhere.
         */
        public static String[] months = {"ЯНУАРИ", "ФЕВРУАРИ", "МАРТ",
                      "АПРИЛ", "МАЙ", "ЮНИ", "ЮЛИ", "АВГУСТ",
                      "СЕПТЕМВРИ", "ОКТОМВРИ", "НОЕМВРИ", "ДЕКЕМВРИ"};
        
        /**
         * Seven weekday abbreviations at index 0 to 6; the constructor overwrites all seven in
         * place when SHORT_LANG is "ro".
         */
        public static String[] dayOfTheWeek = {"н", "пн", "в", "ср", "ч", "п", "с"};
 
        public static String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
        /**
         * 24 * 60 * 60 * 1000 = 86,400,000 ms.
         */
        static long ONE_DAY_MILLIS = 86400000;     //One full day - 24 hours, ms
        
        static String currentEnrollDevice = "";
        public static ArrayList<Shift> shifts;
        
        
        //BULGARIAN
        public static String LANG = "resources/text_bg_BG";
        /**
         * Selects the dictionary column in LangTranslator and the "ro" weekday variant in the
         * constructor.
         */
        public static String SHORT_LANG = "bg";
        /**
         * Appended to FXML base names before ".fxml"; empty means the plain name, e.g.
         * FXMLNotify.fxml.
         */
        public static String LANG_MOD = "";
        public static String SCREEN = "_LR";
        
        /**
         * Among the boolean switches in this block, AUTOSAP and ADMIN_MAIL start true and the rest
         * false; none is final.
         */
        static boolean HOTEL = false;
        static boolean TECHNO = false;
        static boolean USB_ENROLL = false;
        static boolean SHIFTS = false;
        static boolean GROUPS = false;
        static boolean STRICT_PASSWORD = false;
        static boolean CARD = false;
        static boolean AUTOSAP = true;
        static boolean ADMIN_MAIL = true;
        static boolean ENERGY = false;
        static int ROOM_COLUMNS = 14;         
        static boolean DEBUG = false;
        static boolean MASHINES = false;
        static boolean RELAYS = false;
        
        static boolean ANTIPASS_GROUPS = false;
          
        static String TLS = "TLSv1.2";
        
        static boolean WINBET = false;
        static boolean CARD_SCANNER = false;
        static boolean IMPORT = false;
        
        static String SENSOR = "SM25";
        static boolean SLOT_ZERO = false;
        
        ConfigLoader config;
       
        
        
        /**
         * Static handle the users screen uses to remove a user from every device; it must be
         * assigned before a deletion runs.
         */
        public static FXMLTehnopolisController controller;
        
        
        
        /**
         * init runs first, so the connection attempt happens before the weekday check, which reads
         * SHORT_LANG as it stands at construction time.
         */
        public Globals(){
            init();
            // With "ro", index 2 and index 3 both become "m".
            if (Globals.SHORT_LANG.equals("ro")) {
                Globals.dayOfTheWeek[0] = "d";
                Globals.dayOfTheWeek[1] = "l";                
                Globals.dayOfTheWeek[2] = "m";
                Globals.dayOfTheWeek[3] = "m";
                Globals.dayOfTheWeek[4] = "j";
                Globals.dayOfTheWeek[5] = "v";
                Globals.dayOfTheWeek[6] = "s";
            }
        }
        /**
         * Each call replaces ADMINISTRATOR and assigns connection afresh.
         */
        public static void init(){
            ADMINISTRATOR = new Administrator("id", "name", "nikname", "group_id", "");
            
            try {
                //Open databse connection
                ConfigLoader config= new ConfigLoader();
                // On success the shared connection is the one ConfigLoader returns.
                connection = config.getConnection();
            
                
            } catch (ClassNotFoundException | SQLException ex) {
                
                // On failure, connection keeps its prior value (null on the first run) and an
                // error alert shows the exception text. Unless that exact text is a dictionary
                // key, translate returns it unchanged apart from the first letter.
                Alert alert = new Alert(Alert.AlertType.ERROR, LangTranslator.translate("Database connection problem:"+ex));
                alert.show();

            }
        }
        
}
