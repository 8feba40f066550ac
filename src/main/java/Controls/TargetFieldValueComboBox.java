package Controls;

import app.cache.FieldCache;
import app.connection.ConnectionContext;

/**
 * The values of a target field's value list, loaded from the project's target server.
 */
public class TargetFieldValueComboBox extends SourceFieldValueComboBox {

    @Override
    protected FieldCache getServer(ConnectionContext context) {
        return context.getTargetServer();
    }
}
