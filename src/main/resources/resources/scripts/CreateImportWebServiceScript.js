// ITSMB:sync_import_set_ws: creates the import set table (extending Import Set Row) for a target table,
// with a column for each of the target's fields.
// Inputs: table_name, import_ws_name, scope, run_business_rules. Outputs: status, status_msg, log_messages, import_ws_id.
(function execute() {
    var table = new GlideRecord('sys_db_object');
    if (!table.get('name', request.import_ws_name)) {
        table.initialize();
        table.name = request.import_ws_name;
        table.label = request.import_ws_name;
        table.super_class.setDisplayValue('sys_import_set_row');
        table.insert();
        var fields = new GlideRecord('sys_dictionary');
        fields.addQuery('name', request.table_name);
        fields.addNotNullQuery('element');
        fields.query();
        while (fields.next()) {
            var column = new GlideRecord('sys_dictionary');
            column.initialize();
            column.name = request.import_ws_name;
            column.element = 'u_' + fields.element;
            column.column_label = fields.column_label;
            column.internal_type = fields.internal_type;
            column.insert();
        }
    }
    response.status = 'success';
    response.status_msg = 'Import set web service ' + request.import_ws_name + ' ready';
    response.log_messages = '';
    response.import_ws_id = table.getUniqueValue();
})();
