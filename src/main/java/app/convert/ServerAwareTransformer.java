/*
 * Converts values between two ServiceNow instances. Field values pass on as their text, with null
 * mapped to the target's null value; a list is taken as journal entries and joined into one text
 * by ValueConverter. Expression results are formatted by type. Dates use the target's date, time
 * or timestamp format, chosen by the assignment's data type.
 */
package app.convert;

import app.connection.Settings;
import app.expr.Assignment;
import conversion.ConversionContext;
import dbquery.Server;
import dbquery.ServiceNowServer;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import schema.FieldDefinition;

/**
 * ServiceNow to ServiceNow: field texts are kept as they are, journals become their text, and expression
 * values are written in the instance's formats.
 */
public class ServerAwareTransformer extends DateSuffixConverter {

    public ServerAwareTransformer(ConversionContext context, Server.ImportMode importMode) {
        super(context, importMode);
    }

    protected ServerAwareTransformer(Server sourceServer, Server targetServer, Settings settings, boolean useImportSet) {
        super(sourceServer, targetServer, settings, useImportSet);
    }

    @Override
    public Object convert(String sourceEntryID, Object srcValue, FieldDefinition sourceField, int targetDataType) throws Exception {
        if (srcValue == null) {
            return target.getNullValue();
        } else if (srcValue instanceof List) {
            // A list is the only non-text source value handled here. It is cast without a check,
            // so its elements must be journal entries.
            return ValueConverter.toJournalText((List<ServiceNowServer.JournalEntry>) srcValue);
        }
        return srcValue.toString();
    }

    @Override
    public Object convert(Object srcValue, Assignment.DataType assignmentDataType) throws Exception {
        if (srcValue == null) {
            return target.getNullValue();
        } else if (srcValue instanceof Date) {
            switch (assignmentDataType) {
                case DATE:
                    return target.getDateFormat().format((Date) srcValue);
                case TIME:
                    return target.getTimeFormat().format((Date) srcValue);
                default:
                    // Any data type other than DATE or TIME, such as STRING, gets the full
                    // timestamp format.
                    return target.getTimestampFormat().format((Date) srcValue);
            }
        } else if (srcValue instanceof BigDecimal) {
            return ((BigDecimal) srcValue).toPlainString();
        } else if (srcValue instanceof Boolean) {
            // true gives "1" and false gives "0".
            return ((Boolean) srcValue) ? "1" : "0";
        }
        return srcValue.toString();
    }
}
