// Stands in for the host program: provides extension fields for vertices.
package se.pelrabex.extensions.publish;

import java.util.List;

import se.pelrabex.extensions.store.MTCompleteVertex;

public interface VertexFieldProvider extends FieldProvider {

    List<FieldContent> getContent(MTCompleteVertex vertex);
}
