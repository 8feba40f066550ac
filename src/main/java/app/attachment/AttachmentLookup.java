/*
 * Turns the entries of a migrated data set into queued AttachmentItems, extending EntryScanner
 * with a walk over target entries instead of ids. The constructor runs the mapping checks, which
 * throw on unsupported or invalid configuration. setDataSets must be called next, and it builds
 * the mapping list from the first pair of data sets. Each scanBatch call walks up to 100 target
 * entries, skipping those neither imported nor migrated. For each mapping it reads the target's
 * "#!#"-joined value or the source entry's attachment value, then queues an item or a placeholder
 * on the inherited pending list.
 */
package app.attachment;

import app.connection.DataManagerDef;
import app.connection.FieldMapping;
import app.connection.LookupFieldMapping;
import app.connection.SimpleFieldMapping;
import data.DataSet;
import data.Entry;
import data.EntryValue;
import schema.FieldDefinition;

import com.bmc.arsys.api.AttachmentValue;
import com.bmc.arsys.api.DataType;
import com.bmc.arsys.api.Value;

import dbquery.ApiServer;
import dbquery.ServiceNowServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AttachmentLookup extends EntryScanner {

    public DataSet sourceData = null;
    public DataSet targetData = null;
    /**
     * Stays null until the first setDataSets call.
     */
    private MappingDetail[] mappings;
    private Iterator<Entry> targetEntries = null;
    private final DataManagerDef formDefinition;

    public AttachmentLookup(DataManagerDef dmd) throws Exception {

        super(dmd, dmd.getSourceForm(), false);

        formDefinition = dmd;
        // Both data sets are null here, so the call returns null and nothing is stored; its only
        // effect is to run the checks that throw on bad configuration.
        buildMappings(dmd, null, null);
    }

    public void setDataSets(DataSet srcData, DataSet tgtData) throws Exception {

        this.sourceData = srcData;
        this.targetData = tgtData;
        // Restarts the walk from the first target entry on every call.
        this.targetEntries = targetData.getEntries().iterator();

        // Built only once, so later data sets are read with the column indices computed from the
        // first pair.
        if (mappings == null) {
            mappings = buildMappings(formDefinition, sourceData, targetData).toArray(new MappingDetail[0]);
        }
    }

    @Override
    protected int scanBatch() throws Exception {

        if (sourceData == null || targetData == null) {
            throw new Exception("Attachment Lookup not yet initialised");
        }

        int count = 0;
        while (targetEntries.hasNext() && count < 100) {

            Entry tgtEntry = targetEntries.next();

            count++;
            // position counts every entry read, including those skipped below.
            this.position++;

            // Skip entries that are not marked as imported or migrated
            if (!tgtEntry.isImported() && !tgtEntry.isMigrated()) {
                continue;
            }

            for (MappingDetail detail : mappings) {
                if(detail.lookup){
                    // Lookup mappings read the target entry's own column. Other mappings fetch the
                    // source entry whose key is the target's reference id.
                    this.buildFromTarget(detail, tgtEntry.getReferenceId(), tgtEntry.getValue(detail.dataSetIndex));
                } else {
                    this.buildFromSource(detail, tgtEntry.getReferenceId(), sourceData.getEntry(tgtEntry.getReferenceId()).getValue(detail.dataSetIndex));
                }
            }
        }

        // Returns the whole pending size, which includes items left over from earlier calls.
        return pending.size();
    }

    /**
     * The source entry id serves as both the entry id and the attachment entry id, and a fresh
     * createId becomes the attachment id. A null targetFieldName marks a plain attachment field,
     * which keeps its own file name and the non-image MIME fallback. Otherwise the target field
     * name stands in as the file name and the image fallback applies. Returns true only when a
     * real item is queued.
     */
    private boolean buildFromSource(MappingDetail detail, String sourceEntryID, EntryValue sourceValue) {

        // Assumes the entry value is an arsys API Value.
        Value val = (Value)sourceValue.value;

        if (val.getDataType() == DataType.ATTACHMENT) {

            AttachmentItem item;

            AttachmentValue av = (AttachmentValue)val.getValue();

            if (detail.targetFieldName == null) {
                item = new AttachmentItem(detail.sourceForm, sourceEntryID,
                        sourceEntryID, AttachmentItem.createId(), detail.sourceFieldId,
                        av.getName(), mimeTypeFor(av.getName(), false), null, (double)av.getOriginalSize(), false);
            } else {
                item = new AttachmentItem(detail.sourceForm, sourceEntryID,
                        sourceEntryID, AttachmentItem.createId(), detail.sourceFieldId,
                        detail.targetFieldName, mimeTypeFor(av.getName(), true), null, (double)av.getOriginalSize(), true);
            }

            pending.add(item);

            return true;
        } else if (val.getDataType() == DataType.NULL && detail.targetFieldName != null){
            // Source field is empty, queue a placeholder for it
            pending.add(AttachmentItem.createPlaceholder(detail.sourceForm, sourceEntryID, detail.sourceFieldId, detail.targetFieldName));
        }

        return false;
    }

    /**
     * Example: "000123#!#photo.png#!#2048" gives attachment entry id "000123", MIME type image/png
     * from the name, and size 2048.0. A string that splits into any other number of parts queues
     * nothing and returns false.
     */
    private boolean buildFromTarget(MappingDetail detail, String sourceEntryID, EntryValue targetValue) {

        String text = (String) targetValue.value;

        // The literal text "NULL" is treated the same as an empty value.
        if (text == null || text.isEmpty() || text.equals("NULL")) {
            // Source field is empty, queue a placeholder for it
            pending.add(AttachmentItem.createPlaceholder(detail.sourceForm, sourceEntryID, detail.sourceFieldId, detail.targetFieldName));
        } else {
            String[] data = text.split("#!#");

            if (data.length == 3) {
                // The three data points are AttachmentEntryID, FileName and FileSize
                AttachmentItem item = new AttachmentItem(detail.sourceForm, sourceEntryID,
                        data[0], AttachmentItem.createId(), detail.sourceFieldId, detail.targetFieldName,
                        mimeTypeFor(data[1], true), null, Double.parseDouble(data[2]), true);

                pending.add(item);

                return true;
            }
        }

        return false;
    }

    @Override
    public void reset() {

        super.reset();
        sourceData = null;
        targetData = null;
        targetEntries = null;
    }

    @Override
    public boolean isExhausted() {

        // Checks targetEntries, since this scanner walks the target data set rather than
        // idIterator.
        return pending.isEmpty() && (targetEntries == null || !targetEntries.hasNext());
    }

    /**
     * Only mappings to reference fields on the target form are used. Lookup mappings read the
     * target data column and Simple mappings read the source column, both flagged as image.
     * Attachment fields are then added by mode: mode 1 takes the named fields, each of which must
     * exist and be an attachment field, with at least one required; mode 2 takes every field of
     * type "Attachment" found on the source form; any other mode adds none. MappingDetail does not
     * override equals, so the set keeps every instance. Returns null unless both data sets are
     * given.
     */
    private Set<AttachmentLookup.MappingDetail> buildMappings(DataManagerDef dmd, DataSet sourceData, DataSet targetData) throws Exception {

        ApiServer sourceServer = (ApiServer)dmd.getModel().getSourceServer().getServer();
        Set<AttachmentLookup.MappingDetail> mappingDetailSet = new HashSet<>();

        ServiceNowServer targetServer = (ServiceNowServer)dmd.getModel().getTargetServer().getServer();

        for (FieldMapping mapping : dmd.getMappingStore().getFieldMappings()) {
            if (mapping.getTargetType() == FieldMapping.TargetType.FIELD) {
                if (targetServer.isReferenceField(dmd.getTargetForm(), mapping.getTargetField())) {

                    switch (mapping.getMappingType()) {
                        case Lookup:
                            LookupFieldMapping lm = (LookupFieldMapping)mapping;

                            if (lm.getLookup().isTargetLookup()) {
                                throw new Exception("Target Lookup for use with Image Fields is not supported");
                            }

                            FieldDefinition fld = lm.getReturnField();

                            // Added only when target data exists, since the index comes from the
                            // target data set.
                            if(fld != null && targetData != null) {
                                mappingDetailSet.add(new AttachmentLookup.MappingDetail(lm.getLookup().getForm(),
                                        Integer.parseInt(fld.getFieldId()), mapping.getTargetField(), true, true, targetData.getFieldIndex(mapping.getTargetField())));
                            }
                            break;
                        case Simple:
                            SimpleFieldMapping fs = (SimpleFieldMapping)mapping;
                            fld = dmd.getSourceFields().getField(fs.getSourceField());

                            if (fld != null && sourceData != null) {
                                mappingDetailSet.add(new AttachmentLookup.MappingDetail(dmd.getSourceForm(),
                                        Integer.parseInt(fld.getFieldId()), mapping.getTargetField(), true,
                                        false, sourceData.getFieldIndex(fs.getSourceField())));
                            }
                        // The Simple case falls into the empty default, so it adds nothing
                        // further.
                        default:
                    }
                }
            }
        }

        List<FieldDefinition> attachmentFields;

        switch(dmd.getAttachmentMode()) {

            case 1:
                attachmentFields = new ArrayList<>();
                for (String f1 : dmd.getAttachmentOptions().getFieldNames()) {
                    FieldDefinition fld = dmd.getSourceFields().getField(f1);
                    if(fld == null) {
                        throw new Exception(String.format("Attatchment Field %s does not exist on the source form %s", f1, dmd.getSourceForm()));
                    } else if(!sourceServer.isAttachmentField(fld)) {
                        throw new Exception(String.format("Field %s on form %s is not an Attachment Field", f1, dmd.getSourceForm()));
                    }
                    attachmentFields.add(fld);
                }

                if (attachmentFields.isEmpty()) {
                    throw new Exception("No Attachment fields have been selected for migration");
                }
                break;
            case 2:
                attachmentFields = sourceServer.getFieldCache()
                        .findFields(dmd.getSourceForm(), null, "Attachment", Boolean.FALSE.booleanValue(),
                                null, null);
                break;
            default:
                attachmentFields = Collections.emptyList();
        }

        if (sourceData != null){
            for (FieldDefinition fld : attachmentFields) {
                mappingDetailSet.add(new AttachmentLookup.MappingDetail(dmd.getSourceForm(), Integer.parseInt(fld.getFieldId()), null,
                        false, false, sourceData.getFieldIndex(fld.getName())));
            }
        }

        return (sourceData == null || targetData == null)?null:mappingDetailSet;
    }

    private class MappingDetail {
        final int sourceFieldId;
        final String sourceForm;
        final String targetFieldName;
        final boolean image;
        final boolean lookup;
        /**
         * Column in the target data set for lookup details, and in the source data set otherwise.
         */
        final int dataSetIndex;

        public MappingDetail(String srcFrm, int srcFieldID, String tgtFieldName, boolean isImage, boolean isLookupData, int dataSetIndex) {
            this.sourceFieldId = srcFieldID;
            this.sourceForm = srcFrm;
            this.targetFieldName = tgtFieldName;
            this.image = isImage;
            this.lookup = isLookupData;
            this.dataSetIndex = dataSetIndex;
        }
    }

    /**
     * Example: "Report.PDF" gives "application/pdf". Names such as "notes" or "file." have no
     * extension part after the split and fall back to image/xxx for image items, or text/txt
     * otherwise.
     */
    private String mimeTypeFor(String fileName, boolean isImage) {

        String[] parts = fileName.split("\\.");

        if (parts.length > 1) {
            switch (parts[parts.length - 1].toLowerCase()){
                case "jpg":
                case "jpeg":
                    return "image/jpg";
                case "png":
                    return "image/png";
                case "gif":
                    return "image/gif";
                case "bmp":
                    return "image/bmp";
                case "ico":
                    return "image/icon";
                case "log":
                case "txt":
                    return "text/txt";
                case "xml":
                    return "application/xml";
                case "pdf":
                    return "application/pdf";
                case "xls":
                case "xlsx":
                    return "application/x-excel";
                case "doc":
                case "docx":
                    return "application/msword";
                case "htm":
                case "html":
                    return "text/html";
                case "js":
                    return "text/javascript";
                case "avi":
                    return "video/avi";
                case "zip":
                    return "application/zip";
                case "gz":
                case "gzip":
                    return "application/x-gzip";
                default:
            }
        }

        return (isImage?"image/xxx":"text/txt");
    }
}
