package dbquery;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import data.DataSet;
import data.Entry;
import logging.Logger.LogLevel;
import schema.FieldDefinition;

/**
 * Creates, checks, activates and removes scripted web services on an instance. Names are built
 * from an optional scope prefix, a base name and a version.
 */
public class ScriptedWebServices
{
    /**
     * Status codes returned by getWebServiceStatus.
     */
    public static final int STATUS_ACTIVE	= 1;
    public static final int STATUS_INACTIVE = 0;
    public static final int STATUS_MISSING = -1;

    // Scripted Web Service Related Tables and Fields
    /** Scripted Web Services Table Name */
    public static final String WEB_SERVICE_TABLE = "sys_web_service";
    /** Scripted Web Service Input Table Name */
    public static final String WEB_SERVICE_INPUT_TABLE = "sys_web_service_input";
    /** Scripted Web Service Output Table Name */
    public static final String WEB_SERVICE_OUTPUT_TABLE = "sys_web_service_output";
    /** Sys ID Field Name */
    public static final String SYS_ID_FIELD = "sys_id";
    /** Name Field */
    public static final String NAME_FIELD = "name";
    /** Active Field */
    public static final String ACTIVE_FIELD = "active";
    /** Function to call when invoking the Scripted Web Service */
    public static final String FUNCTION_NAME_FIELD = "function_name";
    /** Description of the purpose of the scripted web service */
    public static final String SHORT_DESCRIPTION_FIELD = "short_description";
    /** JavaScript code implementing the Scripted Web Service */
    public static final String SCRIPT_FIELD = "script";
    /**
     * This has the same value as NAME_FIELD.
     */
    public static final String NAME_COLUMN = "name";
    /** Order Field of a Scripted Web Service Parameter */
    public static final String ORDER_FIELD = "order";
    /** Reference to Scripted Web Service in Inputs/Outputs Table */
    public static final String WEB_SERVICE_REF_FIELD = "web_service";

    /**
     * This order defines the entry columns and the field definitions used when the web service
     * record is inserted.
     */
    public static final String[] WEB_SERVICE_FIELDS = {ScriptedWebServices.NAME_FIELD, ScriptedWebServices.ACTIVE_FIELD, ScriptedWebServices.FUNCTION_NAME_FIELD, ScriptedWebServices.SHORT_DESCRIPTION_FIELD, ScriptedWebServices.SCRIPT_FIELD};
    /**
     * One field list serves both the input and the output parameter tables.
     */
    public static final String[] PARAM_FIELDS = {ScriptedWebServices.NAME_FIELD, ScriptedWebServices.ORDER_FIELD, ScriptedWebServices.WEB_SERVICE_REF_FIELD};
    /**
     * Activation updates only the active field.
     */
    public static final String[] ACTIVE_ONLY_FIELDS = {ScriptedWebServices.ACTIVE_FIELD};

    /**
     * Every parameter row is inserted with this same order value.
     */
    public static final String DEFAULT_ORDER = "100";

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // This Scripted Web Service is used to retrieve attachment data for migration
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /** The name of the Scripted Web Service */
    public static final String GET_ATTACHMENT_WS_NAME = "ITSMB:GetAttachment";
    /** The version of the Scripted Web Service */
    public static final String GET_ATTACHMENT_VERSION = "3.5";
    /** Description of the Scripted Web Service */
    public static final String GET_ATTACHMENT_DESCRIPTION = "Used by ITSM Bridge to retrieve attachment data for migration";
    /** Function within the Scripted Web Service to call */
    public static final String FUNCTION_EXECUTE = "execute";
    /** Inputs of the Scripted Web Service */
    public static final String[] GET_ATTACHMENT_INPUTS = {"start_index", "max_count", "query"};
    /** Outputs of the Scripted Web Service */
    public static final String[] NO_OUTPUTS = {};

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // This Scripted Web Service creates or synchronises an import set web service and transform map for a target form
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static final String SYNC_IMPORT_SET_WS_NAME = "ITSMB:sync_import_set_ws";
    /**
     * The version is part of the built web service name, so changing it makes the code look for,
     * and create, a service under a new name.
     */
    public static final String SYNC_IMPORT_SET_VERSION = "3.7.16";
    public static final String SYNC_IMPORT_SET_DESCRIPTION = "Used by ITSM Bridge to create or synchronise an import set web service and transform map for a given target form";
    public static final String SYNC_IMPORT_SET_FUNCTION = "execute";
    public static final String[] SYNC_IMPORT_SET_INPUTS = {"table_name", "import_ws_name", "scope", "run_business_rules"};
    public static final String[] SYNC_IMPORT_SET_OUTPUTS = {"status", "status_msg", "log_messages", "import_ws_id"};
    /**
     * Resource file name under /resources/scripts/ on the classpath.
     */
    public static final String SYNC_IMPORT_SET_SCRIPT = "CreateImportWebServiceScript.js";

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // This Scripted Web Service is used to migrate attachments/images between records.
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /** The name of the Scripted Web Service */
    public static final String MIGRATE_ATTACHMENTS_NAME = "migrate_attachments";
    /** The version of the Scripted Web Service */
    public static final String MIGRATE_ATTACHMENTS_VERSION = "3.7";
    /** The name of the script in package resources */
    public static final String MIGRATE_ATTACHMENTS_SCRIPT = "MigrateAttachmentsScript.js";
    /** Description of the Scripted Web Service */
    public static final String MIGRATE_ATTACHMENTS_DESCRIPTION = "Used by ITSM Bridge to migrate attachments and images between records on Service Now instances. REST API is used to obtain data from remote servers";
    public static final String MIGRATE_FUNCTION = "execute";
    /** Inputs of the Scripted Web Service */
    public static final String[] MIGRATE_INPUTS = {"target_table", "target_id", "source_table",
                                             		   "source_id", "target_image_list", "source_image_list",
                                             		   "migrate_attachments", "maxAttachSize", "sourceURL","authorization"};
    /** Outputs of the Scripted Web Service */
    public static final String[] MIGRATE_OUTPUTS = {
        "status", "error_msg", "update_count", "create_count", "skip_count", "log_messages", "processed_target_list",
        "oversize_attachment_warnings", "oversize_attachment_files"
    };
    /** The name of the get attachment script in package resources */
    public static final String GET_ATTACHMENT_SCRIPT = "GetAttachmentData.js";


	/**
	 * Retrieves the given web service and returns a status indicating whether it is active,
	 * inactive or not present.
	 *
	 * @param server The instance to use for web service look-up
	 * @param wsName The name of the web service to retrieve
	 * @param sysID Optional array receiving the sys_id of the web service in its first element
	 * @return Constant representing the presence or absence of the required web service
	 * @throws Exception HTTP Errors etc
	 */
	public static int getWebServiceStatus(ServiceNowServer server, String wsName, String[] sysID) throws Exception
	{
		// function to select from web service table where name field is wsName
		// and return a list of results such that we can determine if the web service exists and if it is enabled
    	String qual = String.format("%s=%s", ScriptedWebServices.NAME_FIELD, wsName);
    	// Only active and sys_id are needed to tell missing, inactive and active apart.
    	String[] retrieveFields = {ScriptedWebServices.ACTIVE_FIELD, ScriptedWebServices.SYS_ID_FIELD};
    	DataSet entries = server.queryTableRows(ScriptedWebServices.WEB_SERVICE_TABLE, qual, 0, 1, server.getQueryUtil().buildSelect(ScriptedWebServices.WEB_SERVICE_TABLE, retrieveFields));
    	// Only the first returned row is inspected. An empty result means missing.
    	if (entries.count() == 0)
    		return ScriptedWebServices.STATUS_MISSING;
    	else
    	{
    		// The caller's array is optional. Its first element is written only when a row was
    		// found.
    		if (sysID != null && sysID.length > 0)
    			sysID[0] = entries.first().get(ScriptedWebServices.SYS_ID_FIELD).toString();
    		// Only the exact string "1" counts as active. Any other value is reported as inactive.
    		if (entries.first().get(ScriptedWebServices.ACTIVE_FIELD).toString().equals("1"))
    			return ScriptedWebServices.STATUS_ACTIVE;
    		else
    			return ScriptedWebServices.STATUS_INACTIVE;
    	}
	}


    /**
     * Checks that the migrate attachments web service exists and is active on the given server.
     * The web service is not created here; an exception is thrown if it is missing or inactive.
     * 
     * @param server The server on which the web service must exist
     * @param targetScope The application whose scope prefixes the web service name
     * @throws Exception The web service does not exist or is inactive
     */
    public static void requireMigrateAttachmentsWs(ServiceNowServer server, String targetScope) throws Exception
    {
    	// The name must be built exactly as in ensureMigrateAttachmentsWs: scope prefix, base
    	// name, version.
    	String wsName = buildWsName(getApplicationScope(server, targetScope), MIGRATE_ATTACHMENTS_NAME, MIGRATE_ATTACHMENTS_VERSION);
    	// Missing and inactive both fail here, because nothing is created or activated by this
    	// check.
    	if (getWebServiceStatus(server, wsName, null) != ScriptedWebServices.STATUS_ACTIVE)
    	{
    		throw new Exception
    		(
    			String.format("The required web service '%s' on server %s does not exist, or is inactive", wsName, server.getServerUrlValue())
    		);
    	}
    }



    /**
     * Creates a web service and associated inputs/outputs on the given instance with the provided
     * details.
     *
     * @param server The servicce now instance on which to add the stored procedure
     * @param name The name of the scripted web service to create
     * @param description The short description describing the operation of the stored procedure
     * @param functionName The actual function within the stored procedure to invoke
     * @param script The entire JavaScript code to add as the implementation of the web service
     * @param inputValues The names of the input values used by the web service
     * @param outputValues The names of the output values populated by the web service
     * @param isTargetServer Whether the server is a source or target - for logging purposes only
     * @return The system ID of the added web service
     * @throws Exception Any uncaught exception
     */
    public static String createWebService(ServiceNowServer server, String name, String description, String functionName,
									String script, String[] inputValues, String[] outputValues, boolean isTargetServer) throws Exception
    {
  	    Entry entry;
	    List<FieldDefinition> fields = server.getQueryUtil().getFieldDefinitions(ScriptedWebServices.WEB_SERVICE_TABLE, ScriptedWebServices.WEB_SERVICE_FIELDS);
    	entry = new Entry(Arrays.asList(ScriptedWebServices.WEB_SERVICE_FIELDS));
    	entry.set(ScriptedWebServices.NAME_FIELD, name, 1);
    	// The service is inserted inactive. Callers activate it only after all parameter rows
    	// exist.
    	entry.set(ScriptedWebServices.ACTIVE_FIELD, "0", 3);
    	entry.set(ScriptedWebServices.FUNCTION_NAME_FIELD, functionName, 1);
    	entry.set(ScriptedWebServices.SHORT_DESCRIPTION_FIELD, description, 1);
    	entry.set(ScriptedWebServices.SCRIPT_FIELD, script, 1);
    	// The returned sys_id must exist before the parameter rows are inserted, because each row
    	// references it.
    	String webServiceSysID = server.insertRecord(ScriptedWebServices.WEB_SERVICE_TABLE , entry, fields);
        server.getLogger().log(String.format("[%s Server] Scripted Web Service %s added", isTargetServer ? "Target" : "Source", name), LogLevel.INFO);

        List<FieldDefinition> paramFields = server.getQueryUtil().getFieldDefinitions(ScriptedWebServices.WEB_SERVICE_INPUT_TABLE, ScriptedWebServices.PARAM_FIELDS);
        // An empty input array inserts no input rows.
        for (String iv : inputValues)
        {
        	entry = new Entry(Arrays.asList(ScriptedWebServices.PARAM_FIELDS));
        	entry.set(ScriptedWebServices.NAME_FIELD, iv, 1);
        	entry.set(ScriptedWebServices.ORDER_FIELD, ScriptedWebServices.DEFAULT_ORDER, 2);
        	entry.set(ScriptedWebServices.WEB_SERVICE_REF_FIELD, webServiceSysID, 9);
        	server.insertRecord(ScriptedWebServices.WEB_SERVICE_INPUT_TABLE , entry, paramFields);
        	// The message is only formatted when detail logging is on.
        	if (server.getLogger().isDetailEnabled())
        		server.getLogger().log(String.format("[%s Server] Scripted Web Service Input Parameter %s added to %s", isTargetServer ? "Target" : "Source", iv,  name), LogLevel.DETAIL);
        }

        // With NO_OUTPUTS this loop inserts nothing.
        for (String iv : outputValues)
        {
        	entry = new Entry(Arrays.asList(ScriptedWebServices.PARAM_FIELDS));
        	entry.set(ScriptedWebServices.NAME_FIELD, iv, 1);
        	entry.set(ScriptedWebServices.ORDER_FIELD, ScriptedWebServices.DEFAULT_ORDER, 2);
        	entry.set(ScriptedWebServices.WEB_SERVICE_REF_FIELD, webServiceSysID, 2);

        	server.insertRecord(ScriptedWebServices.WEB_SERVICE_OUTPUT_TABLE , entry, paramFields);
        	if (server.getLogger().isDetailEnabled())
        		server.getLogger().log(String.format("[%s Server] Scripted Web Service Output Parameter %s added to %s", isTargetServer ? "Target" : "Source", iv,  name), LogLevel.DETAIL);
        }

        return webServiceSysID;
    }


    /**
     * Ensures that a web service  exists on the server.  An inactive web service is removed and
     * re-created.
     *
     * @param server The server on which the web service resides
     * @param name The name of the web service
     * @param description Description of the web service purpose used as a short description in the table
     * @param functionName The javascript function for Service Now to call
     * @param script The whole blob of the JavaScript making up the web service implementation
     * @param inputValues All of the available inputs for the web service
     * @param outputValues All of the available outputs for the web service
     * @param isTargetServer True if the source is a target server to operate on
     * @return System ID of the added web service
     * @throws Exception Unable to remove and re-create the web service or other error
     */
    public static String ensureWebService(ServiceNowServer server, String name, String description, String functionName,
									String script, String[] inputValues, String[] outputValues,
									boolean isTargetServer) throws Exception
    {
    	// A one-element array receives the sys_id found by the status lookup.
    	String[] sysIDArray = {null};
    	int wsStatus = getWebServiceStatus(server, name, sysIDArray);
    	// The service is re-created when it is not active or no sys_id came back. An active
    	// service with a sys_id is returned untouched.
    	if (wsStatus != STATUS_ACTIVE || sysIDArray[0] == null || sysIDArray[0].isEmpty())
    	{
    		// if the web service needs a new status or sys ID information the code re-creates
    		// the web service again.
    		if (wsStatus == STATUS_INACTIVE)
    			removeWebService(server, name, sysIDArray[0], isTargetServer);

    		// Activation follows creation because createWebService always inserts the record
    		// inactive.
    		String sysID = createWebService(server, name, description, functionName, script, inputValues, outputValues, isTargetServer);
    		// activate web service
    		activateWebService(server, sysID, isTargetServer);
    		return sysID;
    	}
    	else
    	{
    		return sysIDArray[0];
    	}
    }


    /**
     * Returns the web service if it exists and is active.  Otherwise, if updates are allowed, the
     * scope is switched to the given scope and the web service is (re-)created and activated there;
     * if updates are not allowed an exception is thrown.
     * 
     * Afterwards the scope is switched back to the scope given by currentApplicationScope.
     * 
     * @param server The server on which the web service resides
     * @param name The name of the web service
     * @param description Description of the web service
     * @param functionName The javascript function for Service Now to call
     * @param script The JavaScript implementation of the web service
     * @param inputValues The inputs of the web service
     * @param outputValues The outputs of the web service
     * @param isTargetServer True if the server is a target server - for logging purposes only
     * @param currentApplicationScope The scope to switch back to afterwards
     * @param globalScope The scope in which to create the web service
     * @param allowUpdates True if allowed to create and update Script Web Services
     * @return System ID of the Scripted Web Service
     * @throws Exception The web service is missing and may not be created, or creation failed
     */
	public static String ensureWebServiceInScope(ServiceNowServer server, String name, String description, String functionName,
												String script, String[] inputValues, String[] outputValues, boolean isTargetServer,
												String currentApplicationScope, String globalScope, boolean allowUpdates) throws Exception
	{
    	String[] sysIDArray = {null};
    	int wsStatus = getWebServiceStatus(server, name, sysIDArray);
    	// An active service with a sys_id returns here, so no scope switch happens.
    	if (wsStatus == STATUS_ACTIVE && sysIDArray[0] != null && !sysIDArray[0].isEmpty())
    	{
    		// all is OK no attempt to create/switch scope is made the web services exists
    		return sysIDArray[0];
    	}
    	else
    	{
    		// The finally block switches back to currentApplicationScope on every other path,
    		// including a refusal when updates are not allowed and any failure during creation.
    		try
    		{
				if (!allowUpdates)
	    		{
	    			throw new Exception(String.format("The Scripted Web Service %s does not exist or is inactive. [%s]", name,  isTargetServer ? "Target Server" : "Source Server"));
	    		}
	    		else
	    		{
			    	// When the switch returns false, creation continues in whatever scope is
			    	// current, without the two-second wait.
			    	if (server.switchScope(globalScope))
			    	{
		            	server.getLogger().log(String.format("Source Server Application Scope set to '%s'", globalScope), LogLevel.INFO);
		            	// The two-second pause happens only after a successful switch.
		            	Thread.sleep(2000);
					}

			    	// if the web service needs a new status or sys ID information the code re-creates the web service again.
		    		if (wsStatus == STATUS_INACTIVE)
		    			removeWebService(server, name, sysIDArray[0], isTargetServer);
		    		String sysID = createWebService(server, name, description, functionName, script, inputValues, outputValues, isTargetServer);
		    		// activate web service
		    		activateWebService(server, sysID, isTargetServer);
		    		return sysID;
	    		}
    		}
    		finally
    		{
		    	// Switching back is attempted even if the switch to globalScope above was never
		    	// made.
		    	if (server.switchScope(currentApplicationScope))
		    	{
	            	server.getLogger().log(LogLevel.INFO, "Source Server Application Scope  reverted to to '%s'", currentApplicationScope);
	            	Thread.sleep(2000);
				}
    		}
    	}
	}


	/***
	 * Sets the active field of the given web service to 1 allowing it to be consumed as a
	 * REST API function.
	 *
	 * @param server Server On Which to Add Service
	 * @param sysid sys_id of the web service object
	 * @param isTargetServer True for optional diagnostic for a target server
	 * @return True if activation was successful
	 * @throws Exception Update error
	 */
    public static boolean activateWebService(ServiceNowServer server, String sysid, boolean isTargetServer) throws Exception
    {
  	    Entry entry;
	    List<FieldDefinition> fields = server.getQueryUtil().getFieldDefinitions(ScriptedWebServices.WEB_SERVICE_TABLE, ScriptedWebServices.ACTIVE_ONLY_FIELDS);

    	entry = new Entry(Arrays.asList(ScriptedWebServices.ACTIVE_ONLY_FIELDS));
    	// The record to update is identified only by sys_id.
    	entry.setSysId(sysid);
    	entry.set(ScriptedWebServices.ACTIVE_FIELD, "1", 3);
    	// A null result from the update is reported as false rather than thrown.
    	if (server.updateRecord(ScriptedWebServices.WEB_SERVICE_TABLE , entry, fields) != null)
    	{
        	if (server.getLogger().isDetailEnabled())
        		server.getLogger().log(String.format("[%s Server] Scripted Web Service %s activated", isTargetServer ? "Target" : "Source", sysid), LogLevel.DETAIL);
        	return true;
    	}
    	return false;
    }

    /**
     * Removes a web service from a given Service Now Instance allowing it to be completely re-created.
     *
     * @param server Server from which to remove web service
     * @param name The name of the scripted web service
     * @param id The sys_id of the scripted web service
     * @param isTargetServer True if this will log a diagnostic message for a target server
     * @return True if the removal was successful
     * @throws Exception Uncaught exception
     */
    public static boolean removeWebService(ServiceNowServer server, String name, String id,
											boolean isTargetServer) throws Exception
    {
    	// Deletion is by sys_id only. The name is used only in the log message.
    	if (server.deleteRecord(ScriptedWebServices.WEB_SERVICE_TABLE, id))
    	{
        	if (server.getLogger().isDetailEnabled())
        		server.getLogger().log(String.format("[%s Server] Scripted Web Service %s removed", isTargetServer ? "Target" : "Source", name), LogLevel.DETAIL);
        	return true;
    	}
    	return false;
    }

    /**
     * Ensure the web service that obtains information about each attachment together with
     * the data on the source server is valid.
     *
     * @param server The server on which the web service resides
     * @return The system ID of the web service
     * @throws Exception When the web service cannot be created.
     */
    public static String ensureGetAttachmentWs(ServiceNowServer server, String currentApplicationScope, boolean allowUpdates) throws Exception
    {
    	// The script is read before the status check, so a missing resource fails even when the
    	// service already exists and is active.
    	String script = readScript(GET_ATTACHMENT_SCRIPT);
		// A null prefix gives "ITSMB:GetAttachment_3.5".
		String wsName = buildWsName(null, GET_ATTACHMENT_WS_NAME, GET_ATTACHMENT_VERSION);
    	// The service is ensured in the "global" scope, and the scope is switched back to the
    	// current one afterwards.
    	String wsID = ensureWebServiceInScope(server, wsName, GET_ATTACHMENT_DESCRIPTION, FUNCTION_EXECUTE,
			                              script, GET_ATTACHMENT_INPUTS, NO_OUTPUTS, false, currentApplicationScope, "global", allowUpdates);
    	return wsID;
    }



    /**
     * Ensures the web service used to create/synchronise import set web services and
     * transforms for a named target table.
     *
     * @param server The server on which the web service resides
     * @return The name of the web service
     * @throws Exception When the web service cannot be ensured
     */
    public static String ensureSyncImportSetWs(ServiceNowServer server, String currentApplicationScope, boolean allowUpdates) throws Exception
    {
    	// read script to string
    	String script = readScript(SYNC_IMPORT_SET_SCRIPT);
		// A null prefix gives "ITSMB:sync_import_set_ws_3.7.16".
		String wsName = buildWsName(null, SYNC_IMPORT_SET_WS_NAME, SYNC_IMPORT_SET_VERSION);
  		ensureWebServiceInScope(server, wsName, SYNC_IMPORT_SET_DESCRIPTION, SYNC_IMPORT_SET_FUNCTION,
                              script, SYNC_IMPORT_SET_INPUTS, SYNC_IMPORT_SET_OUTPUTS, false, currentApplicationScope, "global", allowUpdates);
  		// The name is returned, not the sys_id returned by ensureWebServiceInScope.
  		return wsName;
    }


    /**
     * Ensures the migrate attachments web service in the target application scope.
     *
     * @param server The server on which the web service resides
     * @return The name of the web service
     * @throws Exception When the web service cannot be ensured
     */
    public static String ensureMigrateAttachmentsWs(ServiceNowServer server, String currentApplicationScope, String targetApplicationScope, boolean allowUpdates) throws Exception
    {
    	// Read the attachment migration script
    	String script = readScript(MIGRATE_ATTACHMENTS_SCRIPT);
		// The prefix is the scope resolved for the target application. Example: scope "x_abc"
		// gives "x_abc_migrate_attachments_3.7".
		String wsName = buildWsName(getApplicationScope(server, targetApplicationScope), MIGRATE_ATTACHMENTS_NAME, MIGRATE_ATTACHMENTS_VERSION);
  		// Here the service is created in the target application's scope rather than in "global".
  		ensureWebServiceInScope(server, wsName, MIGRATE_ATTACHMENTS_DESCRIPTION, MIGRATE_FUNCTION,
                              script, MIGRATE_INPUTS, MIGRATE_OUTPUTS, false, currentApplicationScope, targetApplicationScope, allowUpdates);
  		return wsName;
    }





    /**
     * Constructs the name to use for a new scripted web service given the base name and version.  If a
     * prefix is provided then this is prepended to the name.
     *
     * @param prefix A prefix to prepend to the web service name
     * @param wsName The name of the web service
     * @param wsVersion The version of the web service
     * @return The full name composed of prefix, name and version
     */
    public static String buildWsName(String prefix, String wsName, String wsVersion)
    {
    	// A null or empty prefix drops both the prefix and its separating underscore. Example:
    	// ("", "a", "1") gives "a_1", and ("p", "a", "1") gives "p_a_1".
    	if (prefix == null || prefix.isEmpty())
    		return String.format("%s_%s", wsName, wsVersion);
    	else
    		return String.format("%s_%s_%s", prefix, wsName, wsVersion);
    }


    /**
     * Reads the given named script sourced in from the package resources and returns the
     * content as a String.
     *
     * @param fileName The name of the script file to obtain
     * @return The file content as a string including newline characters
     * @throws Exception Unexpected script reading error.
     */
	private static String readScript(String fileName) throws Exception
	{
    	Scanner scn = null;
    	try
    	{
        	// The leading slash makes the path absolute on the classpath. getResource returns null
        	// when the file is absent, so openStream then throws NullPointerException.
        	URL resourceURL = ScriptedWebServices.class.getResource(String.format("/resources/scripts/%s", fileName));
        	scn = new Scanner(resourceURL.openStream(), "UTF-8");
        	// "\\A" matches only the start of input, so next() returns the whole content. An empty
        	// file makes next() throw NoSuchElementException.
        	return scn.useDelimiter("\\A").next();
    	}
    	finally
    	{
    		// Closing the scanner also closes the resource stream.
    		if (scn != null)
    			scn.close();
    	}
	}


	/**
	 * Retrieves the current application scope for a given name
	 * @param srvr The server to query
	 * @param targetApplicationNmae The name of the application
	 * @return The scope that is assigned to the application
	 * @throws Exception Unable to find application
	 */
	public static String getApplicationScope(ServiceNowServer srvr, String targetApplicationNmae) throws Exception
	{
		// This delegates to the server's lookup of the scope assigned to the named application.
		return srvr.getScopeFor(targetApplicationNmae);
	}
}
