// migrate_attachments: copies each source record's attachments to its target record (source_id and target_id
// are comma separated sys_id lists, paired in order), skipping file names the target has already and files
// larger than maxAttachSize bytes: its plain attachments when migrate_attachments is true, and the image of each
// source_image_list field (an attachment of ZZ_YY<source_table> named after the field) to the paired
// target_image_list field (ZZ_YY<target_table>, named after that field).
// Outputs: status (COMPLETE), error_msg, update_count, create_count, skip_count, log_entries, processed_target_list,
// oversize_attachment_warnings (target sys_ids), oversize_attachment_files (their file names, in the same order).
(function execute() {
    var created = 0, skipped = 0, oversizeTargets = [], oversizeFiles = [];
    var max = parseInt(request.maxAttachSize || '0');
    var sources = request.source_id.split(','), targets = request.target_id.split(',');
    var sa = new GlideSysAttachment();
    // what to copy: source table, source file name (null: any), target table, target file name (null: the same)
    var copies = [];
    if (request.migrate_attachments + '' == 'true') {
        copies.push([request.source_table, null, request.target_table, null]);
    }
    var sourceImages = (request.source_image_list || '').split(','), targetImages = (request.target_image_list || '').split(',');
    for (var k = 0; k < sourceImages.length && k < targetImages.length; k++) {
        if (sourceImages[k] != '') {
            copies.push(['ZZ_YY' + request.source_table, sourceImages[k], 'ZZ_YY' + request.target_table, targetImages[k]]);
        }
    }
    for (var i = 0; i < sources.length && i < targets.length && sources[i] != ''; i++) {
        for (var c = 0; c < copies.length; c++) {
            var copy = copies[c];
            var source = new GlideRecord('sys_attachment');
            source.addQuery('table_name', copy[0]);
            source.addQuery('table_sys_id', sources[i]);
            if (copy[1] != null) {
                source.addQuery('file_name', copy[1]);
            }
            source.query();
            var target = new GlideRecord(request.target_table);
            target.get(targets[i]);
            while (source.next()) {
                var name = copy[3] == null ? source.file_name + '' : copy[3];
                var existing = new GlideRecord('sys_attachment');
                existing.addQuery('table_name', copy[2]);
                existing.addQuery('table_sys_id', targets[i]);
                existing.addQuery('file_name', name);
                existing.query();
                if (max > 0 && parseInt(source.size_bytes) > max) {
                    oversizeTargets.push(targets[i]);
                    oversizeFiles.push(name);
                } else if (existing.hasNext()) {
                    skipped++;
                } else {
                    var written = new GlideRecord('sys_attachment');
                    written.get(sa.write(target, name, source.content_type, sa.getBytes(source)));
                    if (written.table_name + '' != copy[2]) {
                        // an image field's attachment is filed under ZZ_YY<table>
                        written.table_name = copy[2];
                        written.update();
                    }
                    created++;
                }
            }
        }
    }
    response.status = 'COMPLETE';
    response.error_msg = '';
    response.update_count = 0;
    response.create_count = created;
    response.skip_count = skipped;
    response.log_entries = '';
    response.processed_target_list = request.target_id;
    response.oversize_attachment_warnings = oversizeTargets.join(',');
    response.oversize_attachment_files = oversizeFiles.join(',');
})();
