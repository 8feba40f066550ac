package data;

import java.util.ArrayList;
import java.util.List;
import migration.MigrateStatus;

/**
 * One record read from or written to a server: its field names, their values and its key.
 */
public class Entry {

    private final List<String> fieldNames;
    private final EntryValue[] values;
    private String key;
    private String sysId;
    private String referenceId;
    /** The outcome of the last write; before any write the entry is not written (SKIPPED). */
    private MigrateStatus response = new MigrateStatus(MigrateStatus.ResultStatus.SKIPPED, "Not written");
    private String sourceSysId;
    private String targetSysId;
    private boolean imported = false;
    private boolean migrated = false;
    private boolean attachments = false;
    private String error = null;

    public Entry(List<String> fieldNames) {
        this(fieldNames, new EntryValue[fieldNames.size()]);
    }

    public Entry(List<String> fieldNames, EntryValue[] values) {
        this(fieldNames, values, null);
    }

    public Entry(List<String> fieldNames, EntryValue[] values, String key) {
        this.fieldNames = new ArrayList<>(fieldNames);
        this.values = values;
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** The record's sys_id on the server it was written to or read from. */
    public String getSysId() {
        return sysId;
    }

    public void setSysId(String sysId) {
        this.sysId = sysId;
    }

    /** The sys_id of the record the entry was read from on a ServiceNow source. */
    public String getSourceSysId() {
        return sourceSysId;
    }

    public void setSourceSysId(String sourceSysId) {
        this.sourceSysId = sourceSysId;
    }

    /** The sys_id of the record the entry was written to on a ServiceNow target. */
    public String getTargetSysId() {
        return targetSysId;
    }

    public void setTargetSysId(String targetSysId) {
        this.targetSysId = targetSysId;
    }

    public boolean isImported() {
        return imported;
    }

    public void setImported(boolean imported) {
        this.imported = imported;
    }

    public boolean isMigrated() {
        return migrated;
    }

    /** The record the entry was read from has attachments to migrate. */
    public boolean hasAttachments() {
        return attachments;
    }

    public void setHasAttachments(boolean attachments) {
        this.attachments = attachments;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    /** Identifies what the entry was made from, such as the attachment it carries. */
    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    /** The outcome of writing the entry to a server. */
    public MigrateStatus getResponse() {
        return response;
    }

    public void setResponse(MigrateStatus response) {
        this.response = response;
    }

    public List<String> getFieldNames() {
        return fieldNames;
    }

    public EntryValue getField(String name) {
        int index = fieldNames.indexOf(name);
        return index < 0 ? null : values[index];
    }

    public EntryValue get(String name) {
        return getField(name);
    }

    public void set(String name, Object value, int sqlType) {
        setValue(fieldNames.indexOf(name), value, sqlType);
    }

    public EntryValue getValue(int index) {
        return values[index];
    }

    public void setValue(int index, Object value, int sqlType) {
        values[index] = new EntryValue(value, sqlType);
    }
}
