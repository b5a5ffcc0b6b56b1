/*
 * Brings contentDto's includeInitialModelRevisions flag into line with the flag stored inside its
 * serialized query, which is parsed through the CachedStore. The layout is stamped as version 8
 * only when that check runs. A layout without contentDto is returned unchanged.
 */
package se.pelrabex.pages.helpers.layoutUpdateSteps;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Optional;

import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.pages.helpers.CachedStore;

public class LayoutUpdateStepForVersion8 implements LayoutUpdateStep {

    private final CachedStore store;

    public LayoutUpdateStepForVersion8(CachedStore store) {
        this.store = store;
    }

    @Override
    public JsonNode update(JsonNode oldLayout) {
        // align the layout's includeInitialModelRevisions flag with the stored query's state
        Optional.ofNullable(oldLayout.get("contentDto")).ifPresent( contentDto -> {
            JsonNode serializedQuery = contentDto.get("serializedQuery");
            JsonNode includeInitialModelRevisions = contentDto.get("includeInitialModelRevisions");

            // serializedQuery must be present, though it may be JSON null. A JSON null query or a
            // missing layout flag skips both the check and the version stamp, so the layout keeps
            // its earlier version number.
            if (!serializedQuery.isNull() && includeInitialModelRevisions != null) {
                MTQuery query = store.createQueryFromXML(serializedQuery.asText());

                boolean queryValue = query.models().getState().isIncludeInitialRevisions();
                boolean layoutValue = includeInitialModelRevisions.asBoolean();
                // Example: a layout value of true with a query value of false rewrites the layout
                // flag to false. Equal values leave it as it is.
                if (layoutValue != queryValue) {
                    ((ObjectNode) contentDto).put("includeInitialModelRevisions", queryValue);
                }

                ((ObjectNode) oldLayout).put("version", 8);
            }
        });
        return oldLayout;
    }
}
