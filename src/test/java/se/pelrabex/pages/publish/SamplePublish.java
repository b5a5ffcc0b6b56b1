package se.pelrabex.pages.publish;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import se.pelrabex.standin.Launcher;
import se.pelrabex.standin.Repository;

/** Publishing a profile (see TestProfiles) through the launcher's wiring, and reading what it wrote. */
final class SamplePublish {

    static final String EN = "3c1d9a30-0001-4000-8000-000000000001";
    static final String SV = "3c1d9a30-0002-4000-8000-000000000002";

    private SamplePublish() {
    }

    /** The sample repository as a test changed its JSON. */
    static Repository sampleRepository(Consumer<ObjectNode> change) throws IOException {
        try (InputStream in = Repository.class.getResourceAsStream("/sample-repository.json")) {
            ObjectNode json = (ObjectNode) TestProfiles.JSON.readTree(in);
            change.accept(json);
            return Repository.load(new ByteArrayInputStream(TestProfiles.JSON.writeValueAsBytes(json)));
        }
    }

    /** Adds a field of the given type and settings class to the fields at the pointer; returns its settings. */
    static ObjectNode addField(ObjectNode layout, String pointer, String type, Class<?> settings) {
        ObjectNode field = ((ArrayNode) layout.at(pointer)).addObject().put("type", type);
        return field.putObject("settings").put("class", settings.getName());
    }

    /** Publishes into dir/site and returns the publication's content folder. */
    static Path publish(Path dir, Repository repository, Path profile) throws IOException {
        new Launcher(repository).publish(profile, dir.resolve("site"));
        return TestProfiles.content(dir.resolve("site"));
    }

    static JsonNode jsonp(Path file) throws IOException {
        String text = Files.readString(file);
        return TestProfiles.JSON.readTree(text.substring("ng_jsonp_callback_handler(".length(), text.lastIndexOf(')')));
    }
}
