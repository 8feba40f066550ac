package common;

import app.connection.Settings;
import java.io.File;

public class PathUtils {

    /**
     * Returns the path of the named folder in the user data folder, creating it when asked to.
     */
    public static String resolveFolder(String name, boolean create) {
        File folder = new File(Settings.getUserDataDirectory(), name);
        if (create && !folder.exists()) {
            folder.mkdirs();
        }
        return folder.getPath();
    }
}
