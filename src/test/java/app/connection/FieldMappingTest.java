/*
 * Builds field mappings through FieldMapping.create and checks each kind's validate rules and the
 * messages it adds to a shared list. It also covers the value map's XML round trip and its checks
 * against the fields' option lists. A form mapping is then run against a local ServiceNow instance
 * and the Remedy data file. There it generates mappings, lists orphans, reports differences with
 * the servers' forms after reconnecting, checks which removals key mappings and variable
 * references block, and reloads everything from the saved project file.
 */
package app.connection;

import static org.junit.jupiter.api.Assertions.*;

import app.connection.ConnectParameters.ConnectionRole;
import com.bmc.arsys.api.ARServerUser;
import common.ErrorDetail;
import connection.KeyMapping;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import servicenow.StandInInstance;
import java.util.Set;
import javax.xml.parsers.DocumentBuilderFactory;
import schema.FieldDefinition;

/** The mapping kinds' rules, the form mapping's generated and orphaned mappings, and their project file. */
class FieldMappingTest {

    @TempDir
    File dir;

    /**
     * A simple mapping fails with neither target nor source, still fails once assignDefaults gives
     * it a target, and passes only after a source field is set.
     */
    @Test
    void eachKindValidatesWhatItNeeds() {
        List<ErrorDetail> errors = new ArrayList<>();
        SimpleFieldMapping simple = (SimpleFieldMapping) FieldMapping.create(null, null, FieldMapping.FieldMappingType.Simple);
        assertFalse(simple.validate(errors, "Incidents"));
        simple.assignDefaults("short_description", FieldMapping.TargetType.FIELD);
        assertFalse(simple.validate(errors, "Incidents"));
        simple.setSourceField("Short Description");
        assertTrue(simple.validate(errors, "Incidents"));

        AssignmentFieldMapping assignment = (AssignmentFieldMapping) FieldMapping.create(null, null, FieldMapping.FieldMappingType.Assignment);
        assignment.assignDefaults("number", FieldMapping.TargetType.FIELD);
        // Single quotes hold a literal and double quotes name a source field, so only Request ID
        // is reported as referenced. The trailing + leaves the next expression incomplete, and
        // validation fails.
        assignment.setExpression("'INC' + \"Request ID\"");
        assertTrue(assignment.validate(errors, "Incidents"));
        assertEquals(Set.of("Request ID"), assignment.getReferencedFields());
        assignment.setExpression("'INC' + ");
        assertFalse(assignment.validate(errors, "Incidents"));

        LookupFieldMapping lookup = (LookupFieldMapping) FieldMapping.create(null, null, FieldMapping.FieldMappingType.Lookup);
        lookup.assignDefaults("caller_id", FieldMapping.TargetType.FIELD);
        lookup.setLookup(new LookupFieldMapping.Lookup("CTM:People", "\"Person ID\" = ", false), "Full Name");
        assertFalse(lookup.validate(errors, "Incidents"));
        // Only the first two messages are checked. They come before any from the assignment and
        // lookup mappings, so they belong to the simple mapping's failing calls.
        assertEquals(List.of("Incidents: Target field is empty", "Incidents: No source field specified"),
                errors.subList(0, 2).stream().map(ErrorDetail::getMessage).toList());
        assertTrue(lookup.matches(lookup));
        assertFalse(lookup.matches(simple));
        // typeNames puts an empty entry ahead of the names it is given.
        assertEquals(List.of("", "Simple", "Lookup"), FieldMapping.typeNames(List.of("Simple", "Lookup")));
    }

    @Test
    void valueMapsKeepTheirValuesAndCheckThemAgainstTheLists() throws Exception {
        ConnectionContext project = new ConnectionContext();
        ValueFieldMap map = (ValueFieldMap) FieldMapping.create(project, null, FieldMapping.FieldMappingType.Value);
        map.assignDefaults("priority", FieldMapping.TargetType.FIELD);
        List<ErrorDetail> errors = new ArrayList<>();
        // With the Set Default action but no source, default or value mappings, validate adds
        // three messages, each naming the target field.
        map.parseNoMatchAction("Set Default");
        assertFalse(map.validate(errors, "Incidents"));
        assertEquals(List.of("Incidents: [Target] priority : No source field specified",
                "Incidents: [Target] priority : No default specified to use when value not mapped",
                "Incidents: [Target] priority : No value mappings have been specified"), errors.stream().map(ErrorDetail::getMessage).toList());
        // An unknown action name throws here, while the same text read from XML below falls back
        // to Set_Null.
        assertThrows(IllegalArgumentException.class, () -> map.parseNoMatchAction("Guess"));

        map.setSourceField("Status", false);
        map.setDefaultValue("5");
        map.addValueMapping(new ValueMapping(project, map, "0", "1"));
        map.addValueMapping(new ValueMapping(project, map, "9", "x"));
        // The map is written into a new DOM document and read back into a second map. The list
        // compares target, source, default, action description and the target value of the "0"
        // mapping.
        org.w3c.dom.Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        org.w3c.dom.Element element = map.toXml(doc, doc.createElement("FieldMaps"));
        ValueFieldMap read = (ValueFieldMap) FieldMapping.create(project, null, FieldMapping.FieldMappingType.Value);
        read.fromXml(doc, element);
        assertEquals(List.of("priority", "Status", "5", "Set Default", "1"), List.of(read.getTargetField(), read.getSourceField(),
                read.getDefaultValue(), read.describeNoMatchAction(), read.getValueMappings().get("0").getTargetValue()));
        element.getElementsByTagName("NoMatchAction").item(0).setTextContent("Guess");
        read.fromXml(doc, element);
        assertEquals(ValueFieldMap.NoMatchAction.Set_Null, read.getNoMatchAction());

        // Status offers only option 0 and priority only option 1. So 0→1 passes and 9→x fails on
        // the source side: the call returns 1 and adds one line.
        FieldDefinition status = new FieldDefinition("Status", "Status", "ENUM", false);
        FieldDefinition priority = new FieldDefinition("priority", "Priority", "integer", false);
        status.addOption("0", "New", 0);
        priority.addOption("1", "Critical", 0);
        StringBuilder messages = new StringBuilder();
        assertEquals(1, ValueFieldMap.validateValueMappings(status, priority, read.getValueMappings(), messages));
        assertEquals("Source value '9' has no match in the source list\n", messages.toString());
        // Once priority has a value set, target value x is also checked. A second line is added
        // for the same mapping, yet the count stays 1.
        priority.setHasValueSet(true);
        messages.setLength(0);
        assertEquals(1, ValueFieldMap.validateValueMappings(status, priority, read.getValueMappings(), messages));
        assertEquals("Source value '9' has no match in the source list\nTarget value 'x' is not in the target list\n", messages.toString());
    }

    /**
     * With no shared setup here, the test starts its own instance and stops it in finally.
     */
    @Test
    void formMappingsGenerateFindOrphansAndKeepTheirMappings() throws Exception {
        System.setProperty(ARServerUser.DATA_PROPERTY, "stubs/data/arserver.xml");
        StandInInstance instance = new StandInInstance(0, new File("stubs/data/servicenow.xml"));
        instance.start();
        try {
            ConnectionContext project = new ConnectionContext();
            project.setConnection(ConnectionRole.SOURCE, new RemedyConnection(project, "remedy.local", "Demo", "secret", "0"));
            project.connect(ConnectionRole.SOURCE);
            project.setConnection(ConnectionRole.TARGET, new ServiceNowConnection(project, instance.getUrl(), "admin", "admin"));
            project.connect(ConnectionRole.TARGET);
            DataManagerDef dmd = new DataManagerDef("Incidents", "HPD:Help Desk", "incident");
            project.getMappingService().add(dmd);

            // On these forms, generateMappings(1, false, false) is expected to map exactly
            // short_description and priority, the first from Short Description.
            dmd.generateMappings(1, false, false);
            assertEquals(Set.of("short_description", "priority"), dmd.getMappingStore().getMappedTargets());
            assertEquals("Short Description", ((SimpleFieldMapping) dmd.getMappingStore().getMapping("short_description")).getSourceField());

            // A reference mapping to u_retired, which incident lacks, is reported as orphaned.
            Reference gone = new Reference();
            gone.assignDefaults("u_retired", FieldMapping.TargetType.FIELD);
            gone.setFields("Short Description", "name");
            dmd.getMappingStore().addMapping(gone);
            assertEquals(List.of(gone), dmd.getOrphanedMappings());

            // once connected, each form mapping lists its differences with the servers' forms
            AssignmentFieldMapping retired = new AssignmentFieldMapping();
            retired.assignDefaults("number", FieldMapping.TargetType.FIELD);
            retired.setExpression("\"Old Ref\" + \"Request ID\"");
            dmd.getMappingStore().addMapping(retired);
            DataManagerDef clean = new DataManagerDef("Clean", "HPD:Help Desk", "incident");
            DataManagerDef moved = new DataManagerDef("Moved", "HPD:Gone", "u_gone");
            project.getMappingService().add(clean);
            project.getMappingService().add(moved);
            project.connect(ConnectionRole.TARGET);
            assertEquals(List.of("The source [Old Ref] of the mapping of [number] does not exist on HPD:Help Desk",
                    "The target [u_retired] does not exist on incident"), dmd.getDifferences());
            assertEquals(List.of(), clean.getDifferences());
            assertEquals(List.of("The source form [HPD:Gone] does not exist on the source server",
                    "The target form [u_gone] does not exist on the target server"), moved.getDifferences());
            // Once number is removed, a key mapping on short_description is expected to make
            // validateRemoval return false.
            dmd.getMappingStore().removeMapping("number");
            dmd.setKeyMapping(new KeyMapping("Request ID", "short_description"));
            assertFalse(dmd.getRemovalValidator().validateRemoval(dmd, "", null, false));
            // With the key mapping on priority and priority's own mapping removed,
            // collectReferences on a new priority mapping returns true. Its first broken reference
            // names the key mapping.
            dmd.setKeyMapping(new KeyMapping("Request ID", "priority"));
            dmd.getMappingStore().removeMapping("priority");
            List<Reference> broken = new ArrayList<>();
            FieldMapping priority = FieldMapping.create(project, dmd.getMappingStore(), FieldMapping.FieldMappingType.Simple);
            priority.assignDefaults("priority", FieldMapping.TargetType.FIELD);
            assertTrue(dmd.collectReferences(priority, "", broken, false));
            assertTrue(broken.get(0).description.contains("key mapping uses the target [priority]"));
            // Level is a variable target that urgency's expression reads as #Level#. With that
            // reference in place, validateRemoval fails again.
            FieldMapping level = FieldMapping.create(project, dmd.getMappingStore(), FieldMapping.FieldMappingType.Simple);
            level.assignDefaults("Level", FieldMapping.TargetType.VARIABLE);
            dmd.getMappingStore().addMapping(level);
            AssignmentFieldMapping urgency = new AssignmentFieldMapping();
            urgency.assignDefaults("urgency", FieldMapping.TargetType.FIELD);
            urgency.setExpression("#Level# + 1");
            dmd.getMappingStore().addMapping(urgency);
            assertFalse(dmd.getRemovalValidator().validateRemoval(dmd, "", null, false));

            // The reloaded file must bring back the key mapping and the orphaned reference
            // mapping, with its match field and FIELD target type. Index 0 is dmd because it was
            // added first.
            File file = new File(dir, "p.xml");
            project.save(file);
            DataManagerDef reopened = ConnectionContext.load(file).getMappingService().mappings().get(0);
            assertEquals(List.of(new KeyMapping("Request ID", "priority").toString()), reopened.getKeyMappings().stream().map(KeyMapping::toString).toList());
            Reference ref = (Reference) reopened.getMappingStore().getMapping("u_retired");
            assertEquals("name", ref.getMatchField());
            assertEquals(FieldMapping.TargetType.FIELD, ref.getTargetType());
        } finally {
            instance.stop();
        }
    }
}
