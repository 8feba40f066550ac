/*
 * Fetches one record over SOAP by matching the sys_id field, and reads each requested field from
 * the response with an XPath expression compiled per field. The record query string and the
 * expressions are built once at construction; lookup only adds the id qualifier and parses the
 * reply.
 */
package lookup;

import dbquery.ServerConnectionException;
import dbquery.ServiceNowServer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.xml.soap.SOAPMessage;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import schema.FieldDefinition;
import data.Entry;
import data.EntryValue;
import exception.NoMatchException;

/**
 * SOAP based lookup by sys_id
 */
public class SoapLookup extends Lookup
{
    private final String recordQuery;
    private final ServiceNowServer server;
    private final int[] types;
    private final List<String> columns;
    private Node[] cachedNodes = null;
    /**
     * One compiled expression per field, in the same order as columns and types.
     */
    private final XPathExpression[] expressions;
    
    protected SoapLookup(ServiceNowServer server, String form, LinkedHashMap<String, FieldDefinition> retrieveFields) throws Exception
    {
        super(server, form, retrieveFields);
        XPathFactory xPathfactory = XPathFactory.newInstance();
        XPath xpath = xPathfactory.newXPath();
        
        this.server = server;
        types = new int[retrieveFields.size()];
        columns = new ArrayList<>(retrieveFields.size());
        expressions = new XPathExpression[retrieveFields.size()];
        
        int i = 0;
        for (FieldDefinition fld : retrieveFields.values())
        {
            types[i] = fld.getDataType();
            columns.add(fld.getName());

            // extracts the field's text from the first returned record
            expressions[i++] = xpath.compile(String.format("//getRecordsResult[1]/%s/text()", fld.getName()));
        }
        
        // The record query names the fields to return and is reused for every lookup.
        recordQuery = this.server.buildRecordQuery(form, columns);
    }
    
    private String buildQualifier(String id)
    {
        String idField = "sys_id";
        // The id is inserted as given, as in sys_id=<id>.
        String qual = String.format("%s=%s", idField, id);
        return qual;
    }

    @Override
    public Entry lookup(String id) throws Exception, NoMatchException
    {
        String[] quals = {buildQualifier(id)};
        try
        {
            SOAPMessage response = server.queryRecords(table, quals, recordQuery, 2);
            
            EntryValue[] values = new EntryValue[columns.size()];
            
            NodeList responseSet = response.getSOAPBody().getElementsByTagName("getRecordsResult");
            // Values are read only when the reply holds at least one record element; otherwise the
            // id has no match.
            if (responseSet.getLength() > 0)
            {
                for (int i = 0; i < columns.size(); i++)
                    values[i] = new EntryValue(expressions[i].evaluate(response.getSOAPBody(), XPathConstants.STRING), types[i]);
                
                return new Entry(columns, values);
            }
            
            throw new NoMatchException();
        }
        catch (ServerConnectionException ex)
        { throw ex; }
    }

}
