package app.attachment;

import logging.Logger;
import logging.Logger.LogLevel;
import data.Entry;
import dbquery.ServerConnectionException;
import dbquery.ServiceNowServer;

import java.util.List;

import javax.xml.soap.SOAPMessage;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

/**
 * class for sending all required migration parameters and running the remote web service to migrate
 * attachment data
 *
 * users can set parameters and initialise this class then call a single method to process a batch of
 * source items, retrieving counts, status and errors. The caller is then responsible for processing
 * and audit of each item.
 *
 */
public class AttachmentMigrator {

    public enum MigrationStatus{
        PENDING,COMPLETE,TIMEOUT,ERROR
    }

    /**
     * Paths match anywhere in the response body. A missing element evaluates to an empty string.
     */
    private static final String logEntriesPath="//log_entries/text()";
    private static final String statusPath="//status/text()";
    private static final String errorMsgPath="//error_msg/text()";
    private static final String createCountPath="//create_count/text()";
    private static final String updateCountPath="//update_count/text()";
    private static final String skipCountPath="//skip_count/text()";
    private static final String processedListPath="//processed_target_list/text()";
    private static final String oversizeWarningsPath="//oversize_attachment_warnings/text()";
    private static final String oversizeFilesPath="//oversize_attachment_files/text()";

    /**
     * Most entries sent to the web service in one call.
     */
    public static final int batchSize=20;

    private final ServiceNowServer targetServer;

    private final String sourceTableName;
    private final String targetTableName;
    private final boolean migrateAttachments;
    private final String sourceImageFields, targetImageFields;

    private final XPathExpression statusExpr;
    private final XPathExpression logEntriesExpr;
    private final XPathExpression errorMsgExpr;
    private final XPathExpression createCountExpr;
    private final XPathExpression updateCountExpr;
    private final XPathExpression skipCountExpr;
    private final XPathExpression processedListExpr;
    private final XPathExpression oversizeWarningsExpr;
    private final XPathExpression oversizeFilesExpr;

    private final XPath xPath;

    protected List<Entry> pendingEntries;
    private int cursor=0;
    protected final Logger log;

    // scripted web service id
    private String webServiceName=null;

    private int createCount=0;
    private int updateCount=0;
    private int skipCount=0;
    private final long maxAttachBytes;
    private String errorMessage="";
    String sourceInstanceName="";
    String sourceUserName="";

    private MigrationStatus status=MigrationStatus.PENDING;

    /**
     * constructor
     *
     * @param sourceServer source instance
     * @param targetServer target instance, used to initialise all web service calls
     * @param sourceTableName table to migrate data from, as on source instance
     * @param targetTableName table to migrate data to, as on target instance
     * @param migrateAttachments true if non-image attachements are also to be transfered
     * @param sourceImageFieldList list of image field names as on source instance
     * @param targetImageFieldList list of image field names as on target instance
     * @param maxAttachSizeMB maximum allowable file size
     *
     * @throws java.lang.Exception
     */
    public AttachmentMigrator(ServiceNowServer sourceServer,
        ServiceNowServer targetServer,
        String sourceTableName,
        String targetTableName,
        boolean migrateAttachments,
        String sourceImageFieldList,
        String targetImageFieldList,
        int maxAttachSizeMB) throws Exception {

        this.targetServer=targetServer;
        // Source instance details are sent only when the servers differ; otherwise empty strings
        // go out.
        if (!ServiceNowServer.isSameServer(sourceServer,targetServer)){
            this.sourceInstanceName=sourceServer.getServerUrlValue();
            this.sourceUserName=sourceServer.getUserName();
        }
        this.sourceTableName=sourceTableName;
        this.targetTableName=targetTableName;
        this.migrateAttachments=migrateAttachments;

        this.sourceImageFields=sourceImageFieldList;
        this.targetImageFields=targetImageFieldList;

        XPathFactory xPathFactory=XPathFactory.newInstance();
        this.xPath=xPathFactory.newXPath();
        this.statusExpr=xPath.compile(statusPath);
        this.logEntriesExpr=xPath.compile(logEntriesPath);
        this.errorMsgExpr=xPath.compile(errorMsgPath);
        this.createCountExpr=xPath.compile(createCountPath);
        this.updateCountExpr=xPath.compile(updateCountPath);
        this.skipCountExpr=xPath.compile(skipCountPath);
        this.processedListExpr=xPath.compile(processedListPath);
        this.oversizeWarningsExpr=xPath.compile(oversizeWarningsPath);
        this.oversizeFilesExpr=xPath.compile(oversizeFilesPath);


        this.log=targetServer.getLogger();
        // The long literal keeps the product in long, e.g. 20 MB gives 20,971,520 bytes.
        maxAttachBytes = maxAttachSizeMB * 1_048_576L;
    }

    /**
     * initialise processing of a new set of entries
     *
     * @param scriptedWebServiceName id of the webservice to call, defined on the target server
     * @param targetEntries entries from the caller to be used as inputs and referred to later
     *
     *
     **/
    public void initBatch(String scriptedWebServiceName,List<Entry> targetEntries){
        // Counts and status are not reset here; migrateBatch clears them on each call.
        pendingEntries=targetEntries;
        webServiceName=scriptedWebServiceName;
        cursor=0;
    }

    /**
     * process up to {@value AttachmentMigrator#batchSize} entries starting at the current index (cursor)
     * <p>
     * the cursor keeps track of progress and resumption. It is advanced by the entries the server reports
     * as processed within each batch, and from batch to batch. It should be checked by the caller to prevent
     * any items duplicate processing.
     *
     * @return cursor, the index of the next entry to be processed
     *
     **/
    public int migrateBatch() throws Exception{
        if (pendingEntries==null){
            throw new Exception("Atachment Migrator Input List not initialised");
        }
        // clear counts
        createCount=0;
        updateCount=0;
        skipCount=0;
        status=MigrationStatus.PENDING;
        errorMessage="";

        final StringBuilder sourceIDSet=new StringBuilder(55);
        final StringBuilder targetIDSet=new StringBuilder(55);
        // Remaining entries capped at 20. When the cursor is at the end this is 0 and the call is
        // still made with empty id lists.
        int currentBatchSize=Integer.min(batchSize,pendingEntries.size()-cursor);
        for(int i=cursor;i<cursor+currentBatchSize;i++){
            Entry entry=pendingEntries.get(i);
            // Only entries with attachments are sent. The source and target id lists stay in the
            // same order, position for position.
            if (entry.hasAttachments()){
                if (sourceIDSet.length()>0){
                    sourceIDSet.append(",");
                }
                sourceIDSet.append(entry.getSourceSysId());
                if (targetIDSet.length()>0){
                    targetIDSet.append(",");
                }
                targetIDSet.append(entry.getTargetSysId());
            }
        }

        // always process the call even if there are no images or attachments

        // call web service and read updates to pending entries and any messages returned by the server
        if (log.isDetailEnabled()){
            log.write(LogLevel.DETAIL,"migrating attachment data batch");
        }
        try {
            SOAPMessage msg=targetServer.migrateAttachmentData(webServiceName,
                sourceTableName,
                sourceIDSet.toString(),
                targetTableName,
                targetIDSet.toString(),
                migrateAttachments,
                sourceImageFields,
                targetImageFields,
                sourceInstanceName,
                sourceUserName,
                maxAttachBytes
            );
            try{
                // An empty or non-numeric count leaves the zero set above.
                createCount=Integer.parseInt(
                    (String)createCountExpr.evaluate(msg.getSOAPBody(),XPathConstants.STRING));
            } catch (NumberFormatException ex) {
            }
            try{
                updateCount=Integer.parseInt(
                    (String)updateCountExpr.evaluate(msg.getSOAPBody(),XPathConstants.STRING));
            } catch (NumberFormatException ex) {
            }
            try{
                skipCount=Integer.parseInt(
                    (String)skipCountExpr.evaluate(msg.getSOAPBody(),XPathConstants.STRING));
            } catch (NumberFormatException ex) {
            }

            if (log.isDetailEnabled()){
                String logEntries=(String)logEntriesExpr.evaluate(msg.getSOAPBody(),XPathConstants.STRING);
                log.write(logEntries,LogLevel.DETAIL);
            }
            String strStatus=(String)statusExpr.evaluate(msg.getSOAPBody(),XPathConstants.STRING);
            // enum from string
            switch(strStatus) {
                case "COMPLETE":
                    status=MigrationStatus.COMPLETE;
                    break;
                case "TIMEOUT":
                    status=MigrationStatus.TIMEOUT;
                    break;
                default:
                    status=MigrationStatus.ERROR;
                    break;
            }
            errorMessage=(String)errorMsgExpr.evaluate(msg.getSOAPBody(),XPathConstants.STRING);
            String processedText=(String)processedListExpr.evaluate(msg.getSOAPBody(),XPathConstants.STRING);
            // An empty result is checked for first because "".split(",") gives one empty element,
            // which would count as one processed entry.
            String[] processedList=processedText.isEmpty() ? new String[0] : processedText.split(",");
            // advance past the entries the server reports as processed
            cursor+=processedList.length;
            // Example: a batch of 20 with ERROR and 7 reported marks the entry at cursor+7 failed
            // and moves the cursor 8 in total.
            if (status==MigrationStatus.ERROR && processedList.length < currentBatchSize) {
                // if error then list size will not match batch size and items were skipped by the server
                // push the cursor on specifically to skip the failed item
                pendingEntries.get(cursor).setError(String.format("Attachment Migration Failed [%s]",errorMessage));
                cursor++;
            }

            String[] oversizeWarningList=((String)oversizeWarningsExpr.evaluate(msg.getSOAPBody(),XPathConstants.STRING)).split(",");
            String[] oversizeFileList=((String)oversizeFilesExpr.evaluate(msg.getSOAPBody(),XPathConstants.STRING)).split(",");
            // The two lists are read as parallel by position. A single empty element means no
            // warnings, and lists of unequal length are ignored.
            if (oversizeWarningList.length > 0 && !oversizeWarningList[0].isEmpty() &&
                oversizeFileList.length == oversizeWarningList.length) {
                for(int i=0;i<oversizeFileList.length;i++){
                    String warningId=oversizeWarningList[i];
                    // assume small list and search for matching target id
                    for(Entry entry:pendingEntries){
                        if (entry.getTargetSysId().equals(warningId)){
                            entry.setError(String.format("The File %s is too large for migration",oversizeFileList[i]));
                            break;
                        }
                    }
                }
            }

            return cursor;
        } catch (ServerConnectionException sce){
            throw sce;
        }
    }

    public int getCreateCount(){
        return createCount;
    }

    public int getUpdateCount(){
        return updateCount;
    }

    public int getSkipCount(){
        return skipCount;
    }

    public String getErrorMessage(){
        return errorMessage;
    }

    public MigrationStatus getStatus(){
        return status;
    }

    /**
     * Returns -1 before any entry has been passed.
     */
    public int getLastIndex(){
        return cursor-1;
    }

    /**
     * Counts, status and error message are kept for reading after reset.
     */
    public void reset(){
        pendingEntries=null;
        cursor=0;
        webServiceName=null;
    }
}
