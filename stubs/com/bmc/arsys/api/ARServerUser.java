/*
 * Stand-in for the BMC Remedy AR System Java API (com.bmc.arsys.api): only the members this project
 * calls, in front of a plain in-memory AR server. Its users, forms, fields, entries and attachments
 * are read from the XML data file that the system property "arsys.stub.data" names, for example:
 *
 *   <arserver>
 *     <user name="Demo" password="secret"/>
 *     <form name="HPD:Help Desk">
 *       <field id="1" name="Request ID" type="CHAR" required="true"/>
 *       <field id="7" name="Status" type="ENUM" values="New;Assigned;Closed"/>
 *       <field id="536870913" name="Attachment" type="ATTACHMENT"/>
 *       <entry id="000000000000001">
 *         <value field="7">0</value>
 *         <value field="536870913" file="note.txt">SGVsbG8=</value>   (content in Base64)
 *       </entry>
 *     </form>
 *   </arserver>
 */
package com.bmc.arsys.api;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ARServerUser {

    public static final String DATA_PROPERTY = "arsys.stub.data";

    /** The servers loaded so far, by data file, each read once and shared by the sessions that log in to it. */
    private static final Map<String, Store> STORES = new HashMap<>();

    private final String user;
    private final String password;
    private final String server;
    private Store store;

    /**
     * The locale and port are ignored here, and no connection is made: login only reads the data
     * file named by DATA_PROPERTY, whereas the AR System API uses the port to reach the server.
     */
    public ARServerUser(String user, String password, String locale, String server, int port) {
        this.user = user;
        this.password = password;
        this.server = server;
    }

    public void login() throws ARException {
        String file = System.getProperty(DATA_PROPERTY);
        if (file == null || !new File(file).isFile()) {
            throw new ARException(String.format("ERROR (90): Cannot establish a network connection to the AR System server; %s", server));
        }
        Store s = loadStore(file);
        if (!password.equals(s.users.get(user))) {
            throw new ARException("ERROR (623): Authentication failed; " + user);
        }
        store = s;
    }

    public void logout() {
        store = null;
    }

    public String getServer() {
        return server;
    }

    public String getUser() {
        return user;
    }

    public List<String> getListForm() throws ARException {
        return new ArrayList<>(session().forms.keySet());
    }

    public List<Field> getListFieldObjects(String form) throws ARException {
        return new ArrayList<>(form(form).fields.values());
    }

    /** Returns the entry's values for the field ids, or null when there is no such entry. */
    public Map<Integer, Value> getEntry(String form, String entryId, int[] fieldIds) throws ARException {
        Map<Integer, Value> entry = form(form).entries.get(entryId);
        if (entry == null) {
            return null;
        }
        Map<Integer, Value> values = new LinkedHashMap<>();
        for (int id : fieldIds) {
            values.put(id, entry.getOrDefault(id, new Value()));
        }
        return values;
    }

    public List<String> getListEntry(String form) throws ARException {
        return new ArrayList<>(form(form).entries.keySet());
    }

    /**
     * The ids of the entries matching a qualification such as 'Status' = 1 AND 'Short Description' LIKE "Print%":
     * terms 'Field' op value (=, !=, <, <=, >, >=, LIKE; a "text", a number or $NULL$), joined by AND and OR
     * (AND binding tighter), each term optionally inside NOT (...).
     */
    public List<String> getListEntry(String form, String qualification, int maxRetrieve) throws ARException {
        FormData data = form(form);
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, Map<Integer, Value>> e : data.entries.entrySet()) {
            // A maxRetrieve of 0 returns no ids here, while the AR System API takes 0 as no limit.
            if (ids.size() < maxRetrieve && matches(data, e.getValue(), qualification.trim())) {
                ids.add(e.getKey());
            }
        }
        return ids;
    }

    /**
     * Only flat qualifications work here: the text is split on the words OR and AND, and
     * parentheses are understood only as NOT (...) around one term. The AR System qualification
     * language nests parentheses freely.
     */
    private static boolean matches(FormData form, Map<Integer, Value> entry, String qualification) throws ARException {
        for (String any : qualification.split(" OR ")) {
            boolean all = true;
            for (String term : any.split(" AND ")) {
                all &= term(form, entry, term.trim());
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private static boolean term(FormData form, Map<Integer, Value> entry, String term) throws ARException {
        if (term.startsWith("NOT (") && term.endsWith(")")) {
            return !term(form, entry, term.substring(5, term.length() - 1).trim());
        }
        Matcher m = Pattern.compile("'((?:[^']|'')+)'\\s*(!=|<=|>=|=|<|>|LIKE)\\s*(.*)").matcher(term);
        if (!m.matches()) {
            throw new ARException(String.format("ERROR (1587): Bad qualification; %s", term));
        }
        String name = m.group(1).replace("''", "'");
        Field field = form.fields.values().stream().filter(f -> f.getName().equals(name)).findFirst()
                .orElseThrow(() -> new ARException(String.format("ERROR (314): Field does not exist on form; %s", name)));
        Value v = entry.get(field.getFieldID());
        String actual = v == null || v.getValue() == null ? null : v.toString();
        String expected = m.group(3).trim();
        if (expected.equals("$NULL$")) {
            return m.group(2).equals("=") == (actual == null);
        } else if (actual == null) {
            return false;
        }
        expected = expected.startsWith("\"") ? expected.substring(1, expected.length() - 1).replace("\"\"", "\"") : expected;
        int c;
        try {
            c = Double.compare(Double.parseDouble(actual), Double.parseDouble(expected));
        } catch (NumberFormatException text) {
            c = actual.compareTo(expected);
        }
        switch (m.group(2).trim()) {
            case "=": return c == 0;
            case "!=": return c != 0;
            case "<": return c < 0;
            case "<=": return c <= 0;
            case ">": return c > 0;
            case ">=": return c >= 0;
            // Only % acts as a LIKE wildcard here; the AR System also treats _ and bracketed
            // character ranges as wildcards.
            default: return actual.matches(Pattern.quote(expected).replace("%", "\\E.*\\Q"));
        }
    }

    public byte[] getEntryBlob(String form, String entryId, int fieldId) throws ARException {
        Map<Integer, Value> entry = form(form).entries.get(entryId);
        Value v = entry == null ? null : entry.get(fieldId);
        if (v == null || !(v.getValue() instanceof AttachmentValue)) {
            throw new ARException(String.format("ERROR (302): Entry does not exist in database; %s %d", entryId, fieldId));
        }
        return ((AttachmentValue) v.getValue()).getContent();
    }

    private Store session() throws ARException {
        if (store == null) {
            throw new ARException("ERROR (90): Not logged in to the AR System server");
        }
        return store;
    }

    private FormData form(String name) throws ARException {
        FormData form = session().forms.get(name);
        if (form == null) {
            throw new ARException(String.format("ERROR (303): Form does not exist on server; %s", name));
        }
        return form;
    }

    private static synchronized Store loadStore(String file) throws ARException {
        Store s = STORES.get(file);
        if (s == null) {
            try {
                s = new Store(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file)));
            } catch (Exception ex) {
                throw new ARException("ERROR (90): Cannot read the AR System server data; " + ex.getMessage());
            }
            STORES.put(file, s);
        }
        return s;
    }

    private static class FormData {
        final Map<Integer, Field> fields = new LinkedHashMap<>();
        final Map<String, Map<Integer, Value>> entries = new LinkedHashMap<>();
    }

    private static class Store {
        final Map<String, String> users = new HashMap<>();
        final Map<String, FormData> forms = new LinkedHashMap<>();

        Store(Document doc) {
            NodeList users = doc.getElementsByTagName("user");
            for (int i = 0; i < users.getLength(); i++) {
                Element u = (Element) users.item(i);
                this.users.put(u.getAttribute("name"), u.getAttribute("password"));
            }
            NodeList forms = doc.getElementsByTagName("form");
            for (int i = 0; i < forms.getLength(); i++) {
                Element f = (Element) forms.item(i);
                FormData form = new FormData();
                NodeList fields = f.getElementsByTagName("field");
                for (int j = 0; j < fields.getLength(); j++) {
                    Element e = (Element) fields.item(j);
                    String values = e.getAttribute("values");
                    form.fields.put(Integer.parseInt(e.getAttribute("id")), new Field(Integer.parseInt(e.getAttribute("id")),
                            e.getAttribute("name"), DataType.valueOf(e.getAttribute("type")), Boolean.parseBoolean(e.getAttribute("required")),
                            values.isEmpty() ? List.of() : Arrays.asList(values.split(";"))));
                }
                NodeList entries = f.getElementsByTagName("entry");
                for (int j = 0; j < entries.getLength(); j++) {
                    Element e = (Element) entries.item(j);
                    Map<Integer, Value> entry = new HashMap<>();
                    entry.put(1, new Value(e.getAttribute("id")));
                    NodeList values = e.getElementsByTagName("value");
                    for (int k = 0; k < values.getLength(); k++) {
                        Element v = (Element) values.item(k);
                        int id = Integer.parseInt(v.getAttribute("field"));
                        entry.put(id, parse(form.fields.get(id), v));
                    }
                    form.entries.put(e.getAttribute("id"), entry);
                }
                this.forms.put(f.getAttribute("name"), form);
            }
        }

        private static Value parse(Field field, Element v) {
            String text = v.getTextContent();
            switch (DataType.toDataType(field.getDataType())) {
                case INTEGER:
                case ENUM:
                    return new Value(Integer.valueOf(text), DataType.toDataType(field.getDataType()));
                case REAL:
                    return new Value(Double.parseDouble(text));
                case DECIMAL:
                    return new Value(new BigDecimal(text));
                case TIME:
                    return new Value(new Timestamp(Long.parseLong(text)));
                case DATE:
                    return new Value(new DateInfo(Integer.parseInt(text)));
                case TIME_OF_DAY:
                    return new Value(new Time(Long.parseLong(text)));
                case CURRENCY:
                    String[] parts = text.split(" ");
                    return new Value(new CurrencyValue(new BigDecimal(parts[0]), parts.length > 1 ? parts[1] : "", null, null));
                case ATTACHMENT:
                    return new Value(new AttachmentValue(v.getAttribute("file"), Base64.getDecoder().decode(text.trim())));
                default:
                    return new Value(text);
            }
        }
    }
}
