package app.connection;

/**
 * A reference to a project part, with a description of where it is used.
 */
public class ItemReference {

    public final ConfigItem item;
    public final String description;

    public ItemReference(ConfigItem item, String description) {
        this.item = item;
        this.description = description;
    }
}
