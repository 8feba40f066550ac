package conversion;

import app.connection.Settings;
import dbquery.Server;

/**
 * What a value transformer converts between: the source and target servers, the import mode and
 * the configuration with its settings.
 */
public class ConversionContext {

    /** The configuration a conversion runs with. */
    public static class Configuration {

        private final Settings settings;

        public Configuration(Settings settings) {
            this.settings = settings;
        }

        public Settings getSettings() {
            return settings;
        }
    }

    private final Server sourceServer;
    private final Server targetServer;
    private final Configuration configuration;
    private final Server.ImportMode importMode;

    public ConversionContext(Server sourceServer, Server targetServer, Settings settings, Server.ImportMode importMode) {
        this.sourceServer = sourceServer;
        this.targetServer = targetServer;
        this.configuration = new Configuration(settings);
        this.importMode = importMode;
    }

    public Server getSourceServer() {
        return sourceServer;
    }

    public Server getTargetServer() {
        return targetServer;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public Server.ImportMode getImportMode() {
        return importMode;
    }
}
