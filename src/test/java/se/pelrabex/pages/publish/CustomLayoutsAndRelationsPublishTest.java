/*
 * Publishes the sample repository with profiles that add custom-layout containers or
 * custom-relation fields. It then reads the per-model JSONP files to see where layouts and
 * relation rows end up. The first test adds a model container and an object container whose
 * queries match ORGANISATION models and UNIT symbols. It checks that matching models and objects
 * point to layout ids 41 and 42 and others do not. The second test adds custom-relations fields by
 * relation UUID and checks titles and result references. The third turns the repository's first
 * object into a web component.
 */
package se.pelrabex.pages.publish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import se.pelrabex.pages.dto.layout.fieldsettings.CustomRelationsFieldSettingsDto;
import se.pelrabex.standin.Repository;

class CustomLayoutsAndRelationsPublishTest {

    @TempDir
    Path dir;

    /**
     * Reads the JSONP file named after the model's web id under assets/json/models and returns its
     * JSON body.
     */
    JsonNode model(Path content, String webId) throws IOException {
        return SamplePublish.jsonp(content.resolve("assets/json/models/" + webId + ".js"));
    }

    @Test
    void theContainerWhoseQueryMatchesIsTheLayoutOfThatModelOrObject() throws IOException {
        // Each appended container carries a layoutId and a query, plus an empty tabs array.
        Path profile = TestProfiles.profile(dir, "custom-layouts", layout -> {
            ((ArrayNode) layout.at("/panels/left/model")).addObject().put("type", "MODEL").put("layoutId", 41)
                    .put("serializedQuery", "<query kind=\"models\"><type>ORGANISATION</type></query>").putArray("tabs");
            ((ArrayNode) layout.at("/panels/left/object")).addObject().put("type", "OBJECT").put("layoutId", 42)
                    .put("serializedQuery", "<query kind=\"symbols\"><type>UNIT</type></query>").putArray("tabs");
        });
        Path content = SamplePublish.publish(dir, Repository.loadSample(), profile);

        JsonNode organisation = model(content, "organisation");
        // /layout/left holds the id of the left-panel container chosen for a model. The
        // organisation model matches the ORGANISATION query, so it gets 41, and its first object
        // matches the UNIT query, so it gets 42.
        assertEquals(41, organisation.at("/layout/left").asLong());
        assertEquals(42, organisation.at("/objects/0/layout/left").asLong());
        JsonNode orderToCash = model(content, "order-to-cash");
        // order-to-cash matches neither query, so neither it nor its first object may carry the
        // custom ids.
        assertNotEquals(41, orderToCash.at("/layout/left").asLong());
        assertNotEquals(42, orderToCash.at("/objects/0/layout/left").asLong());
    }

    @Test
    void customRelationFieldsGetTheirRows() throws IOException {
        Path profile = TestProfiles.profile(dir, "custom-relations", layout -> {
            // The model field and the object field each name a different custom relation UUID.
            // Each field's results are written under customRelations, keyed by that UUID.
            SamplePublish.addField(layout, "/panels/left/model/0/tabs/0/fields", "custom-relations", CustomRelationsFieldSettingsDto.class)
                    .put("customRelationUUID", "81000000-0000-4000-8000-000000000801");
            SamplePublish.addField(layout, "/panels/left/object/0/tabs/0/fields", "custom-relations", CustomRelationsFieldSettingsDto.class)
                    .put("customRelationUUID", "81000000-0000-4000-8000-000000000802");
        });
        Path content = SamplePublish.publish(dir, Repository.loadSample(), profile);

        JsonNode activities = model(content, "handle-order").at("/customRelations/81000000-0000-4000-8000-000000000801");
        assertEquals("Modellens aktiviteter", activities.at("/title/sv_SE").asText());
        // findValuesAsText collects every ref in the results array in order, so the expected list
        // also fixes the row order: check-stock, then pack-goods.
        assertEquals(List.of("check-stock", "pack-goods"), activities.get("results").findValuesAsText("ref"));
        JsonNode orderToCash = model(content, "order-to-cash");
        // The second object of order-to-cash is the handle-order activity, and its relation result
        // points back to the handle-order model.
        JsonNode handleOrderActivity = orderToCash.at("/objects/1");
        assertEquals("handle-order-activity", handleOrderActivity.get("webId").asText());
        assertEquals("handle-order", handleOrderActivity.at("/customRelations/81000000-0000-4000-8000-000000000802/results/0/ref").asText());
        assertTrue(orderToCash.at("/objects/0/customRelations").isEmpty(), "an event is no source of the activity relation");
    }

    @Test
    void aWebComponentWithoutPropertiesIsWrittenWithoutItsKeys() throws IOException {
        // The repository JSON is edited before loading, so its first object becomes a
        // WEB_COMPONENT and gets no other properties.
        Repository repository = SamplePublish.sampleRepository(json -> ((ObjectNode) json.withArray("objects").get(0)).put("type", "WEB_COMPONENT"));
        // The plain sample profile is read from target/sample-profile.zip, which must exist before
        // this test runs.
        Path content = SamplePublish.publish(dir, repository, Paths.get("target/sample-profile.zip"));

        JsonNode webComponent = model(content, "order-to-cash").at("/objects/0");
        assertEquals("order-received", webComponent.get("webId").asText());
        // With no URL set on the object, the webComponentUrl key is left out entirely rather than
        // written empty.
        assertFalse(webComponent.has("webComponentUrl"));
    }
}
