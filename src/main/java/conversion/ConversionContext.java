package conversion;

import app.connection.Settings;
import dbquery.Server;

/**
 * What a value transformer converts between: the source and target servers and the configuration
 * with its settings, which give the import mode.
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

    public ConversionContext(Server sourceServer, Server targetServer, Settings settings, Server.ImportMode importMode) {
        this.sourceServer = sourceServer;
        this.targetServer = targetServer;
        this.configuration = new Configuration(settings);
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
}
