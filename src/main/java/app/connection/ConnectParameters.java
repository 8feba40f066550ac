/*
 * Holds what every connection kind shares: its project, its role, its server type and its
 * credentials. It writes these into a Connection element of the project XML and reads them back.
 * Subclasses supply the label, the validation and the description. The credentials go into the XML
 * only when saving them was chosen, and they are read back only when the object was built to load
 * them.
 */
package app.connection;

import java.util.List;
import java.util.Objects;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import common.ErrorDetail;

/**
 * What the four kinds of connection share: the project they belong to, their role, the server type
 * and the credentials, saved with the project when the user asks for it.
 */
public abstract class ConnectParameters {

    /**
     * Gives which side of a migration a connection serves; ConnectionContext has only a source and
     * a target slot, so a TEST connection lands in the target slot.
     */
    public enum ConnectionRole {
        SOURCE,
        TARGET,
        TEST
    }

    public enum ServerType {
        REMEDY,
        SNOW,
        ORACLE,
        SQL_SERVER
    }

    protected ConnectionContext context;
    protected ConnectionRole role;
    protected ServerType type;
    /**
     * Fixed at construction; when false, fromXml reads only the SaveAuthentication flag and leaves
     * the credentials as they are. The constructor that takes credentials always sets it true.
     */
    private final boolean loadAuthentication;
    private String userName;
    private String password;
    private boolean saveAuthentication = false;

    protected ConnectParameters(ConnectionContext context, ConnectionRole role, boolean loadAuthentication) {
        this.context = context;
        this.role = role;
        this.loadAuthentication = loadAuthentication;
    }

    protected ConnectParameters(ConnectionContext context, ConnectionRole role, String userName, String password) {
        this(context, role, true);
        this.userName = userName;
        this.password = password;
    }

    public abstract String getLabel();

    public abstract boolean validate(List<ErrorDetail> errorList, String source);

    public abstract String describe();

    public ConnectionContext getContext() {
        return context;
    }

    public ServerType getType() {
        return type;
    }

    /** The connection's name in messages: its role. */
    public String getName() {
        // TEST gives "Connection", SOURCE gives "Source", and TARGET gives "Target".
        return role == ConnectionRole.TEST ? "Connection" : role == ConnectionRole.SOURCE ? "Source" : "Target";
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public boolean isSaveAuthentication() {
        return saveAuthentication;
    }

    public void setCredentials(String userName, String password, boolean saveAuthentication) {
        // Compares null-safely and calls setChanged only when the user name, the password or the
        // save flag differs, so setting the same values again raises no change.
        if (!Objects.equals(this.userName, userName) || !Objects.equals(this.password, password)
                || this.saveAuthentication != saveAuthentication) {
            setChanged();
        }
        this.userName = userName;
        this.password = password;
        this.saveAuthentication = saveAuthentication;
    }

    /** Called when a setting changes. */
    protected void setChanged() {
    }

    public Element toXml(Document doc, Element parent) {
        Element connection = doc.createElement("Connection");
        connection.setAttribute("Role", role.name());
        connection.setAttribute("SaveAuthentication", Boolean.toString(saveAuthentication));
        // Credentials are written only when they are to be saved, and appendText skips a null one,
        // so an unset user name leaves no UserName element.
        if (saveAuthentication) {
            appendText(doc, connection, "UserName", userName);
            appendText(doc, connection, "Password", password);
        }
        parent.appendChild(connection);
        return connection;
    }

    private static void appendText(Document doc, Element parent, String name, String text) {
        if (text != null) {
            Element e = doc.createElement(name);
            e.appendChild(doc.createTextNode(text));
            parent.appendChild(e);
        }
    }

    public void fromXml(Document doc, Element root) {
        // A missing attribute reads as an empty string, which parses as false.
        saveAuthentication = Boolean.parseBoolean(root.getAttribute("SaveAuthentication"));
        if (!loadAuthentication) {
            return;
        }
        NodeList nl = root.getChildNodes();
        // The last UserName and Password children win; a credential with no element keeps its
        // current value.
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeName().equals("UserName")) {
                userName = nl.item(i).getTextContent();
            } else if (nl.item(i).getNodeName().equals("Password")) {
                password = nl.item(i).getTextContent();
            }
        }
    }

    public void afterLoad() {
    }

    public boolean isReady() {
        // Only the user name is checked; the password is not looked at.
        return userName != null && !userName.isEmpty();
    }
}
