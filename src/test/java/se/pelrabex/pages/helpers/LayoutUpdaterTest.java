/*
 * Checks that a layout saved in an old format is brought up to date when a profile is loaded. A
 * JSON layout is zipped as layout.json into a publish profile. A StandardLayoutLoader then reads
 * it against the sample repository through a CachedStore. The resulting Layout is checked field by
 * field. The old layout lacks every field added since, so each assertion pins the outcome of one
 * migration step. The second test reuses the same text with only the logo value replaced by JSON
 * null.
 */
package se.pelrabex.pages.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.pages.PagesService;
import se.pelrabex.pages.dto.layout.ContainerDto;
import se.pelrabex.pages.dto.layout.FunctionButtonType;
import se.pelrabex.pages.dto.layout.Layout;
import se.pelrabex.pages.dto.layout.RelationDto;
import se.pelrabex.pages.dto.layout.fieldsettings.RelationsFieldSettingsDto;
import se.pelrabex.pages.publish.actionproviders.StandardLayoutLoader;
import se.pelrabex.standin.Repository;
import se.pelrabex.standin.StandInPublishProfile;
import se.pelrabex.standin.StandInStore;

class LayoutUpdaterTest {

    /** A layout as version 0 stored it: single titles, show-icon flags, a top-level logo, no search button. */
    private static final String OLD_LAYOUT = """
        {"modelAreaSettingsDto": {"showBreakdownIcons": false},
         "functionButtons": [],
         "advancedSettingsDto": {},
         "theme": {"accentColor": "#123456"},
         "logo": "data:image/png;base64,AAAA",
         "contentDto": {"serializedQuery": "<query kind='models' locked='true' initial='true'/>",
                        "includeInitialModelRevisions": false},
         "menus": [{"title": "Main menu", "serializedQuery": null, "menuItems": []}],
         "panels": {
           "left": {"model": [{"title": "Processes", "serializedQuery": "<query kind='models'><type>PROCESS</type></query>", "tabs": []}],
                    "object": [{"title": "Objects", "serializedQuery": null, "tabs": [{"fields": [
                       {"type": "relations", "settings": {"class": "se.pelrabex.pages.dto.layout.fieldsettings.RelationsFieldSettingsDto",
                          "relations": [{"type": "FLOW", "selected": true}, {"type": "REMOVED_EDGE_TYPE", "selected": true}]}}]}]}]},
           "right": null, "bottom": null}}
        """;

    static PublishProfile profileWith(String layoutJson) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("layout.json"));
            zip.write(layoutJson.getBytes(StandardCharsets.UTF_8));
        }
        return new StandInPublishProfile(1, PagesService.PROFILE_TYPE, "Old profile", bytes.toByteArray());
    }

    @Test
    void oldLayoutIsMigratedToTheCurrentVersion() throws IOException {
        Repository repository = Repository.loadSample();
        // The store wraps the sample repository, with a null second argument and an empty list.
        // The languages it reports are handed to the loader, and the assertions below expect en_GB
        // and sv_SE among them.
        CachedStore store = new CachedStore(new StandInStore(repository), null, List.of());

        // loadLayout runs the migration itself, so the layout it returns is already at the current
        // version.
        Layout layout = new StandardLayoutLoader(profileWith(OLD_LAYOUT), store.getAllMTLanguagesInRepository(),
                List.of(repository), store).loadLayout();

        assertEquals(Layout.VERSION, layout.getVersion());
        // step 1: titles per repository language, the search button, the icon flags as default object settings
        ContainerDto processes = layout.getPanels().getLeftPanel().getModelContainers().get(0);
        // The single old title "Processes" is copied unchanged into every repository language
        // rather than translated, so both locales hold the same text.
        assertEquals(Map.of(RestLocale.en_GB, "Processes", RestLocale.sv_SE, "Processes"), processes.getTitles());
        // The old menu title "Main menu" is not kept: after migration the first menu's English
        // title reads "Default for all models".
        assertEquals("Default for all models", layout.getMenus().get(0).getTitle(RestLocale.en_GB));
        assertTrue(layout.getFunctionButtons().stream().anyMatch(b -> b.getType() == FunctionButtonType.SEARCH));
        // showBreakdownIcons false in the old model area settings turns into hideBreakdownIcon
        // true on the first object settings entry.
        assertTrue(layout.getModelAreaSettingsDto().getSettingsForObjects().get(0).isHideBreakdownIcon());
        // step 2: relation names from the edge types; relations of a vanished edge type dropped
        RelationsFieldSettingsDto relations = layout.getPanels().getLeftPanel().getObjectContainers().get(0)
                .getTabs().get(0).getFields().get(0).getSettings();
        // Of the two old relations only FLOW remains, because REMOVED_EDGE_TYPE is no edge type of
        // the sample repository. The remaining relation's name now comes from the edge type, one
        // string per language.
        assertEquals(List.of(Map.of(RestLocale.en_GB, "Flow", RestLocale.sv_SE, "Fl\u00f6de")),
                relations.getRelations().stream().map(RelationDto::getName).collect(Collectors.toList()));
        // step 7: the logo moved into the menu design, header colours from the accent colour
        assertEquals("data:image/png;base64,AAAA", layout.getMenuDesignDto().getLogo());
        // The header text hover colour is expected to equal the old accent colour, #123456.
        assertEquals("#123456", layout.getTheme().getHeaderTextHoverColor());
        // step 8: the stored query wins over the layout's flag
        assertTrue(layout.getContentDto().isIncludeInitialModelRevisions());
    }

    @Test
    void aTopLevelLogoStoredAsNullStaysWithoutALogo() throws IOException {
        Repository repository = Repository.loadSample();
        CachedStore store = new CachedStore(new StandInStore(repository), null, List.of());

        // Only the logo value is swapped for JSON null and the rest of OLD_LAYOUT stays as is, so
        // every other migration step still has its input.
        Layout layout = new StandardLayoutLoader(profileWith(OLD_LAYOUT.replace("\"data:image/png;base64,AAAA\"", "null")),
                store.getAllMTLanguagesInRepository(), List.of(repository), store).loadLayout();

        // A null top-level logo must leave the menu design logo null rather than filling in some
        // value.
        assertNull(layout.getMenuDesignDto().getLogo());
    }
}
