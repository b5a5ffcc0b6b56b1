/*
 * Describes a tree as a list of root ids plus a map that links each id to a set of ids, exposed
 * only through read-only views.
 */
package se.pelrabex.pages.dto.layout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModelTreeDto
{
  private final List<Long> roots;
  private final Map<Long, Set<Long>> nodes;

  public ModelTreeDto()
  {
    roots = new ArrayList<>();
    nodes = new HashMap<>();
  }

  /**
   * Keeps the given collections without copying, so later changes by the caller show through the
   * views.
   */
  public ModelTreeDto(List<Long> roots, Map<Long, Set<Long>> nodes)
  {
    this.roots = roots;
    this.nodes = nodes;
  }

  public List<Long> getRoots()
  {
    return Collections.unmodifiableList(roots);
  }

  public Map<Long, Set<Long>> getNodes()
  {
    return Collections.unmodifiableMap(nodes);
  }
}
