// Stands in for the host program: a model with its content.
package se.pelrabex.extensions.store;

import java.util.Collection;

public interface MTCompleteModel extends MTModel {

    Collection<MTCompleteVertex> getVertices();
}
