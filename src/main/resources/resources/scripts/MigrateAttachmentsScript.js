// migrate_attachments: copies the source record's attachments to the target record, skipping file names
// the target has already and files larger than maxAttachSize megabytes.
// Outputs: status, error_msg, update_count, create_count, skip_count, log_messages, processed_target_list,
// oversize_attachment_warnings, oversize_attachment_files.
(function execute() {
    var created = 0, skipped = 0, oversize = [];
    var max = parseInt(request.maxAttachSize || '0') * 1024 * 1024;
    var source = new GlideRecord('sys_attachment');
    source.addQuery('table_name', request.source_table);
    source.addQuery('table_sys_id', request.source_id);
    source.query();
    var sa = new GlideSysAttachment();
    var target = new GlideRecord(request.target_table);
    target.get(request.target_id);
    while (source.next()) {
        var existing = new GlideRecord('sys_attachment');
        existing.addQuery('table_name', request.target_table);
        existing.addQuery('table_sys_id', request.target_id);
        existing.addQuery('file_name', source.file_name);
        existing.query();
        if (max > 0 && parseInt(source.size_bytes) > max) {
            oversize.push(source.file_name + '');
        } else if (existing.hasNext()) {
            skipped++;
        } else {
            sa.write(target, source.file_name, source.content_type, sa.getBytes(source));
            created++;
        }
    }
    response.status = 'success';
    response.error_msg = '';
    response.update_count = 0;
    response.create_count = created;
    response.skip_count = skipped;
    response.log_messages = '';
    response.processed_target_list = request.target_id;
    response.oversize_attachment_warnings = oversize.length;
    response.oversize_attachment_files = oversize.join(',');
})();
