/*
 * Holds SQL Server connection details (data source, port, database name and schema) on top of the
 * shared connection parameters, and maps them to XML child elements. The port starts at 1433 and
 * is written to XML only when it is non-zero. Setters store a value only when it differs, calling
 * setChanged and logging through the context's logger when one exists. fromXml loads these
 * elements before super.fromXml and afterLoad, and equals compares all four fields.
 */
package app.connection;

import java.util.List;

import common.ErrorDetail;
import logging.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SqlServerConnection extends ConnectParameters implements XmlConfigurable {
    
    /**
     * The initializer runs before either constructor body, so the string constructor keeps 1433
     * when the port text fails to parse.
     */
    private int port = 1433; //default Sql Server port
    /**
     * Data source, database name and schema stay null until a constructor argument, fromXml or a
     * setter fills them.
     */
    private String dataSource;
    private String dbName;
    private String schema;

    /**
     * Role-driven constructor that starts from an empty configuration with the default port.
     * loadAuthentication is passed straight to the base class.
     */
    public SqlServerConnection(ConnectionContext context, ConnectionRole role, boolean loadAuthentication) {
        super(context, role, loadAuthentication);

        port = 1433; //default Sql Server port
        dataSource = null;
        dbName = null;
        schema = null;

        type = ServerType.SQL_SERVER;
    }


    public SqlServerConnection(ConnectionContext context, String dataSource, String username, 
                                    String password, String pt, String dbName, String schema) {
        // Direct-argument constructor; it always uses the TEST role.
        super(context, ConnectionRole.TEST, username, password);
        this.dataSource = dataSource;
        
        // Only NumberFormatException is caught. Integer.parseInt also throws it for a null string,
        // so both "abc" and null leave the port at 1433.
        try { port = Integer.parseInt(pt); } catch(NumberFormatException e) { }
        this.dbName = dbName;
        this.type = ServerType.SQL_SERVER;
        this.schema = schema;
    }


    @Override
    public String getLabel() {
        // The label is a fixed string and does not depend on the configured server.
        return "SQL Server DB";
    }


    /*
        equals
        compares two SqlServerConnection objects to determine if they are the same.  Two Sql connections
        are equal if their data sources, ports, database names and schemas are equal.

        @param obj - the object to compare this instance to
    */

    @Override
    public boolean equals(Object obj) {
        if(obj == null) {
            return false;
        }

        if(!(obj instanceof SqlServerConnection)) {
            return false;
        }

        // Each string field must be both null or equal, and the port is compared by value. Role
        // and credentials take no part.
        SqlServerConnection sqlObj = (SqlServerConnection) obj;
        if((sqlObj.dataSource == null && this.dataSource != null) || (this.dataSource == null && sqlObj.dataSource != null) ||
            (this.dataSource != null && sqlObj.dataSource != null && !this.dataSource.equals(sqlObj.dataSource))) {
            return false;
        }

        if(sqlObj.port != this.port) {
            return false;
        }

        if((sqlObj.dbName == null && this.dbName != null) || (this.dbName == null && sqlObj.dbName != null) ||
            (this.dbName != null && sqlObj.dbName != null && !this.dbName.equals(sqlObj.dbName))) {
            return false;
        }

        if((sqlObj.schema == null && this.schema != null) || (this.schema == null && sqlObj.schema != null) ||
            (this.schema != null && sqlObj.schema != null && !this.schema.equals(sqlObj.schema))) {
            return false;
        }

        return true;
    }


    @Override
    public Element toXml(Document doc, Element parent) {
        Element connection = super.toXml(doc, parent);
        // Tags the base-built element with its server type.
        connection.setAttribute("ServerType", "SQL Server DB");

        if(dataSource != null) {
            Element svrName = doc.createElement("DataSource");
            svrName.appendChild(doc.createTextNode(dataSource));
            connection.appendChild(svrName);
        }

        // The default 1433 is written out, but 0 is omitted. A saved port of 0 therefore has no
        // Port element, and reloading it into a fresh instance gives 1433.
        if(port != 0) {
            Element pt = doc.createElement("Port");
            pt.appendChild(doc.createTextNode(Integer.toString(port)));
            connection.appendChild(pt);
        }

        // Database name and schema are written only when set; the element order written here is
        // not needed for reading.
        if(dbName != null) {
            Element svrName = doc.createElement("DBName");
            svrName.appendChild(doc.createTextNode(dbName));
            connection.appendChild(svrName);
        }

        if(schema != null) {
            Element svrName = doc.createElement("Schema");
            svrName.appendChild(doc.createTextNode(schema));
            connection.appendChild(svrName);
        }

        return connection;
    }


    /*
        fromXml
        Populates the SQL connection based on XML. 

        @param doc the XML document that describes the SQL connection.
        @param root the root XML element from which to read the SQL connection
    */

    @Override
    public void fromXml(Document doc, Element root) {
        NodeList nl = root.getChildNodes();

        // Child nodes are matched by name regardless of case. A missing element leaves its field
        // at the current or constructor value.
        for(int i=0; i<nl.getLength(); i++) {
            
            String textContent = nl.item(i).getTextContent();

            if(nl.item(i).getNodeName().equalsIgnoreCase("DataSource")) {
                // An empty DataSource element clears the field to null.
                if(!textContent.isEmpty()) {
                    setDataSource(textContent);
                }
                else {
                    setDataSource(null);
                }
            }
            else if(nl.item(i).getNodeName().equalsIgnoreCase("Port")) {
                // An empty Port element sets the port to 0, not back to 1433.
                if(textContent.isEmpty()) {
                    setPort(0);
                }
                else {
                    // Non-numeric Port text throws NumberFormatException out of this method, so
                    // super.fromXml and afterLoad are skipped.
                    setPort(Integer.parseInt(textContent));
                }
            }
            else if(nl.item(i).getNodeName().equalsIgnoreCase("DBName")) {
                // An empty DBName or Schema element stores null rather than an empty string.
                if(!textContent.isEmpty()) {
                    setDbName(textContent);
                }
                else {
                    setDbName(null);
                }
            }
            else if(nl.item(i).getNodeName().equalsIgnoreCase("Schema")) {
                if(!textContent.isEmpty()) {
                    setSchema(textContent);
                }
                else {
                    setSchema(null);
                }
            }
        }

        // Base-class fields load after the SQL Server elements, and afterLoad runs last.
        super.fromXml(doc, root);
        afterLoad();
    }



    /*
        validate
        Validates the Sql Server DB connection's contents.
        The connection is considered invalid if the Data Source, DB Name, or UserName attributes are undefined.

        @param errorList - A list of messages to describe errors resulting from validations performed here.
        @param source - A string that identifies the source being validated.


        @return true if no errors were detected, false if any errors occurred.
    */

    @Override
    public boolean validate(List<ErrorDetail> errorList, String source) {
        // Records the list's size so the result reflects only warnings added by this call, even
        // when the list already holds entries.
        int ec = errorList.size();

        // All three checks always run, so up to three warnings can be added in one call. Schema
        // and port are not checked.
        if(dataSource == null || dataSource.isEmpty()) {
            errorList.add(new ErrorDetail(String.format("%s: %s", source, "SQL Server DB Connection Data Source is empty"),
                Logger.LogLevel.WARNING));
        }
        if(dbName == null || dbName.isEmpty()) {
            errorList.add(new ErrorDetail(String.format("%s: %s", source, "SQL Server DB Connection Service Name is empty"),
                Logger.LogLevel.WARNING));
        }
        if(getUserName() == null || getUserName().isEmpty()) {
            errorList.add(new ErrorDetail(String.format("%s: %s", source, "SQL Server DB Connection User Name is empty"),
                Logger.LogLevel.WARNING));
        }

        if(errorList.size() > ec) {
            return false;
        }

        return true;
    }


    @Override
    public String describe() {
        // The doubled backslash emits one backslash. For example, name Prod, data source db01,
        // port 1433 and database Sales give "Prod [db01:1433\Sales]".
        return String.format("%s [%s:%d\\%s]", getName(), getDataSource(), getPort(), 
                                getDbName());
    }


    public String getDataSource() { return dataSource; }
    public int getPort() { return port; }
    public String getDbName() { return this.dbName; }
    public String getSchema() { return this.schema; }

    
    public void setDataSource(String value) {
        // Change check that tolerates null: an equal value, or null over null, causes no change,
        // no setChanged and no log entry.
        if(dataSource == null ? value != null : !this.dataSource.equals(value)) {
            setChanged();
            this.dataSource = value;

            if(context != null && context.getLogger() != null) {
                context.getLogger().log(Logger.LogLevel.DETAIL, "Data Source=%s", dataSource);
            }
        }
    }


    public void setPort(int value) {
        // The port is compared by value. Setting 1433 on a new instance does nothing, because that
        // is already the default.
        if(value != port) {
            setChanged();
            this.port = value;

            if(context != null && context.getLogger() != null) {
                context.getLogger().log(Logger.LogLevel.DETAIL, "Port=%d", port);
            }
        }
    }


    public void setDbName(String value) {
        // Same change check as the other string setters, applied to the database name.
        if(dbName == null ? value != null : !this.dbName.equals(value)) {
            setChanged();
            this.dbName = value;

            if(context != null && context.getLogger() != null) {
                context.getLogger().log(Logger.LogLevel.DETAIL, "Database Name=%s", dbName);
            }
        }
    }


    public void setSchema(String value) {
        // Same change check, applied to the schema. Nothing else in this class reads the schema
        // except equals and toXml.
        if(schema == null ? value != null : !this.schema.equals(value)) {
            setChanged();
            this.schema = value;

            if(context != null && context.getLogger() != null) {
                context.getLogger().log(Logger.LogLevel.DETAIL, "Schema=%s", schema);
            }
        }
    }


}
