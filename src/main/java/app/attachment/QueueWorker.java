/*
 * Base for batch workers that share three queues: processBatch takes items from pending and places
 * them on ready or failed. The setters must run before processing, and clearQueues drops the
 * references again.
 */
package app.attachment;

import app.logging.LogContext;
import logging.Logger;

import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public abstract class QueueWorker {

    protected LinkedList<AttachmentItem> pending;
    protected Queue<AttachmentItem> ready;
    protected Queue<AttachmentItem> failed;

    protected final Logger log;

    public QueueWorker(LogContext logSource){
        this.log = logSource.getLogger();
    }

    public abstract int processBatch() throws Exception;

    public void setPending(LinkedList<AttachmentItem> attachmentQueue) {
        pending = attachmentQueue;
    }

    public void setReady(Queue<AttachmentItem> attachmentQueue) {
        ready = attachmentQueue;
    }

    public void setFailed(Queue<AttachmentItem> attachmentQueue) {
        failed = attachmentQueue;
    }

    /**
     * Appends every in-progress item to the tail of pending, errored or not, then empties the map
     * so the caller cannot file the same items again.
     */
    public void requeueInProgress(Map<String, AttachmentItem> inProgressMap) {
        for ( AttachmentItem item : inProgressMap.values()) {
            pending.addLast(item);
        }
        inProgressMap.clear();
    }

    public void clearQueues(){
        pending = null;
        ready = null;
        failed = null;
    }
}
