package app.connection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

/**
 * The field mappings of a form mapping, by target field.
 */
public class FieldMapDefinition extends Observable {

    private final Map<String, FieldMapping> mappings = new LinkedHashMap<>();

    public void addMapping(FieldMapping mapping) {
        mappings.put(mapping.getTargetField(), mapping);
        setChanged();
        notifyObservers(mapping);
    }

    public void removeMapping(String targetField) {
        FieldMapping removed = mappings.remove(targetField);
        setChanged();
        notifyObservers(removed);
    }

    public List<FieldMapping> getFieldMappings() {
        return new ArrayList<>(mappings.values());
    }
}
