package dbquery;

import app.connection.ConnectParameters;
import app.connection.RemedyConnection;
import app.expr.Assignment;
import app.expr.AssignmentValue;
import com.bmc.arsys.api.ARServerUser;
import com.bmc.arsys.api.CurrencyValue;
import com.bmc.arsys.api.DataType;
import com.bmc.arsys.api.DateInfo;
import com.bmc.arsys.api.DiaryItem;
import com.bmc.arsys.api.DiaryListValue;
import com.bmc.arsys.api.Field;
import com.bmc.arsys.api.Time;
import com.bmc.arsys.api.Timestamp;
import com.bmc.arsys.api.Value;
import data.DataSet;
import data.Entry;
import data.EntryValue;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import logging.Logger;
import schema.FieldDefinition;
import schema.FormInfo;
import app.cache.FieldCache;
import java.text.SimpleDateFormat;
import java.util.Base64;
import schema.ChoiceValue;

/**
 * A Remedy AR System server, reached through the AR System Java API.
 */
public class ApiServer extends Server {

    private ARServerUser user = null;
    private String serverName = null;

    public ApiServer(Logger logger) {
        super(logger);
    }

    public void connectToServer(String server, String userName, String password, int port) throws Exception {
        reset();
        ARServerUser session = new ARServerUser(userName, password, null, server, port);
        session.login();
        user = session;
        serverName = server;
    }

    @Override
    public void connectWithParams(ConnectParameters connectParameters) throws Exception {
        RemedyConnection rc = (RemedyConnection) connectParameters;
        connectToServer(rc.getServerName(), rc.getUserName(), rc.getPassword(), rc.getPort());
    }

    @Override
    public void reset() {
        super.reset();
        if (user != null) {
            user.logout();
        }
        user = null;
    }

    @Override
    public void disconnect() {
        reset();
    }

    @Override
    public boolean isConnected() {
        return user != null;
    }

    private ARServerUser session() throws Exception {
        if (user == null) {
            throw new Exception("Remedy Server not Connected");
        }
        return user;
    }

    @Override
    public int getTypeId() {
        return 0;
    }

    @Override
    public String getDisplayName() {
        return "Remedy";
    }

    @Override
    public String getServerName() {
        return serverName;
    }

    @Override
    public Map<String, FormInfo> buildFormMap() throws Exception {
        Map<String, FormInfo> forms = new TreeMap<>();
        for (String name : session().getListForm()) {
            forms.put(name, new FormInfo(this, name, "Form", null));
        }
        return forms;
    }

    @Override
    public Map<String, FieldDefinition> buildFieldMap(String formName) throws Exception {
        Map<String, FieldDefinition> fields = new LinkedHashMap<>();
        for (Field f : session().getListFieldObjects(formName)) {
            FieldDefinition field = new FieldDefinition(f.getName(), f.getName(), DataType.toDataType(f.getDataType()).name(), f.isRequired());
            field.setDataType(f.getDataType());
            field.setFieldId(Integer.toString(f.getFieldID()));
            List<String> enumValues = f.getEnumValues();
            field.setHasValueSet(!enumValues.isEmpty());
            for (int i = 0; i < enumValues.size(); i++) {
                field.addOption(Integer.toString(i), enumValues.get(i), i);
            }
            fields.put(f.getName(), field);
        }
        return fields;
    }

    @Override
    public List<String> getFieldTypeNames() {
        List<String> names = new ArrayList<>();
        for (DataType t : DataType.values()) {
            names.add(t.name());
        }
        return names;
    }

    public boolean isAttachmentField(FieldDefinition field) {
        return field.getDataType() == DataType.ATTACHMENT.toInt();
    }

    /** Reads the entry's values of the field ids, or returns null when the form has no such entry. */
    public EntryValue[] queryRecord(String form, String id, int[] ids, int[] types) throws Exception {
        Map<Integer, Value> entry = session().getEntry(form, id, ids);
        if (entry == null) {
            return null;
        }
        EntryValue[] values = new EntryValue[ids.length];
        for (int i = 0; i < ids.length; i++) {
            values[i] = new EntryValue(entry.get(ids[i]), types[i]);
        }
        return values;
    }

    /** Writes a lookup qualifier as a Remedy qualification, its variables as markers to fill in per entry. */
    @Override
    public QualResult buildQualifierFromCache(FieldCache currentValueCache, String searchForm, String strQual, boolean isTargetQuery) throws Exception {
        return QualifierEncoder.encode(this, strQual, isTargetQuery);
    }

    /** The entries of the form that match the qualification, at most maxResults, with the fields' values. */
    public List<Entry> queryEntries(String form, String qualification, int maxResults, LinkedHashMap<String, FieldDefinition> fields) throws Exception {
        List<String> names = new ArrayList<>(fields.keySet());
        int[] ids = new int[names.size()];
        int[] types = new int[names.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = Integer.parseInt(fields.get(names.get(i)).getFieldId());
            types[i] = fields.get(names.get(i)).getDataType();
        }
        List<Entry> entries = new ArrayList<>();
        for (String id : session().getListEntry(form, qualification, maxResults)) {
            entries.add(new Entry(names, queryRecord(form, id, ids, types), id));
        }
        return entries;
    }

    /** The attachment's data, Base64 encoded. */
    public String getAttachmentData(String entryId, int fieldId, String form) throws Exception {
        return Base64.getEncoder().encodeToString(session().getEntryBlob(form, entryId, fieldId));
    }

    @Override
    public DataSet fetchEntries(FormInfo form, QualResult serverQualObj, int startIndex, int retrieveSize,
            LinkedHashMap<String, FieldDefinition> fields) throws Exception {
        List<String> names = new ArrayList<>(fields.keySet());
        int[] ids = new int[names.size()];
        int[] types = new int[names.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = Integer.parseInt(fields.get(names.get(i)).getFieldId());
            types[i] = fields.get(names.get(i)).getDataType();
        }
        List<String> entryIds = serverQualObj == null || String.valueOf(serverQualObj.filter).isBlank() ? session().getListEntry(form.getName())
                : session().getListEntry(form.getName(), (String) serverQualObj.filter, Integer.MAX_VALUE);
        DataSet entries = new DataSet(names, retrieveSize);
        for (String id : entryIds.subList(Math.min(startIndex, entryIds.size()), Math.min(startIndex + retrieveSize, entryIds.size()))) {
            entries.add(new Entry(names, queryRecord(form.getName(), id, ids, types), id));
        }
        return entries;
    }

    @Override
    public int getPageSize() {
        return 100;
    }

    @Override
    public Assignment.DataType mapFieldType(String form, FieldDefinition field) {
        switch (DataType.toDataType(field.getDataType())) {
            case CHAR:
            case DIARY:
                return Assignment.DataType.STRING;
            case INTEGER:
                return Assignment.DataType.INTEGER;
            case REAL:
            case DECIMAL:
                return Assignment.DataType.DECIMAL;
            case TIME:
                return Assignment.DataType.TIMESTAMP;
            case DATE:
                return Assignment.DataType.DATE;
            case TIME_OF_DAY:
                return Assignment.DataType.TIME;
            case ENUM:
                return Assignment.DataType.ENUM;
            case CURRENCY:
                return Assignment.DataType.CURRENCY;
            default:
                return Assignment.DataType.NULL;
        }
    }

    /** Converts an AR value to the value expressions work with; an enumeration gives its value's name. */
    @Override
    public AssignmentValue convertToValue(String formName, String fieldName, EntryValue val) throws Exception {
        Value value = val == null ? null : (Value) val.value;
        if (value == null || value.getValue() == null) {
            return new AssignmentValue();
        }
        Object v = value.getValue();
        switch (value.getDataType()) {
            case INTEGER:
                return new AssignmentValue(((Number) v).intValue());
            case REAL:
                return new AssignmentValue(BigDecimal.valueOf(((Number) v).doubleValue()));
            case DECIMAL:
                return new AssignmentValue((BigDecimal) v);
            case TIME:
                return new AssignmentValue(((Timestamp) v).toDate(), Assignment.DataType.TIMESTAMP);
            case DATE:
                return new AssignmentValue(DATE_FORMAT.parse(v.toString()), Assignment.DataType.DATE);
            case TIME_OF_DAY:
                long seconds = ((Time) v).getValue();
                return new AssignmentValue(TIME_FORMAT.parse(String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)), Assignment.DataType.TIME);
            case ENUM:
                List<ChoiceValue> options = getFieldCache().getField(formName, fieldName).getOptions();
                int index = ((Number) v).intValue();
                return new AssignmentValue(index < options.size() ? options.get(index).getLabel() : Integer.toString(index));
            case DIARY:
                StringBuilder text = new StringBuilder();
                for (DiaryItem item : (DiaryListValue) v) {
                    text.append(String.format("%s %s%n%s%n", TIMESTAMP_FORMAT.format(item.getTimestamp().toDate()), item.getUser(), item.getText()));
                }
                return new AssignmentValue(text.toString());
            default:
                return new AssignmentValue(v.toString());
        }
    }

    /** Converts an expression value to the AR value of the AR data type code. */
    @Override
    public Object convertTo(Object raw, int dataType) throws Exception {
        AssignmentValue value = raw instanceof AssignmentValue ? (AssignmentValue) raw : toAssignmentValue(raw);
        if (value == null || value.isNull()) {
            return new Value();
        }
        switch (DataType.toDataType(dataType)) {
            case INTEGER:
            case ENUM:
                return new Value(value.asInt(), DataType.toDataType(dataType));
            case REAL:
                return new Value(value.asDecimal().doubleValue());
            case DECIMAL:
                return new Value(value.asDecimal());
            case TIME:
                return new Value(new Timestamp(toDate(value, TIMESTAMP_FORMAT)));
            case DATE:
                Date date = toDate(value, DATE_FORMAT);
                return new Value(new DateInfo((int) (DATE_FORMAT.parse(DATE_FORMAT.format(date)).getTime() / 86400000L + 2440588)));
            case TIME_OF_DAY:
                String[] hms = TIME_FORMAT.format(toDate(value, TIME_FORMAT)).split(":");
                return new Value(new Time(Long.parseLong(hms[0]) * 3600 + Long.parseLong(hms[1]) * 60 + Long.parseLong(hms[2])));
            case CURRENCY:
                String code = value.currencyCode();
                return new Value(new CurrencyValue(value.asDecimal(), code.isEmpty() ? "USD" : code, null, null));
            case CHAR:
                return new Value(value.asString());
            default:
                throw new Exception(String.format("Conversion to %s is not supported", DataType.toDataType(dataType)));
        }
    }

    private static AssignmentValue toAssignmentValue(Object raw) {
        if (raw == null) {
            return new AssignmentValue();
        } else if (raw instanceof Integer) {
            return new AssignmentValue((Integer) raw);
        } else if (raw instanceof BigDecimal) {
            return new AssignmentValue((BigDecimal) raw);
        } else if (raw instanceof Boolean) {
            return new AssignmentValue(((Boolean) raw) ? 1 : 0);
        } else if (raw instanceof Date) {
            return new AssignmentValue((Date) raw, Assignment.DataType.TIMESTAMP);
        }
        return new AssignmentValue(raw.toString());
    }

    private static Date toDate(AssignmentValue value, SimpleDateFormat format) throws Exception {
        return value.value instanceof Date ? value.asDate() : format.parse(value.asString());
    }

    /** A text as a diary entry for a merge, which writes the diary whole: time, user and text. */
    public String mergeText(String text) {
        return String.format("%d\u0004%s\u0004%s\u0003", System.currentTimeMillis() / 1000L, user == null ? "" : user.getUser(), text);
    }

    /** The AR data type code to convert a value of the expression data type to, unless the target field's is given. */
    @Override
    public int convertTypeTo(Assignment.DataType type, int targetDataType) {
        if (targetDataType > 0) {
            return targetDataType;
        }
        switch (type) {
            case INTEGER:
            case BOOLEAN:
                return DataType.INTEGER.toInt();
            case DECIMAL:
                return DataType.DECIMAL.toInt();
            case TIMESTAMP:
                return DataType.TIME.toInt();
            case DATE:
                return DataType.DATE.toInt();
            case TIME:
                return DataType.TIME_OF_DAY.toInt();
            case CURRENCY:
                return DataType.CURRENCY.toInt();
            case ENUM:
                return DataType.ENUM.toInt();
            default:
                return DataType.CHAR.toInt();
        }
    }

    @Override
    public boolean supports(ImportMode mode) {
        return mode == ImportMode.DEFAULT || mode == ImportMode.DIRECT || mode == ImportMode.MERGE;
    }

    @Override
    public boolean isNullValue(Object val) {
        return val == null || (val instanceof Value && ((Value) val).getValue() == null);
    }

    @Override
    public Object getNullValue() {
        return new Value();
    }
}
