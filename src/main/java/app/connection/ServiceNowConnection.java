/*
 * Holds a ServiceNow instance URL on top of the shared connection parameters, and serialises it as
 * a URL child of the element the base class builds. fromXml reads and logs the URL, then calls
 * super.fromXml, then afterLoad, in that order. equals and hashCode depend only on the URL, so
 * connections that differ in name or credentials but share a URL compare equal.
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
 * Contains the information needed to connect to a ServiceNow instance.
 */

public class ServiceNowConnection extends ConnectParameters implements XmlConfigurable {
    
    private String url;
    
    /**
     * TEST-role constructor that takes the URL and credentials directly.
     */
    public ServiceNowConnection(ConnectionContext context, String url, String username, String password) {
        super(context, ConnectionRole.TEST, username, password);
        this.url = url;
        type = ServerType.SNOW;
    }


    /**
     * The URL starts as null until fromXml or setUrl supplies it.
     */
    public ServiceNowConnection(ConnectionContext context, ConnectionRole role, boolean loadAuthentication) {
        super(context, role, loadAuthentication);
        this.url = null;
        type = ServerType.SNOW;
    }


    @Override
    public String getLabel() {
        // The label is the URL, so it is null on an unloaded instance.
        return this.url;
    }


    /*
        equals
        compares two ServiceNowConnection objects to determine if they are the same.  Two Snow connections
        are equal if their URLs are equal.

        @param obj - the object to compare this instance to
    */

    @Override
    public boolean equals(Object obj) {
        if(obj == null) {
            return false;
        }

        if(!(obj instanceof ServiceNowConnection)) {
            return false;
        }

        ServiceNowConnection snowObj = (ServiceNowConnection) obj;
        // URLs must both be null or be equal strings; nothing else decides equality.
        if((snowObj.url == null && this.url != null) || (this.url == null && snowObj.url != null) ||
            (this.url != null && snowObj.url != null && !this.url.equals(snowObj.url))) {
            return false;
        }

        return true;
    }


    public String getUrl() { return this.url; }


    public void setUrl(String value) {
        // setChanged fires only when the value differs, with null handled on either side. The
        // assignment below runs either way, and this setter does no logging.
        if(this.url == null ? value != null : !this.url.equals(value)) {
            setChanged();
        }

        this.url = value;
    }


    @Override
    public Element toXml(Document doc, Element parent) {
        Element connection = super.toXml(doc, parent);
        // Tags the base-built element with its server type.
        connection.setAttribute("ServerType", "Service Now");

        // The URL element is written only when a URL is set.
        if(this.url != null) {
            Element u = doc.createElement("URL");
            u.appendChild(doc.createTextNode(this.url));
            connection.appendChild(u);
        }

        return connection;
    }


    /*
        fromXml
        Populates the Snow connection based on XML. 

        @param doc the XML document that describes the Snow connection.
        @param root the root XML element from which to read the Snow connection
    */

    @Override
    public void fromXml(Document doc, Element root) {
        NodeList nl = root.getChildNodes();

        for(int i=0; i<nl.getLength(); i++) {
            
            String textContent = nl.item(i).getTextContent();
            
            // Element names match regardless of case. An empty URL element stores null, not an
            // empty string.
            if(nl.item(i).getNodeName().equalsIgnoreCase("URL")) {
                if(!textContent.isEmpty()) {
                    setUrl(textContent);
                }
                else {
                    setUrl(null);
                }

                // Logged after the setter runs, so the value shown is the one just stored.
                context.getLogger().log(Logger.LogLevel.DETAIL, "URL=%s", this.url);
            }
        }

        // Base-class fields load after the URL, and afterLoad runs last.
        super.fromXml(doc, root);
        afterLoad();
    }



    @Override
    public boolean validate(List<ErrorDetail> errorList, String source) {
        // Records the list's size so that only warnings added by this call make the result false.
        int ec = errorList.size();

        if(this.url == null || this.url.isEmpty()) {
            errorList.add(new ErrorDetail(String.format("%s: %s", source, "SNow Connection URL is empty"),
                Logger.LogLevel.WARNING));
        }
        if(getUserName() == null || getUserName().isEmpty()) {
            errorList.add(new ErrorDetail(String.format("%s: %s", source, "SNow Connection User Name is empty"),
                Logger.LogLevel.WARNING));
        }

        if(errorList.size() > ec) {
            return false;
        }

        return true;
    }


    public ServiceNowConnection copy() {
        // The copy skips loading authentication and takes only the type and URL from this
        // instance.
        ServiceNowConnection copy = new ServiceNowConnection(context, this.role, false);
        copy.type = this.type;
        copy.url = this.url;

        return copy;
    }


    @Override
    public int hashCode() {
        int hash = 5;
        // For a null URL, Objects.hashCode gives 0 and the result is 31*5 + 0 = 155.
        hash = 31 * hash + Objects.hashCode(this.url);
        return hash;
    }


    @Override
    public String describe() {
        return String.format("%s [%s]", getName(), getUrl());
    }


}
