/*
 * Moves attachment items from the pending queue to the ready or failed queue, fetching their file
 * data from the server. Each processBatch call peeks at up to 50 pending items, drops skipped
 * ones, fails oversized ones, downloads a large item directly and ends the batch there, and
 * otherwise collects small items until the byte budget is reached. The collected items are fetched
 * in one web service request, and the response nodes are matched back to items by attachment id
 * through a map. Any item the response leaves out is failed. On a server connection failure the
 * polled items are passed to requeueInProgress and the exception is rethrown.
 */
package app.attachment;

import logging.Logger.LogLevel;
import dbquery.ScriptedWebServices;
import dbquery.ServerConnectionException;
import dbquery.ServiceNowServer;

import java.util.HashMap;
import java.util.Map;

import javax.xml.soap.SOAPMessage;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * class that takes queued images and attachments in blocks of up to {@value AttachmentDataFetcher#maxBatchCount}
 * items and retrieves the file data for each, so that a batch can be downloaded without sending individual
 * server calls.
 * <p>
 * Items with very large attachments will be downloaded directly.
 *
 */
public class AttachmentDataFetcher extends QueueWorker {
    
    public static final String attachmentDocTable="sys_attachment_doc";

    private static final String dataColumn="data";
    private static final String errorColumn="error";
    /**
     * Cap on the summed file sizes of the items sent in one combined request; an item that would
     * push the total past it stays pending for the next call.
     */
    private static final int maxBatchBytes=10_000_000;
    /**
     * Items larger than this, so 3,000,000 bytes or more, are fetched one at a time rather than
     * through the combined request.
     */
    private static final int directThresholdBytes=2_999_999;

    private static final String attachmentTable="sys_attachment";
    private static final String sysIdColumn="sys_id";

    private static final String attachmentXPath=
        "//attachment";

    public static final int initialMapCapacity=250;
    public static final int maxBatchCount=50;

    private final ServiceNowServer server;
    /**
     * Indexed by the column each expression reads from a response attachment node: 0 the
     * attachment id, 1 the encoded data, 2 the error text.
     */
    private final XPathExpression[] fieldExpressions;
    private final XPathExpression attachmentExpr;
    private final XPath xPath;
    private final long maxAttachBytes;

    /**
     * @param server instance to retrieve file data from
     * @param maxAttachSizeMB maximum allowable file size
     *
     * @throws java.lang.Exception
     */
    public AttachmentDataFetcher(ServiceNowServer server,int maxAttachSizeMB) throws Exception {
        super(server);
        this.server=server;
        XPathFactory xPathFactory=XPathFactory.newInstance();
        xPath=xPathFactory.newXPath();
        attachmentExpr=xPath.compile(attachmentXPath);
        
        fieldExpressions=new XPathExpression[4];
        fieldExpressions[0]=xPath.compile(String.format("%s/text()",attachmentTable));
        fieldExpressions[1]=xPath.compile(String.format("%s/text()",dataColumn));
        fieldExpressions[2]=xPath.compile(String.format("%s/text()",errorColumn));
        // Long multiplication keeps large limits from overflowing int; for example 5 MB gives
        // 5,242,880 bytes.
        maxAttachBytes=maxAttachSizeMB * 1_048_576L;
        
    }
    
    @Override
    public int processBatch() throws Exception {
        int processedCount=0;
        // All three queues come from the superclass and must be set before the first call, else
        // the exception at the end is thrown.
        if (pending != null && ready != null && failed != null ){
            final Map<String,AttachmentItem> inProgressMap=new HashMap<>(initialMapCapacity);
            final StringBuilder qualBuilder=new StringBuilder(2_500);
            int batchFileSize=0;

            for(int i=0;i<maxBatchCount;i++){
                // Peek first so an item leaves pending only once it is handled; an item that stops
                // the batch stays queued.
                AttachmentItem item=pending.peek();
                if (item == null){
                    // source exhausted
                    break;
                } else if (item.skip){
                    pending.poll();
                    continue;
                } else if (item.fileSize > maxAttachBytes) {
                    item.markError("Attachment too large for migration");
                    failed.add(item);
                    pending.poll();
                    continue;
                } else if (item.fileSize > directThresholdBytes){
                    try {
                        item.setData(server.getAttachmentData(item.sourceAttachmentId,(int)item.fileSize));
                        pending.poll();
                        ready.add(item);
                    } catch (ServerConnectionException sce) {
                        // The direct item has not been polled, so it remains pending, while items
                        // already polled into this batch are passed to requeueInProgress before
                        // the connection error propagates.
                        requeueInProgress(inProgressMap);
                        throw sce;                            
                    } catch (Exception ex) {
                        pending.poll();
                        failed.add(item);
                        item.markError(ex.getMessage());
                    }
                    // A direct download ends the batch, but items gathered before it are still
                    // requested below.
                    break;
                } else if (item.fileSize+batchFileSize > maxBatchBytes){
                    // batch limit reached
                    break;
                } else {
                    // Reached only when the item fits: with 8,000,000 bytes already gathered, a
                    // 2,500,000 byte item would total 10,500,000, exceed maxBatchBytes and stop
                    // the loop instead.
                    pending.poll();
                    batchFileSize+=item.fileSize;
                    inProgressMap.put(item.sourceAttachmentId, item);
                    if (qualBuilder.length()>0){
                        qualBuilder.append("^OR");
                    }
                    // Builds an OR-joined encoded query such as sys_id=A^ORsys_id=B for the single
                    // request.
                    qualBuilder.append(sysIdColumn).append("=").append(item.sourceAttachmentId);
                }
            }

            // retrieve data 
            if (log.isDetailEnabled()){
                log.write(LogLevel.DETAIL,"Attachment Data Retrieve-Start");
            }
            if (qualBuilder.length() > 0) {
                try {
                    SOAPMessage msg=server.sendRequest(
                        ScriptedWebServices.buildWsName("","ITSMB:GetAttachment","3.5"),
                        qualBuilder.toString());
                    NodeList nodes=getAttachmentNodes(msg.getSOAPBody());
                    for(int i=0;i<nodes.getLength();i++) {
                        Node node=nodes.item(i);
                        String attachID=(String) fieldExpressions[0].evaluate(node,XPathConstants.STRING);
                        String data=(String) fieldExpressions[1].evaluate(node,XPathConstants.STRING);
                        String error=(String) fieldExpressions[2].evaluate(node,XPathConstants.STRING);
                        // Response nodes whose id is not in the map are ignored but still counted
                        // in processedCount; matched items are removed so only unanswered ones
                        // remain.
                        AttachmentItem item=inProgressMap.get(attachID);
                        if (item!=null){
                            if (error==null || error.isEmpty()){
                                item.setEncodedData(data);
                                ready.add(inProgressMap.remove(item.sourceAttachmentId));
                            } else {
                                item.markError(error);
                                failed.add(inProgressMap.remove(item.sourceAttachmentId));
                            }
                        }
                        processedCount++;
                    }
                } catch (ServerConnectionException sce){
                    requeueInProgress(inProgressMap);
                    throw sce;
                }
                // Whatever is still in the map got no node in the response and is failed, so no
                // polled item is left outside a queue.
                if (inProgressMap.size() > 0){
                    log.warn(String.format("Data not found for %d Attachment(s)",inProgressMap.size()));
                    for(AttachmentItem item:inProgressMap.values()){
                        item.markError("No data found for this attachment");
                        failed.add(item);
                    }
                    inProgressMap.clear();
                }
            }
        } else {
            throw new Exception("Attachment Data Builder Queues not initialised");
        }
        // Counts response nodes only; direct downloads, skips and size failures are not included.
        return processedCount;        
    }

    private NodeList getAttachmentNodes(Node body) throws Exception{
        try{
            // Selects every attachment element anywhere in the SOAP body; an evaluation error is
            // logged and rethrown.
            return (NodeList) attachmentExpr.evaluate(body,XPathConstants.NODESET);
        } catch (XPathExpressionException ex){
            log.error("Failed to retreve response list",ex);
            throw ex;
        }
    }
}
