/*
 * Turns UI keys into text in the language chosen by Globals.SHORT_LANG, using a
 * semicolon-separated dictionary file in the working directory. The dictionary is loaded once,
 * when getInstance first creates the instance. translate reads the shared map directly, so keys
 * translated before that call, or when the file is absent, come back as themselves. Every
 * non-empty result has its first letter upper-cased.
 */
package com.soltera.app.desktop;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;

public class LangTranslator {
    
    private static LangTranslator translator=null;
    /**
     * Static and shared; only readDictionary fills it.
     */
    private static HashMap<String, String> dictionary = new HashMap<>();
    private LangTranslator() {
        
        readDictionary();        
        translator = this;
        
    }
    public static LangTranslator getInstance() {
        if (translator==null) {
            translator = new LangTranslator();
        }
        return translator;
    }
    
    /**
     * A lookup miss is logged to stdout and the key is used instead, e.g. "found" with no entry
     * gives "Found"; an empty result stays empty.
     */
    public static String translate(String str) {
        String strout = dictionary.get(str);
        
        if (strout == null) {
            System.out.println("Needs translation: "+str);
            strout = str;
        }
        //first letter in upper case
        if (!strout.isEmpty())
            strout = strout.substring(0, 1).toUpperCase() + strout.substring(1);
        return strout;
    }

    public static void setTranslator(LangTranslator translator) {
        LangTranslator.translator = translator;
    }
    
    private void readDictionary() {
        // Globals.shifts is reset to an empty list each time the dictionary is read, even when the
        // file is missing.
        Globals.shifts = new ArrayList<>();
        Path file = Paths.get("./Language_translations.csv");        
        Charset charset = Charset.forName("UTF-8");
        File f = new File("./Language_translations.csv");
        
        if (!f.exists() || f.isDirectory()) return;
        // The column defaults to 1 until the second line names the languages.
        int lang_number = 1;        
        
        try (BufferedReader reader = Files.newBufferedReader(file, charset)) {
            String line = null;
            int line_number = 0;
            
            while ((line = reader.readLine()) != null) {
                line_number++;
                // split drops trailing empty fields, so a row whose last translations are blank is
                // shorter and is skipped by the length check below.
                String[] parser = line.split("\\;");
                
                // the second line holds the language codes
                if (line_number == 2) {lang_number = getLangNumber(parser);}
                
                if (parser.length < lang_number+1 || parser[0]==null || parser[lang_number] == null || line_number <= 2) {continue;}
                dictionary.put(parser[0], parser[lang_number]);
                
            }
        } catch (IOException ex) {
            System.err.format("IOException: %s%n", ex);
        }
    }

    /**
     * Returns the index of SHORT_LANG in the header, e.g. "key;en;bg" with "bg" gives 2. With no
     * match, or fewer than two columns, it returns 0, which maps each key to itself.
     */
    private int getLangNumber(String[] parser) {
        if (parser.length<2) return 0;
        for (int i = 0; i < parser.length; i++) {
            if (parser[i].equals(Globals.SHORT_LANG)) {return i;}
        }
        return 0;
    }
    
}
