package dbquery;

/**
 * A timeout error thrown while executing a Service Now operation.
 */
public class TimeoutError extends ServerConnectionException
{
	public TimeoutError(Server server, Exception ex)
	{
		// The message is built from the server URL only.
		super(server, String.format("Timout on Server during operation\n[%s]", server.getServerUrlValue()) );
	}
}
