/*
 * Stand-in for a ServiceNow instance, which can't be had here: a small HTTP server on this machine
 * (the JDK's com.sun.net.httpserver) answering the SOAP requests that dbquery.ServiceNowServer sends.
 * It keeps tables in memory, seeded from an XML data file, refuses requests whose basic authentication
 * names no user of that file, and answers:
 *   - the table web services (POST /<table>.do?SOAP): getRecords (with __encoded_query using ^, ^OR and
 *     ^NQ, __first_row, __last_row, __limit, __columns), insert, insertMultiple, update, deleteRecord;
 *     an ecc_queue insert with topic AttachmentCreator attaches its payload to the record it names;
 *   - the scripted web services (POST /<name>.do?SOAP, operation execute) that an active sys_web_service
 *     record names: ITSMB:GetAttachment (<attachment> results with sys_attachment, data and error),
 *     ITSMB:sync_import_set_ws and migrate_attachments (sys_id lists paired in order), doing their
 *     work here on the tables (it runs no JavaScript).
 * Start: java -cp target/classes servicenow.StandInInstance <port> <data file>
 */
package servicenow;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StandInInstance {

    private final HttpServer http;
    private final Map<String, String> users = new LinkedHashMap<>();
    private final Map<String, List<Map<String, String>>> tables = new LinkedHashMap<>();

    public StandInInstance(int port, File dataFile) throws Exception {
        load(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile));
        // This listens on the local machine over plain HTTP, whereas a ServiceNow instance is
        // reached over HTTPS.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public static void main(String[] args) throws Exception {
        StandInInstance instance = new StandInInstance(Integer.parseInt(args[0]), new File(args[1]));
        instance.start();
        System.out.printf("ServiceNow stand-in listening on %s%n", instance.getUrl());
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public String getUrl() {
        return String.format("http://127.0.0.1:%d", http.getAddress().getPort());
    }

    /** The records of a table, for looking at what requests did. */
    public synchronized List<Map<String, String>> table(String name) {
        return tables.computeIfAbsent(name, t -> new ArrayList<>());
    }

    private void load(Document doc) {
        for (Element u : children(doc.getDocumentElement(), "user")) {
            users.put(u.getAttribute("name"), u.getAttribute("password"));
        }
        for (Element t : children(doc.getDocumentElement(), "table")) {
            for (Element r : children(t, "record")) {
                table(t.getAttribute("name")).add(withSysId(values(r)));
            }
        }
    }

    private static List<Element> children(Node parent, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || localName(n).equals(name))) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static String localName(Node n) {
        return n.getLocalName() == null ? n.getNodeName().replaceFirst(".*:", "") : n.getLocalName();
    }

    private static Map<String, String> values(Element e) {
        Map<String, String> values = new LinkedHashMap<>();
        for (Element c : children(e, null)) {
            if (!localName(c).equals("record")) {
                values.put(localName(c), c.getTextContent());
            }
        }
        return values;
    }

    private static Map<String, String> withSysId(Map<String, String> record) {
        if (record.get("sys_id") == null || record.get("sys_id").isEmpty()) {
            record.put("sys_id", UUID.randomUUID().toString().replace("-", ""));
        }
        return record;
    }

    /* -------------------------------------------------------------------------------------------- */

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().replaceFirst("^/", "").replaceFirst("\\.do$", "");
        try {
            if (!authenticated(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply(exchange, 401, fault("User Not Authenticated"));
                return;
            }
            Document request = parse(exchange.getRequestBody().readAllBytes());
            Element body = children(request.getDocumentElement(), "Body").get(0);
            Element op = children(body, null).get(0);
            String result;
            synchronized (this) {
                result = localName(op).equals("execute") ? scripted(name, values(op)) : tableOperation(name, localName(op), op);
            }
            reply(exchange, 200, envelope(result));
        } catch (Exception ex) {
            reply(exchange, 500, fault(ex.getMessage() == null ? ex.toString() : ex.getMessage()));
        }
    }

    private boolean authenticated(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        return credentials.length == 2 && credentials[1].equals(users.get(credentials[0]));
    }

    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    private static void reply(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<SOAP-ENV:Body>" + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    private static String fault(String message) {
        return envelope("<SOAP-ENV:Fault><faultcode>SOAP-ENV:Server</faultcode><faultstring>" + escape(message)
                + "</faultstring></SOAP-ENV:Fault>");
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String element(String name, String text) {
        return String.format("<%s>%s</%s>", name, escape(text), name);
    }

    private static String record(String name, Map<String, String> values, List<String> columns) {
        StringBuilder xml = new StringBuilder("<" + name + ">");
        values.forEach((k, v) -> {
            if (columns == null || columns.contains(k)) {
                xml.append(element(k, v));
            }
        });
        return xml.append("</").append(name).append(">").toString();
    }

    /* -------------------------------------------------------------------------------------------- */

    private String tableOperation(String tableName, String operation, Element op) throws Exception {
        List<Map<String, String>> table = table(tableName);
        Map<String, String> params = values(op);
        switch (operation) {
            case "getRecords": {
                String query = params.remove("__encoded_query");
                int first = Integer.parseInt(params.getOrDefault("__first_row", "0"));
                int limit = Integer.parseInt(params.getOrDefault("__limit", "250"));
                int last = Integer.parseInt(params.getOrDefault("__last_row", Integer.toString(first + limit)));
                String columns = params.remove("__columns");
                params.keySet().removeIf(k -> k.startsWith("__"));
                StringBuilder xml = new StringBuilder("<getRecordsResponse>");
                int index = 0;
                for (Map<String, String> r : table) {
                    if (EncodedQuery.matches(query, r) && r.entrySet().containsAll(params.entrySet()) && index++ >= first && index <= last) {
                        xml.append(record("getRecordsResult", r, columns == null || columns.isEmpty() ? null : List.of(columns.split(","))));
                    }
                }
                return xml.append("</getRecordsResponse>").toString();
            }
            case "insert":
                return "<insertResponse>" + element("sys_id", insert(tableName, params)) + "</insertResponse>";
            case "insertMultiple": {
                StringBuilder xml = new StringBuilder("<insertMultipleResponse>");
                for (Element r : children(op, "record")) {
                    String sysId;
                    try {
                        sysId = insert(tableName, values(r));
                    } catch (Exception ex) {
                        sysId = ""; // each record is answered on its own: one that can't be inserted gets no sys_id
                    }
                    xml.append("<insertResponse>").append(element("sys_id", sysId)).append("</insertResponse>");
                }
                return xml.append("</insertMultipleResponse>").toString();
            }
            case "update": {
                Map<String, String> r = find(table, params.get("sys_id"));
                if (r != null) {
                    r.putAll(params);
                }
                return "<updateResponse>" + element("sys_id", r == null ? "" : r.get("sys_id")) + "</updateResponse>";
            }
            case "deleteRecord": {
                boolean removed = table.remove(find(table, params.get("sys_id")));
                return "<deleteRecordResponse>" + element("count", removed ? "1" : "0") + "</deleteRecordResponse>";
            }
            default:
                throw new Exception("Operation not supported: " + operation);
        }
    }

    private static Map<String, String> find(List<Map<String, String>> table, String sysId) {
        return table.stream().filter(r -> r.get("sys_id").equals(sysId)).findFirst().orElse(null);
    }

    private String insert(String tableName, Map<String, String> values) throws Exception {
        Map<String, String> r = withSysId(new LinkedHashMap<>(values));
        if (tableName.equals("ecc_queue") && "AttachmentCreator".equals(r.get("topic"))) {
            String[] name = r.get("name").split(":", 2);
            String[] source = r.get("source").split(":", 2);
            if (find(table(source[0]), source[1]) == null) {
                throw new Exception(String.format("Attachment target %s not found", r.get("source")));
            }
            attach(source[0], source[1], name[0], name.length > 1 ? name[1] : "", Base64.getDecoder().decode(r.get("payload")));
            r.put("state", "processed");
        }
        table(tableName).add(r);
        return r.get("sys_id");
    }

    private String attach(String tableName, String sysId, String fileName, String contentType, byte[] data) {
        Map<String, String> attachment = withSysId(new LinkedHashMap<>());
        attachment.put("table_name", tableName);
        attachment.put("table_sys_id", sysId);
        attachment.put("file_name", fileName);
        attachment.put("content_type", contentType);
        attachment.put("size_bytes", Integer.toString(data.length));
        table("sys_attachment").add(attachment);
        // This stores each file as one row holding the whole file in Base64, whereas ServiceNow
        // splits an attachment into ordered, compressed chunks in this table.
        Map<String, String> doc = withSysId(new LinkedHashMap<>());
        doc.put("sys_attachment", attachment.get("sys_id"));
        doc.put("data", Base64.getEncoder().encodeToString(data));
        table("sys_attachment_doc").add(doc);
        return attachment.get("sys_id");
    }

    private byte[] attachmentData(String attachmentSysId) {
        return table("sys_attachment_doc").stream().filter(d -> attachmentSysId.equals(d.get("sys_attachment")))
                .findFirst().map(d -> Base64.getDecoder().decode(d.get("data"))).orElse(null);
    }

    /* -------------------------------------------------------------------------------------------- */

    private String scripted(String wsName, Map<String, String> inputs) throws Exception {
        boolean active = table("sys_web_service").stream()
                .anyMatch(w -> wsName.equals(w.get("name")) && ("1".equals(w.get("active")) || "true".equals(w.get("active"))));
        if (!active) {
            throw new Exception(String.format("No such web service: %s", wsName));
        }
        if (wsName.contains("ITSMB:GetAttachment")) {
            StringBuilder xml = new StringBuilder("<executeResponse>");
            for (Map<String, String> a : new ArrayList<>(table("sys_attachment"))) {
                if (EncodedQuery.matches(inputs.get("query"), a)) {
                    byte[] data = attachmentData(a.get("sys_id"));
                    xml.append("<attachment>").append(element("sys_attachment", a.get("sys_id")))
                            .append(element("data", data == null ? "" : Base64.getEncoder().encodeToString(data)))
                            .append(element("error", data == null ? "Attachment data not found" : "")).append("</attachment>");
                }
            }
            return xml.append("</executeResponse>").toString();
        } else if (wsName.contains("ITSMB:sync_import_set_ws")) {
            String importTable = inputs.get("import_ws_name");
            if (table("sys_db_object").stream().noneMatch(t -> importTable.equals(t.get("name")))) {
                Map<String, String> t = withSysId(new LinkedHashMap<>());
                t.put("name", importTable);
                t.put("label", importTable);
                t.put("super_class", "sys_import_set_row");
                table("sys_db_object").add(t);
                for (Map<String, String> f : new ArrayList<>(table("sys_dictionary"))) {
                    if (inputs.get("table_name").equals(f.get("name"))) {
                        Map<String, String> copy = withSysId(new LinkedHashMap<>(f));
                        copy.put("sys_id", "");
                        copy.put("name", importTable);
                        copy.put("element", "u_" + f.get("element"));
                        table("sys_dictionary").add(withSysId(copy));
                    }
                }
            }
            String id = table("sys_db_object").stream().filter(t -> importTable.equals(t.get("name"))).findFirst().get().get("sys_id");
            return "<executeResponse>" + element("status", "success") + element("status_msg", "Import set web service " + importTable + " ready")
                    + element("log_messages", "") + element("import_ws_id", id) + "</executeResponse>";
        } else if (wsName.contains("migrate_attachments")) {
            return migrateAttachments(inputs);
        }
        throw new Exception(String.format("Web service %s has no implementation here", wsName));
    }

    /**
     * Copies each source record's attachments to its target record (the comma separated source_id and target_id
     * lists are paired in order), skipping file names the target has already and files over maxAttachSize bytes:
     * its plain attachments when migrate_attachments is true, and the image of each source_image_list field
     * (an attachment of ZZ_YY<table> named after the field) to the paired target_image_list field.
     */
    private String migrateAttachments(Map<String, String> in) {
        long max = Long.parseLong(in.getOrDefault("maxAttachSize", "0"));
        String[] sources = in.get("source_id").split(",");
        String[] targets = in.get("target_id").split(",");
        // what to copy: source table, source file name (null: any), target table, target file name (null: the same)
        List<String[]> copies = new ArrayList<>();
        if (Boolean.parseBoolean(in.get("migrate_attachments"))) {
            copies.add(new String[]{in.get("source_table"), null, in.get("target_table"), null});
        }
        String[] sourceImages = in.getOrDefault("source_image_list", "").split(",");
        String[] targetImages = in.getOrDefault("target_image_list", "").split(",");
        for (int k = 0; k < sourceImages.length && k < targetImages.length; k++) {
            if (!sourceImages[k].isEmpty()) {
                copies.add(new String[]{"ZZ_YY" + in.get("source_table"), sourceImages[k], "ZZ_YY" + in.get("target_table"), targetImages[k]});
            }
        }
        int created = 0;
        int skipped = 0;
        List<String> oversizeTargets = new ArrayList<>();
        List<String> oversizeFiles = new ArrayList<>();
        for (int i = 0; i < sources.length && i < targets.length && !sources[i].isEmpty(); i++) {
            String sourceId = sources[i];
            String targetId = targets[i];
            for (String[] copy : copies) {
                for (Map<String, String> a : new ArrayList<>(table("sys_attachment"))) {
                    if (copy[0].equals(a.get("table_name")) && sourceId.equals(a.get("table_sys_id"))
                            && (copy[1] == null || copy[1].equals(a.get("file_name")))) {
                        String name = copy[3] == null ? a.get("file_name") : copy[3];
                        byte[] data = attachmentData(a.get("sys_id"));
                        boolean exists = table("sys_attachment").stream().anyMatch(t -> copy[2].equals(t.get("table_name"))
                                && targetId.equals(t.get("table_sys_id")) && name.equals(t.get("file_name")));
                        if (max > 0 && data.length > max) {
                            oversizeTargets.add(targetId);
                            oversizeFiles.add(name);
                        } else if (exists) {
                            skipped++;
                        } else {
                            attach(copy[2], targetId, name, a.get("content_type"), data);
                            created++;
                        }
                    }
                }
            }
        }
        return "<executeResponse>" + element("status", "COMPLETE") + element("error_msg", "") + element("update_count", "0")
                + element("create_count", Integer.toString(created)) + element("skip_count", Integer.toString(skipped))
                + element("log_entries", "") + element("processed_target_list", in.get("target_id"))
                + element("oversize_attachment_warnings", String.join(",", oversizeTargets))
                + element("oversize_attachment_files", String.join(",", oversizeFiles)) + "</executeResponse>";
    }
}
