// Stands in for the host program: a loaded read context over models, objects and documents.
package se.pelrabex.extensions.content;

import java.util.Set;
import java.util.stream.Stream;

import se.pelrabex.extensions.documents.Document;

public interface RestContext {

    boolean isLoaded();

    void load(LoadCallback callback);

    void dispose();

    Set<Long> modelIDs();

    RestModel model(long id);

    RestModel model(String uuidOrWebId);

    RestModel modelByWebId(String webId);

    RestObject object(long id);

    RestObject object(String uuid);

    RestDocument document(Document.DocumentID id);

    RestDocument document(Document document);

    Stream<RestModel> models();

    Stream<RestObject> objects();

    void loadAdditionalModels(Set<Long> ids);

    void loadAdditionalObjects(Set<Long> ids);

    enum DataType {
        ALL, MODEL, OBJECT, VERTEX, EDGE, LAYER, DOCUMENT
    }
}
