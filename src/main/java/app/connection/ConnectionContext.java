/*
 * Holds a project: its ordered form mappings, its source and target connection settings, the
 * servers' field caches once connected, and the file it was loaded from or saved to. load and save
 * turn all of this into and out of one XML document, with each connection and each mapping writing
 * its own element. connect builds a server for a role's connection and keeps that server's field
 * cache. Once both caches exist, every mapping recomputes its differences. Methods that read the
 * servers need the relevant role connected first, because the caches start as null.
 */
package app.connection;

import app.cache.FieldCache;
import dbquery.ApiServer;
import dbquery.OracleSourceServer;
import dbquery.Server;
import dbquery.ServiceNowServer;
import dbquery.SqlServerServer;
import dialog.Dialogs;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javax.xml.parsers.DocumentBuilderFactory;
import logging.Logger;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import app.logging.LogContext;
import schema.FieldDefinition;

/**
 * The project: its form mappings, its source and target servers and the file it is kept in.
 */
public class ConnectionContext implements LogContext {

    private final MappingService mappingService = new MappingService();
    private final ErrorHandler errorHandler = new ErrorHandler();
    /**
     * One logger serves the whole project, at the settings' log level when the project is created,
     * writing to standard error; mappings reach it through getLogger and servers get it from
     * connect.
     */
    private final Logger logger = new Logger(Settings.getInstance().getLogLevel(), System.err);
    private File projectFile;
    /**
     * Set by connect; each cache stays null until its role is connected.
     */
    private FieldCache sourceServer;
    private FieldCache targetServer;
    private ConnectParameters sourceConnection;
    private ConnectParameters targetConnection;

    public ConnectionContext() {
        mappingService.projectName.set("New Project");
    }

    public static ConnectionContext load(File file) throws Exception {
        ConnectionContext project = new ConnectionContext();
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        // getElementsByTagName searches every depth, so the mapping elements are found inside the
        // FormMappings wrapper that save writes; each one is read into a blank mapping.
        NodeList nl = doc.getDocumentElement().getElementsByTagName("FormMapping");
        List<DataManagerDef> loaded = new ArrayList<>();
        for (int i = 0; i < nl.getLength(); i++) {
            DataManagerDef dmd = new DataManagerDef("", "", "");
            dmd.fromXml(doc, (Element) nl.item(i));
            loaded.add(dmd);
        }
        NodeList connections = doc.getDocumentElement().getElementsByTagName("Connection");
        for (int i = 0; i < connections.getLength(); i++) {
            Element e = (Element) connections.item(i);
            // valueOf throws when the Role attribute is absent or names no role, and that fails
            // the whole load.
            ConnectParameters.ConnectionRole role = ConnectParameters.ConnectionRole.valueOf(e.getAttribute("Role"));
            ConnectParameters params = createConnection(e.getAttribute("ServerType"), project, role);
            params.fromXml(doc, e);
            project.setConnection(role, params);
        }
        // Mappings are sorted by their saved order before adding, and add renumbers from 1, so
        // gaps collapse: saved orders 5, 2 and 9 become 2, 3 and 1.
        loaded.sort((a, b) -> Integer.compare(a.getOrder(), b.getOrder()));
        loaded.forEach(project.mappingService::add);
        project.setProjectFile(file);
        return project;
    }

    public void save(File file) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("Project");
        doc.appendChild(root);
        Element connections = doc.createElement("Connections");
        root.appendChild(connections);
        // The source is written before the target, and an unset connection is skipped.
        for (ConnectParameters params : new ConnectParameters[]{sourceConnection, targetConnection}) {
            if (params != null) {
                params.toXml(doc, connections);
            }
        }
        Element mappings = doc.createElement("FormMappings");
        root.appendChild(mappings);
        for (DataManagerDef dmd : mappingService.mappings) {
            dmd.toXml(doc, mappings);
        }
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new DOMSource(doc), new StreamResult(file));
        // The project name then follows the new file name.
        setProjectFile(file);
    }

    public File getProjectFile() {
        return projectFile;
    }

    private void setProjectFile(File file) {
        projectFile = file;
        // Strips only the last extension: "orders.v2.xml" names the project "orders.v2", and a
        // name with no dot is kept whole.
        mappingService.projectName.set(file.getName().replaceFirst("\\.[^.]*$", ""));
    }

    public MappingService getMappingService() {
        return mappingService;
    }

    /** The execution settings the project runs with. */
    public Settings getSettings() {
        return Settings.getInstance();
    }

    /** The target server, whose value formats and field types values are checked against. */
    public Server getValueFormat() {
        // Needs the target connected; targetServer is null until then.
        return targetServer.getServer();
    }

    /** The label of a source field, with its name when they differ. */
    public String getFieldLabel(String form, String field) throws Exception {
        FieldDefinition f = sourceServer.getField(form, field);
        // Returns the bare field name when the source has no such field or its label adds nothing.
        // For label Status on field status_cd it gives "Status [status_cd]".
        return f == null || !f.isLabelDistinct() ? field : String.format("%s [%s]", f.getLabel(), field);
    }

    /** Mappings can be generated once both servers are connected. */
    public boolean canGenerateMappings() {
        return sourceServer != null && targetServer != null;
    }

    /** The target server, whose field type names the field list filters on. */
    public Server getFieldTypes() {
        return targetServer.getServer();
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    public ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    /** Makes the connection of the type that the project file names, such as "Remedy" or "SQL Server DB". */
    private static ConnectParameters createConnection(String serverType, ConnectionContext project, ConnectParameters.ConnectionRole role) {
        // Any other text, an absent attribute included, gives a SQL Server connection.
        switch (serverType) {
            case "Remedy":
                return new RemedyConnection(project, role, true);
            case "Service Now":
                return new ServiceNowConnection(project, role, true);
            case "Oracle DB":
                return new OracleConnectParameters(project, role, true);
            default:
                return new SqlServerConnection(project, role, true);
        }
    }

    public ConnectParameters getConnection(ConnectParameters.ConnectionRole role) {
        // Any role other than SOURCE, TEST included, reads the target slot, just as setConnection
        // stores it there.
        return role == ConnectParameters.ConnectionRole.SOURCE ? sourceConnection : targetConnection;
    }

    public void setConnection(ConnectParameters.ConnectionRole role, ConnectParameters params) {
        if (role == ConnectParameters.ConnectionRole.SOURCE) {
            sourceConnection = params;
        } else {
            targetConnection = params;
        }
    }

    /** A copy of the source or target connection, credentials included, to edit without changing it; null when there is none. */
    public ConnectParameters copyConnection(ConnectParameters.ConnectionRole role) throws Exception {
        ConnectParameters params = getConnection(role);
        if (params == null) {
            return null;
        }
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        // The XML is built on a detached Connections element, so the document itself stays empty.
        // A fresh object of the type the element names then reads that element back.
        Element e = params.toXml(doc, doc.createElement("Connections"));
        ConnectParameters copy = createConnection(e.getAttribute("ServerType"), this, role);
        copy.fromXml(doc, e);
        // Credentials are copied directly because the XML carries them only when saving them was
        // chosen.
        copy.setCredentials(params.getUserName(), params.getPassword(), params.isSaveAuthentication());
        return copy;
    }

    /** Connects the project's source or target server with its connection. */
    public void connect(ConnectParameters.ConnectionRole role) throws Exception {
        // A connection must be set for the role; a null one fails at getType.
        ConnectParameters params = getConnection(role);
        Server server;
        switch (params.getType()) {
            case REMEDY:
                server = new ApiServer(logger);
                break;
            case SNOW:
                server = new ServiceNowServer(logger);
                break;
            case ORACLE:
                server = new OracleSourceServer(logger);
                break;
            // SQL_SERVER, and any type not named above, falls here.
            default:
                server = new SqlServerServer(logger);
        }
        server.connectWithParams(params);
        // Any role other than SOURCE replaces the target cache.
        if (role == ConnectParameters.ConnectionRole.SOURCE) {
            sourceServer = server.getFieldCache();
        } else {
            targetServer = server.getFieldCache();
        }
        // Differences need both caches, so connecting the second server, or reconnecting either
        // one, refreshes every mapping's list.
        if (sourceServer != null && targetServer != null) {
            mappingService.mappings.forEach(DataManagerDef::findDifferences);
        }
    }

    /** The forms and fields of the project's source server. */
    public FieldCache getSourceServer() {
        return sourceServer;
    }

    /** The forms and fields of the project's target server. */
    public FieldCache getTargetServer() {
        return targetServer;
    }

    /** Puts the target server's terms in place of [#Form#] and [#Field#]. */
    public String localize(String text) {
        return localize(text, targetServer);
    }

    /** Puts the source server's terms in place of [#Form#] and [#Field#]. */
    public String localizeSource(String text) {
        return localize(text, sourceServer);
    }

    private static String localize(String text, FieldCache server) {
        // Type id 0, or no connected server, keeps "Form" and "Field". Id 1 gives "Table" and
        // "Field", and ids 2 and above give "Table" and "Column".
        int type = server == null ? 0 : server.getServer().getTypeId();
        return text.replace("[#Form#]", type == 0 ? "Form" : "Table").replace("[#Field#]", type >= 2 ? "Column" : "Field");
    }

    /** The project's form mappings, in their execution order. */
    public class MappingService {

        private final ObservableList<DataManagerDef> mappings = FXCollections.observableArrayList();
        private final StringProperty projectName = new SimpleStringProperty();

        public ObservableList<DataManagerDef> mappings() {
            return mappings;
        }

        public StringProperty getProjectName() {
            return projectName;
        }

        /**
         * The model is set first so the field mappings get their context. Then the whole list is
         * renumbered from 1, which keeps each order equal to its position plus one.
         */
        public void add(DataManagerDef dmd) {
            dmd.setModel(ConnectionContext.this);
            mappings.add(dmd);
            renumber();
        }

        public void delete(DataManagerDef dmd) {
            // Renumbering closes the gap; removing a mapping that is not in the list leaves the
            // list as it was.
            mappings.remove(dmd);
            renumber();
        }

        public void moveUp(DataManagerDef dmd) {
            move(dmd, -1);
        }

        public void moveDown(DataManagerDef dmd) {
            move(dmd, 1);
        }

        /**
         * step is -1 for up and 1 for down; a mapping not in the list, or already at that end, is
         * left where it is.
         */
        private void move(DataManagerDef dmd, int step) {
            int index = mappings.indexOf(dmd);
            if (index >= 0 && index + step >= 0 && index + step < mappings.size()) {
                DataManagerDef other = mappings.get(index + step);
                // Swaps order values with the neighbour and re-sorts, which relies on orders
                // matching positions. Moving the third of three up gives the second mapping order
                // 3 and this one order 2.
                other.orderProperty().set(dmd.getOrder());
                dmd.orderProperty().set(dmd.getOrder() + step);
                mappings.sort((a, b) -> Integer.compare(a.getOrder(), b.getOrder()));
            }
        }

        private void renumber() {
            for (int i = 0; i < mappings.size(); i++) {
                mappings.get(i).orderProperty().set(i + 1);
            }
        }
    }

    /** Shows unexpected errors to the user. */
    public static class ErrorHandler {

        public void report(Exception ex) {
            // Falls back to the exception's class name when the exception has no message.
            Dialogs.showError("Unexpected Error", ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage());
        }
    }
}
