/*
 * Lists selectable stylesheets and produces CSS for one of them from publish profiles in the bound
 * store's current workspace. Both lookups use whichever registered publish service is a
 * PagesService, and they keep only the profiles that service reports compatible. CSS comes from
 * unzipping the profile data, reading its layout.json entry into a Layout and putting the theme's
 * font family into a fixed template. When nothing qualifies, a fallback entry with a sentinel id
 * is listed, and its CSS is built from a bundled resource.
 */
package se.pelrabex.pages.css;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import se.pelrabex.extensions.publish.CSSStyleSheets;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.pages.PagesService;
import se.pelrabex.pages.dto.layout.Layout;
import se.pelrabex.pages.dto.layout.Theme;

/**
 * Provides Stylesheet info from publish profiles.
 */
public class PagesCSSProvider implements CSSStyleSheets {

    /**
     * Sentinel id of the fallback stylesheet; getStyleSheet tests for it before any store query.
     */
    private final long DEFAULT_STYLESHEET_ID = -3;

    private final ResourceBundle BUNDLE = ResourceBundle.getBundle("/resources/UITranslations");

    /**
     * Copy-on-write, so the add and remove callbacks can run while a lookup streams over the set;
     * each stream walks a snapshot.
     */
    private final Set<PublishService> pubServices = new CopyOnWriteArraySet<>();

    /**
     * Holds the bound store; unbindStore sets it to null whatever store is passed.
     */
    private final AtomicReference<MTStore> store = new AtomicReference<>();

    protected void addPublishService(PublishService service) {
        pubServices.add(service);
    }

    protected void removePublishService(PublishService service) {
        pubServices.remove(service);
    }

    protected void bindStore(MTStore store) {
        this.store.set(store);
    }

    protected void unbindStore(MTStore store) {
        this.store.set(null);
    }

    //<editor-fold defaultstate="collapsed" desc="delegate methods">
    @Override
    public Set<StyleSheetInfo> getStyleSheetInfo() {
        // If several PagesService instances are registered, findAny may pick any of them; with
        // none, the result is an empty set.
        Set<StyleSheetInfo> result = pubServices
                .stream()
                .filter(service -> service instanceof PagesService)
                .findAny()
                .map(PagesService.class::cast)
                .map(pagesService -> store.get().getCurrentWorkspace().createQuery()
                        .publishProfiles().selectAll().execute().getIterator(MutablePublishProfile.class)
                        .stream()
                        .filter(pagesService::isCompatible)
                        .map(this::createStyleSheetInfo)
                        .collect(Collectors.toSet()))
                        .orElse(new HashSet<>());

        // With no compatible profile or no PagesService, the caller still gets exactly one choice,
        // the fallback.
        if(result.isEmpty()){
            result.add(new StyleSheetInfo() {
                @Override
                public String getTitle() {
                    return BUNDLE.getString("PagesService.default.stylesheet.title");
                }

                @Override
                public long getID() {
                    return DEFAULT_STYLESHEET_ID;
                }
            });
        }
        return result;
    }

    @Override
    public Optional<String> getStyleSheet(long styleSheetID) {
        if( styleSheetID == DEFAULT_STYLESHEET_ID ){
            return Optional.of(readDefaultCSS());
        }
        // The Optional is empty when no PagesService is registered, no profile has this id, or the
        // profile fails isCompatible; data that cannot become CSS throws instead.
        return pubServices
                .stream()
                .filter(service -> service instanceof PagesService)
                .findAny()
                .map(PagesService.class::cast)
                .flatMap(pagesService -> store.get().getCurrentWorkspace().createQuery()
                        .publishProfiles().select(Collections.singletonList(styleSheetID)).execute()
                        .getIterator(MutablePublishProfile.class)
                        .stream()
                        .filter(pagesService::isCompatible)
                        .map(this::getCSSFrom)
                        .findAny());
    }
    //</editor-fold>

    private CSSStyleSheets.StyleSheetInfo createStyleSheetInfo(final MutablePublishProfile profile) {
        return new CSSStyleSheets.StyleSheetInfo() {
            @Override
            public String getTitle() {
                return profile.getTitle();
            }

            @Override
            public long getID() {
                return profile.getID();
            }
        };
    }

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Only the font family varies: a theme font of Arial gives a .user-content rule with
     * font-family: Arial; and font-size: 14px;.
     */
    private static final String CSS_TEMPLATE = ".user-content {\n"+
                                                "    font-family: %s;\n"+
                                                "    font-size: 14px;\n"+
                                                "}";
    private static final String LAYOUT_JSON = "layout.json";

    private String getCSSFrom(final PublishProfile profile) {
        try {
            final Layout layout = parseProfileLayout(profile.getProfileData());
            return transformCSS(layout.getTheme());
        } catch (Exception ex) {
            // Logged at SEVERE and rethrown wrapped, so getStyleSheet callers see an unchecked
            // exception.
            Logger.getLogger(PagesCSSProvider.class.getName()).log(Level.SEVERE, "failed to create css for editor", ex);
            throw new RuntimeException(ex);
        }
    }

    private String transformCSS(Theme theme) {
        return String.format(
                CSS_TEMPLATE,
                theme.getFontFamily()
        );
    }

    private Layout parseProfileLayout(byte[] data) throws Exception {
        // Profile data is a zip archive; returning from inside the try-with-resources still closes
        // the stream.
        try (final ZipInputStream zipInput = new ZipInputStream(new ByteArrayInputStream(data))) {
            ZipEntry entry;
            while ((entry = zipInput.getNextEntry()) != null) {
                // The name must equal layout.json exactly, so an entry inside a subfolder does not
                // match.
                if (LAYOUT_JSON.equals(entry.getName())) {
                    return  OBJECT_MAPPER.readValue(zipInput.readAllBytes(), Layout.class);
                }
                zipInput.closeEntry();
            }
        }
        throw new IllegalStateException("Could not find "+ LAYOUT_JSON +" in publish profile.");
    }

    private String readDefaultCSS() {
        try {
            // The resource bytes go through the same zip parsing as profile data, so the resource
            // must be a zip archive holding a layout.json entry.
            final Layout layout =  parseProfileLayout(FileUtil.readBytes(getClass().getResourceAsStream("/resources/default-layout.json")));
            return transformCSS(layout.getTheme());
        } catch (Exception ex) {
            throw new RuntimeException("failed to create css (for editor) from default profile", ex);
        }
    }

}
