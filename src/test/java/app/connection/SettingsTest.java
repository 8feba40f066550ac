/*
 * Checks Settings: a project's execution settings written to a file and read back, and the global
 * settings file kept in the user data folder. It also covers parsing options by name or
 * description, and the day-based execution identifier counter.
 */
package app.connection;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import logging.Logger.LogLevel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import report.LogLevels;

class SettingsTest {

    @TempDir
    File dir;

    /**
     * Every value set here must come back from a fresh Settings after load. WARNING is reported by
     * its description, and loadSettings returns false for a file that does not exist.
     */
    @Test
    void projectSettingsRoundTripThroughTheirFile() throws Exception {
        Settings settings = new Settings();
        settings.setExecLogLevel(LogLevel.DETAIL);
        settings.setMigrateRptLevel(LogLevels.Level.WARNING);
        settings.setUpdateOptionByName("Skip Entry", false);
        settings.setCreateOption(Settings.CreateOption.ERROR, false);
        settings.setConflictAction(Settings.ConflictAction.PROMPT);
        settings.setMigrateChunkSize(250);
        settings.setMaxAttachSizeMb(5);
        settings.setVariable("Region", "EMEA");
        File file = new File(dir, "exec.dat");
        settings.saveSettingsTo(file.getPath());

        Settings loaded = new Settings();
        assertTrue(loaded.loadSettings(null, file.getPath()));
        assertEquals(LogLevel.DETAIL, loaded.getExecLogLevel());
        assertEquals(LogLevels.Level.WARNING, loaded.getMigrateRptLevel());
        assertEquals("Unmigrated Entries and Warnings", loaded.getMigrateRptLevelDescription());
        assertEquals(Settings.UpdateOption.SKIP, loaded.getUpdateOption());
        assertEquals(Settings.CreateOption.ERROR, loaded.getCreateOption());
        assertEquals(Settings.ConflictAction.PROMPT, loaded.getConflictAction());
        assertEquals(250, loaded.getMigrateChunkSize());
        assertEquals(5, loaded.getMaxAttachSizeMb());
        assertEquals("EMEA", loaded.getVariable("Region"));
        assertFalse(loaded.loadSettings(null, new File(dir, "missing.dat").getPath()));
    }

    /**
     * getInstance is the shared global Settings, so the file is written into the real user data
     * folder and deleted at the end. A path whose file name starts with _TEM_ is listed as
     * "[Template]" plus the rest of the name. The licence stays refused even after a company is
     * set.
     */
    @Test
    void globalSettingsAreKeptInTheUserDataFolderAndLicenceStaysRefused() throws Exception {
        Settings settings = Settings.getInstance();
        settings.setLogLevel(LogLevel.WARNING);
        settings.setLastPath("/projects/a.xml", false);
        settings.addRecentProject("/projects/_TEM_b.xml");
        settings.getLicence().setCompany("Acme");
        Settings.saveGlobalSettings();

        File file = new File(Settings.getUserDataDirectory(), Settings.SETTINGS_FILE_NAME);
        assertTrue(file.getParentFile().getPath().endsWith("ITSMBridge"));
        Settings loaded = new Settings();
        assertTrue(loaded.loadSettings(null, file.getPath()));
        assertEquals(LogLevel.WARNING, loaded.getLogLevel());
        assertEquals("/projects/a.xml", loaded.getLastPath(false));
        assertEquals("[Template] b.xml", loaded.getProjectFileNames().get("/projects/_TEM_b.xml"));
        assertEquals("Acme", loaded.getLicence().getCompany());
        assertFalse(loaded.getLicence().isLicensed());
        assertFalse(loaded.getLicence().isDatabaseSourceLicensed());
        Files.delete(file.toPath());
    }

    /**
     * Update options parse by description ("Update Entry") or by name ("SKIP"). "Define at
     * Execution" and DEFAULT give null unless the second argument is true, which admits DEFAULT.
     * Unknown text gives null rather than throwing.
     */
    @Test
    void parsesOptionsByDescriptionOrName() {
        assertEquals(Settings.UpdateOption.UPDATE, Settings.parseUpdateOption("Update Entry", false));
        assertEquals(Settings.UpdateOption.SKIP, Settings.parseUpdateOption("SKIP", false));
        assertNull(Settings.parseUpdateOption("Define at Execution", false));
        assertNull(Settings.parseUpdateOption("DEFAULT", false));
        assertEquals(Settings.UpdateOption.DEFAULT, Settings.parseUpdateOption("DEFAULT", true));
        assertEquals(Settings.CreateOption.CREATE, Settings.parseCreateOption("Create New Entry", false));
        assertNull(Settings.parseCreateOption("nonsense", true));
        assertEquals(Settings.ConflictAction.OVERRIDE, Settings.parseConflictAction("Override"));
        assertEquals(LogLevels.Level.ALL, Settings.parseLogLevel("All Entries"));
        assertNull(Settings.parseLogLevel("Everything"));
        assertEquals(List.of("Error & Continue", "Skip Entry", "Update Entry"), Settings.getUpdateOptionValues(false));
    }

    /**
     * An identifier from an earlier day gives plain today. A same-day identifier gains [1], and an
     * existing counter is incremented. [10] becoming [11] shows the bracketed value is read as a
     * whole number, not by its last digit.
     */
    @Test
    void executionIdentifiersCountUpWithinADay() {
        Settings settings = new Settings();
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        settings.setLastExecIdentifier("2000-01-01");
        assertEquals(today, settings.generateExecIdentifier());
        settings.setLastExecIdentifier(today);
        assertEquals(today + " [1]", settings.generateExecIdentifier());
        settings.setLastExecIdentifier(today + " [1]");
        assertEquals(today + " [2]", settings.generateExecIdentifier());
        settings.setLastExecIdentifier(today + " [10]");
        assertEquals(today + " [11]", settings.generateExecIdentifier());
    }
}
