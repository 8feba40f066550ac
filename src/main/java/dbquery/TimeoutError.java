package dbquery;

/**
 * A timeout error thrown while executing a Service Now operation.
 */
public class TimeoutError extends ServerConnectionException
{
	public final Server server2;

	public TimeoutError(Server server, Exception ex)
	{
		super(server, String.format("Timout on Server during operation\n[%s]", server.getServerUrlValue()) );
		server2 = server;
	}
}
