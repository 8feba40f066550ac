/*
 * Carries the Server whose connection failed along with the error text.
 */
package dbquery;

/**
 * Connection to a Source or Target Server failed
 */
public class ServerConnectionException extends Exception {
    public final Server server;

    /**
     * Builds the message from the server description and the cause's message, and keeps the cause.
     */
    public ServerConnectionException(Server server, Exception ex) {
        super(String.format("Failure to Connect to Server %s\n[%s]", server.getDescription(), ex.getMessage()), ex);
        this.server = server;
    }

    public ServerConnectionException(Server server, String errorTxt) {
        super(errorTxt);
        this.server = server;
    }

}
