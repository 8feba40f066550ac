// migrate_attachments: copies each source record's attachments to its target record (source_id and target_id
// are comma separated sys_id lists, paired in order), skipping file names the target has already and files
// larger than maxAttachSize bytes.
// Outputs: status (COMPLETE), error_msg, update_count, create_count, skip_count, log_entries, processed_target_list,
// oversize_attachment_warnings (target sys_ids), oversize_attachment_files (their file names, in the same order).
(function execute() {
    var created = 0, skipped = 0, oversizeTargets = [], oversizeFiles = [];
    var max = parseInt(request.maxAttachSize || '0');
    var sources = request.source_id.split(','), targets = request.target_id.split(',');
    var sa = new GlideSysAttachment();
    for (var i = 0; i < sources.length && i < targets.length; i++) {
        var source = new GlideRecord('sys_attachment');
        source.addQuery('table_name', request.source_table);
        source.addQuery('table_sys_id', sources[i]);
        source.query();
        var target = new GlideRecord(request.target_table);
        target.get(targets[i]);
        while (source.next()) {
            var existing = new GlideRecord('sys_attachment');
            existing.addQuery('table_name', request.target_table);
            existing.addQuery('table_sys_id', targets[i]);
            existing.addQuery('file_name', source.file_name);
            existing.query();
            if (max > 0 && parseInt(source.size_bytes) > max) {
                oversizeTargets.push(targets[i]);
                oversizeFiles.push(source.file_name + '');
            } else if (existing.hasNext()) {
                skipped++;
            } else {
                sa.write(target, source.file_name, source.content_type, sa.getBytes(source));
                created++;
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
