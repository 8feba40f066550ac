package util;

import java.text.SimpleDateFormat;

public class Constants {

    public static final String CONFIG_DIR = "config";
    public static final String CONFIG_FILE = "ITSMBridge.cfg";
    public static final SimpleDateFormat ID_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
}
