/*
 * Carries one attachment through the migration. Its identity and metadata are fixed at
 * construction, its content is held either as encoded text or as decoded bytes, and its status is
 * set by the workers as it moves between queues. Placeholders stand for empty mapped fields and
 * are flagged so the retriever drops them.
 */
package app.attachment;

import java.util.Base64;

public class AttachmentItem {

    public enum Status {
        PENDING, READY, IGNORE, LOAD_COMPLETE, MIGRATED, ERROR
    }

    private Status status = Status.PENDING;
    private String errorMessage = null;

    public final String sourceEntryId;

    public String sourceForm = null;

    public String note = null;

    public String targetId = null;
    public String comment = null;
    public final String fileName;
    public final String fileType;
    /**
     * The constructor unboxes a Double into this field, so a null fileSize argument throws.
     */
    public final double fileSize;
    public String encodedData = null;
    public byte[] data = null;
    public final String sourceAttachmentId;
    public final int fieldId;
    public final String attachmentEntryId;
    public boolean image;

    public boolean skip;

    private static long idCounter = 0;

    public AttachmentItem(String attachmentSourceForm, String sourceEntryID, String attachmentEntryID, String sourceAttachmentID,int fieldID, String fileName, String fileType,
                          String targetAttachmentID, Double fileSize, boolean isImage) {

        this.sourceEntryId = sourceEntryID;
        this.fileName = fileName;
        this.fileType = fileType;
        this.sourceAttachmentId = sourceAttachmentID;
        this.fileSize = fileSize;
        this.targetId = targetAttachmentID;
        this.image = isImage;
        this.sourceForm = attachmentSourceForm;
        this.attachmentEntryId = attachmentEntryID;
        this.fieldId = fieldID;
        this.skip = false;
    }

    /**
     * A placeholder has no attachment entry id or attachment id, uses the field name as its file
     * name, has size 0.0, and is marked skip.
     */
    public static AttachmentItem createPlaceholder(String attachmentSourceForm, String sourceEntryID, int fieldID, String fieldName){
        AttachmentItem item = new AttachmentItem(attachmentSourceForm, sourceEntryID, null, null, fieldID,
                fieldName, null, null, 0.0, true);
        item.skip = true;
        return item;
    }

    public void setEncodedData(String data) {
        this.encodedData = data;
        this.status = Status.LOAD_COMPLETE;
    }

    public void setData(byte[] data){
        this.data = data;
        this.status = Status.LOAD_COMPLETE;
    }

    public void markError(String msg) {
        this.errorMessage = msg;
        this.status = Status.ERROR;
    }

    /**
     * Returns the message only while the status is ERROR; a later markMigrated hides it, though
     * the text is kept.
     */
    public String getErrorMessage(){
        if (this.status == Status.ERROR){
            return this.errorMessage;
        } else {
            return null;
        }
    }

    public void markMigrated(String sysID) {
        this.status = Status.MIGRATED;
        this.targetId = sysID;
    }

    public void markReady() {
        this.status = Status.READY;
    }

    public boolean isIgnored(){
        return this.status == Status.IGNORE;
    }

    public boolean hasError(){
        return this.status == Status.ERROR;
    }

    public void markIgnored() {
        this.status = Status.IGNORE;
    }

    /**
     * Uses a static counter shared by all items, giving "0", "1", "2" and so on in call order.
     */
    public static String createId(){
        return Long.toString(idCounter++);
    }

    /**
     * Replaces the Base64 text with decoded bytes and drops the text, so only one copy is held.
     * Invalid Base64 makes the decoder throw before either field changes. The status is left as it
     * was.
     */
    public void decodeData() throws Exception {
        data = Base64.getDecoder().decode(encodedData);
        encodedData = null;
    }
}
