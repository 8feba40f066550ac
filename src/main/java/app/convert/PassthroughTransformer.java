/*
 * Converts values when source and target are the same kind of server. Field values pass through
 * unchanged, with null replaced by the target's null value. Expression results are converted by
 * the target server to the type it maps from the expression's data type.
 */
package app.convert;

import app.connection.Settings;
import app.expr.Assignment;
import conversion.ConversionContext;
import dbquery.Server;
import schema.FieldDefinition;

/**
 * Remedy to Remedy: AR values are kept as they are; expression values become AR values.
 */
public class PassthroughTransformer extends DataTransformer {

    public PassthroughTransformer(ConversionContext context) {
        super(context.getSourceServer(), context.getTargetServer(), context.getConfiguration().getSettings());
    }

    protected PassthroughTransformer(Server sourceServer, Server targetServer, Settings settings) {
        super(sourceServer, targetServer, settings);
    }

    @Override
    public Object convert(String sourceEntryID, Object srcValue, FieldDefinition sourceField, int targetDataType) throws Exception {
        // The entry id, the source field and the target type are not used; a non-null value keeps
        // its own form.
        return srcValue == null ? target.getNullValue() : srcValue;
    }

    @Override
    public Object convert(Object srcValue, Assignment.DataType assignmentDataType) throws Exception {
        return target.convertTo(srcValue, target.convertTypeTo(assignmentDataType, 0));
    }
}
