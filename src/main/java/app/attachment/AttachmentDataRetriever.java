/*
 * Fetches the encoded content of queued attachments from the source server in size-limited
 * batches, moving items from the inherited pending queue to ready or failed. processBatch first
 * selects up to MAX_ENTRIES_PER_BATCH items, dropping skip placeholders and failing files over the
 * caller's size limit. It then downloads each selected item's data. A connection failure puts
 * every still-unfetched item back on pending and rethrows.
 */
package app.attachment;

import logging.Logger;

import dbquery.ApiServer;
import dbquery.ServerConnectionException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AttachmentDataRetriever extends QueueWorker {

    public static final int MAP_CAPACITY = 250;
    public static final int MAX_ENTRIES_PER_BATCH = 50;
    private static final long MAX_BATCH_BYTES = 10000000;

    private final ApiServer server;

    private final String formName;
    private long maxAttachSize;

    public AttachmentDataRetriever(ApiServer server, String formName, int maxAttachSizeMB) throws Exception {

        super(server);
        this.server = server;
        this.formName = formName;

        // Converts megabytes to bytes: 20 MB gives 20,971,520.
        this.maxAttachSize = maxAttachSizeMB * 1048576L;
    }

    @Override
    public int processBatch() throws Exception {

        final String ERROR_MESSAGE = "Attachment too large for migration";
        int processedCount = 0;

        if (pending == null || ready == null || failed == null){
            throw new Exception("Attachment Data Builder Queues not initialised");
        }

        Map<String, AttachmentItem> inProgressMap = new HashMap<>(MAP_CAPACITY);

        int batchFileSize = 0;

        for (int i=0; i < MAX_ENTRIES_PER_BATCH; i++){

            AttachmentItem item = pending.peek();

            if (item == null) break;

            if (item.skip) {
                pending.poll();
                continue;
            }

            // Skip files that are larger then the size limit specified by the caller
            if (item.fileSize > maxAttachSize){
                item.markError(ERROR_MESSAGE);
                failed.add(item);
                pending.poll();
                continue;
            }

            // Exits loop if this file would take the batch past the size limit
            if (item.fileSize + batchFileSize > Long.max(MAX_BATCH_BYTES, maxAttachSize)) {
                break;
            }

            pending.poll();
            inProgressMap.put(item.sourceAttachmentId, item);
            batchFileSize += item.fileSize;
        }

        if (log.isDetailEnabled()) {
            log.logFormat(Logger.LogLevel.DETAIL, "Attachment Data Retrieve-Start");
        }

        // Iterates over a copy because items are removed from the map inside the loop on both
        // success and failure.
        for (AttachmentItem item : new ArrayList<>(inProgressMap.values())) {
            try {
                item.setEncodedData(
                        server.getAttachmentData(item.attachmentEntryId, item.fieldId, item.sourceForm==null?formName:item.sourceForm));
                ready.add(inProgressMap.remove(item.sourceAttachmentId));
            } catch (ServerConnectionException connectException) {
                requeueInProgress(inProgressMap);
                throw connectException;
            } catch (Exception ex) {
                item.markError(ex.getMessage());
                failed.add(inProgressMap.remove(item.sourceAttachmentId));
            }
            // Counts items that were fetched or failed here, not skipped placeholders or oversized
            // files.
            processedCount++;
        }
        return processedCount;
    }
}
