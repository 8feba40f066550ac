/*
 * Keeps the field mappings of one form mapping, one per target field name, in the order they were
 * added. Adds, replacements and removals are published to observers as MappingEvents. Loading from
 * XML fills the map without any event. The source and target form names come from the owning
 * DataManagerDef.
 */
package app.connection;

import connection.MappingEvent;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.TreeSet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The field mappings of a form mapping, by target field; observers hear of each change.
 */
public class FieldMapDefinition extends Observable {

    /**
     * Keyed by target field name, so a target has at most one mapping. Insertion order is kept for
     * the lists and for the XML.
     */
    private final Map<String, FieldMapping> mappings = new LinkedHashMap<>();
    private final DataManagerDef owner;

    public FieldMapDefinition(DataManagerDef owner) {
        this.owner = owner;
    }

    public DataManagerDef getConnection() {
        return owner;
    }

    public String getSourceFormName() {
        return owner.getSourceForm();
    }

    public String getTargetFormName() {
        return owner.getTargetForm();
    }

    /**
     * setChanged must come before notifyObservers, or Observable sends nothing.
     */
    private void publish(MappingEvent.EventType type, Object subject) {
        setChanged();
        notifyObservers(new MappingEvent(type, subject));
    }

    /** Adds the mapping, or replaces the one of its target. */
    public void addMapping(FieldMapping mapping) {
        // The mapping is tied to the owner's model and to this definition before it is stored.
        mapping.setContext(owner.getModel(), this);
        // A second mapping for the same target replaces the first in the same position and is
        // published as UPDATE instead of ADD.
        boolean update = mappings.containsKey(mapping.getTargetField());
        mappings.put(mapping.getTargetField(), mapping);
        publish(update ? MappingEvent.EventType.UPDATE : MappingEvent.EventType.ADD, mapping);
    }

    public void removeMapping(String targetField) {
        // Removing a target that has no mapping does nothing and publishes no event.
        FieldMapping removed = mappings.remove(targetField);
        if (removed != null) {
            publish(MappingEvent.EventType.REMOVE, removed);
        }
    }

    public FieldMapping getMapping(String targetField) {
        return mappings.get(targetField);
    }

    public List<FieldMapping> getFieldMappings() {
        return new ArrayList<>(mappings.values());
    }

    /** The names of the mapped targets. */
    public Set<String> getMappedTargets() {
        // A sorted copy of the target names, so callers cannot change the map through it.
        return new TreeSet<>(mappings.keySet());
    }

    /** The target fields that can serve as the key: the mapped ones that are fields, read afresh at each use. */
    public List<String> getKeyList() {
        // A live view: every get and size call rebuilds the list from the current mappings, so a
        // combo box holding it sees later adds and removals.
        return new AbstractList<>() {
            private List<String> keys() {
                List<String> keys = new ArrayList<>();
                for (FieldMapping m : mappings.values()) {
                    // Only mappings whose target type is FIELD are offered as keys.
                    if (m.getTargetType() == FieldMapping.TargetType.FIELD) {
                        keys.add(m.getTargetField());
                    }
                }
                return keys;
            }

            @Override public String get(int index) { return keys().get(index); }
            @Override public int size() { return keys().size(); }
        };
    }

    public void toXml(Document doc, Element parent) {
        for (FieldMapping m : mappings.values()) {
            m.toXml(doc, parent);
        }
    }

    public void fromXml(Document doc, Element root) {
        // getElementsByTagName finds FieldMapping elements at any depth below root, not only its
        // direct children.
        NodeList nodes = root.getElementsByTagName("FieldMapping");
        for (int i = 0; i < nodes.getLength(); i++) {
            FieldMapping m = FieldMapping.load(owner.getModel(), this, doc, (Element) nodes.item(i));
            // Elements for which load returns null are skipped. A later element for the same
            // target replaces an earlier one, and no observer is told.
            if (m != null) {
                mappings.put(m.getTargetField(), m);
            }
        }
    }
}
