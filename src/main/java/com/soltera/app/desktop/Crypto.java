package com.soltera.app.desktop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the settings file, the counterpart of ConfigLoader.readDecripted: AES with the raw
 * UTF-8 bytes of the key, which must be 16, 24 or 32 bytes long.
 */
public class Crypto {

    /**
     * Encrypts all of inputBytes and replaces the whole outputFile with the result. On any listed
     * failure the stack trace is printed and the file may be left unwritten.
     */
    static public void writeEncriptedFile(String key, byte[] inputBytes, File outputFile) {
        int cipherMode = Cipher.ENCRYPT_MODE;
        try {
            byte[] keyBytes = key.getBytes("UTF8");
            Key secretKey = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(cipherMode, secretKey);
            byte[] outputBytes = cipher.doFinal(inputBytes);
            FileOutputStream outputStream = new FileOutputStream(outputFile);
            outputStream.write(outputBytes);
            outputStream.close();
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | BadPaddingException
                | IllegalBlockSizeException | IOException e) {
            e.printStackTrace();
        }
    }
}
