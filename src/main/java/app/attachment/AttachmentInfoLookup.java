package app.attachment;

import logging.Logger.LogLevel;
import data.Entry;
import app.cache.FieldCache;
import schema.FieldDefinition;
import dbquery.ServerConnectionException;
import dbquery.ServiceNowServer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.soap.SOAPMessage;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * class that retrieves attachment records for batches of parent records
 *
 * it's looking for images and attachments against each parent record
 * records will be excluded or identified as required depending on configuration and criteria
 *
 * image records are queued when included in the callers field map, other attachments when
 * attachments are included
 *
 *
 */
public class AttachmentInfoLookup extends EntryScanner{

    /**
     * Field names read from each attachment record. See initFields for the order that fixes their
     * expression indexes.
     */
    private static final String tableSysIdColumn="table_sys_id",
        fileNameColumn="file_name",
        contentTypeColumn="content_type",
        tableNameColumn="table_name",
        sysIdColumn="sys_id";

    public static final int pageSize=1000;
    public static final int maxParentsPerBatch=50;

    final private ServiceNowServer server;
    final private String encodedQuery;
    final private List<String> fieldNames;

    /**
     * Insertion order sets the index of each compiled expression in fieldExpressions.
     */
    final private LinkedHashMap<String,FieldDefinition> fieldDefinitions;
    // xpath expressions for each attachment field, in field definition order
    final private XPathExpression[] fieldExpressions;
    final private XPathExpression recordsExpr;

    private Map<String,String> imageFieldMappings;
    private boolean includeAttachments=false;

    /**
     * all in one constructor
     *
     * @param server instance to examine
     * @param form name of target table on target server, user supplied id
     * @param imageFieldMappings field (as posted to target) to use
     * @param includeAttachments non-image attachments will be included if true
     * @param target needed to select source and target specific error messages
     *
     * @throws java.lang.Exception
     */
    public AttachmentInfoLookup(ServiceNowServer server,
        String form,
        Map<String,String> imageFieldMappings,
        boolean includeAttachments,
        boolean target
        ) throws Exception {
        // The chained constructor sets scan-everything defaults; they are overwritten here.
        this(server,form,target);
        this.imageFieldMappings=imageFieldMappings;
        this.includeAttachments=includeAttachments;
    }

    /**
     * constructor to scan for all images and attachments (no field conversion)
     *
     * @param server instance to examine
     * @param form name of target table on target server, user supplied id
     * @param target needed to select source and target specific error messages
     *
     * @throws java.lang.Exception
     */
    public AttachmentInfoLookup(ServiceNowServer server,String form,boolean target) throws Exception {
        super(server,form,target);
        this.server=server;
        XPathFactory xPathFactory=XPathFactory.newInstance();
        XPath xpath=xPathFactory.newXPath();
        // Must be filled by initFields before the expression array is sized and the record query
        // is built.
        fieldNames=new ArrayList<>(6);
        fieldDefinitions=new LinkedHashMap<>(6);
        initFields(server.getFieldCache());
        fieldExpressions=new XPathExpression[fieldDefinitions.size()];
        recordsExpr=xpath.compile("//getRecordsResult");

        int i=0;
        // compile all xpath expressions
        for(FieldDefinition fld:fieldDefinitions.values()){
            fieldExpressions[i++]=xpath.compile(String.format("%s/text()",fld.getName()));
        }
        this.encodedQuery=server.buildRecordQuery(form,fieldNames);
        this.imageFieldMappings=null;
        this.includeAttachments=true;

    }

    @Override
    public void setEntries(Collection<Entry> sourceEntries){
        List<String> parentIDList=new ArrayList<>(sourceEntries.size());
        for(Entry id:sourceEntries){
            parentIDList.add(id.getTargetSysId());
        }
        idIterator=parentIDList.iterator();
        position=0;
        total=parentIDList.size();
    }

    @Override
    protected int scanBatch() throws Exception{
        // The returned count is pending growth, so it includes placeholder items as well as found
        // attachments.
        int startSize=pending.size();
        if (idIterator==null){
            throw new Exception("Attachment Lookup not yet initialised");
        }
        if (!idIterator.hasNext()){
            return 0;
        }
        if (log.isDetailEnabled()){
            log.write(LogLevel.DETAIL,"Attachment Retrieve-Start");
        }
        StringBuilder qualBuilder=new StringBuilder(2_500);
        // count to ensure batch size does not exceed maximum
        int count=0;
        // Slots past the last parent stay null; addImageFieldEntries stops at the first null.
        String[] parentsProcessedInBatch=new String[maxParentsPerBatch];
        int totalResultsRetrieved=0;
        while (idIterator.hasNext() && count<maxParentsPerBatch) {
            if (count>0) {
                qualBuilder.append("^OR");
            }
            parentsProcessedInBatch[count]=idIterator.next();
            qualBuilder.append(tableSysIdColumn).append("=").append(parentsProcessedInBatch[count]);
            count++;
            position++;
        }
        try {
            // read every page of the batch's attachment records
            List<Node> records=new ArrayList<>();
            NodeList page;
            // Pages until one comes back short. Example: 2,350 records take pages of 1000, 1000
            // and 350. An exact multiple of 1000 costs one extra empty request.
            do {
                SOAPMessage msg=server.queryAttachmentRecords(
                    "sys_attachment",
                    qualBuilder.toString(),
                    encodedQuery,
                    totalResultsRetrieved,
                    pageSize,tableSysIdColumn,
                    null); //orderByField
                page=getRecordNodes(msg.getSOAPBody());
                for (int i=0;i<page.getLength();i++){
                    records.add(page.item(i));
                }
                // Running total doubles as the offset of the next page.
                totalResultsRetrieved+=page.getLength();
            } while (page.getLength()==pageSize);
            // The collected nodes are wrapped as one NodeList so all pages are processed together.
            // matched excludes placeholder items.
            matched+=buildAttachmentRecords(parentsProcessedInBatch,
                new NodeList() {
                    @Override public Node item(int index){ return records.get(index); }
                    @Override public int getLength(){ return records.size(); }
                },
                this.imageFieldMappings,
                this.includeAttachments);
            if (log.isDetailEnabled()){
                log.write(LogLevel.DETAIL,"%s Attachment Info Retrieve [%d attachments of estimated %d retrieved]",
                    target?"Target":"Source",matched,estimateTotal()
                );
            }
            return pending.size()-startSize;
        } catch (ServerConnectionException sce){
            throw sce;
        } catch (Exception ex){
            throw ex;
        }
    }

    /**
     * Expression indexes follow initFields order: 0 table_sys_id, 1 size_bytes, 2 content_type, 3
     * file_name, 4 sys_id, 5 table_name. Reordering initFields breaks these reads.
     */
    private int buildAttachmentRecords(
            String[] parentIDs,
            NodeList nList,
            Map<String,String> imageFieldMappings,
            boolean includeAttachments) throws Exception {
        int queueSize=pending.size();
        // keys (parent id plus field name) of queued images, used to add entries for mapped
        // image fields that have no data
        Set<String> imageKeys=new HashSet<>(nList.getLength());
        for (int i = 0; i < nList.getLength(); i++) {
            try{
                Node node=nList.item(i);
                String attachID=(String)fieldExpressions[4].evaluate(node, XPathConstants.STRING);
                String fileName=(String)fieldExpressions[3].evaluate(node, XPathConstants.STRING);
                String fileType=(String)fieldExpressions[2].evaluate(node, XPathConstants.STRING);
                String parentID=(String)fieldExpressions[0].evaluate(node, XPathConstants.STRING);
                Double size=(Double)fieldExpressions[1].evaluate(node, XPathConstants.NUMBER);
                // A record counts as an image if its table name has the given prefix, or its file
                // name has no dot and names a reference field on this form.
                boolean isImage=
                    ((String)fieldExpressions[5].evaluate(node, XPathConstants.STRING)).startsWith("ZZ_YY") ||
                    (!fileName.contains(".") && server.isReferenceField(formName, fileName));
                if (isImage){
                    // With mappings, only mapped image fields are queued, under the target field
                    // name. Without mappings, every image is queued under its own name.
                    if (imageFieldMappings!=null ) {
                        if (imageFieldMappings.containsKey(fileName)) {
                            imageKeys.add(parentID+fileName);
                            AttachmentItem am=new AttachmentItem(null,
                                parentID,
                                parentID,
                                attachID,
                                0,
                                imageFieldMappings.get(fileName),
                                fileType,
                                null,
                                size,
                                true
                            );
                            pending.add(am);
                        }
                    } else {
                        imageKeys.add(parentID+fileName);
                        AttachmentItem am=new AttachmentItem(null,
                            parentID,
                            parentID,
                            attachID,
                            0,
                            fileName,
                            fileType,
                            null,
                            size,
                            true
                        );
                        pending.add(am);
                    }
                } else if (includeAttachments) {
                    AttachmentItem am=new AttachmentItem(null,
                        parentID,
                        parentID,
                        attachID,
                        0,
                        fileName,
                        fileType,
                        null,
                        size,
                        false
                    );
                    pending.add(am);
                }
            } catch(XPathExpressionException ex){
                log.error(ex);
            }
        }
        // Counted before placeholders are added, so the returned figure covers found attachments
        // only.
        int addedCount=pending.size()-queueSize;
        if (imageFieldMappings != null && imageFieldMappings.size()>0 ) {
            addImageFieldEntries(imageKeys,parentIDs,imageFieldMappings);
        }
        return addedCount;
    }

    /**
     * additional items for all mapped image fields not included in the server results
     * otherwise queue will contain no entries for targets with no data
     *
     * @param sourceImageKeys keys (parent id plus field name) of images already queued
     * @param parentIDs list of parent sysIds included in this scan
     * @param imageFieldMappings field names from source and target instance that must be added
     * for each parent missing an attachment
     *
     **/
    public void addImageFieldEntries(Set<String> sourceImageKeys,String[] parentIDs,Map<String,String> imageFieldMappings){
        for(String parentID:parentIDs){
            // Null marks the end of the used part of the fixed-size parent array.
            if (parentID==null){
                break;
            }
            for(Map.Entry<String,String> entry:imageFieldMappings.entrySet()){
                if (!sourceImageKeys.contains(parentID+entry.getKey())){
                    pending.add(AttachmentItem.createPlaceholder(formName,parentID,0,entry.getValue()));
                }
            }
        }
    }

    /**
     * builds a query selecting the attachment records of the given table
     *
     **/
    public static String tableNameQuery(String form){
        // Example: form "abc" gives "table_name=abc".
        return String.format("%s=%s",tableNameColumn,form);
    }

    private void initFields(FieldCache cache) throws Exception {
        fieldDefinitions.put(tableSysIdColumn,cache.getField("sys_attachment",tableSysIdColumn));
        fieldDefinitions.put("size_bytes",cache.getField("sys_attachment","size_bytes"));
        fieldDefinitions.put(contentTypeColumn,cache.getField("sys_attachment",contentTypeColumn));
        fieldDefinitions.put(fileNameColumn,cache.getField("sys_attachment",fileNameColumn));
        fieldDefinitions.put(sysIdColumn,cache.getField("sys_attachment",sysIdColumn));
        fieldDefinitions.put(tableNameColumn,cache.getField("sys_attachment",tableNameColumn));
        fieldNames.addAll(fieldDefinitions.keySet());
    }

    private NodeList getRecordNodes(Node body) throws Exception{
        try{
            return (NodeList) recordsExpr.evaluate(body,XPathConstants.NODESET);
        } catch (XPathExpressionException ex){
            log.error("Failed to retreve response list",ex);
            throw ex;
        }
    }

}
