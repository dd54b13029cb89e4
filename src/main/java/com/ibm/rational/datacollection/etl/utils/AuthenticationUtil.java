package com.ibm.rational.datacollection.etl.utils;

import com.ibm.xml.crypto.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * The encoder/decoder to base64 according to the user and password
 * 
 */
public class AuthenticationUtil {

    /**
     * Interval between username and password
     */
    public static final String INTERVAL = ":";

    /**
     * Encoding
     */
    public static final String ENCODING = "UTF-8";

    /**
     * Encode username and password
     * 
     * @param username
     * @param password
     * @return The data that has been encoded by base64
     * @throws UnsupportedEncodingException
     */
    public static String encodeBase64(String username, String password)
            throws UnsupportedEncodingException {

        // A null username or password counts as empty, so a null username with password "pw"
        // encodes ":pw".
        username = username == null ? "" : username;
        password = password == null ? "" : password;

        // The username and password are joined with a single ":" and encoded to Base64; for
        // example, "bob" and "pw" become "bob:pw".
        byte[] credentials = (username + INTERVAL + password).getBytes();

        return Base64.encode(credentials);
    }

    /**
     * Decode the data according to base64
     * 
     * @param authentication
     * @return The plain username and password
     * @throws UnsupportedEncodingException
     */
    public static String[] decodeBase64(String authentication)
            throws UnsupportedEncodingException {

        // Returns null when the input is null, when Base64 decoding gives nothing, or when the
        // decoded text has no ":".
        if (authentication == null) {
            return null;
        }
        String[] result = new String[2];
        byte[] bytes = Base64.decode(authentication);
        if (bytes == null) {
            return null;
        }
        String str = new String(bytes);

        // The split happens at the last ":", so a username may contain ":" but the password may
        // not; "a:b:c" decodes to "a:b" and "c".
        int intervalIndex = str.lastIndexOf(INTERVAL);

        if (str == null || intervalIndex < 0) {
            return null;
        }
        // username
        result[0] = str.substring(0, intervalIndex);

        // password
        result[1] = str.substring(intervalIndex + 1);

        return result;

    }

    /**
     * Return default locale
     * @return
     */
    public static String getLanguage() {
       return Locale.getDefault().toString();
    }
}
