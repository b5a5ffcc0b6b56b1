/*
 * Turns one published list, found by UUID, into a JSON object per configured language holding the
 * result type, translated column names, rows of cells, the title and a title made safe for use as
 * a file name. serializeList looks the list up, and createList picks inclusion, ID, reference and
 * icon functions by the list's result type and hands them to a generic builder. For document and
 * symbol lists the builder first maps each entity ID to the UUIDs of the models it appears in.
 * Then, per language, it walks the rows, drops excluded entities and older symbol revisions, and
 * renders each cell according to its column kind. Sprite icons and the link resolver are read
 * through AtomicReferences each time a row or rich-text cell is built, not when the serializer is
 * constructed.
 */
package se.pelrabex.pages.generators;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.extensions.content.RestDocument;
import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.content.RestObject;
import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.helpers.PublishHelper;
import se.pelrabex.pages.publish.PublishContent;

public class ListJsonSerializer {

	private final Set<LanguageDto> languages;
    private final RestContext context;
    private final AtomicReference<SpriteIcons> spriteIcons;
    private final Collection<AttributeDataType> attrDataTypes;
    private final Collection<AttributePresenter> attrPresenters;
    private final List<PublishListProvider.PublishedList> publishedLists;
    private final AtomicReference<LinkResolver> linkResolver;
    /**
     * Shared default for a language with no columns or rows, as happens for every language in
     * preview mode.
     */
    private final JsonArray emptyArray = Json.createArrayBuilder().build();
    
    /**
     * Both maps are keyed by language UUID; createList fills one entry per language in each, and
     * preview returns two empty maps.
     */
    public record ListContent(Map<String, JsonArray> columns, Map<String, JsonArray> rows) { }

    public ListJsonSerializer(List<PublishListProvider.PublishedList> publishedLists, Set<LanguageDto> languages,
			RestContext context,
			Collection<AttributeDataType> dataTypes,
			Collection<AttributePresenter> presenters,
			AtomicReference<SpriteIcons> spriteIcons,
			AtomicReference<LinkResolver> linkResolver) {
		
    	this.languages = languages;
		this.context = context;
		this.spriteIcons = spriteIcons;
		this.attrDataTypes = dataTypes;
		this.attrPresenters = presenters;
		this.publishedLists = publishedLists;
		this.linkResolver = linkResolver;
	}
    
    /**
     * Returns a map from language UUID to that language's list object. It fails with a
     * RuntimeException when no published list has the given UUID.
     */
    public Map<String, JsonObject> serializeList(String uuid, PublishContent publishContent, boolean preview) {
    	PublishListProvider.PublishedList list = getList(uuid);
    	
    	Map<String, String> titles = new HashMap();
    	languages.forEach(language -> 
    		titles.put(language.getUuid(), list.getTitle(language.toMTLanguage())));
    	Map<String, String> filenames = new HashMap();
    	// The title is used as the file name when FileUtil accepts it; otherwise FileUtil's
    	// allowed-name version of the title is used.
    	languages.forEach(language -> 
    		filenames.put(language.getUuid(), FileUtil.isAllowedFileName(list.getTitle(language.toMTLanguage())) ? list.getTitle(language.toMTLanguage()) : FileUtil.getAllowedFileName(list.getTitle(language.toMTLanguage())) ));
    	
    	// Collect JsonArray to be serialized further down
    	ListContent listContent = createList(list, publishContent, preview);
    	
    	// getOrDefault covers the empty maps from preview, so every language still gets "columns"
    	// and "rows" keys holding empty arrays.
    	Map<String, JsonObject> result = new HashMap();
    	languages.forEach(language ->
			result.put(
					language.getUuid(), Json.createObjectBuilder()
						.add("type", list.getResultType().name()) 
						.add("columns", listContent.columns.getOrDefault(language.getUuid(), emptyArray))
						.add("rows", listContent.rows.getOrDefault(language.getUuid(), emptyArray))
			            .add("title", titles.get(language.getUuid()))
			            .add("filename", filenames.get(language.getUuid()))
			            .build()
			        )
		);

    	return result;
    }
    
    /**
     * findAny returns one match if several lists share the UUID; no match throws a
     * RuntimeException without a message.
     */
    private PublishListProvider.PublishedList getList(String uuid) {
        return publishedLists.stream().filter((l) -> l.getUUID().equals(uuid)).findAny()
                .orElseThrow(RuntimeException::new);
	}
    
    private ListContent createList(PublishListProvider.PublishedList list, PublishContent content, boolean preview) {
        // Checked before the preview branch, so a list with no result type fails even in preview.
        if (null == list.getResultType()) {
            throw new IllegalArgumentException("list type is null");
        }

        // Preview skips querying the list entirely and yields no columns or rows.
        if (preview) {
        	return new ListContent(Map.of(), Map.of());
        } else {
	        switch (list.getResultType()) {
	        case DOCUMENT: {
	            // Documents and symbols are queried with model context so that each row can carry
	            // the models it appears in; model lists are not.
	            return createList(list, true,  d -> isDocumentIncluded(d, content), this::getDocumentID, this::getDocumentReferenceID, this::getDocumentIcon);
	        }
	        case SYMBOL: {
	            return createList(list, true, this::isObjectIncluded, this::getObjectID, this::getObjectReferenceID, this::getObjectIcon);
	        }
	        case MODEL: {
	            return createList(list, false, this::isModelIncluded, this::getModelID, this::getModelReferenceID, this::getModelIcon);
	        }
	        default: {
	            throw new RuntimeException("Unknown list result type: " + list.getResultType());
	        }
	        }
        }
    }
    
    
    /**
     * One reference shown inside a "usages" or "document" cell; type is "MODEL" or "DOCUMENT".
     */
    record RestInfo(String title, String webId, String type) {
    	public String getTitle() {
    		return title;
    	}
    	
    	public String getWebId() {
    		return webId;
    	}
    	
    	public String getType() {
    		return type;
    	}
    };

    /**
     * Gathers the included symbols, then keeps a symbol only if no other gathered symbol with the
     * same UUID has a higher revision number. Example: UUID A at revisions 3 and 5 yields only the
     * ID of revision 5; two symbols tied at the top revision are both kept. The predicate is only
     * consulted for symbols, so document and model lists produce an empty set, and the row filter
     * ignores that set for them.
     */
    private <T> Set<Long> getLastSymbolRevisionIDs(PublishListProvider.ListResult listResult, Predicate<T> isEntityIncluded) {
        List<MTSymbol> symbols = new ArrayList<>();
        for (int rowIndex = 0; rowIndex < listResult.getRowCount(); ++rowIndex) {
            T entity = (T) listResult.getEntity(rowIndex);
            if (entity instanceof MTSymbol && isEntityIncluded.test(entity)) {
                symbols.add((MTSymbol)entity);
            }
        }

        Predicate<MTSymbol> isLatestRevision = (symbol) -> {
            for (MTSymbol existingSymbol: symbols) {
                boolean IDsMatch = existingSymbol.getUUID().equals(symbol.getUUID());
                if (IDsMatch && (existingSymbol.getRevision().getRevision() > (symbol.getRevision().getRevision()))) {
                    return false;
                }
            }
            
            return true;
        };

        return symbols.stream()
                .filter(isLatestRevision)
                .map(MTSymbol::getID)
                .collect(Collectors.toSet());
    }
    
    /**
     * Shared by all result types; the four functions supply everything that differs between
     * documents, symbols and models.
     */
    private <T> ListContent createList(PublishListProvider.PublishedList list, boolean hasModelContext,
                                    Predicate<T> isEntityIncluded,
                                    Function<T, String> getID, Function<T, String> getReferenceID, Function<T, String> getIcon) {
    	Map<String, JsonArray> columnsMap = new HashMap();
    	Map<String, JsonArray> rowsMap = new HashMap();

        PublishListProvider.ListResult result = hasModelContext ? list.getResult(MTQuery.ResultContext.MODEL) : list.getResult();
        List<String> columns = result.getColumns();

        // entity ID -> UUIDs of the models the entity appears in
        Map<String, List<String>> contextMap = new ConcurrentHashMap<>();
        if (hasModelContext) {
            // Contexts are processed in parallel, which is why the map is concurrent and each
            // entry is a CopyOnWriteArrayList; the order of model UUIDs in an entry can differ
            // between runs. Contexts that resolve to no model in the rest context add nothing.
            result.getAvailableContexts().stream()
            	.parallel()
            	.forEach((modelId) -> {
	                RestModel restModel = context.model(modelId);
	                if (restModel != null) {
	                    PublishListProvider.ListResult resultForModel = result.getContextResult(modelId);
	
	                    for (int row = 0; row < resultForModel.getRowCount(); ++row) {
	                        T entity = (T) resultForModel.getEntity(row);
	                        List<String> modelRefs = contextMap.computeIfAbsent(getID.apply(entity), (n) -> new CopyOnWriteArrayList<>());
	                        modelRefs.add(restModel.getUUID());
	                    }
	                }
	            });
        }
        
        // Everything below is rebuilt per language because column names, titles and expanded
        // values are all localized.
        for (LanguageDto language: languages) {
        	// add column names for language
        	JsonArrayBuilder columnNames = Json.createArrayBuilder();
        	for (String column : columns) {
        		columnNames.add(result.getColumnName(column, language.toMTLanguage()));
        	}
        	
	        JsonArrayBuilder jsonRows = Json.createArrayBuilder();
	        
	        // Depends only on the result, so every language gets the same set.
	        Set<Long> lastSymbolRevisionIDs = getLastSymbolRevisionIDs(result, isEntityIncluded);
	        for (int rowIndex = 0; rowIndex < result.getRowCount(); ++rowIndex) {
	            T entity = (T) result.getEntity(rowIndex);
	            // The inclusion predicate runs here once per row per language; for document lists
	            // that means addUsedDocument is called once for every language.
	            if (isEntityIncluded.test(entity) &&
              	    (!(entity instanceof MTSymbol) || lastSymbolRevisionIDs.contains(((MTSymbol)entity).getID()))) {
              	    	JsonArrayBuilder jsonCells = Json.createArrayBuilder();
		                for (String column: columns) {
			                	// These two columns become an object whose "usedInCell" array
			                	// lists {title, ref, type} references to models or documents.
			                	if ("usages".equals(column) || "document".equals(column)) {
			                    List<RestInfo> usedIn = new ArrayList<>();
			
			                    if ("usages".equals(column)) {
			                        // For a document, models that list it directly and models of
			                        // every object that lists it are both added, so one model can
			                        // appear several times.
			                        if (entity instanceof MTSymbol) {
			                            context.object(((MTSymbol)entity).getID())
			                                    .getModels()
			                                    .forEach((model) -> usedIn.add(new RestInfo(model.getTitle(language.getLocale()), model.getWebId(), "MODEL")));
			                        } else if (entity instanceof Document) {
			                            Document.DocumentID documentID = ((Document)entity).getGlobalID();
			                            context.models()
			                                    .filter((model) -> model.getDocumentIDs().contains(documentID))
			                                    .map((m) -> new RestInfo(m.getTitle(language.getLocale()), m.getWebId(), "MODEL"))
			                                    .forEach(usedIn::add);
			                            context.objects()
			                                    .filter((object) -> object.getDocumentIDs().contains(documentID))
			                                    .forEach((symbol) -> symbol.getModels().forEach((model) -> usedIn.add(new RestInfo(model.getTitle(language.getLocale()), model.getWebId(), "MODEL"))));
			                        }
			                    } else if ("document".equals(column)) {
			                        // Documents linked to the symbol or model; the ref is the
			                        // encoded document ID. Document entities leave this cell with
			                        // no references.
			                        if (entity instanceof MTSymbol) {
			                            context.object(((MTSymbol)entity).getID()).getDocumentIDs().forEach((documentID) -> {
			                                RestDocument document = context.document(documentID);
			                                usedIn.add(new RestInfo(document.getTitle(language.getLocale()), documentID.encode(), "DOCUMENT"));
			                            });
			                        } else if (entity instanceof MTModel) {
			                            context.model(((MTModel)entity).getID()).getDocumentIDs().forEach((documentID) -> {
			                                RestDocument document = context.document(documentID);
			                                usedIn.add(new RestInfo(document.getTitle(language.getLocale()), documentID.encode(), "DOCUMENT"));
			                            });
			                        }
			                    }
			
			                    JsonObjectBuilder jsonUsedInCell = Json.createObjectBuilder();
			                    JsonArrayBuilder jsonInnerCell = Json.createArrayBuilder();
			                    for (RestInfo info: usedIn) {
			                    	JsonObjectBuilder jsonRef = Json.createObjectBuilder();
			                    	jsonRef.add("title", info.getTitle());
			                    	jsonRef.add("ref", info.getWebId());
			                    	jsonRef.add("type", info.getType());
			                    	jsonInnerCell.add(jsonRef);
			                    }
			                    
			                    // Titles are concatenated with no separator, for example "Alpha"
			                    // and "Beta" give "AlphaBeta"; with no references the title is "".
			                    jsonUsedInCell.add("title", !usedIn.isEmpty() ? usedIn.stream().map((entry) -> entry.getTitle()).collect(Collectors.joining("")) : "");
			                    jsonUsedInCell.add("usedInCell",jsonInnerCell);
			                    
			                    jsonCells = jsonCells.add(jsonUsedInCell);
		                	} else if (column.startsWith("attr.")) {
		              		  List<String> values = result.getExpandedValue(rowIndex, column, language.toMTLanguage());
					          JsonObjectBuilder jsonCell = Json.createObjectBuilder();
					          
					          String dataType = result.getDataTypeID(column);
					          for (String value: values) {
					              if ("se.pelrabex.rich.text".equals(dataType)){
					            	  // Only values that start with "<html>" are passed to the
					            	  // link resolver, using the language's locale.
					            	  if (value.startsWith("<html>")) {
							              value = linkResolver.get().fixLinksInDescription(value, language.getLocale());
					            	  }
					            	  jsonCell.add("title", value);
					              }
					              else if ("se.pelrabex.relation.attribute".equals(dataType)) {
					            	  // Adds a comma before each line break, for example "A<br/>B"
					            	  // becomes "A,<br/>B".
					            	  jsonCell.add("title", value.replaceAll("<br/>",",<br/>"));
					              
					              }
					              else if ("se.pelrabex.checklist.attribute".equals(dataType)) {
					            	  // Turns comma-separated items into lines, for example "x, y"
					            	  // becomes "x,<br/>y".
					            	  jsonCell.add("title", value.replaceAll(", ",",<br/>"));
					              }
					              else {
					            	  jsonCell.add("title",value);
		              			  }
					          }
					          jsonCells = jsonCells.add(jsonCell);
		                	} else {
		                		// All other columns/cells
			              		  List<String> values = result.getExpandedValue(rowIndex, column, language.toMTLanguage());
						          JsonObjectBuilder jsonCell = Json.createObjectBuilder();
						              
						          // For example ["x", "y"] gives "x,<br>y"; no values give "".
						          jsonCell.add("title", values.isEmpty() ? "": String.join(",<br>", values));
						          jsonCells = jsonCells.add(jsonCell);
		                	}
		              }
              	    	
	            JsonArrayBuilder jsonCtx = Json.createArrayBuilder();
	            // Model UUIDs gathered earlier for this entity; always empty for model lists,
	            // because no context map is built for them.
	            contextMap.getOrDefault(getID.apply(entity), Collections.emptyList()).forEach(jsonCtx::add);

	            // "ref" is the link target from getReferenceID and "icon" is a CSS class name for
	            // the entity's sprite.
	            JsonObjectBuilder jsonRow = Json.createObjectBuilder()
	          		.add("cells", jsonCells)
	                .add("ref", getReferenceID.apply(entity))
	                .add("ctx", jsonCtx)
	                .add("icon", getIcon.apply(entity));
            
	            jsonRows = jsonRows.add(jsonRow);
            }
        }

	      columnsMap.put(language.getUuid(), columnNames.build());
	      rowsMap.put(language.getUuid(), jsonRows.build());
        }

        return new ListContent(columnsMap, rowsMap);
    }
    
    /**
     * Matches the attribute type's data type ID against the registered data types, returning any
     * one match.
     */
    private Optional<AttributeDataType> getDataType(MTAttributeTypeHeader attributeType) {
        return this.attrDataTypes.stream()
            .filter((dataType) -> dataType.getID().equals(attributeType.getDataType()))
            .findAny();
    }

    /**
     * Prefers the presenter's HTML rendering and falls back to its plain string, or "" when no
     * presenter supports the type. The get() on the data type cannot be empty here, because
     * getPresenter only yields a presenter once that data type was found. orElse evaluates
     * stringPresentation even when HTML is present.
     */
    private String stringPresentationForNonWebWidgetizedAttributes(MTAttribute attribute, MTLanguage language, String objectUUID) {
        MTAttributeTypeHeader type = attribute.getType();
        return this.getPresenter(type).map((presenter) -> {
            PreparedAttribute pa = presenter.prepare(attribute.getData(language), attribute.getType().getRefinement(language), getDataType(type).get(), objectUUID);            
            Optional<String> htmlMaybe = presenter.htmlPresentation(pa);
            return htmlMaybe.orElse(presenter.stringPresentation(pa));

        }).orElse("");
    }
    
    /**
     * Empty when the data type is unknown or no presenter reports it as supported; otherwise any
     * supporting presenter.
     */
    private Optional<AttributePresenter> getPresenter(MTAttributeTypeHeader type) {
        return getDataType(type)
            .flatMap((dataType) -> this.attrPresenters.stream()
                    .filter((presenter) -> presenter.isSupported(dataType))
                    .findAny());
    }

    /**
     * Symbols and models are identified by UUID, and documents by their encoded global ID; these
     * strings key the context map.
     */
    private String getObjectID(MTSymbolHeader entity) {
        return entity.getUUID();
    }

    private String getModelID(MTModelHeader entity) {
        return entity.getUUID();
    }

    private String getDocumentID(Document entity) {
        return entity.getGlobalID().encode();
    }

    private String getModelReferenceID(MTModelHeader entity) {
        return entity.getReferenceID();
    }

    private String getObjectReferenceID(MTSymbolHeader entity) {
        RestObject restObject = context.object(entity.getID());
        // The reference is the owning model's web ID, a slash, then the object's web ID.
        return PublishHelper.getOwningModelWebId(restObject, context, null) + "/" + restObject.getWebId();
    }

    /**
     * Documents use the same string for their ID and reference.
     */
    private String getDocumentReferenceID(Document entity) {
        return getDocumentID(entity);
    }

    /**
     * Included only if the rest context resolves the object both by ID and by UUID.
     */
    private boolean isObjectIncluded(MTSymbolHeader entity) {
        return context.object(entity.getID()) != null && context.object(entity.getUUID()) != null;
    }

    private boolean isModelIncluded(MTModelHeader entity) {
        return context.model(entity.getID()) != null;
    }

    private boolean isDocumentIncluded(Document entity, PublishContent publishContent) {
    	// Registers the document as used by the publication.
        publishContent.addUsedDocument(entity);
        // Every document row is included; the call is made for its side effect on the publication.
        return true;
    }
    
    private String getObjectIcon(MTSymbolHeader entity) {
        return this.spriteIcons.get().getCssClassNameForUrl(context.object(entity.getID()));
    }

    private String getModelIcon(MTModelHeader entity) {
        return this.spriteIcons.get().getCssClassNameForUrl(context.model(entity.getID()));
    }

    private String getDocumentIcon(Document entity) {
        // Document icons are looked up by the external form of the icon URL, not by a rest object.
        return this.spriteIcons.get().getCssClassNameForStringUrl(entity.getIcon().toExternalForm());
    }

}
