/*
 * Holds application-wide and project-level settings in one lazily created shared instance and
 * saves them as text lines of the form key:value. getInstance creates the instance and fills it
 * from a global file in a per-user data folder. writeSettings writes one of two groups: the global
 * group (logging, recent projects, licence) or the project group (execution options, report paths,
 * variables). loadSettings reads any recognised key back into the same instance through the
 * setters. Each option enum is paired by position with a description array, so the parse and
 * describe helpers can convert between an ordinal, an enum name and display text.
 */
package app.connection;

import util.Constants;
import common.PathUtils;
import dbquery.Server;
import dbquery.Server.ImportMode;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URISyntaxException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import logging.Logger;
import logging.Logger.LogLevel;
import report.LogLevels;
import report.LogLevels.Level;

/**
 * Every instance field starts at the default shown beside it. loadSettings only overwrites fields
 * whose key appears in the file being read, so a key missing from the file leaves that field at
 * its default or its last value.
 */
public class Settings {

    /**
     * Constants are in the same order as UPDATE_OPTION_DESCRIPTIONS, so ordinal i indexes
     * description i. DEFAULT is ordinal 0 ("Define at Execution"), which is why every loop that
     * starts at index 1 leaves it out.
     */
    public static enum UpdateOption {
        DEFAULT,
        ERROR,
        SKIP,
        UPDATE
    }

    /**
     * Paired by position with CREATE_OPTION_DESCRIPTIONS in the same way: DEFAULT at 0 is "Define
     * at Execution" and CREATE at 3 is "Create New Entry". Reordering either side changes what the
     * parse and describe helpers return.
     */
    public static enum CreateOption {
        DEFAULT,
        ERROR,
        SKIP,
        CREATE
    }

    /**
     * Paired by position with ACTION_DESCRIPTIONS; for example, PROMPT at ordinal 3 is "Prompt for
     * Action". The chosen action is saved and read under BUSINESS_HOURS_RESTRICT_ACTION_KEY.
     */
    public static enum ConflictAction {
        SKIP,
        ABORT,
        OVERRIDE,
        PROMPT
    }

    /**
     * Entry i describes LogLevels.Level ordinal i, because parseLogLevel and
     * getMigrateRptLevelDescription convert purely by position. Entries here must follow that
     * enum's declaration order.
     */
    public static String[] LEVEL_DESCRIPTIONS = {"Errors Only", "Unmigrated Entries", "Unmigrated Entries and Warnings", "All Entries"};
    public static String[] ACTION_DESCRIPTIONS = {"Skip Migration", "Abort Execution", "Override", "Prompt for Action"};

    /**
     * Joined to getUserDataDirectory with File.separator to form the path of the global settings
     * file.
     */
    public static final String SETTINGS_FILE_NAME = "Settings.dat";
    public static final String LAST_PROJECT_KEY = "Last_Project";
    public static final String RECENT_PROJECT_KEY = "Recent_Project";
    public static final String LAST_TEMPLATE_KEY = "Last_Template";
    public static final String LAST_TC_REPORT_FOLDER_KEY = "Last_TC_Report_Folder";
    public static final String LAST_DIFF_REPORT_FOLDER_KEY = "Last_Diff_Report_Folder";

    /**
     * Each key text is what appears on disk before the first colon. The writer right-aligns keys
     * to 20 characters and the reader trims them, so a key must not contain a colon. Changing a
     * key's text makes lines already saved under the old text fall to the ignored default case.
     */
    public static final String LOG_LEVEL_KEY = "Log_Level";
    public static final String LOG_INC_DEBUG_KEY = "Log_Inc_Debug";
    public static final String LOG_OVERWRITE_OPTION_KEY = "Log_Overwrite_Option";
    public static final String EXEC_LOG_FILE_KEY = "Exec_Log_File";
    public static final String EXEC_LOG_LEVEL_KEY = "Exec_Log_Level";
    public static final String EXEC_LOG_INC_DEBUG_KEY = "Exec_Log_Inc_Debug";
    public static final String WRITE_MIGRATE_RPT_KEY = "Write_Migrate_Rpt";
    public static final String MIGRATE_RPT_LEVEL_KEY = "Migrate_Rpt_Level";
    public static final String EXEC_UPDATE_OPTION_KEY = "Exec_Update_Option";
    public static final String EXEC_CREATE_OPTION_KEY = "Exec_Create_Option";
    public static final String EXEC_MIGRATE_CHUNK_SIZE_KEY = "Exec_Migrate_Chunk_Size";
    public static final String EXEC_REFRESH_OBJECT_CACHE_KEY = "Exec_Refresh_Object_Cache";
    public static final String EXEC_MIGRATE_METHOD_KEY = "Exec_Migrate_Method";
    public static final String EXEC_APPLICATION_SCOPE_KEY = "Exec_Application_Scope";
    public static final String EXEC_ALLOW_IMPORT_SET_WS_CREATION_KEY = "Exec_Allow_Import_Set_WS_Creation";
    public static final String EXEC_IMPORT_SET_APPLICATION_KEY = "Exec_Import_Set_Application";
    public static final String EXEC_USE_S2S_ATTACHMENT_MIGRATION_KEY = "Exec_Use_S2S_Attachment_Migration";
    public static final String EXEC_MAX_ATTACH_SIZE_MB_KEY = "Exec_Max_Attach_Size_MB";
    public static final String BUSINESS_HOURS_RESTRICT_ACTION_KEY = "Business_Hours_Restrict_Action";
    public static final String MISSING_TARGET_FIELD_CHECK_KEY = "Missing_Target_Field_Check";
    public static final String UNMAPPED_TARGET_FIELD_CHECK_KEY = "Unmapped_Target_Field_Check";
    public static final String LAST_EXEC_IDENTIFIER_KEY = "Last_Exec_Identifier";
    public static final String LAST_MIGRATION_REPORT_KEY = "Last_Migration_Report";
    public static final String LICENCE_KEY_KEY = "Licence_Key";
    public static final String LICENCE_HOST_ID_KEY = "Licence_Host_ID";
    public static final String LICENCE_ACTIVE_DATE_KEY = "Licence_Active_Date";
    public static final String OPTIONS_KEY = "Options";
    public static final String LICENCE_EXPIRY_DATE_KEY = "LicenceE Expiry Date";
    public static final String LICENCE_TYPE_KEY = "Licence_Type";
    public static final String LICENCE_COMPANY_KEY = "Licence_Company";
    public static final String LICENCE_CONTACT_KEY = "Licence_Contact";
    public static final String LICENCE_PHONE_KEY = "Licence_Phone";
    public static final String VARIABLE_VALUE_KEY = "Variable_Value";

    private static final String[] UPDATE_OPTION_DESCRIPTIONS = {"Define at Execution", "Error & Continue", "Skip Entry", "Update Entry"};
    private static final String[] CREATE_OPTION_DESCRIPTIONS = {"Define at Execution", "Error & Continue", "Skip Entry", "Create New Entry"};

    /**
     * Stays null until the first getInstance call; saveGlobalSettings does nothing while it is
     * null.
     */
    private static Settings instance;

    /**
     * The fields from here down to refreshObjectCache are written only into project files, not the
     * global file.
     */
    private UpdateOption updateOption = UpdateOption.UPDATE;    //--> Serialise
    private CreateOption createOption = CreateOption.CREATE;    //--> Serialise
    private ConflictAction conflictAction = ConflictAction.ABORT;
    private boolean missingTargetFieldCheck = false;
    private boolean unmappedTargetFieldCheck = false;

    private String execLogFile = null;
    private LogLevel execLogLevel = LogLevel.INFO;          //--> Serialise
    private boolean execLogIncDebug = false;                //--> Serialise
    private LogLevels.Level migrateRptLevel = LogLevels.Level.ERROR;
    private boolean writeMigrateRpt = true;
    private String lastExecIdentifier = "";                 //--> Serialise
    private int migrateChunkSize = 10000;                   //--> Serialise
    private boolean refreshObjectCache = false;             //--> Serialise

    /**
     * The report folders are saved with the project group, while the project, template and recent
     * paths are saved with the global group.
     */
    private String lastMigrationReport = "";
    private String lastTcReportFolder = "";
    private String lastDiffReportFolder = "";
    private String lastProjectPath = "";
    /**
     * Ordered oldest first. replaceRecentProject appends new paths at the end and drops the first
     * entry once the list passes ten.
     */
    private List<String> recentProjects = new ArrayList<>();
    private String lastTemplatePath = "";
    private LogLevel logLevel = LogLevel.ERROR;
    private boolean logOverwriteOption = false;
    private boolean logIncDebug = true;
    /**
     * Becomes true only after loadSettings reads a file to its end.
     */
    private boolean loaded = false;

    /**
     * Starts at DEFAULT but is reset at the start of every loadSettings call, so it is NONE or a
     * server-chosen mode after loading.
     */
    private ImportMode serverType = ImportMode.DEFAULT;
    private String applicationScope = "";
    private boolean allowImportSetWsCreation = true;
    private String importSetApplication = "global";
    private boolean useS2SAttachmentMigration = true;
    private int maxAttachSizeMb = 32;

    /**
     * One object that loadSettings fills in place through its setters; the writer reads it back
     * only for the global file.
     */
    private final Licence licence = new Licence();
    /**
     * Name-to-value pairs from Variable_Value lines. Being a HashMap, its keys are written in no
     * fixed order.
     */
    private final Map<String, String> variables = new HashMap<>();

    /**
     * Creates the instance on first use and loads the global file with no server, so setServerType
     * stores NONE. If the file is missing, the instance keeps its field defaults and isLoaded
     * stays false.
     */
    public static Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
            instance.loadSettings((Server)null, String.format("%s%s%s", getUserDataDirectory(), File.separator, SETTINGS_FILE_NAME));
        }
        return instance;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** The field mapping types a project offers. */
    public List<String> getMappingTypeNames() {
        // Lists the constant names in declaration order, which lets a caller convert a chosen name
        // back with valueOf.
        List<String> names = new ArrayList<>();
        for (FieldMapping.FieldMappingType t : FieldMapping.FieldMappingType.values()) {
            names.add(t.name());
        }
        return names;
    }

    /** How generated mappings match target fields with source fields: by name or by label. */
    public List<String> getMappingOptions() {
        // Arrays.asList gives a fixed-size list, so callers cannot add to or remove from it.
        return Arrays.asList("Name", "Label");
    }

    public static List<String> getLogLevelOptions() {
        // Copying into a new ArrayList lets callers change the returned list without touching
        // LEVEL_DESCRIPTIONS.
        List<String> options = new ArrayList<>();
        options.addAll(Arrays.asList(LEVEL_DESCRIPTIONS));
        return options;
    }

    public static List<String> getActionOptions() {
        List<String> options = new ArrayList<>();
        options.addAll(Arrays.asList(ACTION_DESCRIPTIONS));
        return options;
    }

    public String getUpdateOptionDescription() {
        // Indexes the description array by ordinal, for example UPDATE gives "Update Entry".
        return UPDATE_OPTION_DESCRIPTIONS[updateOption.ordinal()];
    }

    public UpdateOption getUpdateOption() {
        return updateOption;
    }

    public void setUpdateOption(UpdateOption val, boolean allowDefault) {
        // A null value is ignored, and DEFAULT is ignored unless allowDefault is true; in either
        // case the current option is kept.
        if (val != null && (allowDefault || val != UpdateOption.DEFAULT)) {
            updateOption = val;
        }
    }

    /**
     * Accepts either a display description or an enum name. "Skip Entry" matches index 2 and gives
     * SKIP; "SKIP" fails the description loop and is then found by valueOf. With allowDefault
     * false, the loop starts at 1, so "Define at Execution" matches no entry.
     */
    public static UpdateOption parseUpdateOption(String optionDesc, boolean allowDefault) {
        //  See if we have an option description
        for (int i = allowDefault ? 0 : 1; i < UPDATE_OPTION_DESCRIPTIONS.length; i++) {
            if (UPDATE_OPTION_DESCRIPTIONS[i].equals(optionDesc)) {
                return UpdateOption.values()[i];
            }
        }

        //  See if we have an option name
        try {
            // valueOf matches names exactly, including case, so "skip" throws and the method
            // returns null.
            UpdateOption option = UpdateOption.valueOf(optionDesc);
            // Without this check, the name "DEFAULT" would still get through when defaults are not
            // allowed, since the description loop only filters descriptions.
            if (!allowDefault && option == UpdateOption.DEFAULT) {
                return null;
            }
            return UpdateOption.valueOf(optionDesc);
        } catch (IllegalArgumentException sink) {
            return null;
        }
    }

    public String getActionDescription() {
        return ACTION_DESCRIPTIONS[conflictAction.ordinal()];
    }

    public ConflictAction getConflictAction() {
        return conflictAction;
    }

    public void setConflictAction(ConflictAction val) {
        if (val != null) {
            conflictAction = val;
        }
    }

    /**
     * Returns false and keeps the current action when the text matches neither a description nor a
     * constant name.
     */
    public boolean setConflictActionByName(String name) {
        ConflictAction action = parseConflictAction(name);
        if (action == null) {
            return false;
        } else {
            conflictAction = action;
            return true;
        }
    }

    /**
     * Unlike the update and create parsers, there is no default to exclude, so every description
     * from index 0 is tried. For example, "Override" gives OVERRIDE and "ABORT" is found by
     * valueOf.
     */
    public static ConflictAction parseConflictAction(String actionDesc) {
        //  See if we have an option description
        for (int i = 0; i < ACTION_DESCRIPTIONS.length; i++) {
            if (ACTION_DESCRIPTIONS[i].equals(actionDesc)) {
                return ConflictAction.values()[i];
            }
        }

        //  See if we have an option name
        try {
            return ConflictAction.valueOf(actionDesc);
        } catch (IllegalArgumentException sink) {
            return null;
        }
    }

    public boolean isMissingTargetFieldCheck() {
        return missingTargetFieldCheck;
    }

    public void setMissingTargetFieldCheck(boolean v) {
        this.missingTargetFieldCheck = v;
    }

    public boolean isUnmappedTargetFieldCheck() {
        return unmappedTargetFieldCheck;
    }

    public void setUnmappedTargetFieldCheck(boolean v) {
        this.unmappedTargetFieldCheck = v;
    }

    /**
     * A description maps to the LogLevels.Level constant at the same position, so "Errors Only"
     * gives Level.values()[0]. Any other text is tried as a constant name, and null is returned
     * when both attempts fail.
     */
    public static Level parseLogLevel(String level) {
        //  See if we have a description
        for (int i = 0; i < LEVEL_DESCRIPTIONS.length; i++) {
            if (LEVEL_DESCRIPTIONS[i].equals(level)) {
                return LogLevels.Level.values()[i];
            }
        }

        //  See if we have an enum
        try {
            return LogLevels.Level.valueOf(level);
        } catch (IllegalArgumentException sink) {
            return null;
        }
    }

    /**
     * Returns true only when the option was actually stored, letting the loader or a caller know
     * whether the text was accepted.
     */
    public boolean setUpdateOptionByName(String name, boolean allowDefault) {
        UpdateOption option = parseUpdateOption(name, allowDefault);
        if (option != null && (allowDefault || option != UpdateOption.DEFAULT)) {
            updateOption = option;
            return true;
        } else {
            return false;
        }
    }

    /**
     * With includeDefault false, this returns three descriptions, starting at "Error & Continue".
     */
    public static List<String> getUpdateOptionValues(boolean includeDefault) {
        List<String> values = new ArrayList<>();
        for (int i = includeDefault ? 0 : 1; i < UPDATE_OPTION_DESCRIPTIONS.length; i++) {
            values.add(UPDATE_OPTION_DESCRIPTIONS[i]);
        }
        return values;
    }

    public CreateOption getCreateOption() {
        return createOption;
    }
    public String getCreateOptionDescription() {
         return CREATE_OPTION_DESCRIPTIONS[createOption.ordinal()];
    }

    /**
     * A null option is not equal to DEFAULT, so it reaches ordinal(), throws NullPointerException,
     * and the catch turns that into null. DEFAULT with allowDefault false also gives null.
     */
    public static String describeCreateOption(CreateOption option, boolean allowDefault) {
        try {
            if (option == CreateOption.DEFAULT && !allowDefault) {
                return null;
            }
            return CREATE_OPTION_DESCRIPTIONS[option.ordinal()];
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Example: 5 gives "5", while 0 or any negative number gives null.
     */
    public static String toOptionalString(int val) {
        if (val > 0) {
            return Integer.toString(val);
        } else {
            return null;
        }
    }

    /**
     * Works the same as describeCreateOption: null for a null option, or for DEFAULT when defaults
     * are not allowed.
     */
    public static String describeUpdateOption(UpdateOption option, boolean allowDefault) {
        try {
            if (option == UpdateOption.DEFAULT && !allowDefault) {
                return null;
            }
            return UPDATE_OPTION_DESCRIPTIONS[option.ordinal()];
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Tries descriptions first and then names, as parseUpdateOption does. For example, "Create New
     * Entry" gives CREATE, and "DEFAULT" gives null unless allowDefault is true.
     */
    public static CreateOption parseCreateOption(String option, boolean allowDefault) {
        //  See if we have an option description
        for (int i = allowDefault ? 0 : 1; i < CREATE_OPTION_DESCRIPTIONS.length; i++) {
            if (CREATE_OPTION_DESCRIPTIONS[i].equals(option)) {
                return CreateOption.values()[i];
            }
        }

        //  See if we have an option name
        try {
            CreateOption parsed = CreateOption.valueOf(option);
            if (!allowDefault && parsed == CreateOption.DEFAULT) {
                return null;
            }
            return CreateOption.valueOf(option);
        } catch (IllegalArgumentException sink) {
            return null;
        }
    }

    public void setCreateOption(CreateOption val, boolean allowDefault) {
        if (val != null && (allowDefault || val != CreateOption.DEFAULT)) {
            this.createOption = val;
        }
    }

    public boolean setCreateOptionByName(String name, boolean allowDefault) {
        CreateOption option = parseCreateOption(name, allowDefault);
        if (option != null && (allowDefault || option != CreateOption.DEFAULT)) {
            this.createOption = option;
            return true;
        } else {
            return false;
        }
    }

    public ImportMode getServerType() {
        return serverType;
    }
    
    /**
     * Integer.parseInt throws NumberFormatException for null, empty or non-numeric text, so "12a"
     * returns defaultVal. The loader passes 0 as the fallback.
     */
    public static int parseIntOrDefault(String val, int defaultVal) {
        try {
            return Integer.parseInt(val);
        } catch (NumberFormatException nfe) {
            return defaultVal;
        }
    }
    
    public String getServerTypeName() {
        return serverType.name();
    }
    /**
     * Arguments 0 and 1 both give the connection name of the stored mode; any other number gives
     * null.
     */
    public String getServerConnectionName(int serverType) {
        switch (serverType) {
            case 0:
                return Server.getConnectionName(this.serverType);
            case 1:
                return Server.getConnectionName(this.serverType);
            default:
                return null;
        }
    }
    
    /**
     * A null server always leaves NONE. Otherwise the requested mode is kept only if it is
     * non-null, is allowed as a default, and is supported by the server; in every other case the
     * server's own default mode is used.
     */
    public void setServerType(Server svr, ImportMode val, boolean allowDefault) {
        if (svr == null) {
            this.serverType = ImportMode.NONE;
        } else {
            if (val != null && (allowDefault || val != ImportMode.DEFAULT) && svr.supports(val)) {
                this.serverType = val;
            } else {
                this.serverType = svr.getDefaultMode(allowDefault);
            }
        }
    }

    /**
     * The parsed mode goes through setServerType, so a name that parses to null or to an
     * unsupported mode still ends up as the server's default.
     */
    public void setServerTypeByName(Server svr, String name, boolean allowDefault) {
        ImportMode mode = Server.parseMode(name, allowDefault);
        setServerType(svr, mode, allowDefault);
    }

    public static List<String> getCreateOptionValues(boolean includeDefault) {
        List<String> values = new ArrayList<>();
        for (int i = includeDefault ? 0 : 1; i < CREATE_OPTION_DESCRIPTIONS.length; i++) {
            values.add(CREATE_OPTION_DESCRIPTIONS[i]);
        }
        return values;
    }

    public String getApplicationScope() {
        return applicationScope;
    }
    /**
     * Null or empty input is stored as the literal "{default}" rather than left empty, and that
     * text is then written back to project files.
     */
    public void setApplicationScope(String app) {
        if (app != null && !app.isEmpty()) {
            this.applicationScope = app;
        } else {
            this.applicationScope = "{default}";
        }
    }

    public boolean isAllowImportSetWsCreation() {
        return allowImportSetWsCreation;
    }
    public void setAllowImportSetWsCreation(boolean allow) {
        this.allowImportSetWsCreation = allow;
    }

    public String getImportSetApplication() {
        return importSetApplication;
    }
    /**
     * Stored as given, with no check for null or empty.
     */
    public void setImportSetApplication(String appName) {
        this.importSetApplication = appName;
    }

    public boolean isUseS2SAttachmentMigration() {
        return useS2SAttachmentMigration;
    }
    public void setUseS2SAttachmentMigration(boolean val) {
        this.useS2SAttachmentMigration = val;
    }

    public int getMaxAttachSizeMb() {
        return maxAttachSizeMb;
    }
    /**
     * No range check is made; the loader stores 0 here when the saved text does not parse.
     */
    public void setMaxAttachSizeMb(int val) {
        this.maxAttachSizeMb = val;
    }

    /**
     * Null is ignored, so the file name can be replaced but not cleared through this setter.
     */
    public void setExecLogFile(String f) {
        if (f != null) {
            this.execLogFile = f;
        }
    }

    public String getExecLogFile() {
        return execLogFile;
    }

    /**
     * generateExecIdentifier compares new identifiers against this value; the loader restores it
     * from Last_Exec_Identifier.
     */
    public void setLastExecIdentifier(String c) {
        lastExecIdentifier = c;
    }

    public String getLastExecIdentifier() {
        return lastExecIdentifier;
    }

    public void setExecLogLevel(LogLevel level) {
        if (level != null) {
            this.execLogLevel = level;
        }
    }

    public LogLevel getExecLogLevel() {
        return execLogLevel;
    }

    public void setExecLogIncDebug(boolean b) {
        execLogIncDebug = b;
    }
    
    public void setWriteMigrateRpt(boolean b) {
        writeMigrateRpt = b;
    }
    
    /**
     * Null is ignored, so the previous level is kept when parseLogLevel returns null while
     * loading.
     */
    public void setMigrateRptLevel(Level level) {
        if (level != null) {
            migrateRptLevel = level;
        }
    }
    
    public boolean isWriteMigrateRpt() {
        return writeMigrateRpt;
    }
    
    public Level getMigrateRptLevel() {
        return migrateRptLevel;
    }

    public String getMigrateRptLevelDescription() {
        // A null level falls back to the ERROR constant's position.
        return LEVEL_DESCRIPTIONS[migrateRptLevel == null ? LogLevels.Level.ERROR.ordinal() : migrateRptLevel.ordinal()];
    }

    public int getMigrateChunkSize() {
        return migrateChunkSize;
    }
    public boolean isRefreshObjectCache() {
        return refreshObjectCache;
    }

    /**
     * Stored without checks; an unparsable chunk size in a file becomes 0.
     */
    public void setMigrateChunkSize(int size) {
        migrateChunkSize = size;
    }
    public void setRefreshObjectCache(boolean r) {
        refreshObjectCache = r;
    }

    public boolean isExecLogIncDebug() {
        return execLogIncDebug;
    }

    /**
     * Null is ignored; isTemplate chooses which of the two remembered paths is replaced.
     */
    public void setLastPath(String f, boolean isTemplate) {
        if (f != null) {
            if (isTemplate) {
                lastTemplatePath = f;
            } else {
                lastProjectPath = f;
            }
        }
    }

    /**
     * Returns the stored path or, if it is null, an empty string.
     */
    public String getLastPath(boolean isTemplate) {
        if (isTemplate) {
            if (lastTemplatePath != null) {
                return lastTemplatePath;
            }
        } else if (lastProjectPath != null) {
            return lastProjectPath;
        }
        return "";
    }

    /**
     * Uses the parent folder of the remembered path, and falls back to the Templates or Projects
     * folder given by PathUtils.resolveFolder. For example, the initial "" path has no parent, so
     * the fallback is used. If even the fallback folder is missing, this returns "".
     */
    public String getLastFolder(boolean isTemplate) {
        File folder = null;
        if (isTemplate) {
            if (lastTemplatePath != null) {
                folder = new File(lastTemplatePath).getParentFile();
            }
            if (folder == null || !folder.exists()) {
                folder = new File(PathUtils.resolveFolder("Templates", true));
            }
        } else {
            if (lastProjectPath != null) {
                folder = new File(lastProjectPath).getParentFile();
            }
            if (folder == null || !folder.exists()) {
                folder = new File(PathUtils.resolveFolder("Projects", true));
            }
        }
        // folder is non-null here because both branches assign a fallback whenever the parent is
        // null.
        if (folder.exists()) {
            return folder.toString();
        } else {
            return "";
        }
    }

    /**
     * Maps each full path to the display name of its last path part. The LinkedHashMap keeps
     * recent-list order, and a repeated path would keep a single entry.
     */
    public Map<String, String> getProjectFileNames() {
        Map<String, String> map = new LinkedHashMap<>();

        for (String projectFile : recentProjects) {
            String fileName = new File(projectFile).getName();
            // String.replace changes every occurrence, so "_TEM_Sales" becomes "[Template] Sales".
            if (fileName.startsWith("_TEM_")) {
                fileName = fileName.replace("_TEM_", "[Template] ");
            }
            map.put(projectFile, fileName);
        }

        return map;
    }

    /**
     * Passing the same path as old and new moves an existing entry to the end, or appends it if it
     * is new.
     */
    public void addRecentProject(String projectFolderPath) {
        replaceRecentProject(projectFolderPath, projectFolderPath);
    }

    /**
     * Trace with the list [A, B]: replacing A with C appends to give [A, B, C], then removes index
     * 0 to give [B, C]. Replacing a path that is not present only appends, and then trims the list
     * if it grew past ten.
     */
    public void replaceRecentProject(String oldProjectPath, String newProjectPath) {
        int index = recentProjects.indexOf(oldProjectPath);

        // Appending before removing keeps index valid, because the new path goes at the end, past
        // the old entry's position.
        recentProjects.add(newProjectPath);
        if (index >= 0) {
            recentProjects.remove(index);
        } else if (recentProjects.size() > 10) {
            recentProjects.remove(0);
        }
    }

    /**
     * Null is ignored; the getters below still guard against null and return "" in that case.
     */
    public void setLastMigrationReport(String f) {
        if (f != null) {
            this.lastMigrationReport = f;
        }
    }

    public String getLastMigrationReport() {
        if (lastMigrationReport != null) {
            return lastMigrationReport;
        } else {
            return "";
        }
    }

    public void setLastTcReportFolder(String f) {
        if (f != null) {
            this.lastTcReportFolder = f;
        }
    }

    public String getLastTcReportFolder() {
        if (lastTcReportFolder != null) {
            return lastTcReportFolder;
        } else {
            return "";
        }
    }

    public void setLastDiffReportFolder(String f) {
        if (f != null) {
            this.lastDiffReportFolder = f;
        }
    }

    public String getLastDiffReportFolder() {
        if (lastDiffReportFolder != null) {
            return lastDiffReportFolder;
        } else {
            return "";
        }
    }

    public void setLogLevel(LogLevel level) {
        if (level != null) {
            this.logLevel = level;
        }
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogIncDebug(boolean b) {
        logIncDebug = b;
    }

    public boolean isLogIncDebug() {
        return logIncDebug;
    }

    public void setLogOverwriteOption(boolean b) {
        logOverwriteOption = b;
    }

    public boolean isLogOverwriteOption() {
        return logOverwriteOption;
    }

    public Licence getLicence() {
        return licence;
    }

    /**
     * Returns a read-only view of the live map, so later setVariable calls show through it;
     * changes must go through setVariable or clearVariables.
     */
    public Map<String, String> getVariables() {
        return Collections.unmodifiableMap(variables);
    }

    public String getVariable(String identifier) {
        return variables.get(identifier);
    }

    /**
     * loadSettings does not clear variables, so callers that reload into the same instance must
     * call this first to avoid keeping old entries.
     */
    public void clearVariables() {
        variables.clear();
    }

    /**
     * An existing id is overwritten, so each name holds one value.
     */
    public void setVariable(String id, String value) {
        variables.put(id, value);
    }

    /**
     * Writes only the global group to the per-user settings file, and does nothing if getInstance
     * has never been called.
     */
    public static void saveGlobalSettings() throws Exception {
        if (instance != null) {
            instance.writeSettings(String.format("%s%s%s", getUserDataDirectory(), File.separator, SETTINGS_FILE_NAME), true);
        }
    }

    /**
     * Builds the config file path beside the folder that holds this class's code source. When
     * running from a jar, that folder is the jar's directory. toURI().getPath() decodes escaped
     * characters such as %20 into spaces.
     */
    public static String getApplicationPath() throws Exception {
        //  Get the file location URL from the current (this class) class's code source
        try {
            //  Get the code source location of the current class
            File f = new File(Settings.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
            String rootPath = f.getParentFile().getAbsolutePath();

            //  Set up the settings file name from the result
            return String.format("%s%s%s%s%s", rootPath, File.separator, Constants.CONFIG_DIR, File.separator, Constants.CONFIG_FILE);
        } catch (URISyntaxException ex) {
            throw new Exception(String.format("Unable to obtain URI", ex.getMessage()), ex);
        }
    }

    /**
     * Writes only the project group: execution options, report paths and variables.
     */
    public void saveSettingsTo(String fileName) throws Exception {
        writeSettings(fileName, false);
    }

    /**
     * isGlobalSettings chooses one group of keys exclusively, so neither file holds the other
     * group's lines. Any failure, including one from a getter, is rethrown with the file name
     * attached.
     */
    private void writeSettings(String fileName, boolean isGlobalSettings) throws Exception {
        //  Open the config file for writing
        File file = new File(fileName);
        // FileWriter creates or truncates the file, and try-with-resources closes it even when a
        // write fails.
        try (Writer output = new BufferedWriter(new FileWriter(file))) {
            if (!isGlobalSettings) {
                if (execLogFile != null) {
                    // The log file line is left out while the path is unset; the loader then keeps
                    // its null default.
                    output.write(String.format("%20s:%s%n", Settings.EXEC_LOG_FILE_KEY, execLogFile));
                }
                output.write(String.format("%20s:%s%n", Settings.EXEC_LOG_LEVEL_KEY, execLogLevel.name()));
                output.write(String.format("%20s:%s%n", Settings.EXEC_LOG_INC_DEBUG_KEY, execLogIncDebug ? "TRUE" : "FALSE"));
                output.write(String.format("%20s:%s%n", Settings.WRITE_MIGRATE_RPT_KEY, writeMigrateRpt ? "TRUE" : "FALSE"));
                output.write(String.format("%20s:%s%n", Settings.MIGRATE_RPT_LEVEL_KEY, migrateRptLevel.name()));
                output.write(String.format("%20s:%s%n", Settings.EXEC_UPDATE_OPTION_KEY, updateOption.name()));
                output.write(String.format("%20s:%s%n", Settings.EXEC_CREATE_OPTION_KEY, createOption.name()));
                output.write(String.format("%20s:%s%n", Settings.BUSINESS_HOURS_RESTRICT_ACTION_KEY, conflictAction.name()));
                output.write(String.format("%20s:%s%n", Settings.MISSING_TARGET_FIELD_CHECK_KEY, missingTargetFieldCheck ? "TRUE" : "FALSE"));
                output.write(String.format("%20s:%s%n", Settings.UNMAPPED_TARGET_FIELD_CHECK_KEY, unmappedTargetFieldCheck ? "TRUE" : "FALSE"));
                // Saved as the mode's name; the loader reads it back with allowDefault false and
                // checks it against the server.
                output.write(String.format("%20s:%s%n", Settings.EXEC_MIGRATE_METHOD_KEY, this.getServerTypeName()));
                output.write(String.format("%20s:%s%n", Settings.EXEC_APPLICATION_SCOPE_KEY, this.getApplicationScope()));
                output.write(String.format("%20s:%s%n", Settings.EXEC_ALLOW_IMPORT_SET_WS_CREATION_KEY, this.allowImportSetWsCreation ? "TRUE" : "FALSE"));
                output.write(String.format("%20s:%s%n", Settings.EXEC_IMPORT_SET_APPLICATION_KEY, this.importSetApplication));
                output.write(String.format("%20s:%s%n", Settings.EXEC_USE_S2S_ATTACHMENT_MIGRATION_KEY, this.useS2SAttachmentMigration ? "TRUE" : "FALSE"));
                output.write(String.format("%20s:%d%n", Settings.EXEC_MAX_ATTACH_SIZE_MB_KEY, getMaxAttachSizeMb()));
                output.write(String.format("%20s:%d%n", Settings.EXEC_MIGRATE_CHUNK_SIZE_KEY, getMigrateChunkSize()));
                output.write(String.format("%20s:%s%n", Settings.EXEC_REFRESH_OBJECT_CACHE_KEY, refreshObjectCache ? "TRUE" : "FALSE"));
                output.write(String.format("%20s:%s%n", Settings.LAST_EXEC_IDENTIFIER_KEY, lastExecIdentifier));
                output.write(String.format("%20s:%s%n", Settings.LAST_MIGRATION_REPORT_KEY, lastMigrationReport));
                output.write(String.format("%20s:%s%n", Settings.LAST_TC_REPORT_FOLDER_KEY, lastTcReportFolder));
                output.write(String.format("%20s:%s%n", Settings.LAST_DIFF_REPORT_FOLDER_KEY, lastDiffReportFolder));
                // Each variable becomes a line "Variable_Value:name=value". The loader splits only
                // at the first '=', so a value that itself contains '=' survives.
                for (String id : variables.keySet()) {
                    output.write(String.format("%20s:%s=%s%n", Settings.VARIABLE_VALUE_KEY, id, variables.get(id)));
                }
            }
            if (isGlobalSettings) {
                output.write(String.format("%20s:%s%n", Settings.LOG_LEVEL_KEY, logLevel.name()));
                output.write(String.format("%20s:%s%n", Settings.LOG_INC_DEBUG_KEY, logIncDebug ? "TRUE" : "FALSE"));
                output.write(String.format("%20s:%s%n", Settings.LOG_OVERWRITE_OPTION_KEY, logOverwriteOption ? "TRUE" : "FALSE"));
                output.write(String.format("%20s:%s%n", Settings.LAST_PROJECT_KEY, lastProjectPath));
                // One line per path, oldest first. The loader re-adds them in the same order,
                // which restores the list order.
                for (String projectFolderName : recentProjects) {
                    output.write(String.format("%20s:%s%n", Settings.RECENT_PROJECT_KEY, projectFolderName));
                }
                output.write(String.format("%20s:%s%n", Settings.LAST_TEMPLATE_KEY, lastTemplatePath));
                output.write(String.format("%20s:%s%n", Settings.LICENCE_COMPANY_KEY, licence.getCompany()));
                output.write(String.format("%20s:%s%n", Settings.LICENCE_CONTACT_KEY, licence.getContact()));
                output.write(String.format("%20s:%s%n", Settings.LICENCE_PHONE_KEY, licence.getPhone()));
                output.write(String.format("%20s:%s%n", Settings.LICENCE_KEY_KEY, licence.getKey()));
                output.write(String.format("%20s:%d%n", Settings.LICENCE_TYPE_KEY, licence.getType()));
                output.write(String.format("%20s:%s%n", Settings.LICENCE_HOST_ID_KEY, licence.getHostId()));
                // ISO_DATE output is text that LocalDate.parse in the loader reads back.
                output.write(String.format("%20s:%s%n", Settings.LICENCE_ACTIVE_DATE_KEY,
                        licence.getActiveDate().format(DateTimeFormatter.ISO_DATE)));
                output.write(String.format("%20s:%d%n", Settings.OPTIONS_KEY,
                        licence.getOptions()));
                // The expiry line is written only when a date is set; the loader then leaves the
                // licence's expiry unset.
                if (licence.getExpiryDate() != null) {
                    output.write(String.format("%20s:%s%n", Settings.LICENCE_EXPIRY_DATE_KEY,
                            licence.getExpiryDate().format(DateTimeFormatter.ISO_DATE)));
                }
            }
        } catch (Exception ex) {
            throw new Exception(String.format("Failed to write the settings file %s.%n%s", fileName, ex.getMessage()), ex);
        }
    }

    /**
     * Returns false if the file is missing or a read fails, and true once every line has been
     * read. Values applied before a read error stay applied. Recent projects and variables are
     * merged into what is already held rather than replacing it.
     */
    public boolean loadSettings(Server svr, String fileName) {
        String line;
        String[] parts;

        // Resets the mode first, so a file without an Exec_Migrate_Method line still leaves the
        // server's default mode, or NONE without a server.
        this.setServerType(svr, ImportMode.DEFAULT, false);

        //  Open the file for reading - a missing file loads nothing
        BufferedReader reader;
        try {
            // A missing file returns at once, leaving every field and the loaded flag unchanged.
            reader = new BufferedReader(new FileReader(fileName));
        } catch (FileNotFoundException ex) {
            return false;
        }

        // Read in each line of the settings file
        try {
            try {
                line = reader.readLine();
                while (line != null) {
                    // Check we have a colon so we can split into parts
                    parts = line.split(":", 2);
                    // A line with no colon splits into a single part and is skipped.
                    if (parts.length >= 2 && parts[0] != null && parts[1] != null) {
                        //  Get the keyword and value
                        String header = parts[0].trim();
                        String value = parts[1].trim();

                        //  Apply the value according to its keyword
                        switch (header) {
                            case Settings.LOG_LEVEL_KEY:
                                // If Logger.parseLevel cannot read the value, the setter ignores a
                                // null result and keeps the current level.
                                setLogLevel(Logger.parseLevel(value));
                                break;
                            case Settings.LOG_INC_DEBUG_KEY:
                                // The three logging flags match "TRUE" exactly, while most other
                                // flags use equalsIgnoreCase, so "true" is false here but true for
                                // those keys.
                                setLogIncDebug(value.equals("TRUE"));
                                break;
                            case Settings.LOG_OVERWRITE_OPTION_KEY:
                                setLogOverwriteOption(value.equals("TRUE"));
                                break;
                            case Settings.EXEC_LOG_FILE_KEY:
                                setExecLogFile(value);
                                break;
                            case Settings.EXEC_LOG_LEVEL_KEY:
                                setExecLogLevel(Logger.parseLevel(value));
                                break;
                            case Settings.EXEC_LOG_INC_DEBUG_KEY:
                                setExecLogIncDebug(value.equals("TRUE"));
                                break;
                            case Settings.WRITE_MIGRATE_RPT_KEY:
                                setWriteMigrateRpt(value.equals("TRUE"));
                                break;
                            case Settings.MIGRATE_RPT_LEVEL_KEY:
                                setMigrateRptLevel(parseLogLevel(value));
                                break;
                            case Settings.EXEC_UPDATE_OPTION_KEY:
                                // Defaults are allowed when loading, so a saved DEFAULT ("Define
                                // at Execution") is restored as is.
                                setUpdateOptionByName(value, true);
                                break;
                            case Settings.EXEC_CREATE_OPTION_KEY:
                                setCreateOptionByName(value, true);
                                break;
                            case Settings.EXEC_MIGRATE_CHUNK_SIZE_KEY:
                                // Unparsable text stores 0 rather than keeping the current chunk
                                // size.
                                setMigrateChunkSize(parseIntOrDefault(value,0));
                                break;
                            case Settings.EXEC_REFRESH_OBJECT_CACHE_KEY:
                                setRefreshObjectCache(value.equalsIgnoreCase("TRUE"));
                                break;
                            case Settings.BUSINESS_HOURS_RESTRICT_ACTION_KEY:
                                setConflictActionByName(value);
                                break;
                            case Settings.MISSING_TARGET_FIELD_CHECK_KEY:
                                this.setMissingTargetFieldCheck(value.equalsIgnoreCase("TRUE"));
                                break;
                            case Settings.UNMAPPED_TARGET_FIELD_CHECK_KEY:
                                this.setUnmappedTargetFieldCheck(value.equalsIgnoreCase("TRUE"));
                                break;                                
                            case Settings.EXEC_MIGRATE_METHOD_KEY:
                                // Read with allowDefault false and checked against the server
                                // given to this call; with no server, the mode stays NONE.
                                this.setServerTypeByName(svr, value, false);
                                break;
                            case Settings.EXEC_APPLICATION_SCOPE_KEY:
                                this.setApplicationScope(value);
                                break;
                            case Settings.EXEC_ALLOW_IMPORT_SET_WS_CREATION_KEY:
                                this.setAllowImportSetWsCreation(value.equalsIgnoreCase("TRUE"));
                                break;
                            case Settings.EXEC_IMPORT_SET_APPLICATION_KEY:
                                this.setImportSetApplication(value);
                                break;
                            case Settings.EXEC_USE_S2S_ATTACHMENT_MIGRATION_KEY:
                                this.setUseS2SAttachmentMigration(value.equalsIgnoreCase("TRUE"));
                                break;
                            case Settings.EXEC_MAX_ATTACH_SIZE_MB_KEY:
                                this.setMaxAttachSizeMb(parseIntOrDefault(value, 0));
                                break;
                            case Settings.LAST_EXEC_IDENTIFIER_KEY:
                                setLastExecIdentifier(value);
                                break;
                            case Settings.LAST_MIGRATION_REPORT_KEY:
                                setLastMigrationReport(value);
                                break;
                            case Settings.LAST_PROJECT_KEY:
                                setLastPath(value, false);
                                break;
                            case Settings.RECENT_PROJECT_KEY:
                                // Adding through addRecentProject keeps file order, moves a
                                // repeated path to the end, and keeps the ten-entry cap.
                                addRecentProject(value);
                                break;
                            case Settings.LAST_TEMPLATE_KEY:
                                setLastPath(value, true);
                                break;
                            case Settings.LAST_TC_REPORT_FOLDER_KEY:
                                setLastTcReportFolder(value);
                                break;
                            case Settings.LAST_DIFF_REPORT_FOLDER_KEY:
                                setLastDiffReportFolder(value);
                                break;
                            case Settings.LICENCE_COMPANY_KEY:
                                licence.setCompany(value);
                                break;
                            case Settings.LICENCE_CONTACT_KEY:
                                licence.setContact(value);
                                break;
                            case Settings.LICENCE_PHONE_KEY:
                                licence.setPhone(value);
                                break;
                            case Settings.LICENCE_KEY_KEY:
                                licence.setKey(value);
                                break;
                            case Settings.LICENCE_HOST_ID_KEY:
                                licence.setHostId(value);
                                break;
                            case Settings.LICENCE_EXPIRY_DATE_KEY:
                                try {
                                    // An unparsable expiry date is replaced with today's date
                                    // rather than left unset.
                                    licence.setExpiryDate(LocalDate.parse(value));
                                } catch (DateTimeParseException ex) {
                                    licence.setExpiryDate(LocalDate.now());
                                }
                                break;
                            case Settings.LICENCE_ACTIVE_DATE_KEY:
                                try {
                                    licence.setActiveDate(LocalDate.parse(value));
                                } catch (DateTimeParseException ex) {
                                    licence.setActiveDate(LocalDate.now());
                                }
                                break;
                            case Settings.OPTIONS_KEY:
                                try {
                                    // Byte.valueOf accepts only -128 to 127, so a value of "200"
                                    // throws and the options become 0.
                                    licence.setOptions(Byte.valueOf(value));
                                } catch (NumberFormatException nfe) {
                                    licence.setOptions((byte)0);
                                }
                                break;
                            case Settings.LICENCE_TYPE_KEY:
                                try {
                                    // Same byte range rule applies: out-of-range or non-numeric
                                    // text sets the type to 0.
                                    licence.setType(Byte.parseByte(value));
                                } catch (NumberFormatException ex) {
                                    licence.setType((byte)0);
                                }
                                break;
                            case Settings.VARIABLE_VALUE_KEY:
                                // Example value "host =a=b": delim is 5, the name is "host " with
                                // its space kept, and the value is "a=b" after trimming.
                                int delim = value.indexOf('=');
                                // A value with no '=' (-1), or one that starts with it (0), has no
                                // name and is skipped.
                                if (delim > 0) {
                                    String varID = value.substring(0, delim);
                                    String varValue = value.substring(delim + 1).trim();
                                    variables.put(varID, varValue);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    line = reader.readLine();
                }
                // Reached only after reading to the end of the file.
                loaded = true;
            } finally {
                //  Errors while closing the file are ignored
                try {
                    // The reader is closed in finally, so it is released on both normal and error
                    // paths.
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        } catch (IOException ex) {
            // An IOException while reading returns false even though earlier lines were applied.
            return false;
        }
        return loaded;
    }

    /**
     * On Windows, the folder is under the user's AppData\Local; on other systems, it is directly
     * under the user's home. Both cases use the same fixed application folder name.
     */
    public static String getUserDataDirectory() {
        File itsmBridgeUserHome;

        //  Check if we are on Windows - if so, send data to AppData/Local
        if (System.getProperty("os.name").startsWith("Windows")) {
            itsmBridgeUserHome = new File(String.format("%s%sAppData%sLocal%sITSMBridge",
                    System.getProperty("user.home"),
                    File.separator,
                    File.separator,
                    File.separator));
        } else {
            itsmBridgeUserHome = new File(String.format("%s%sITSMBridge",
                    System.getProperty("user.home"),
                    File.separator));
        }

        //  Create the user directory if it doesn't exist
        if (!itsmBridgeUserHome.exists() && !itsmBridgeUserHome.mkdir()) {
            return "";
        } else {
            return itsmBridgeUserHome.getPath();
        }
    }

    /**
     * The base is the current date formatted by Constants.ID_DATE_FORMAT. The result is returned
     * but not stored, so callers must pass it to setLastExecIdentifier for the next call to see
     * it.
     */
    public String generateExecIdentifier() {
        String newIDBase = Constants.ID_DATE_FORMAT.format(new Date());

        String newID = newIDBase;

        int intSuffix = 1;

        // If the base is "B" and the last identifier is "B [2]", the suffix is " [2]", giving 3
        // and the result "B [3]". If the last identifier is exactly "B", the suffix is empty, the
        // loop never runs, and the result is "B [1]".
        if (lastExecIdentifier.startsWith(newIDBase)) {
            //Same base as the last execution so we need to add a suffix
            String suffix = lastExecIdentifier.substring(newIDBase.length());
            // The loop only checks whether the suffix holds any digit; the number itself comes
            // from the whole suffix at once.
            for (Character ch : suffix.toCharArray()) {
                if (ch >= '0' && ch <= '9') {
                    //Pull out the last identifier number and add +1
                    intSuffix = Integer.parseInt(suffix.replaceAll("[^0-9]", "")) + 1;
                    break;
                }
            }
            // With no digits in the suffix, intSuffix stays 1.
            return String.format("%s [%d]", newIDBase, intSuffix);
        } else {
            //Not the same base as last execution so just use base as is for ID
            return newIDBase;
        }
    }

}
