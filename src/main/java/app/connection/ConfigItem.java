package app.connection;

/**
 * A part of a project that other parts can refer to, such as a temporary variable.
 */
public interface ConfigItem {

    String getName();
}
