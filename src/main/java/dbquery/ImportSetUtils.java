package dbquery;

import schema.FormInfo;

public class ImportSetUtils
{
	/***
	 * Builds the name of the required import set web service given the target form name.  The name of the web service depends on the
	 * current application scope and the setting of the run business rules when data flag.
	 *
	 * @param formName The name of the target table
	 * @param runBRWhenImportingData True if the import set will execute business rules during the transformation process
	 * @param useApplicationScope The application scope used to build the name prefix
	 * @return An import set web service name
	 *
	 * @throws Exception Uncaught exception
	 */
	public static String buildWsName(String formName, boolean runBRWhenImportingData, String useApplicationScope) throws Exception
	{
		// The scope prefix is resolved from the application scope. It is both prepended and
		// stripped from the form name below.
		String currentScope = ServiceNowServer.getScopePrefix(useApplicationScope);
		// Every occurrence of "<scope>_" is removed from the form name before the prefix is added,
		// so a form that already carries the prefix is not prefixed twice. Example: scope "x_abc",
		// form "x_abc_incident", business rules off gives "x_abc_incident_n".
		String wsName = currentScope +"_" + (formName.replace(currentScope + "_",""))  + (runBRWhenImportingData ? "" : "_n");
		// ensure web service name does not exceed 40 characters
		if (wsName.length() > 40)
		{
			// The result is exactly 40 characters: 30 from the front, "__", then the last 8.
			// Keeping the tail preserves the "_n" suffix, so truncated names still differ by the
			// business rules flag. A 45-character name loses its characters 30 to 36.
			wsName = wsName.substring(0, 30) + "__" + wsName.substring(wsName.length() - 8, wsName.length());
		}
		return wsName;
	}

	/**
	 * Ensures that an import set web service has been provisioned for a given target table.  If creation is allowed the
	 * import web service is created when missing, otherwise an existing one is looked up.
	 *
	 * @param server The server to use for table operations
	 * @param formName The name of the target table to retrieve a list of existing import web services
	 * @param runBRWhenImportingData True if the import set will execute business rules during the transformation process
	 * @param allowImportSetWSCreation True if the import set web service may be created when it does not exist
	 * @param useApplicationScope The application scope of the import set web service
	 * @return The name of the import set web service provisioned for the target table
	 * @throws Exception Missing import web service
	 */
	public static String ensureImportSetWs(ServiceNowServer server, String formName, boolean runBRWhenImportingData, boolean allowImportSetWSCreation, String useApplicationScope) throws Exception
	{
		String wsName;
		// When creation is allowed, the lookup is skipped entirely and creation itself returns an
		// existing service.
		if (allowImportSetWSCreation)
		{
			wsName = createImportSetWs(server, formName, runBRWhenImportingData, useApplicationScope);
		}
		else
		{
			try
			{
				wsName = findImportSetWs(server, formName, runBRWhenImportingData, useApplicationScope);
			}
			catch (Exception ex)
			{
				// The lookup failure is rethrown with its message and cause kept, plus guidance on
				// how to allow creation.
				throw new Exception(String.format("Unable to Retrieve the Import Set Web Service and not allowed to create it. Either create/import this object into your Service Now Application or check 'Allow Import Set  Web Service Synchronisation' in the advanced execution settings.\n[%s]", ex.getMessage()), ex);
			}
		}
		return wsName;
	}

	/***
	 * Creates the required import web service from the target form name, extending <i>Import Set Row</i>, if it
	 * is not already registered.
	 *
	 * @param server The server to use for table operations
	 * @param formName The name of the target table to retrieve a list of existing import web services
	 * @param runBRWhenImportingData True if the import set will execute business rules during the transformation process
	 * @param applicationScope The application scope of the import set web service
	 * @return The name of the import set web service
	 * @throws Exception Uncaught exception
	 */
	public static String createImportSetWs(ServiceNowServer server, String formName, boolean runBRWhenImportingData, String applicationScope) throws Exception
	{
		// The name here comes from the server's own builder, not from buildWsName in this class.
		String importSetWS = server.buildImportSetWsName(server.getDefaultScope(false), formName, runBRWhenImportingData, applicationScope);
		FormInfo frm = server.formRegistry.findForm(importSetWS);
		// The form is added only when the registry lacks it, so repeated calls never add a
		// duplicate. The name is returned either way.
		if (frm==null)
			server.formRegistry.addForm(importSetWS, null, "Extends: Import Set Row");
		return importSetWS;
	}

	/***
	 * Finds a pre-existing import set web service name from the target form name.
	 *
	 * @param server The server to use for table operations
	 * @param formName The name of the target table to retrieve a list of existing import web services
	 * @param runBRWhenImportingData True if the import set will execute business rules during the transformation process
	 * @param applicationScope The application scope of the import set web service
	 * @return The name of the corresponding import set web service for the formName specified
	 * @throws Exception Missing import web service
	 */
	public static String findImportSetWs(ServiceNowServer server, String formName, boolean runBRWhenImportingData, String applicationScope) throws Exception
	{
		// Build the expected import set web service name
		String importWebService = buildWsName(formName, runBRWhenImportingData, applicationScope);

		// The registry entry must match the built name exactly, including any truncation and the
		// "_n" suffix.
		FormInfo frm = server.formRegistry.findForm(importWebService);
		if (frm==null)
			throw new Exception(String.format("The Import Set Web Service %s required for migration of data to the target table %s does not exist",  importWebService, formName) );
		return importWebService;
	}

	/**
	 * Retrieves the current application scope for a given name
	 * @param srvr The server to query
	 * @param applicationName The name of the application
	 * @return The scope that is assigned to the application
	 * @throws Exception Unable to find application
	 */
	public static String getApplicationScope(ServiceNowServer srvr, String applicationName) throws Exception
	{
		// This delegates to the server's lookup of the scope assigned to the named application.
		return srvr.getScopeFor(applicationName);
	}

}
