package util;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;

public class Constants {

    public static final String CONFIG_DIR = "config";
    public static final String CONFIG_FILE = "ITSMBridge.cfg";
    public static final SimpleDateFormat ID_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /** Reads the whole stream as text in the named character set. */
    public static String readString(InputStream in, String charsetName) throws IOException {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), charsetName);
        }
    }
}
