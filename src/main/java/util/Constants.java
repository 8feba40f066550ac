package util;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;

public class Constants {

    public static final String CONFIG_DIR = "config";
    public static final String MAPPED = "Mapped";
    public static final String UNMAPPED = "Unmapped";
    public static final String MANDATORY = "Mandatory";
    public static final String MANDATORY_MAPPED = "Mandatory & Mapped";
    public static final String MANDATORY_UNMAPPED = "Mandatory & Unmapped";
    public static final String CONFIG_FILE = "ITSMBridge.cfg";
    public static final SimpleDateFormat ID_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /** Compares two texts, taking a missing text and an empty one as equal. */
    public static boolean equalValues(String a, String b) {
        return (a == null ? "" : a).equals(b == null ? "" : b);
    }

    /** Reads the whole stream as text in the named character set. */
    public static String readString(InputStream in, String charsetName) throws IOException {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), charsetName);
        }
    }
}
