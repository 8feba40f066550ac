/*
 * Writes values as the SQL value texts of a database target. Field values are unwrapped from an AR
 * Value and typed by the source server's mapping of the source field. Both paths end in the
 * target's toSqlValue, so the target must be a SqlServer.
 */
package app.convert;

import app.connection.Settings;
import app.expr.Assignment;
import com.bmc.arsys.api.Value;
import dbquery.Server;
import dbquery.SqlServer;
import schema.FieldDefinition;

/**
 * To a database (Oracle or SQL Server): values become the database's SQL value texts.
 */
public class ServerSqlTransformer extends DataTransformer {

    protected ServerSqlTransformer(Server sourceServer, Server targetServer, Settings settings) {
        super(sourceServer, targetServer, settings);
    }

    @Override
    public Object convert(String sourceEntryID, Object srcValue, FieldDefinition sourceField, int targetDataType) throws Exception {
        Object v = srcValue instanceof Value ? ((Value) srcValue).getValue() : srcValue;
        // With no source field the value is treated as STRING.
        Assignment.DataType type = sourceField == null ? Assignment.DataType.STRING : source.mapFieldType(null, sourceField);
        return convert(v, type);
    }

    @Override
    public Object convert(Object srcValue, Assignment.DataType assignmentDataType) throws Exception {
        return ((SqlServer) target).toSqlValue(srcValue, assignmentDataType);
    }
}
