package se.pelrabex.pages.helpers;

import java.io.StringReader;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.pages.dto.FilterSummaryDto;
import se.pelrabex.pages.dto.layout.FilterDto;
import se.pelrabex.pages.dto.layout.Layout;
import se.pelrabex.pages.editor.ModelObjectLayout;

/**
 * Builds per-model and per-object filter assignments from a Layout for publishing.
 */
public class FilterPublishHelper {

    /**
     * Get the default filter ids for models in the object view and the corresponding filter
     * from the DTO Layout.
     * @param layout Layout DTO.
     * @return a FilterSummaryDto for object view, as a model ID(0) with default values
     * for object filters.
     */
    public static FilterSummaryDto getDefaultObjectFilters(Layout layout) {
        // Key 0 marks this summary as the fallback that applies when no filter query matched a
        // model or object.
        FilterSummaryDto defaultFilter = new FilterSummaryDto(0L);
        if(layout.getPanels() != null) {
            if(layout.getPanels().getRight() != null) {
                long id = getDefaultFilterId(layout.getPanels().getRight().getObjectFilters());
                // An id of 0 means no default filter, so the summary's value for that panel is
                // left unchanged.
                if(id != 0) {
                    defaultFilter.setRightFilterId(id);
                }
            }
            if(layout.getPanels().getLeft() != null) {
                long id = getDefaultFilterId(layout.getPanels().getLeft().getObjectFilters());
                if(id != 0) {
                    defaultFilter.setLeftFilterId(id);
                }
            }
            if(layout.getPanels().getBottom() != null) {
                long id = getDefaultFilterId(layout.getPanels().getBottom().getObjectFilters());
                if(id != 0) {
                    defaultFilter.setBottomFilterId(id);
                }
            }
        }
        return defaultFilter;
    }

    /**
     * Writes into the caller's summary rather than returning one. Nothing happens unless the
     * layout has both menus and menu filters.
     */
    public static void getDefaultMenuFilter(Layout layout, FilterSummaryDto defaultFilter) {
        if(layout.getMenus() != null && layout.getMenuFilters() != null) {
            long id = getDefaultFilterId(layout.getMenuFilters());
            if(id != 0) {
                defaultFilter.setMenuFilterId(id);
            }
        }
    }

    /**
     * Get the default filter ids for models in the model view and the corresponding filter
     * from the DTO Layout.
     * @param layout Layout DTO.
     * @return a FilterSummaryDto for model view, as a model ID(0) with default values
     * for model filters.
     */
    public static FilterSummaryDto getDefaultModelFilters(Layout layout) {
        FilterSummaryDto defaultFilter = new FilterSummaryDto(0L);
        if(layout.getPanels() != null) {
            if(layout.getPanels().getRight() != null) {
                long id = getDefaultFilterId(layout.getPanels().getRight().getModelFilters());
                if(id != 0) {
                    defaultFilter.setRightFilterId(id);
                }
            }
            if(layout.getPanels().getLeft() != null) {
                long id = getDefaultFilterId(layout.getPanels().getLeft().getModelFilters());
                if(id != 0) {
                    defaultFilter.setLeftFilterId(id);
                }
            }
            if(layout.getPanels().getBottom() != null) {
                long id = getDefaultFilterId(layout.getPanels().getBottom().getModelFilters());
                if(id != 0) {
                    defaultFilter.setBottomFilterId(id);
                }
            }
        }
        return defaultFilter;
    }

    /**
     * Get the default filter's ID from a filter list.
     * @param filterDtos
     *           A filter list. It should include at most a filter where isDefault() returns true.
     * @return Return The default filter's id or 0 if no such filter was found.
     */
    private static long getDefaultFilterId(List<FilterDto> filterDtos) {
        FilterDto defaultFilter = filterDtos.stream().filter(FilterDto::isDefault)
                .findAny().orElse(null);
        if(defaultFilter == null) {
            return 0L;
        } else {
            return defaultFilter.getId();
        }
    }

    /**
     * Get all filter IDs of model elementes in the object view from the DTO Layout.
     * @param layout Layout DTO.
     * @param store MTStore
     * @return A filter IDs of model elements in the object view.
     */
    public static Map<Long, FilterSummaryDto> getObjectFilters(Layout layout, MTStore store) {
        Map<Long, FilterSummaryDto> filterSummaryDtoMap = new HashMap<>();
        if(layout.getPanels() != null) {
            if(layout.getPanels().getRight() != null) {
                List<FilterDto> rightFilters = layout.getPanels().getRight().getObjectFilters();
                populateFilters(filterSummaryDtoMap, rightFilters, store, ModelObjectLayout.LayoutType.OBJECT, Location.RIGHT);
            }
            if(layout.getPanels().getLeft() != null) {
                List<FilterDto> leftFilters = layout.getPanels().getLeft().getObjectFilters();
                populateFilters(filterSummaryDtoMap, leftFilters, store, ModelObjectLayout.LayoutType.OBJECT, Location.LEFT);
            }
            if(layout.getPanels().getBottom() != null) {
                List<FilterDto> bottomFilters = layout.getPanels().getBottom().getObjectFilters();
                populateFilters(filterSummaryDtoMap, bottomFilters, store, ModelObjectLayout.LayoutType.OBJECT, Location.BOTTOM);
            }
        }
        return filterSummaryDtoMap;
    }

    /**
     * Adds the menu filter IDs of model elements from the DTO Layout to the given map.
     * @param layout Layout DTO.
     * @param store MTStore.
     * @param filterSummaryDtoMap Map of model IDs to filter summaries that is filled in.
     */
    public static void getMenuFilters(Layout layout, MTStore store, Map<Long, FilterSummaryDto> filterSummaryDtoMap) {
        if(layout.getMenus() != null && layout.getMenuFilters() != null) {
            populateFilters(filterSummaryDtoMap, layout.getMenuFilters(), store, ModelObjectLayout.LayoutType.MODEL, null);
        }
    }

    /**
     * Get all filter IDs of model elementes in the model view from the DTO Layout.
     * @param layout Layout DTO.
     * @param store MTStore
     * @return A filter IDs of model elements in the model view.
     */
    public static Map<Long, FilterSummaryDto> getModelFilters(Layout layout, MTStore store, Long defaultMenuFilter) {
        Map<Long, FilterSummaryDto> filterSummaryDtoMap = new HashMap<>();
        if(layout.getPanels() != null) {
            if(layout.getPanels().getRight() != null) {
                List<FilterDto> rightFilters = layout.getPanels().getRight().getModelFilters();
                populateFilters(filterSummaryDtoMap, rightFilters, store, ModelObjectLayout.LayoutType.MODEL, Location.RIGHT, defaultMenuFilter);
            }
            if(layout.getPanels().getLeft() != null) {
                List<FilterDto> leftFilters = layout.getPanels().getLeft().getModelFilters();
                populateFilters(filterSummaryDtoMap, leftFilters, store, ModelObjectLayout.LayoutType.MODEL, Location.LEFT, defaultMenuFilter);
            }
            if(layout.getPanels().getBottom() != null) {
                List<FilterDto> bottomFilters = layout.getPanels().getBottom().getModelFilters();
                populateFilters(filterSummaryDtoMap, bottomFilters, store, ModelObjectLayout.LayoutType.MODEL, Location.BOTTOM, defaultMenuFilter);
            }
        }
        return filterSummaryDtoMap;
    }

    private static void populateFilters(Map<Long, FilterSummaryDto> filterSummaryDtoMap, List<FilterDto> filterDtos,
                                        MTStore store, ModelObjectLayout.LayoutType layoutType, Location location) {
        populateFilters(filterSummaryDtoMap, filterDtos, store, layoutType, location, null);
    }

    /**
     * The last write wins for a model, so the filter with the lowest priority value takes its
     * slot.
     */
    private static void populateFilters(Map<Long, FilterSummaryDto> filterSummaryDtoMap, List<FilterDto> filterDtos,
                                        MTStore store, ModelObjectLayout.LayoutType layoutType, Location location,
                                        Long defaultMenuFilter) {
        // Sorts the caller's list in place, ascending by priority, and the loop runs from the
        // highest value down. Example: with priorities 1 and Integer.MAX_VALUE (the default
        // filter), the default is applied first and priority 1 then overwrites it.
        filterDtos.sort(Comparator.comparing(FilterDto::getPriority));
        for (int i = filterDtos.size()- 1; i >= 0; i--) {
            FilterDto filterDto = filterDtos.get(i);
            // Filters without a query, such as the built-in defaults, assign nothing per model.
            if(filterDto.getSerializedQuery() != null) {
                List<Long> modelOrObjectIDs = getIDs(filterDto.getSerializedQuery(), store, layoutType);
                modelOrObjectIDs.stream().forEach(modelId -> {
                    // One summary per model or object id, shared across panels and menus, so each
                    // location only sets its own slot.
                    FilterSummaryDto dto = filterSummaryDtoMap.computeIfAbsent(modelId, key -> new FilterSummaryDto(key, defaultMenuFilter));
                    if(location == Location.RIGHT) {
                        dto.setRightFilterId(filterDto.getId());
                    }
                    else if(location == Location.BOTTOM) {
                        dto.setBottomFilterId(filterDto.getId());
                    } else if(location == Location.LEFT) {
                        dto.setLeftFilterId(filterDto.getId());
                    } else {
                        dto.setMenuFilterId(filterDto.getId());
                    }
                    filterSummaryDtoMap.put(modelId, dto);
                });
            }
        }
    }

    /**
     * Gets the IDs of the model elements intended to have a filter according to `query`.
     * @param query Query as a serialised XML string.
     * @param store MTStore.
     * @param layoutType Type of the element formatting, either ModelObjectLayout.LayoutType.MODEL
     *                   or ModelObjectLayout.LayoutType.OBJECT.
     * @return IDs of the model elements matched by the query.
     */
    private static List<Long> getIDs(String query, MTStore store, ModelObjectLayout.LayoutType layoutType) {
        if(query != null) {
            try {
                // DOCTYPE declarations are rejected and entity references are not expanded, so the
                // query XML is parsed only from its own content.
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Reject DOCTYPE declarations so no external entities are resolved
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                factory.setExpandEntityReferences(false);
                Document doc = factory.newDocumentBuilder()
                        .parse(new InputSource(new StringReader(query)));
                final Element queryAsElement = doc.getDocumentElement();
                // The query runs against the current workspace of the store.
                final MTQuery mtQuery = store.getCurrentWorkspace().createQuery(queryAsElement);
                final MTQueryResult queryResult = mtQuery.execute();
                List<Long> ids = null;
                // OBJECT layouts collect symbol ids. Every other type collects model ids.
                if(layoutType == ModelObjectLayout.LayoutType.OBJECT) {
                    ids = queryResult.getIDs(MTCompleteSymbol.class);
                } else {
                    ids = queryResult.getIDs(MTCompleteModel.class);
                }
                return ids;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    private enum Location {
        RIGHT, BOTTOM, LEFT
    }

}
