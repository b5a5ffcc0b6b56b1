/*
 * Migrates relations fields for version 2. It walks the object containers of the left, bottom and
 * right panels, then their tabs and fields. For each field of type "relations", every relation
 * gets a localised "name" from its edge type, and relations whose edge type ID is unknown are
 * removed. Edge types are indexed by ID once, in the constructor, from all model extensions. Model
 * containers and the version field are left unchanged.
 */
package se.pelrabex.pages.helpers.layoutUpdateSteps;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.pages.helpers.PublishHelper;

public class LayoutUpdateStepForVersion2 implements LayoutUpdateStep {
    /**
     * Keyed by edge type ID. With duplicate IDs, the edge type put last wins.
     */
    private final Map<String, EdgeType> availableEdgeTypes = new HashMap<>();

    public LayoutUpdateStepForVersion2(Collection<ModelExtension> modelExtensions) {
        PublishHelper.getAllEdgeTypes(modelExtensions).forEach(edgeType -> availableEdgeTypes.put(edgeType.getID(), edgeType));
    }

    @Override
    public JsonNode update(JsonNode oldLayout) {
        // panels and each of left, bottom and right must be present. JSON null values at any level
        // of the walk are skipped.
        ObjectNode panels = (ObjectNode) oldLayout.get("panels");
        for (String panelName : List.of("left", "bottom", "right")) {
            JsonNode panelNode = panels.get(panelName);
            if (!panelNode.isNull()) {
                ObjectNode panel = (ObjectNode) panelNode;
                JsonNode containersNode = panel.get("object");
                if (!containersNode.isNull()) {
                    ArrayNode containers = (ArrayNode) containersNode;

                    containers.forEach(container -> {
                        if (!container.isNull()) {
                            JsonNode tabsNode = container.get("tabs");
                            if (!tabsNode.isNull()) {
                                ArrayNode tabs = (ArrayNode) tabsNode;
                                tabs.forEach(tab -> {
                                    if (!tab.isNull()) {
                                        JsonNode fieldsNode = tab.get("fields");
                                        if (!fieldsNode.isNull()) {
                                            ArrayNode fields = (ArrayNode) fieldsNode;
                                            fields.forEach(field -> {
                                                // Each non-null field must have a "type". Only
                                                // fields of type "relations" are changed.
                                                if (!field.isNull() && "relations".equals(field.get("type").asText())) {
                                                    updateNamesOfRelationsField(field);
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        }
        return oldLayout;
    }

    private void updateNamesOfRelationsField(JsonNode relationsField) {
        // settings and relations must be present, though either may be JSON null. JSON null
        // relations are kept as they are.
        JsonNode settingsNode = relationsField.get("settings");
        if (!settingsNode.isNull()) {
            JsonNode relationsNode = settingsNode.get("relations");
            if (!relationsNode.isNull()) {
                ArrayNode relations = (ArrayNode) relationsNode;

                // to remember indices that need deletion, else there will be
                // index-out-of-bounds because of the shrinking array while processing
                List<Integer> indicesToBeRemoved = new ArrayList<>();
                // Example: relations [A, B, C, D] where B and D have unknown types give indices
                // [1, 3]. These are reversed to [3, 1], and the list ends as [A, C].
                for (int index = 0; index < relations.size(); index++) {
                    JsonNode relationNode = relations.get(index);
                    if (!relationNode.isNull()) {
                        ObjectNode relation = (ObjectNode) relationNode;
                        // check if edge type does still exist
                        String edgeTypeID = relation.get("type").asText();
                        EdgeType edgeType = availableEdgeTypes.get(edgeTypeID);
                        if (edgeType != null) {
                            // putObject replaces any existing name with fresh English and Swedish
                            // names taken from the edge type.
                            ObjectNode name = relation.putObject("name");
                            name.put("en_GB", edgeType.getName(Locale.forLanguageTag("en")));
                            name.put("sv_SE", edgeType.getName(Locale.forLanguageTag("sv")));
                        } else {
                            // no edge type, therefore delete relation in the list
                            indicesToBeRemoved.add(index);
                        }
                    }
                }

                // remove from the highest index down so earlier removals don't shift later ones
                Collections.reverse(indicesToBeRemoved);
                indicesToBeRemoved.forEach(relations::remove);
            }
        }
    }
}
