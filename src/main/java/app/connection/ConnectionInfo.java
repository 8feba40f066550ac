/*
 * Declares read access to a connection's title, description, credentials, type, pooling and
 * validity, plus property checks, ChoiceValue lookup and listing, and name resolution.
 */
package app.connection;

import java.util.List;

import schema.ChoiceValue;

public interface ConnectionInfo {
    String getTitle();
    String getDescription();
    String getLogin();
    boolean isAuthenticated();
    String getPassword();
    String getType();
    boolean isPooled();
    boolean hasProperty(String name);
    boolean isValid();
    ChoiceValue lookup(String name);
    List<ChoiceValue> listEntries();

    String resolve(String name);
}
