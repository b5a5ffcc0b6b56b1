/*
 * Rewrites description HTML so that images are inlined and internal links become references, and
 * turns text-object links into JSON references. fixLinksInDescription parses the HTML with Jsoup
 * and replaces every img source with a PNG data URL. It leaves anchors with whitelisted schemes
 * alone and resolves the rest through lookup against the RestContext. Resolved anchors become
 * buttons carrying a JSON data-object, and unresolved ones are unwrapped into spans. Each external
 * document found is reported to the collector, and fetched images are cached per instance.
 */
package se.pelrabex.pages.generators;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.extensions.content.RestData;
import se.pelrabex.extensions.content.RestDocument;
import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.content.RestObject;
import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.helpers.PublishHelper;

public class LinkResolver {

  public static enum EntityType {
    MODEL, OBJECT, DOCUMENT
  }

  private static final Logger LOG = Logger.getLogger(LinkResolver.class.getName());
  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("/resources/UITranslations");
  /**
   * Anchors whose href starts with any of these prefixes are left untouched.
   */
  private static final List<String> DOC_URL_WHITE_LIST = List.of("http", "https", "file", "mailto");
  /**
   * Maps each img src to its data URL, so a source repeated across calls is downloaded and
   * re-encoded only once per resolver. It is never cleared.
   */
  private final Map<String, String> imageURLToDataURL = new HashMap<>();
  private final RestContext context;
  /**
   * Receives the ID of an external document each time a link resolves to it, so the same ID can
   * arrive more than once.
   */
  private final Consumer<Document.DocumentID> usedDocumentCollector;

  public LinkResolver(RestContext context, Consumer<Document.DocumentID> usedDocumentCollector) {
    this.context = context;
    this.usedDocumentCollector = usedDocumentCollector;
  }

  /**
   * Maps a language and an href to the JSON text of the reference, or to null when the link cannot
   * be resolved.
   */
  public BiFunction<MTLanguage, String, String> getTextObjectLinkResolver() {
    return this::replaceLinkInTextObject;
  }

  /**
   * With no parent context and no progress callback, removed links raise no warnings.
   */
  public String fixLinksInDescription(String attributeValue, RestLocale languageCode) {
    return fixLinksInDescription(attributeValue, languageCode, null, null, null);
  }

  public String fixLinksInDescription(String attributeValue, RestLocale languageCode, String parentEntityTitle,
      EntityType parentEntityType, ProgressCallback progressCallback) {
    // Any exception, including a failed image fetch, aborts the whole rewrite, and the input HTML
    // is returned unchanged.
    try {
      final org.jsoup.nodes.Document doc = Jsoup.parse(attributeValue);
      doc.getElementsByTag("img")
          .forEach(img -> {
            String src = img.attr("src");
            String resolved = createImageLink(src);
            img.attr("src", resolved);
          });

      List<Element> linksToRemove = new ArrayList<>();
      // Starts at -1 so the first button gets tabIndex 0, the next 1, and so on in document order.
      AtomicInteger tabIndexCounter = new AtomicInteger(-1);
      doc.getElementsByTag("a")
          .forEach(a -> {
            String href = a.attr("href");
            if (DOC_URL_WHITE_LIST.stream().anyMatch(href::startsWith)) {
              return;
            }

            final var modelOrObjectOrDocument = lookup(href);
            // Picks the type by prefix: MODEL: and EXTERNAL_DOCUMENT: map to their types, and any
            // other href counts as an object.
            EntityType entityType = href.startsWith("MODEL") ? EntityType.MODEL :
                href.startsWith("EXTERNAL_DOCUMENT") ? EntityType.DOCUMENT :
                    EntityType.OBJECT;
            // Unresolved links are unwrapped. Only lost model and object links are reported, and
            // only when a callback is given.
            if (modelOrObjectOrDocument == null) {
              linksToRemove.add(a);
              if (!entityType.equals(EntityType.DOCUMENT) && progressCallback != null) {
                showLinkRemovedWarning(entityType, parentEntityType, a.text(), parentEntityTitle, progressCallback);
              }
            } else {
              var dataObject = createDataObject(modelOrObjectOrDocument, languageCode);
              if (dataObject == null) {
                linksToRemove.add(a);
              } else {
                // The button keeps copies of the anchor's children so the visible text survives,
                // and it carries the JSON reference and the entity title.
                Element button = doc.createElement("button");
                a.childNodesCopy().forEach(linkChild -> button.appendChild(linkChild));
                button.attr("type", "button");
                button.attr("data-object", dataObject.toString());
                button.attr("data-title", Objects.toString(getTitle(modelOrObjectOrDocument, languageCode)));
                button.attr("tabIndex", Integer.toString(tabIndexCounter.addAndGet(1)));
                a.replaceWith(button);
              }
            }
          });
      // Unwrapping of collected links runs only after every anchor has been visited.
      linksToRemove.forEach(link -> removeLink(link));
      return doc.outerHtml();
    } catch (Exception e) {
      LOG.log(Level.SEVERE, "Failed to resolve links in description.", e);
      return attributeValue;
    }
  }

  /**
   * Downloads the image, decodes it with ImageIO and re-encodes it as PNG whatever its source
   * format, returning a base64 data URL. If ImageIO cannot decode the data, read gives null and
   * the write then fails. Every failure is rethrown unchecked.
   */
  private String createImageLink(String url) {
    try {
      String dataURL = imageURLToDataURL.get(url);
      if (dataURL != null) {
        return dataURL;
      }
      try (final var input = new URL(url).openStream(); final var baos = new ByteArrayOutputStream()) {
        ImageIO.write(ImageIO.read(input), "png", baos);
        dataURL = "data:image/png;base64," + new String(Base64.getEncoder().encode(baos.toByteArray()));
        imageURLToDataURL.put(url, dataURL);
      }
      return dataURL;
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Splits at the first colon, so "MODEL:abc" gives type MODEL and id abc. Type matching ignores
   * case. An href with no colon resolves to null, and an unrecognised type is looked up as an
   * object id.
   */
  private RestData lookup(String href) {
    int idx = href.indexOf(":");
    if (idx < 0) {
      return null;
    }
    String type = href.substring(0, idx).trim();
    String uuid = href.substring(idx + 1).trim();
    if ("MODEL".equalsIgnoreCase(type)) {
      return context.model(uuid);
    }
    if ("EXTERNAL_DOCUMENT".equalsIgnoreCase(type)) {
      // Document links are always looked up in the mt.documents namespace. A found document is
      // passed to the collector as a side effect of the lookup.
      Document.DocumentID docId = new Document.DocumentID("mt.documents", uuid);
      RestDocument document = context.document(docId);
      if (document != null) {
        usedDocumentCollector.accept(docId);
      } else {
        LOG.log(Level.WARNING, "Document link not found: " + uuid);
      }
      return document;
    }
    return context.object(uuid);
  }

  /**
   * Builds the reference by entity kind. Models give their web ID; objects give their id, web ID
   * and owning model web ID, or JSON null when none is found; documents give their encoded ID. Any
   * other kind yields null, which callers treat as unresolved.
   */
  private JsonObject createDataObject(RestData data, RestLocale languageCode) {
    if (data == null) {
      return null;
    }
    if (data instanceof RestModel) {
      RestModel model = (RestModel) data;
      return Json.createObjectBuilder()
          .add("type", "MODEL")
          .add("modelUuid", model.getWebId())
          .build();
    } else if (data instanceof RestObject) {
      final RestObject object = (RestObject) data;
      final JsonObjectBuilder builder = Json.createObjectBuilder()
          .add("type", "OBJECT");
      String owningModelWebId = PublishHelper.getOwningModelWebId(object, context, null);
      if (owningModelWebId == null) {
        builder.add("modelUuid", JsonValue.NULL);
      } else {
        builder.add("modelUuid", owningModelWebId);
      }
      builder.add("objectId", object.getId());
      builder.add("objectRef", object.getWebId());
      return builder.build();
    } else if (data instanceof RestDocument) {
      RestDocument doc = (RestDocument) data;
      return Json.createObjectBuilder()
          .add("type", "DOCUMENT")
          .add("documentUuid", doc.getID().encode())
          .build();
    } else {
      return null;
    }
  }

  private String replaceLinkInTextObject(final MTLanguage mtLanguage, String href) {
    var data = lookup(href);
    if (data == null) {
      return null;
    }
    final LanguageDto language = new LanguageDto(mtLanguage);
    // Objects.toString with a null default keeps a null result rather than producing the text
    // "null".
    return Objects.toString(createDataObject(data, language.getLocale()), null);
  }

  /**
   * For any other RestData kind this returns null, which the data-title attribute then receives as
   * the text "null".
   */
  private static String getTitle(RestData modelOrObjectOrDocument, RestLocale languageCode) {
    if (modelOrObjectOrDocument instanceof RestModel) {
      return ((RestModel) modelOrObjectOrDocument).getTitle(languageCode);
    }
    if (modelOrObjectOrDocument instanceof RestObject) {
      return ((RestObject) modelOrObjectOrDocument).getTitle(languageCode);
    }
    if (modelOrObjectOrDocument instanceof RestDocument) {
      return ((RestDocument) modelOrObjectOrDocument).getTitle(languageCode);
    }
    return null;
  }

  /**
   * Replaces the element with a span holding copies of its children, keeping the text but dropping
   * the link and all its attributes.
   */
  private static void removeLink(Element element) {
    Element replacement = element.ownerDocument().createElement("span");
    element.childNodesCopy().forEach(node -> replacement.appendChild(node));
    element.replaceWith(replacement);
  }

    private static String encodeHTML(String content) {
        return StringUtils.replaceEach(content,
                new String[]{"&", "\"", "<", ">"},
                new String[]{"&amp;", "&quot;", "&lt;", "&gt;"});
    }

  /**
   * Builds the bundle key from both types, then fills it with the parent title followed by the
   * link text. For example, parent OBJECT and linked MODEL give
   * PagesService.objectLinkRemovedFromModelDescriptionWarning. parentEntityType must be non-null
   * here.
   */
  private void showLinkRemovedWarning(EntityType entityType, EntityType parentEntityType, String entityTitle,
      String parentEntityTitle, ProgressCallback progressCallback) {
    String warningMessageKey = String.format(
        "PagesService.%sLinkRemovedFrom%sDescriptionWarning",
        parentEntityType.equals(EntityType.MODEL) ? "model" : "object",
        entityType.equals(EntityType.MODEL) ? "Model" : "Object");
    progressCallback.logWarning(
        String.format(BUNDLE.getString(warningMessageKey), parentEntityTitle, entityTitle)
    );
  }

}
