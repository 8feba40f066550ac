/*
 * Connects to a ServiceNow instance over SOAP and maps its tables, dictionary fields and values
 * onto the application's server model. Every request goes through call, which wraps the operation
 * name, its parameters and any record elements in a SOAP envelope, signs it with Basic
 * authentication and posts it to the table's or web service's endpoint. Reads come back through
 * readRecords as string-typed entries; fetchEntries then retypes them, and convertToValue and
 * convertTo convert between field text and expression values using ServiceNow type codes. The
 * instance is usable only after configure or connectWithParams has set the url.
 */
package dbquery;

import app.connection.ConnectParameters;
import app.connection.ServiceNowConnection;
import app.expr.Assignment.DataType;
import app.expr.AssignmentValue;
import data.DataSet;
import data.Entry;
import data.EntryValue;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import logging.Logger;
import migration.MigrateStatus;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import schema.FieldDefinition;
import schema.FormInfo;
import app.cache.FieldCache;
import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

/**
 * A ServiceNow instance, reached through its SOAP web services: the table web services
 * (getRecords, get, insert, insertMultiple, update, deleteRecord) and scripted web services.
 */
public class ServiceNowServer extends Server {

    /**
     * Shared by convertTo to write timestamps and by convertToValue to parse them, so written and
     * read texts use one pattern.
     */
    public static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    private static final String FORM_TABLE = "sys_db_object";
    private static final String FIELD_TABLE = "sys_dictionary";
    private static final String SCOPE_TABLE = "sys_scope";
    private static final String ATTACHMENT_QUEUE = "ecc_queue";
    private static final String GLOBAL_SCOPE = "global";
    /**
     * The code passed to Entry.set for text values; it equals the position of "string" in
     * BASE_TYPES, so readRecords marks every value it reads as a string.
     */
    private static final int STRING_TYPE = 1;

    /** One entry of a journal field. */
    public static class JournalEntry {

        /**
         * The journal text, its author and its creation time, all kept as the text the instance
         * returned.
         */
        public final String text;
        public final String author;
        public final String created;

        public JournalEntry(String text, String author, String created) {
            this.text = text;
            this.author = author;
            this.created = created;
        }
    }

    /** The instance's tables: finds one, and adds one such as an import set table. */
    public class FormRegistry {

        /**
         * Builds the whole table map and picks one name from it, so each call costs one full read
         * of the table list; an unknown name gives null.
         */
        public FormInfo findForm(String name) throws Exception {
            return buildFormMap().get(name);
        }

        public FormInfo addForm(String name, String label, String description) throws Exception {
            // The entry holds only these three columns, so fieldParams sends exactly name, label
            // and super_class to the insert.
            Entry entry = new Entry(Arrays.asList("name", "label", "super_class"));
            entry.set("name", name, STRING_TYPE);
            entry.set("label", label == null ? name : label, STRING_TYPE);
            // Strips the "Extends: " prefix that buildFormMap adds, so a description read from the
            // instance goes back as a bare parent table name; a null description sends an empty
            // super_class.
            entry.set("super_class", description == null ? "" : description.replaceFirst("^Extends: ", ""), STRING_TYPE);
            insertRecord(FORM_TABLE, entry, null);
            // Cleared after the insert so later field lookups read the instance again and see the
            // new table.
            getFieldCache().clear();
            return new FormInfo(ServiceNowServer.this, name, "Table", description);
        }
    }

    /** Builds what the table web services are asked for. */
    public class SoapQueryUtil extends QueryUtil {

        public List<String> buildSelect(String table, String[] fields) {
            // The table web service takes the column names as given, so the select list is just
            // the names with no translation.
            return Arrays.asList(fields);
        }

        public List<FieldDefinition> getFieldDefinitions(String table, String[] fields) throws Exception {
            List<FieldDefinition> definitions = new ArrayList<>();
            for (String name : fields) {
                // Each name is looked up in the cache; a name the cache lacks becomes a
                // non-mandatory "string" field named after itself, so the result always has one
                // definition per requested name, in order.
                FieldDefinition field = getFieldCache().getField(table, name);
                definitions.add(field == null ? new FieldDefinition(name, name, "string", false) : field);
            }
            return definitions;
        }
    }

    /**
     * An inner class instance, so its methods use this server's connection and field cache.
     */
    public final FormRegistry formRegistry = new FormRegistry();
    private final SoapQueryUtil queryUtil = new SoapQueryUtil();
    private String url = null;
    private String userName = null;
    private String password = null;
    /**
     * Starts in the global scope; switchScope is the only method here that changes it.
     */
    private String currentScope = GLOBAL_SCOPE;

    public ServiceNowServer(Logger logger) {
        super(logger);
    }

    public void configure(String url, String userName, String password) {
        // Runs before the new values are stored, so nothing from an earlier connection is kept
        // alongside them.
        reset();
        // Drops any trailing slashes so call can append "/table.do?SOAP" without doubling them;
        // url must not be null here.
        this.url = url.replaceAll("/+$", "");
        this.userName = userName;
        this.password = password;
    }

    /** Reads one table record, so that an unreachable instance or a refused user shows at once. */
    public void checkAccess() throws Exception {
        // Asks for a single row of the table list with only its name column, so the check stays
        // cheap while still going through authentication.
        queryTableRows(FORM_TABLE, "", 0, 1, List.of("name"));
    }

    @Override
    public void connectWithParams(ConnectParameters connectParameters) throws Exception {
        // The parameters must be a ServiceNowConnection, or the cast throws ClassCastException
        // before anything is configured.
        ServiceNowConnection sc = (ServiceNowConnection) connectParameters;
        configure(sc.getUrl(), sc.getUserName(), sc.getPassword());
        checkAccess();
    }

    @Override
    public boolean isConnected() {
        // Tells only whether a url is set, not whether the last request succeeded.
        return url != null;
    }

    @Override
    public void disconnect() {
        reset();
        url = null;
    }

    @Override
    public int getTypeId() {
        return 1;
    }

    @Override
    public String getDisplayName() {
        return "ServiceNow";
    }

    @Override
    public String getServerName() {
        return url;
    }

    @Override
    public String getServerUrlValue() {
        return url;
    }

    public String getUserName() {
        return userName;
    }

    public SoapQueryUtil getQueryUtil() {
        return queryUtil;
    }

    public static boolean isSameServer(ServiceNowServer a, ServiceNowServer b) {
        // Compares the configured urls ignoring case; an unconfigured a gives false, and an
        // unconfigured b also gives false because equalsIgnoreCase returns false for null.
        return a.url != null && a.url.equalsIgnoreCase(b.url);
    }

    /* ---------------------------------------------------------------------------------------------
     * SOAP
     * --------------------------------------------------------------------------------------------- */

    /** Calls an operation of a web service (a table's or a scripted one) with its parameters. */
    private SOAPMessage call(String webService, String operation, List<String[]> params, List<List<String[]>> records) throws Exception {
        // Checked first, so no request is built or sent without an endpoint.
        if (url == null) {
            throw new Exception("ServiceNow Server not Connected");
        }
        SOAPMessage request = MessageFactory.newInstance().createMessage();
        // The operation element sits in the web service's own namespace under the "sn" prefix;
        // every parameter and record becomes its child.
        SOAPElement op = request.getSOAPBody().addChildElement(operation, "sn", "http://www.service-now.com/" + webService);
        for (String[] p : params) {
            // A null parameter value is sent as an empty element, not left out.
            op.addChildElement(p[0]).addTextNode(p[1] == null ? "" : p[1]);
        }
        for (List<String[]> record : records) {
            // Each record becomes its own "record" element holding that record's field elements,
            // which is how insertMultiple receives several rows in one body.
            SOAPElement r = op.addChildElement("record");
            for (String[] p : record) {
                r.addChildElement(p[0]).addTextNode(p[1] == null ? "" : p[1]);
            }
        }
        // Basic authentication: "user:password" encoded as UTF-8 and then Base64, sent with every
        // request.
        request.getMimeHeaders().addHeader("Authorization", "Basic "
                + Base64.getEncoder().encodeToString(String.format("%s:%s", userName, password).getBytes(StandardCharsets.UTF_8)));
        request.getMimeHeaders().addHeader("SOAPAction", String.format("http://www.service-now.com/%s/%s", webService, operation));
        // Applies the added headers and body to the message before it is sent.
        request.saveChanges();
        SOAPConnection connection = SOAPConnectionFactory.newInstance().createConnection();
        SOAPMessage response;
        try {
            // For a web service named incident the endpoint is the configured url followed by
            // "/incident.do?SOAP".
            response = connection.call(request, new URL(String.format("%s/%s.do?SOAP", url, webService)));
        } catch (SOAPException ex) {
            // Only transport failures are wrapped as a connection error; a SOAP fault in a
            // delivered response is handled below.
            throw new ServerConnectionException(this, String.format("ServiceNow request %s.%s failed on %s\n%s", webService, operation, url, ex.getMessage()));
        } finally {
            // The connection is closed whether the call worked or threw, so each request uses a
            // fresh connection.
            connection.close();
        }
        if (response.getSOAPBody().hasFault()) {
            // A fault reported by the instance becomes a plain Exception carrying only its fault
            // string.
            throw new Exception(response.getSOAPBody().getFault().getFaultString());
        }
        return response;
    }

    /**
     * Turns an entry into name/value pairs in the entry's field order; names with no EntryValue
     * are skipped, and a null value is sent as "".
     */
    private static List<String[]> fieldParams(Entry entry) {
        List<String[]> params = new ArrayList<>();
        for (String name : entry.getFieldNames()) {
            EntryValue v = entry.get(name);
            if (v != null) {
                params.add(new String[]{name, v.value == null ? "" : v.value.toString()});
            }
        }
        return params;
    }

    /** The text of the first element of the name in the response, or null. */
    private static String responseText(SOAPMessage response, String name) throws Exception {
        NodeList nodes = response.getSOAPBody().getElementsByTagName(name);
        // Searches the whole body, so a nested element with the same name also counts; the first
        // one found in document order wins.
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    /** Reads the records of a getRecords response. */
    private static DataSet readRecords(SOAPMessage response, List<String> columns) throws Exception {
        // Each getRecordsResult element is one row; the DataSet is sized to their count.
        NodeList results = response.getSOAPBody().getElementsByTagName("getRecordsResult");
        DataSet entries = new DataSet(columns, results.getLength());
        for (int i = 0; i < results.getLength(); i++) {
            Map<String, String> values = new LinkedHashMap<>();
            for (Node n = results.item(i).getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    // Collects every child element by its local name (or node name without a
                    // namespace), so the row's columns can be read in any order.
                    values.put(n.getLocalName() == null ? n.getNodeName() : n.getLocalName(), n.getTextContent());
                }
            }
            Entry entry = new Entry(columns);
            for (String column : columns) {
                // A column missing from the response is stored as null, and all values are typed
                // as strings here.
                entry.set(column, values.get(column), STRING_TYPE);
            }
            // The sys_id becomes both the entry's sys_id and its key; it is present because
            // buildRecordQuery always asks for it.
            entry.setSysId(values.get("sys_id"));
            entry.setKey(values.get("sys_id"));
            entries.add(entry);
        }
        return entries;
    }

    /** Asks a table for the records matching the encoded query, returning the SOAP response as it came. */
    public SOAPMessage queryRecords(String table, String[] quals, String recordQuery, int maxRows) throws Exception {
        // The qualifiers are ORed: {"a=1", "b=2"} becomes "a=1^ORb=2". This read is capped by
        // __limit rather than a row range.
        return call(table, "getRecords", List.of(new String[]{"__encoded_query", String.join("^OR", quals)},
                new String[]{"__limit", Integer.toString(maxRows)}, new String[]{"__columns", recordQuery}), List.of());
    }

    /** The columns a lookup on the table asks for, with the sys_id. */
    public String buildRecordQuery(String table, List<String> columns) {
        // Copies the list so the caller's columns are not changed; ["name"] becomes "name,sys_id",
        // and a list that already has sys_id is joined as it stands.
        List<String> query = new ArrayList<>(columns);
        if (!query.contains("sys_id")) {
            query.add("sys_id");
        }
        return String.join(",", query);
    }

    /** Reads a page of the table's records that match the encoded query, with the selected columns. */
    public DataSet queryTableRows(String table, String encodedQuery, int startIndex, int count, List<String> select) throws Exception {
        // The page is given as a half-open row range: startIndex 250 and count 250 send
        // __first_row 250 and __last_row 500.
        SOAPMessage response = call(table, "getRecords", List.of(new String[]{"__encoded_query", encodedQuery},
                new String[]{"__first_row", Integer.toString(startIndex)}, new String[]{"__last_row", Integer.toString(startIndex + count)},
                new String[]{"__columns", buildRecordQuery(table, select)}), List.of());
        return readRecords(response, select);
    }

    /** Reads a page of the attachment records that the encoded query selects, with the columns, ordered by a field. */
    public SOAPMessage queryAttachmentRecords(String table, String encodedQuery, String columns, int startIndex, int count,
            String orderBy, String orderByDesc) throws Exception {
        // Sort terms are appended to the query; orderBy "created" adds "^ORDERBYcreated", and both
        // terms are added when both are given.
        String order = (orderBy == null ? "" : "^ORDERBY" + orderBy) + (orderByDesc == null ? "" : "^ORDERBYDESC" + orderByDesc);
        return call(table, "getRecords", List.of(new String[]{"__encoded_query", encodedQuery + order},
                new String[]{"__first_row", Integer.toString(startIndex)}, new String[]{"__last_row", Integer.toString(startIndex + count)},
                new String[]{"__columns", columns}), List.of());
    }

    public String insertRecord(String table, Entry entry, List<FieldDefinition> fields) throws Exception {
        // The new record's sys_id is read from the response and stored on the entry; it is null
        // when the response holds no sys_id element.
        String sysId = responseText(call(table, "insert", fieldParams(entry), List.of()), "sys_id");
        entry.setSysId(sysId);
        return sysId;
    }

    /** Updates the record of the entry's sys_id; returns its sys_id, or null when there is no such record. */
    public String updateRecord(String table, Entry entry, List<FieldDefinition> fields) throws Exception {
        List<String[]> params = new ArrayList<>();
        // The sys_id goes first and picks the record; the entry's fields follow as the values to
        // write.
        params.add(new String[]{"sys_id", entry.getSysId()});
        params.addAll(fieldParams(entry));
        String sysId = responseText(call(table, "update", params, List.of()), "sys_id");
        // An empty or missing sys_id in the response is reported as null.
        return sysId == null || sysId.isEmpty() ? null : sysId;
    }

    @Override
    public boolean deleteRecord(String table, String sysId) throws Exception {
        // True only when the response's count text is exactly "1"; a missing count or any other
        // number gives false.
        return "1".equals(responseText(call(table, "deleteRecord", List.<String[]>of(new String[]{"sys_id", sysId}), List.of()), "count"));
    }

    /** Inserts the entries in one request; each entry gets its sys_id and a CREATED or ERROR response. */
    public void bulkCreate(List<Entry> entries, ImportTarget target) throws Exception {
        List<List<String[]>> records = new ArrayList<>();
        for (Entry entry : entries) {
            records.add(fieldParams(entry));
        }
        // All entries go in one insertMultiple request, and the results are taken as
        // insertResponse elements in document order.
        NodeList results = call(target.name, "insertMultiple", List.of(), records).getSOAPBody().getElementsByTagName("insertResponse");
        for (int i = 0; i < entries.size(); i++) {
            // Results are paired with entries by position; with three entries and two results, the
            // third gets "" as its sys_id.
            String sysId = i < results.getLength() ? ((Element) results.item(i)).getElementsByTagName("sys_id").item(0).getTextContent() : "";
            entries.get(i).setSysId(sysId);
            // An empty sys_id marks the entry as ERROR with "Not created"; any other value marks
            // it CREATED with no message.
            entries.get(i).setResponse(new MigrateStatus(sysId.isEmpty() ? MigrateStatus.ResultStatus.ERROR : MigrateStatus.ResultStatus.CREATED,
                    sysId.isEmpty() ? "Not created" : null));
        }
    }

    /** Attaches the data to the record through the ECC queue; returns the queue record's sys_id. */
    public String uploadAttachment(String table, String parentSysId, String fileName, String contentType, byte[] data) throws Exception {
        Entry entry = new Entry(Arrays.asList("agent", "topic", "name", "source", "payload"));
        entry.set("agent", "AttachmentCreator", STRING_TYPE);
        entry.set("topic", "AttachmentCreator", STRING_TYPE);
        // The attachment's file name and content type travel as "name:type", e.g.
        // "a.txt:text/plain", and its record as "table:sys_id".
        entry.set("name", String.format("%s:%s", fileName, contentType), STRING_TYPE);
        entry.set("source", String.format("%s:%s", table, parentSysId), STRING_TYPE);
        // The data is sent Base64 encoded as text in the payload field.
        entry.set("payload", Base64.getEncoder().encodeToString(data), STRING_TYPE);
        return insertRecord(ATTACHMENT_QUEUE, entry, null);
    }

    /** Calls a scripted web service's execute function with an encoded query as its input. */
    public SOAPMessage sendRequest(String webServiceName, String query) throws Exception {
        // Zero is sent for both start_index and max_count; only the query selects what the service
        // works on.
        return call(webServiceName, "execute", List.of(new String[]{"start_index", "0"}, new String[]{"max_count", "0"},
                new String[]{"query", query}), List.of());
    }

    /** Reads an attachment's data through the get attachment web service. */
    public byte[] getAttachmentData(String attachmentSysId, int size) throws Exception {
        SOAPMessage response = sendRequest(ScriptedWebServices.buildWsName("", ScriptedWebServices.GET_ATTACHMENT_WS_NAME,
                ScriptedWebServices.GET_ATTACHMENT_VERSION), "sys_id=" + attachmentSysId);
        // An error reported by the service is checked before the data, so a non-empty error always
        // throws, even when data is also present.
        String error = responseText(response, "error");
        if (error != null && !error.isEmpty()) {
            throw new Exception(error);
        }
        String data = responseText(response, "data");
        // A response with no data element means the attachment was not found; an empty data
        // element decodes to an empty array.
        if (data == null) {
            throw new Exception(String.format("Attachment %s not found", attachmentSysId));
        }
        // The data arrives Base64 encoded and is decoded into the raw bytes.
        return Base64.getDecoder().decode(data);
    }

    /** Calls the migrate attachments web service for records given as comma separated sys_id lists, paired in order. */
    public SOAPMessage migrateAttachmentData(String webServiceName, String sourceTable, String sourceIds, String targetTable, String targetIds,
            boolean migrateAttachments, String sourceImageFields, String targetImageFields, String sourceUrl, String sourceUser,
            long maxAttachBytes) throws Exception {
        // The values are matched to ScriptedWebServices.MIGRATE_INPUTS by position, so this order,
        // target before source, must match that array, which needs at least ten names.
        String[] values = {targetTable, targetIds, sourceTable, sourceIds, targetImageFields, sourceImageFields,
            Boolean.toString(migrateAttachments), Long.toString(maxAttachBytes), sourceUrl, sourceUser};
        List<String[]> params = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            params.add(new String[]{ScriptedWebServices.MIGRATE_INPUTS[i], values[i]});
        }
        return call(webServiceName, "execute", params, List.of());
    }

    /* ---------------------------------------------------------------------------------------------
     * Tables, fields and values
     * --------------------------------------------------------------------------------------------- */

    @Override
    public Map<String, FormInfo> buildFormMap() throws Exception {
        // A TreeMap, so tables come back sorted by name.
        Map<String, FormInfo> forms = new TreeMap<>();
        // Reads the whole table list in one request; starting at row 0, the range end
        // Integer.MAX_VALUE - 1 does not overflow.
        for (Entry e : queryTableRows(FORM_TABLE, "", 0, Integer.MAX_VALUE - 1, List.of("name", "label", "super_class"))) {
            String name = e.get("name").toString();
            // A table with a parent gets the description "Extends: parent"; one with no
            // super_class value gets none.
            FormInfo form = new FormInfo(this, name, "Table", e.get("super_class").value == null ? null : "Extends: " + e.get("super_class"));
            form.setProperty("Label", e.get("label") == null ? name : String.valueOf(e.get("label")));
            // The callback makes a form's label the Label property set on the line above.
            form.setLabelCallback(f -> f.getProperty("Label", true));
            forms.put(name, form);
        }
        return forms;
    }

    @Override
    public Map<String, FieldDefinition> buildFieldMap(String formName) throws Exception {
        Map<String, FieldDefinition> fields = new LinkedHashMap<>();
        // Only dictionary rows of this table with a non-empty element are fields; the table's own
        // row has none.
        for (Entry e : queryTableRows(FIELD_TABLE, "name=" + formName + "^elementISNOTEMPTY", 0, Integer.MAX_VALUE - 1,
                List.of("element", "column_label", "internal_type", "mandatory", "reference", "max_length"))) {
            String name = e.get("element").toString();
            FieldDefinition field = new FieldDefinition(name, String.valueOf(e.get("column_label")), String.valueOf(e.get("internal_type")),
                    "true".equals(String.valueOf(e.get("mandatory"))));
            // The internal type name becomes a type code through BASE_TYPES; see typeCodeOf.
            field.setDataType(typeCodeOf(field.getTypeName()));
            field.setProperty("Reference", e.get("reference").value == null ? "" : e.get("reference").toString());
            field.setProperty("Length", String.valueOf(e.get("max_length")));
            fields.put(name, field);
        }
        // the fields' choice lists; ServiceNow does not hold a field to its choices, so they are not a closed value set
        for (Entry e : queryTableRows("sys_choice", "name=" + formName, 0, Integer.MAX_VALUE - 1, List.of("element", "value", "label", "sequence"))) {
            // Choice rows for elements that are not fields of this table are skipped.
            FieldDefinition field = fields.get(e.get("element").toString());
            if (field != null) {
                String sequence = e.get("sequence").toString();
                // A blank sequence counts as 0; any other text must be an integer or parseInt
                // throws.
                field.addOption(e.get("value").toString(), e.get("label").toString(), sequence.isBlank() ? 0 : Integer.parseInt(sequence));
            }
        }
        return fields;
    }

    /** ServiceNow's base types, numbered by their type codes (1 string, 2 integer, ... 14 glide_list). */
    private static final List<String> BASE_TYPES = List.of("string", "integer", "boolean", "glide_date_time", "decimal", "float",
            "glide_date", "glide_time", "reference", "GUID", "journal", "currency", "glide_duration", "glide_list");

    private static int typeCodeOf(String internalType) {
        // The type code is the position in BASE_TYPES plus one: "decimal" is at index 4, so its
        // code is 5.
        int code = BASE_TYPES.indexOf(internalType) + 1;
        // A type not in the list, such as "choice", gets code 1 and is handled as a string.
        return code == 0 ? 1 : code;
    }

    public String getBaseTypeName(int typeCode) {
        // The inverse of typeCodeOf for codes 1 to 14; any other code comes back as its digits, so
        // 20 gives "20".
        return typeCode >= 1 && typeCode <= BASE_TYPES.size() ? BASE_TYPES.get(typeCode - 1) : Integer.toString(typeCode);
    }

    /** Reads a boolean as ServiceNow writes one: true/false or 1/0. */
    public Boolean parseBooleanString(String text) throws ParseException {
        // Case and surrounding spaces are ignored, so " TRUE " reads as true; any other word such
        // as "yes" throws a ParseException at offset 0.
        switch (text.trim().toLowerCase()) {
            case "true":
            case "1":
                return Boolean.TRUE;
            case "false":
            case "0":
                return Boolean.FALSE;
            default:
                throw new ParseException(String.format("'%s' is not a boolean", text), 0);
        }
    }

    /** The instance keeps dates in UTC; a user sees them in the time zone of this machine. */
    public Date toUserTimeZone(Date utcDate) {
        // Adds the default zone's offset at that instant: in a zone two hours ahead of UTC,
        // 7,200,000 ms are added.
        return new Date(utcDate.getTime() + TimeZone.getDefault().getOffset(utcDate.getTime()));
    }

    public Date toLocalDate(Date utcDate) {
        return toUserTimeZone(utcDate);
    }

    public Date toServerDate(Date localDate) {
        // Undoes toUserTimeZone by subtracting the default zone's offset taken at the local
        // instant.
        return new Date(localDate.getTime() - TimeZone.getDefault().getOffset(localDate.getTime()));
    }

    /** The ServiceNow type code to convert a value of the expression data type to, unless the target field's is given. */
    @Override
    public int convertTypeTo(DataType type, int targetDataType) {
        // A known target field type always wins over the expression's own type.
        if (targetDataType > 0) {
            return targetDataType;
        }
        // The codes are positions in BASE_TYPES: 2 integer, 3 boolean, 4 glide_date_time, 5
        // decimal, 7 glide_date, 8 glide_time, 12 currency; all else is 1, string.
        switch (type) {
            case INTEGER:
                return 2;
            case BOOLEAN:
                return 3;
            case TIMESTAMP:
                return 4;
            case DECIMAL:
                return 5;
            case DATE:
                return 7;
            case TIME:
                return 8;
            case CURRENCY:
                return 12;
            default:
                return 1;
        }
    }

    /** Writes an expression value as the text of a field of the ServiceNow type code. */
    @Override
    public Object convertTo(Object raw, int typeCode) throws Exception {
        // An AssignmentValue is unwrapped first, so both wrapped and bare values are accepted.
        Object value = raw instanceof AssignmentValue ? ((AssignmentValue) raw).getValue() : raw;
        if (value == null) {
            // A null becomes the empty string, which isNullValue reads back as null.
            return getNullValue();
        } else if (value instanceof Date) {
            Date date = (Date) value;
            // Code 7 writes only the date, code 8 only the time, and every other code a full date
            // and time.
            return typeCode == 7 ? DATE_FORMAT.format(date) : typeCode == 8 ? TIME_FORMAT.format(date) : DATE_TIME_FORMAT.format(date);
        } else if (value instanceof Boolean) {
            // Booleans are written as "1" or "0", which parseBooleanString reads back.
            return ((Boolean) value) ? "1" : "0";
        } else if (value instanceof BigDecimal) {
            // toPlainString keeps numbers out of exponent form: 1E+3 is written "1000".
            return typeCode == 12 ? QueryCondition.formatCurrency(((BigDecimal) value).toPlainString()) : ((BigDecimal) value).toPlainString();
        }
        return typeCode == 12 ? QueryCondition.formatCurrency(value.toString()) : value.toString();
    }

    /** Writes a lookup qualifier as an encoded query, its variables as markers to fill in per entry. */
    @Override
    public QualResult buildQualifierFromCache(FieldCache currentValueCache, String searchForm, String strQual, boolean isTargetQuery) throws Exception {
        // The encoding is left to QualifierEncoder; the cache and the search form are not passed
        // on.
        return QualifierEncoder.encode(this, strQual, isTargetQuery);
    }

    public boolean usesImportSet(ImportMode mode) {
        return mode == ImportMode.IMPORT_SET;
    }

    @Override
    public boolean supports(ImportMode mode) {
        // These three import modes are the only ones this server reports as supported.
        return mode == ImportMode.DEFAULT || mode == ImportMode.DIRECT || mode == ImportMode.IMPORT_SET;
    }

    public boolean isReferenceField(String table, String fieldName) throws Exception {
        FieldDefinition field = getFieldCache().getField(table, fieldName);
        // A field the cache does not know is treated as not a reference.
        return field != null && "reference".equals(field.getTypeName());
    }

    @Override
    public List<String> getFieldTypeNames() {
        // The type names offered for new fields; "choice" has no entry in BASE_TYPES, so
        // typeCodeOf gives it code 1.
        return List.of("string", "integer", "decimal", "float", "currency", "boolean", "glide_date_time", "glide_date",
                "glide_time", "reference", "journal", "choice");
    }

    @Override
    public DataType mapFieldType(String form, FieldDefinition field) {
        // Both decimal and float become DECIMAL; every type not listed here, reference and journal
        // among them, becomes STRING.
        switch (field.getTypeName()) {
            case "integer":
                return DataType.INTEGER;
            case "decimal":
            case "float":
                return DataType.DECIMAL;
            case "currency":
                return DataType.CURRENCY;
            case "glide_date_time":
                return DataType.TIMESTAMP;
            case "glide_date":
                return DataType.DATE;
            case "glide_time":
                return DataType.TIME;
            case "boolean":
                return DataType.BOOLEAN;
            default:
                return DataType.STRING;
        }
    }

    /** Converts a field's text as the instance returned it to the value expressions work with. */
    @Override
    public AssignmentValue convertToValue(String formName, String fieldName, EntryValue val) throws Exception {
        // A missing value or an empty text is an empty AssignmentValue, matching isNullValue.
        if (val == null || isNullValue(val.value)) {
            return new AssignmentValue();
        }
        String text = val.value.toString();
        // Chooses the parse by the type code stored on the value, which fetchEntries sets from the
        // field definition.
        switch (val.sqlType) {
            case 2:
                // Integer.parseInt throws on text that is not a whole number within int range.
                return new AssignmentValue(Integer.parseInt(text));
            case 5:
            case 6:
                return new AssignmentValue(new BigDecimal(text));
            case 4:
                return new AssignmentValue(DATE_TIME_FORMAT.parse(text), DataType.TIMESTAMP);
            case 7:
                return new AssignmentValue(DATE_FORMAT.parse(text), DataType.DATE);
            case 8:
                // Only the trailing eight characters are parsed, so "1970-01-01 12:30:00" is read
                // as "12:30:00"; text shorter than eight characters makes substring throw.
                return new AssignmentValue(TIME_FORMAT.parse(text.substring(text.length() - 8)), DataType.TIME);
            case 3:
                return new AssignmentValue(parseBooleanString(text));
            default:
                return new AssignmentValue(text);
        }
    }

    @Override
    public DataSet fetchEntries(FormInfo form, QualResult serverQualObj, int startIndex, int retrieveSize,
            LinkedHashMap<String, FieldDefinition> fields) throws Exception {
        // With no qualifier or no filter the query is empty and every row of the table is read.
        String query = serverQualObj == null || serverQualObj.filter == null ? "" : serverQualObj.filter.toString();
        DataSet entries = queryTableRows(form.getName(), query, startIndex, retrieveSize, new ArrayList<>(fields.keySet()));
        for (Entry entry : entries) {
            for (String name : fields.keySet()) {
                // readRecords stored each value as a string; this re-sets it with the field's type
                // code so convertToValue parses it by the right type.
                entry.set(name, entry.get(name).value, fields.get(name).getDataType());
            }
        }
        return entries;
    }

    @Override
    public int getPageSize() {
        // Rows read per request when entries are fetched page by page.
        return 250;
    }

    @Override
    public boolean isNullValue(Object val) {
        // The instance returns empty text for an unset field, so empty counts as null here.
        return val == null || val.toString().isEmpty();
    }

    @Override
    public Object getNullValue() {
        return "";
    }

    /* ---------------------------------------------------------------------------------------------
     * Application scopes and import sets
     * --------------------------------------------------------------------------------------------- */

    /** The prefix of names made in the scope: the scope itself, or 'u' in the global scope. */
    public static String getScopePrefix(String scope) {
        // Null, empty, "global" and "{default}" give "u"; any other scope, such as "x_app", is its
        // own prefix.
        return scope == null || scope.isEmpty() || scope.equals(GLOBAL_SCOPE) || scope.equals("{default}") ? "u" : scope;
    }

    public String getDefaultScope(boolean prefixOnly) {
        // Either the global scope's prefix "u" or the name "global".
        return prefixOnly ? getScopePrefix(GLOBAL_SCOPE) : GLOBAL_SCOPE;
    }

    /** The scope of the named application; the global scope for none. */
    public String getScopeFor(String applicationName) throws Exception {
        // These names all mean the global scope and need no request.
        if (applicationName == null || applicationName.isEmpty() || applicationName.equals(GLOBAL_SCOPE) || applicationName.equals("{default}")) {
            return GLOBAL_SCOPE;
        }
        // Looks the application up by name and takes the first match's scope; none found throws
        // with the application name and the url.
        DataSet scopes = queryTableRows(SCOPE_TABLE, "name=" + applicationName, 0, 1, List.of("scope"));
        if (scopes.count() == 0) {
            throw new Exception(String.format("Application '%s' not found on %s", applicationName, url));
        }
        return scopes.first().get("scope").toString();
    }

    /** Makes the scope the one new records are made in; tells whether it changed. */
    public boolean switchScope(String scope) {
        // A null scope or the scope already in use changes nothing and returns false.
        if (scope == null || scope.equals(currentScope)) {
            return false;
        }
        currentScope = scope;
        return true;
    }

    public String buildImportSetWsName(String defaultScope, String formName, boolean runBusinessRules, String applicationScope) throws Exception {
        // An empty or null application scope falls back to the given default scope.
        return ImportSetUtils.buildWsName(formName, runBusinessRules,
                applicationScope == null || applicationScope.isEmpty() ? defaultScope : applicationScope);
    }
}
