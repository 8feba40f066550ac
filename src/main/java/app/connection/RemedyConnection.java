/*
 * Holds a Remedy server name and port on top of the shared connection parameters, and moves them
 * to and from an XML element. Setters change a field only when the new value differs; they then
 * call setChanged and log the value if the context has a logger. fromXml reads its own child
 * elements first, then hands the element to super.fromXml, and calls afterLoad last. toXml extends
 * the element the base class builds. equals and hashCode use the same two fields, server name and
 * port, so the two stay consistent.
 */
package app.connection;

import java.util.List;
import java.util.Objects;

import common.ErrorDetail;
import logging.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Contains the information needed to connect to a Remedy server.
 */
public class RemedyConnection extends ConnectParameters implements XmlConfigurable {

    private String serverName;
    private int port;


    /**
     * Builds a TEST-role connection from raw strings. Any failure to parse the port text,
     * including a null string, is swallowed and leaves the port at 0.
     */
    public RemedyConnection(ConnectionContext context, String serverName, String username, String password, 
                                String pt) {
        super(context, ConnectionRole.TEST, username, password);

        port = 0;
        this.serverName = serverName;

        try { port = Integer.parseInt(pt); } catch(Exception e) { }
        type = ServerType.REMEDY;
    }


    /**
     * Role-driven constructor: server name and port start as null and 0 until fromXml or the
     * setters fill them. loadAuthentication is passed straight to the base class.
     */
    public RemedyConnection(ConnectionContext context, ConnectionRole role, boolean loadAuthentication) {
        super(context, role, loadAuthentication);

        serverName = null;
        port = 0;
        type = ServerType.REMEDY;
    }


    @Override
    public String getLabel() {
        // The label is the server name, so it is null for an instance nothing has loaded yet.
        return this.serverName;
    }

    /*
        equals
        compares two RemedyConnection objects to determine if they are the same.  Two Remedy connections
        are equal if their server names and ports are equal.

        @param obj - the object to compare this instance to
    */

    @Override
    public boolean equals(Object obj) {
        if(obj == null) {
            return false;
        }

        if(!(obj instanceof RemedyConnection)) {
            return false;
        }

        // Server names must both be null or be equal strings. Role, user name and password are not
        // compared, so two entries for the same server and port are equal.
        RemedyConnection remObj = (RemedyConnection) obj;
        if((remObj.serverName == null && this.serverName != null) || (this.serverName == null && remObj.serverName != null) ||
            (this.serverName != null && remObj.serverName != null && !this.serverName.equals(remObj.serverName))) {
            return false;
        }

        if(remObj.port != this.port) {
            return false;
        }

        return true;
    }


    public String getServerName() { return this.serverName; }
    public int getPort() { return this.port; }
    
    public void setServerName(String value) {
        // Change check that tolerates null: setting null over null, or an equal string, does
        // nothing, so setChanged fires only on a real change.
        if(this.serverName == null ? value != null : !this.serverName.equals(value)) {
            setChanged();
            this.serverName = value;

            // Logging is optional; a null context or logger simply skips it.
            if(context != null && context.getLogger() != null) {
                context.getLogger().log(Logger.LogLevel.DETAIL, "Server Name=%s", this.serverName);
            }
        }
    }

    public void setPort(int value) {
        if(value != this.port) {
            setChanged();
            this.port = value;

            if(context != null && context.getLogger() != null) {
                context.getLogger().log(Logger.LogLevel.DETAIL, "Port=%d", this.port);
            }
        }
    }


    @Override
    public Element toXml(Document doc, Element parent) {
        Element connection = super.toXml(doc, parent);
        // The ServerType attribute is added to the element that super.toXml has already built.
        connection.setAttribute("ServerType", "Remedy");

        if(this.serverName != null) {
            Element svrName = doc.createElement("ServerName");
            svrName.appendChild(doc.createTextNode(this.serverName));
            connection.appendChild(svrName);
        }

        // A port of 0 means unset and is left out, so reading this XML back leaves the instance's
        // port untouched.
        if(this.port != 0) {
            Element pt = doc.createElement("Port");
            pt.appendChild(doc.createTextNode(Integer.toString(this.port)));
            connection.appendChild(pt);
        }

        return connection;
    }


    /*
        fromXml
        Populates the Remedy connection based on XML. 

        @param doc the XML document that describes the Remedy connection.
        @param root the root XML element from which to read the Remedy connection
    */

    @Override
    public void fromXml(Document doc, Element root) {
        NodeList nl = root.getChildNodes();

        // Child nodes are matched by name regardless of case, and nodes with other names are
        // ignored. A missing element leaves its field as it was.
        for(int i=0; i<nl.getLength(); i++) {
            
            String textContent = nl.item(i).getTextContent();

            if(nl.item(i).getNodeName().equalsIgnoreCase("ServerName")) {
                // An empty ServerName element clears the name to null rather than storing an empty
                // string.
                if(!textContent.isEmpty()) {
                    setServerName(textContent);
                }
                else {
                    setServerName(null);
                }
            }
            else if(nl.item(i).getNodeName().equalsIgnoreCase("Port")) {
                if(textContent.isEmpty()) {
                    setPort(0);
                }
                else {
                    // Non-numeric Port text throws NumberFormatException out of this method, so
                    // super.fromXml and afterLoad are not reached.
                    setPort(Integer.parseInt(textContent));
                }
            }
        }

        // Base-class fields load only after the Remedy elements, and afterLoad runs last, once
        // every field is in place.
        super.fromXml(doc, root);
        afterLoad();
    }


    @Override
    public boolean validate(List<ErrorDetail> errorList, String source) {
        // The list may already hold entries from other sources, so its size is recorded first and
        // the result reflects only the warnings this call adds.
        int ec = errorList.size();

        // Both checks always run, so an empty server name and an empty user name yield two
        // warnings. The port is not checked.
        if(this.serverName == null || this.serverName.isEmpty()) {
            errorList.add(new ErrorDetail(String.format("%s: %s", source, "Remedy Connection Server Name is empty"),
                Logger.LogLevel.WARNING));
        }
        if(getUserName() == null || getUserName().isEmpty()) {
            errorList.add(new ErrorDetail(String.format("%s: %s", source, "Remedy Connection User Name is empty"),
                Logger.LogLevel.WARNING));
        }

        if(errorList.size() > ec) {
            return false;
        }

        return true;
    }


    public RemedyConnection copy() {
        // The copy is built without loading authentication and then given this type, server name
        // and port. Nothing else is copied here.
        RemedyConnection copy = new RemedyConnection(context, this.role, false);
        copy.type = this.type;
        copy.serverName = this.serverName;
        copy.port = this.port;

        return copy;
    }


    @Override
    public int hashCode() {
        // Hashes the same fields equals compares. For a null server name and port 0: 71*3 + 0 =
        // 213, then 71*213 + 0 = 15123.
        int hash = 3;
        hash = 71 * hash + Objects.hashCode(this.serverName);
        hash = 71 * hash + this.port;
        return hash;
    }

    @Override
    public String describe() {
        // For example, a connection named Prod on server ar01 gives "Prod [ar01]".
        return String.format("%s [%s]", getName(), getServerName());
    }


}
