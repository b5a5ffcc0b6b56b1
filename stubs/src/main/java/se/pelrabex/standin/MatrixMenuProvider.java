// Stands in for the host program: the matrix plug-in, one matrix per edge type, computed from the repository's edges.
package se.pelrabex.standin;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import se.pelrabex.extensions.publish.ContentFilter;
import se.pelrabex.extensions.publish.MenuEditor;
import se.pelrabex.extensions.publish.MenuProvider;
import se.pelrabex.extensions.publish.ScriptProvider;
import se.pelrabex.extensions.publish.ScriptSources;
import se.pelrabex.extensions.publish.WebResourceProvider;
import se.pelrabex.extensions.publish.WebResources;
import se.pelrabex.extensions.store.MTLanguage;

public class MatrixMenuProvider implements MenuProvider, WebResourceProvider, ScriptProvider {

    public static final String UUID_OF_PROVIDER = "d6b65d76-0940-11e5-a6c0-1697f925ec7b";

    private static final ObjectMapper JSON = new ObjectMapper();
    private final Repository repository;

    public MatrixMenuProvider(Repository repository) {
        this.repository = repository;
    }

    /** A matrix: the objects connected by edges of one edge type. */
    public record MatrixKey(String edgeType) implements MenuKey {
        String uuid() {
            return UUID.nameUUIDFromBytes(("matrix:" + edgeType).getBytes(StandardCharsets.UTF_8)).toString();
        }
    }

    @Override
    public String getProviderUUID() {
        return UUID_OF_PROVIDER;
    }

    @Override
    public Collection<ProvidedMenuItem> loadItems() {
        return repository.edgeTypes.stream().map(type -> new ProvidedMenuItem() {
            @Override
            public MenuKey getKey() {
                return new MatrixKey(type.id);
            }

            @Override
            public String getTitle(MTLanguage language) {
                return type.getName(new Locale(language.getLocale().getLanguageISOCode()));
            }
        }).collect(Collectors.toList());
    }

    @Override
    public String serializeMenuKey(MenuKey key) {
        MatrixKey matrix = (MatrixKey) key;
        return matrix.uuid() + ":" + matrix.edgeType();
    }

    @Override
    public MenuKey deserializeMenuKey(String serialized) {
        return new MatrixKey(serialized.substring(serialized.indexOf(':') + 1));
    }

    @Override
    public MenuEditor loadMenuItemEditor(Consumer<Boolean> okButtonEnabled, MenuKey selected) {
        return new MatrixMenuEditor(loadItems(), repository.language(repository.currentLanguage), selected, okButtonEnabled);
    }

    /** Writes one data script per matrix, "<matrix uuid>.js": rows = source objects, columns = target objects, cells = edge counts. */
    @Override
    public void publish(Path targetDir, Collection<MenuKey> keys, Set<String> includedModelUUIDs, List<MTLanguage> languages) throws IOException {
        for (MenuKey key : keys) {
            MatrixKey matrixKey = (MatrixKey) key;
            Repository.EdgeTypeDef type = edgeType(matrixKey.edgeType());
            if (type == null) {
                continue;
            }
            Matrix matrix = compute(type, includedModelUUIDs::contains);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("key", serializeMenuKey(matrixKey));
            data.put("titles", texts(languages, type::getName));
            data.put("forward", texts(languages, type::getForwardName));
            data.put("rows", matrix.rows().stream().map(o -> o.uuid).toList());
            data.put("columns", matrix.columns().stream().map(o -> o.uuid).toList());
            data.put("cells", matrix.cells().entrySet().stream().map(e -> List.of(e.getKey().get(0), e.getKey().get(1), e.getValue())).toList());
            Files.writeString(targetDir.resolve(matrixKey.uuid() + ".js"), "matrixData(" + json(data) + ");\n");
        }
    }

    /** For PDF copies: "pdf/<matrix uuid>_<locale>.pdf" per edge type and language, one line per connected pair. */
    @Override
    public WebResources getResources(ContentFilter filter) {
        Map<Path, byte[]> files = new LinkedHashMap<>();
        for (Repository.EdgeTypeDef type : repository.edgeTypes) {
            Matrix matrix = compute(type, filter::isModelIncluded);
            for (MTLanguage language : filter.getLanguages()) {
                String locale = language.getLocale().name();
                Locale typeLocale = new Locale(language.getLocale().getLanguageISOCode());
                List<String> lines = matrix.cells().entrySet().stream().map(cell -> title(matrix.rows().get(cell.getKey().get(0)), locale, filter)
                        + " " + type.getForwardName(typeLocale) + " " + title(matrix.columns().get(cell.getKey().get(1)), locale, filter)
                        + (cell.getValue() > 1 ? " (" + cell.getValue() + ")" : "")).toList();
                files.put(Path.of("pdf", new MatrixKey(type.id).uuid() + "_" + locale + ".pdf"), pdf(type.getName(typeLocale), lines));
            }
        }
        return new WebResources() {
            @Override
            public Collection<Path> getResourcePaths() {
                return files.keySet();
            }

            @Override
            public InputStream getResourceContent(Path relativePath) {
                return new ByteArrayInputStream(files.get(relativePath));
            }
        };
    }

    /** "matrix-objects.js": the objects of the included models with their titles, web id, models ("ctx") and owning model. */
    @Override
    public ScriptSources getScriptSources(ContentFilter filter) {
        Map<String, ObjectEntry> objects = new LinkedHashMap<>();
        for (Repository.ModelDef model : currentModels(filter::isModelIncluded)) {
            for (Repository.VertexDef vertex : model.vertices) {
                Repository.ObjectDef object = repository.object(vertex.object).orElseThrow();
                if (filter.isSymbolIncluded(object.uuid)) {
                    objects.computeIfAbsent(object.uuid, uuid -> new ObjectEntry(filter.getLanguages().stream()
                            .collect(Collectors.toMap(l -> l.getLocale().name(), l -> title(object, l.getLocale().name(), filter))),
                            object.webId, new LinkedHashSet<>(), owningModelUUID(object))).ctx().add(model.uuid);
                }
            }
        }
        String source = "matrixObjects(" + json(objects) + ");\n";
        return new ScriptSources() {
            @Override
            public Collection<String> getSourceNames() {
                return List.of("matrix-objects.js");
            }

            @Override
            public String getSourceContent(String name) {
                return source;
            }
        };
    }

    record Matrix(List<Repository.ObjectDef> rows, List<Repository.ObjectDef> columns, Map<List<Integer>, Integer> cells) {
    }

    record ObjectEntry(Map<String, String> titles, String webId, Set<String> ctx, String owningModelRef) {
    }

    private Repository.EdgeTypeDef edgeType(String id) {
        return repository.edgeTypes.stream().filter(t -> t.id.equals(id)).findFirst().orElse(null);
    }

    private List<Repository.ModelDef> currentModels(Predicate<String> included) {
        return Repository.revisions(repository.models, false, false).stream().filter(m -> included.test(m.uuid)).toList();
    }

    /** The edges of one type in the current revisions of the included models. */
    private Matrix compute(Repository.EdgeTypeDef type, Predicate<String> modelIncluded) {
        Matrix matrix = new Matrix(new ArrayList<>(), new ArrayList<>(), new LinkedHashMap<>());
        for (Repository.ModelDef model : currentModels(modelIncluded)) {
            for (Repository.EdgeDef edge : model.edges) {
                if (edge.type.equals(type.id)) {
                    int row = indexOf(matrix.rows(), objectOf(model, edge.from));
                    int column = indexOf(matrix.columns(), objectOf(model, edge.to));
                    matrix.cells().merge(List.of(row, column), 1, Integer::sum);
                }
            }
        }
        return matrix;
    }

    private Repository.ObjectDef objectOf(Repository.ModelDef model, long vertexID) {
        long objectID = model.vertices.stream().filter(v -> v.id == vertexID).findFirst().orElseThrow().object;
        return repository.object(objectID).orElseThrow();
    }

    private static int indexOf(List<Repository.ObjectDef> objects, Repository.ObjectDef object) {
        for (int i = 0; i < objects.size(); i++) {
            if (objects.get(i).uuid.equals(object.uuid)) {
                return i;
            }
        }
        objects.add(object);
        return objects.size() - 1;
    }

    private String owningModelUUID(Repository.ObjectDef object) {
        return repository.models.stream().filter(m -> m.webId != null && m.webId.equals(object.owningModel)).map(m -> m.uuid).findFirst().orElse("");
    }

    private static String title(Repository.ObjectDef object, String locale, ContentFilter filter) {
        String title = Repository.DocumentDef.text(object.titles, locale);
        return filter.isShowObjectPrefix() && object.prefix != null ? object.prefix + " " + title : title;
    }

    private static Map<String, String> texts(List<MTLanguage> languages, Function<Locale, String> text) {
        return languages.stream().collect(Collectors.toMap(l -> l.getLocale().name(), l -> text.apply(new Locale(l.getLocale().getLanguageISOCode()))));
    }

    private static String json(Object value) {
        try {
            return JSON.writeValueAsString(value);
        } catch (JsonProcessingException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private static byte[] pdf(String title, List<String> lines) {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 11);
                content.setLeading(16);
                content.newLineAtOffset(50, 740);
                content.showText(title);
                for (String line : lines) {
                    content.newLine();
                    content.showText(line);
                }
                content.endText();
            }
            document.save(out);
            return out.toByteArray();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
