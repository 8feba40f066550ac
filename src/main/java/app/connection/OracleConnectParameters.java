/*
 * Keeps the data source, port, service name and schema of an Oracle database connection on top of
 * the base connection parameters, and writes and reads them as child elements of the connection
 * element. Each setter marks the object changed only when the value really differs. fromXml goes
 * through those setters, then lets the base class read its own part, then calls afterLoad.
 * validate reports each empty required setting as a warning and passes only when it added none.
 */
package app.connection;

import common.ErrorDetail;
import java.util.List;
import java.util.Objects;
import logging.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Contains the information needed to connect to an Oracle database.
 */
public class OracleConnectParameters extends ConnectParameters implements XmlConfigurable {

    private String dataSource;
    /**
     * Starts at 1521. In the test constructor it stays there when the port text is not a whole
     * number. A port of 0 is left out of the XML.
     */
    private int port = 1521;
    private String serviceName;
    private String schema;

    public OracleConnectParameters(ConnectionContext context, ConnectionRole role, boolean loadAuthentication) {
        super(context, role, loadAuthentication);
        type = ServerType.ORACLE;
    }

    public OracleConnectParameters(ConnectionContext context, String dataSource, String username, String password,
            String pt, String serviceName, String schema) {
        super(context, ConnectionRole.TEST, username, password);
        this.dataSource = dataSource;
        // A port text such as "abc", or null, throws NumberFormatException, which is ignored here,
        // so the default port is kept.
        try { port = Integer.parseInt(pt); } catch (NumberFormatException e) { }
        this.serviceName = serviceName;
        this.schema = schema;
        type = ServerType.ORACLE;
    }

    @Override
    public String getLabel() {
        return "Oracle DB";
    }

    public String getDataSource() { return dataSource; }
    public int getPort() { return port; }
    public String getServiceName() { return serviceName; }
    public String getSchema() { return schema; }

    /**
     * Each setter calls setChanged only on a real change and does not call notifyObservers itself.
     */
    public void setDataSource(String value) { if (!Objects.equals(dataSource, value)) { setChanged(); dataSource = value; } }
    public void setPort(int value) { if (port != value) { setChanged(); port = value; } }
    public void setServiceName(String value) { if (!Objects.equals(serviceName, value)) { setChanged(); serviceName = value; } }
    public void setSchema(String value) { if (!Objects.equals(schema, value)) { setChanged(); schema = value; } }

    @Override
    public Element toXml(Document doc, Element parent) {
        Element connection = super.toXml(doc, parent);
        connection.setAttribute("ServerType", "Oracle DB");
        // Pairs with a null value are skipped below, so an unset setting or a port of 0 writes no
        // element; when read back, a missing element leaves the field as it was.
        String[][] values = {{"DataSource", dataSource}, {"Port", port == 0 ? null : Integer.toString(port)},
            {"ServiceName", serviceName}, {"Schema", schema}};
        for (String[] value : values) {
            if (value[1] != null) {
                Element e = doc.createElement(value[0]);
                e.appendChild(doc.createTextNode(value[1]));
                connection.appendChild(e);
            }
        }
        return connection;
    }

    @Override
    public void fromXml(Document doc, Element root) {
        NodeList nl = root.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            String text = nl.item(i).getTextContent();
            switch (nl.item(i).getNodeName()) {
                // An empty element text is stored as null, or as 0 for the port, which matches
                // what toXml leaves out. A Port text that is not a number makes Integer.parseInt
                // throw out of fromXml.
                case "DataSource": setDataSource(text.isEmpty() ? null : text); break;
                case "Port": setPort(text.isEmpty() ? 0 : Integer.parseInt(text)); break;
                case "ServiceName": setServiceName(text.isEmpty() ? null : text); break;
                case "Schema": setSchema(text.isEmpty() ? null : text); break;
                default: break;
            }
        }
        super.fromXml(doc, root);
        afterLoad();
    }

    @Override
    public boolean validate(List<ErrorDetail> errorList, String source) {
        // Taking the list size first lets the method report every empty setting at once and pass
        // only when it added none. Errors already in the list do not count against it.
        int ec = errorList.size();
        if (dataSource == null || dataSource.isEmpty()) {
            errorList.add(new ErrorDetail(String.format("%s: %s", source, "Oracle DB Connection Data Source is empty"), Logger.LogLevel.WARNING));
        }
        if (serviceName == null || serviceName.isEmpty()) {
            errorList.add(new ErrorDetail(String.format("%s: %s", source, "Oracle DB Connection Service Name is empty"), Logger.LogLevel.WARNING));
        }
        if (getUserName() == null || getUserName().isEmpty()) {
            errorList.add(new ErrorDetail(String.format("%s: %s", source, "Oracle DB Connection User Name is empty"), Logger.LogLevel.WARNING));
        }
        return errorList.size() == ec;
    }

    @Override
    public String describe() {
        // Example: a connection named ORA with data source db1, port 1521 and service orcl gives
        // "ORA [db1:1521/orcl]".
        return String.format("%s [%s:%d/%s]", getName(), dataSource, port, serviceName);
    }
}
