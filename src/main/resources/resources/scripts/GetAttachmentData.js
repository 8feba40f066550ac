// ITSMB:GetAttachment: returns the data of the attachments that the encoded query selects.
// Inputs: start_index, max_count, query. Each result: <attachment><sys_id/><data/><error/></attachment>.
(function execute() {
    var gr = new GlideRecord('sys_attachment');
    gr.addEncodedQuery(request.query);
    gr.chooseWindow(parseInt(request.start_index || '0'), parseInt(request.start_index || '0') + parseInt(request.max_count || '1000'));
    gr.query();
    var sa = new GlideSysAttachment();
    while (gr.next()) {
        var data = sa.getContentBase64(gr);
        var node = { sys_attachment: gr.getUniqueValue(), data: data || '', error: data ? '' : 'Attachment data not found' };
        response.attachment = (response.attachment || []).concat([node]);
    }
})();
