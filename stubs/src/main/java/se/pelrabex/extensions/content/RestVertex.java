// Stands in for the host program: a placed object (vertex) in a model.
package se.pelrabex.extensions.content;

import java.awt.Rectangle;
import java.util.Collection;

import se.pelrabex.extensions.store.MTCompleteVertex;

public interface RestVertex {

    long getId();

    RestObject getObject();

    RestLayer getLayer();

    Rectangle getBounds();

    int getZOrder();

    Collection<RestEdge> getOutputs();

    Collection<RestEdge> getInputs();

    MTCompleteVertex wrap();
}
