// Stands in for the host program: an edge between two vertices of a model.
package se.pelrabex.extensions.content;

import java.awt.Point;
import java.util.Collection;
import java.util.List;

public interface RestEdge {

    long getId();

    String getEdgeType();

    RestVertex getFrom();

    RestVertex getTo();

    RestModel getModel();

    List<Point> getPoints();

    Collection<RestModel> getBreakdowns();
}
