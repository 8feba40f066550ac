/*
 * Turns the string from the parent conversion into full date-time text when the target loads
 * through an import set. The flag is fixed at construction in one of three ways: asked of the
 * target server for an import mode, forced off, or passed in. convertValue reads the flag on every
 * call.
 */
package app.convert;

import app.connection.Settings;

import dbquery.Server;
import dbquery.ServiceNowServer;

import app.expr.Assignment;
import app.expr.AssignmentValue;

import conversion.ConversionContext;

/**
 * When useImportSet is set, a time part is appended to date values and a date part is prepended to time values.
 */
public abstract class DateSuffixConverter extends DataTransformer {
    /**
     * Final, so whether suffixing applies cannot change after construction.
     */
    protected final boolean useImportSet;

    protected DateSuffixConverter(ConversionContext context, Server.ImportMode importMode) {
        super(context.getSourceServer(), context.getTargetServer(), context.getConfiguration().getSettings());
        // The target server must be a ServiceNowServer here, or the cast throws
        // ClassCastException.
        useImportSet = ((ServiceNowServer)context.getTargetServer()).usesImportSet(importMode);
    }

    protected DateSuffixConverter(Server sourceServer, Server targetServer, Settings settings) {
        super(sourceServer, targetServer, settings);
        useImportSet = false;
    }

    protected DateSuffixConverter(Server sourceServer, Server targetServer, Settings settings, boolean useImportSet) {
        super(sourceServer, targetServer, settings);
        this.useImportSet = useImportSet;
    }

    @Override
    public Object convertValue(AssignmentValue value, Assignment.DataType assignmentDataType, int targetDataType) throws Exception {
        // Relies on the parent returning a String. Code 7 gains a midnight time part and code 8
        // gains the constant date prefix, so 13:45:00 becomes 1970-01-01 13:45:00. Other codes
        // pass unchanged.
        String strVal = (String)super.convertValue(value, assignmentDataType, targetDataType);
        if (useImportSet) {
            switch (targetDataType) {
                case 7:  // date only
                    strVal += " 00:00:00";
                    break;
                case 8:  // time only
                    strVal = "1970-01-01 " + strVal;
                    break;
            }
        }
        return strVal;
    }
}
