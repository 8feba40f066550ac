/*
 * Base for scanners that produce AttachmentItems lazily. Subclasses fill the protected pending
 * list in scanBatch, and callers pull items with nextAttachment until isExhausted reports true.
 * Progress is tracked as position against total, which setEntries or setEntryIds reset.
 */
package app.attachment;

import data.Entry;
import app.logging.LogContext;
import logging.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public abstract class EntryScanner {

    protected Iterator<String> idIterator = null;
    protected int position = 0;
    protected int total = 0;
    protected int matched = 0;

    protected final Logger log;
    protected final LinkedList<AttachmentItem> pending = new LinkedList<>();

    protected final boolean target;
    protected final String formName;

    abstract protected int scanBatch() throws Exception;

    protected EntryScanner(LogContext logContext, String form, boolean isTarget){
        log = logContext.getLogger();
        this.target = isTarget;
        this.formName = form;
    }

    /**
     * Copies the entry keys into a new list, so later changes to the collection do not affect the
     * scan.
     */
    public void setEntries(Collection<Entry> sourceEntries){

        List<String> parentIDList = new ArrayList<>(sourceEntries.size());
        for (Entry id : sourceEntries){
            parentIDList.add(id.getKey());
        }

        idIterator = parentIDList.iterator();
        position = 0;
        total = parentIDList.size();
    }

    public void setEntryIds(Collection<String> parentIDCollection) {

        this.idIterator = parentIDCollection.iterator();
        this.total = parentIDCollection.size();
        this.position = 0;
    }

    /**
     * Scans only when pending is empty; a scanBatch result of 0 makes this return null, otherwise
     * the head item is popped.
     */
    public AttachmentItem nextAttachment() throws Exception {

        if (pending.isEmpty()){
            if (scanBatch() == 0) return null;
        }
        return pending.pop();
    }

    public void reset() {
        pending.clear();
        this.idIterator = null;
    }

    public boolean isExhausted() {
        return pending.isEmpty() && (idIterator == null || !idIterator.hasNext());
    }

    public int getPendingCount() {
        return pending.size();
    }

    public int getRemaining() {
        return total - position;
    }

    public int getPosition(){
        return this.position;
    }

    public int estimateTotal() {

        if (this.position > 0) {
            // Extrapolates the match rate: 30 matched after 200 of 1000 gives 150, with integer
            // division truncating. While position is 0 it returns total instead of dividing by
            // zero.
            return (this.matched * this.total)/this.position;
        } else{
            return total;
        }
    }
}
