/*
 * Holds a publish profile's page layout (layers, panels, menus, function buttons, languages,
 * model-area, theme and content settings) and keeps it in step with the repository before
 * publishing. loadLayout reads layout.json from the profile's zip data, passes the JSON tree
 * through LayoutUpdater and binds the result to this class with Jackson. The update methods then
 * rewrite the bound object in place: they sync languages and copy translated texts into newly
 * added locales, rebuild layers, and expand list menu items into generated sub-menus. They also
 * drop invalid fields and menu items, fill the latest-changes and new-versions items, and embed
 * model-area icons. The getters that collect used fields, menu item settings and required content
 * walk the same tree of panels, containers, tabs and fields that these update methods change.
 */
package se.pelrabex.pages.dto.layout;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.extensions.content.RestDocument;
import se.pelrabex.extensions.content.RestLayer;
import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.content.RestObject;
import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.publish.PublishListProvider.ListResult;
import se.pelrabex.extensions.publish.PublishListProvider.PublishedList;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTListHeader;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.pages.dto.ModelSummaryDto;
import se.pelrabex.pages.dto.layout.fieldsettings.CustomRelationsFieldSettingsDto;
import se.pelrabex.pages.dto.layout.fieldsettings.ExtensionFieldSettingsDto;
import se.pelrabex.pages.dto.layout.fieldsettings.ListFieldSettingsDto;
import se.pelrabex.pages.dto.layout.fieldsettings.MatrixFieldSettingsDto;
import se.pelrabex.pages.dto.layout.fieldsettings.PropertiesFieldSettingsDto;
import se.pelrabex.pages.dto.layout.fieldsettings.RelationsFieldSettingsDto;
import se.pelrabex.pages.dto.layout.fieldsettings.WorkflowFieldSettingsDto;
import se.pelrabex.pages.dto.layout.functionButtonSettings.AccessibilityViewSettingsDto;
import se.pelrabex.pages.dto.layout.menuitemsettings.DocumentMenuItemSettingsDto;
import se.pelrabex.pages.dto.layout.menuitemsettings.LatestChangesMenuItemSettingsDto;
import se.pelrabex.pages.dto.layout.menuitemsettings.ListMenuItemSettingsDto;
import se.pelrabex.pages.dto.layout.menuitemsettings.MatrixMenuItemSettingsDto;
import se.pelrabex.pages.dto.layout.menuitemsettings.ModelMenuItemSettingsDto;
import se.pelrabex.pages.dto.layout.menuitemsettings.NewVersionsMenuItemSettingsDto;
import se.pelrabex.pages.dto.layout.menuitemsettings.ObjectMenuItemSettingsDto;
import se.pelrabex.pages.dto.layout.menuitemsettings.SubMenuMenuItemSettingsDto;
import se.pelrabex.pages.editor.MenuEditor;
import se.pelrabex.pages.editor.ModelObjectLayout;
import se.pelrabex.pages.editor.TabLayout;
import se.pelrabex.pages.generators.JsonGenerator;
import se.pelrabex.pages.generators.SpriteIcons;
import se.pelrabex.pages.helpers.CachedStore;
import se.pelrabex.pages.helpers.LayoutUpdater;
import se.pelrabex.pages.helpers.LoadModelsHelper;
import se.pelrabex.pages.helpers.MenuProviderFacade;
import se.pelrabex.pages.helpers.PublishHelper;

/**
 * Unknown JSON properties are skipped both here and by OBJECT_MAPPER, so a layout.json carrying
 * extra keys still binds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Layout {
    /**
     * Public, static and not final, so any code can reassign it; the instance field version is
     * separate and holds whatever the bound JSON or setVersion supplies.
     */
    public static int VERSION = 8;
    private static final Logger LOG = Logger.getLogger(Layout.class.getName());
    /**
     * One mapper is shared by all static loads; a configured ObjectMapper may be used from several
     * threads at once.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private static final String LAYOUT_JSON = "layout.json";
    private int version;
    /**
     * The collection fields are final and their setters clear and refill them, so a reference
     * handed out by a getter keeps seeing later changes.
     */
    private final Map<Long, LayerDto> layers = new HashMap<>();
    private long startModelId;
    private final List<MenuDto> menus = new ArrayList<>();
    private final List<FunctionButtonDto> functionButtons = new ArrayList<>();
    private final Set<LanguageDto> includedLanguages = new HashSet<>();
    private final ModelAreaSettingsDto modelAreaSettingsDto = new ModelAreaSettingsDto();
    private final AdvancedSettingsDto advancedSettingsDto = new AdvancedSettingsDto();
    private PanelsDto panels;
    /**
     * Serialized under the JSON name "startModel" through the annotated getter.
     */
    private String startModelWebId;
    private Theme theme = new Theme();
    /**
     * Starts as en_GB and may be replaced by updateDefaultLocale when en_GB is not among the
     * included languages.
     */
    private RestLocale defaultLocale = RestLocale.en_GB;
    private boolean isPreview = false;
    private ContentDto contentDto = new ContentDto();
    private boolean showTutorial;
    private boolean edit;
    private MenuDesignDto menuDesignDto = new MenuDesignDto();

    /**
     * The order matters: the raw JSON is first updated as a tree by LayoutUpdater, built from the
     * given languages, extensions and store, and only the updated tree is bound to a Layout.
     * Binding the unprocessed text directly would skip that step.
     */
    public static Layout loadLayout(PublishProfile profile, List<MTLanguage> languages, Collection<ModelExtension> modelExtensions, CachedStore store) throws IOException {
        String layoutJsonString = getLayoutJsonString(profile);
        LayoutUpdater layoutUpdater = new LayoutUpdater(languages, modelExtensions, store);
        JsonNode updatedLayoutJson = layoutUpdater.updateLayout(OBJECT_MAPPER.readTree(layoutJsonString));
        return OBJECT_MAPPER.treeToValue(updatedLayoutJson, Layout.class);
    }

    /**
     * Returns the text of the layout.json entry in the profile's zip bytes, decoded as UTF-8.
     */
    public static String getLayoutJsonString(PublishProfile profile) throws IOException {
        try (ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(profile.getProfileData()));
             ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            ZipEntry zipEntry;
            // Entries are read until one named exactly layout.json that is not a directory; the
            // stream is then positioned at that entry's data.
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                if (!zipEntry.isDirectory() && zipEntry.getName().equals(LAYOUT_JSON)) {
                    break;
                }
            }
            // When the loop runs off the end, zipEntry is null and this throws a
            // NullPointerException carrying the message.
            Objects.requireNonNull(zipEntry, "Failed to load layout.json from profile.");

            // A ZipInputStream reports end of data at the end of the current entry, so only the
            // layout.json bytes are copied.
            zipInputStream.transferTo(baos);
            return baos.toString(StandardCharsets.UTF_8);
        }
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public Map<Long, LayerDto> getLayers() {
        return layers;
    }

    /**
     * Only layers whose include flag is set contribute, and their IDs are collected into a new set
     * each call; ignored by Jackson so the derived value is not written back into the JSON.
     */
    @JsonIgnore
    public Set<Long> getIncludedLayerIDs() {
        return layers.values().stream()
                .filter(LayerDto::isInclude)
                .map(LayerDto::getId)
                .collect(Collectors.toSet());
    }

    /**
     * Copies the entries into the existing map. Passing the map returned by getLayers would clear
     * it before copying and leave it empty.
     */
    public void setLayers(Map<Long, LayerDto> layers) {
        this.layers.clear();
        this.layers.putAll(layers);
    }

    public PanelsDto getPanels() {
        return panels;
    }

    public void setPanels(PanelsDto panels) {
        this.panels = panels;
    }

    @JsonProperty("startModel")
    public String getStartModelWebId() {
        return startModelWebId;
    }

    public void setStartModelWebId(String startModelWebId) {
        this.startModelWebId = startModelWebId;
    }

    public long getStartModelId() {
        return startModelId;
    }

    public void setStartModelId(long startModelId) {
        this.startModelId = startModelId;
    }

    public Theme getTheme() {
        return theme;
    }

    public void setTheme(Theme theme) {
        this.theme = theme;
    }

    public List<MenuDto> getMenus() {
        return menus;
    }

    public MenuDesignDto getMenuDesignDto() {
        return menuDesignDto;
    }

    public void setMenuDesignDto(MenuDesignDto menuDesignDto) {
        this.menuDesignDto = menuDesignDto;
    }

    /**
     * Flattens every menu's items, including nested ones, into one stream; private and ignored by
     * Jackson.
     */
    @JsonIgnore
    private Stream<MenuItemDto> getAllMenuItemsRecursively() {
        return menus!=null?menus.stream()
                .flatMap(menu -> menu.getAllMenuItemsRecursively()):Stream.empty();
    }

    /**
     * Keeps only items whose settings are of the requested class, so for example asking for
     * LatestChangesMenuItemSettingsDto yields just the latest-changes items at any depth.
     */
    @JsonIgnore
    public <T> Stream<T> getAllMenuItemSettingsRecursively(Class<T> cls) {
        return getAllMenuItemsRecursively()
                .map(item -> item.getSettings(cls))
                .filter(Optional::isPresent)
                .map(Optional::get);
    }

    /**
     * A null list is rejected before anything is cleared, so a failed call leaves the current
     * menus in place.
     */
    public void setMenus(List<MenuDto> menus) {
        this.menus.clear();
        this.menus.addAll(Objects.requireNonNull(menus));
    }

    public List<FunctionButtonDto> getFunctionButtons() {
        return functionButtons;
    }

    public void setFunctionButtons(List<FunctionButtonDto> functionButtons) {
        this.functionButtons.clear();
        this.functionButtons.addAll(Objects.requireNonNull(functionButtons));
    }

    /**
     * Returns a read-only view; changes must go through setIncludedLanguagesAndUpdate so the
     * default locale and translated texts are updated with them.
     */
    public Set<LanguageDto> getIncludedLanguages() {
        return Collections.unmodifiableSet(includedLanguages);
    }

    @Deprecated
    public void setIncludedLanguages(Set<LanguageDto> languagesFromJson) {
        this.includedLanguages.clear();
        this.includedLanguages.addAll(languagesFromJson);
    }

    /**
     * Every language must map to an MTLanguage, checked before any state changes, so a bad set
     * throws IllegalArgumentException and leaves the layout untouched.
     */
    public void setIncludedLanguagesAndUpdate(Set<LanguageDto> newLanguages) {
        newLanguages.stream().filter(l -> l.toMTLanguage() == null).findAny().ifPresent(l -> {
            throw new IllegalArgumentException("Language " + l + " does not have an MTLanguage");
        });

        Set<RestLocale> newlyAddedLocales;
        // With no languages included yet, every incoming locale counts as new except en_GB and
        // sv_SE, which receive no copied texts. Example: empty before and {en_GB, sv_SE, X} passed
        // in gives newly added {X}. A mutable set is needed here because of the removals.
        if (includedLanguages.isEmpty()) {
            newlyAddedLocales = newLanguages.stream().map(LanguageDto::getLocale).collect(Collectors.toSet());
            newlyAddedLocales.remove(RestLocale.en_GB);
            newlyAddedLocales.remove(RestLocale.sv_SE);
        } else {
            // Otherwise only languages not already included count as new; with {en_GB} included
            // and {en_GB, sv_SE} passed in, newly added is {sv_SE}.
            newlyAddedLocales = newLanguages.stream().filter(language -> !includedLanguages.contains(language))
                    .map(LanguageDto::getLocale).collect(Collectors.toUnmodifiableSet());
        }
        // The included set is replaced before the texts are copied, because updateDefaultLocale
        // and getExistingLanguageToCopyFrom both read the new set.
        includedLanguages.clear();
        includedLanguages.addAll(newLanguages);
        updateDefaultLocale();
        if (!newlyAddedLocales.isEmpty()) {
            updateLanguageContent(newlyAddedLocales);
        }
    }
    
    /**
     * Builds one LanguageDto per repository language, removes duplicates sharing a combined ISO
     * code, syncs the included languages against the result, and returns the deduplicated
     * repository languages, not just the included ones.
     */
    public Set<LanguageDto> loadAndUpdateLanguages(CachedStore store) {
        List<LanguageDto> allLanguages = store.getAllMTLanguagesInRepository().stream()
                .map(LanguageDto::new)
                .collect(Collectors.toList());
        // Sorting by UUID makes the deduplication below repeatable: of several languages with the
        // same combined code, the one with the smallest UUID is kept.
        allLanguages.sort(Comparator.comparing(LanguageDto::getUuid));

        Set<String> seenLanguageCodes = new HashSet<>();
        ListIterator<LanguageDto> it = allLanguages.listIterator();
        while (it.hasNext()) {
            String currentLanguageCode = it.next().getLocale().getCombinedISOCode();
            // Set.add returns false for a code already seen, and the iterator removes that later
            // entry without breaking the iteration.
            if (!seenLanguageCodes.add(currentLanguageCode)) {
                it.remove();
            }
        }
        updateLanguages(allLanguages);

        return Collections.unmodifiableSet(new HashSet<>(allLanguages));
    }

    /**
     * Called after the included languages change. When the default locale is no longer included, a
     * locale with the same language code is preferred; otherwise the first locale in the set's
     * iteration order is taken, which for a HashSet is not a chosen order.
     */
    private void updateDefaultLocale() {
        if (!isDefaultLocaleIncluded()) {
            RestLocale randomIncludedLocale = findLocaleOfSameLanguageFromIncludedLanguages(defaultLocale)
                    .orElse(findRandomUsedLocale());
            LOG.warning("Default locale " + defaultLocale + " is not one if the included languages. Randomly picking " + randomIncludedLocale);
            defaultLocale = randomIncludedLocale;
        }
    }

    private Optional<RestLocale> findLocaleOfSameLanguageFromIncludedLanguages(RestLocale locale) {
        List<RestLocale> existing = includedLanguages.stream().map(LanguageDto::getLocale).toList();
        return findLocaleOfSameLanguage(locale, existing);
    }

    /**
     * Matches on language code only, ignoring region, and returns whichever match the stream finds
     * first.
     */
    private Optional<RestLocale> findLocaleOfSameLanguage(RestLocale locale, Collection<RestLocale> existing) {
        String languageCode = locale.getLanguageISOCode();
        return existing.stream().filter(l -> languageCode.equals(l.getLanguageISOCode())).findAny();
    }

    private RestLocale findRandomUsedLocale() {
        return this.includedLanguages.iterator().next().getLocale();
    }

    @JsonIgnore
    private boolean isDefaultLocaleIncluded() {
        return includedLanguages.stream().map(LanguageDto::getLocale)
                .filter(languageLocale -> languageLocale == defaultLocale).findAny().isPresent();
    }

    /**
     * For each newly added locale, copies every translatable text from its source locale chosen by
     * getExistingLanguageToCopyFrom. This covers container, tab, field, menu, menu item, function
     * button and object-settings titles, plus popup containers. Menus, containers and object
     * settings flagged as default layout keep their titles and are not copied.
     */
    private void updateLanguageContent(Set<RestLocale> newlyAddedLanguages) {
        Map<RestLocale, RestLocale> copyFromLanguage = getExistingLanguageToCopyFrom(newlyAddedLanguages);
        LOG.info("New languages detected, will copy from existing: " + copyFromLanguage);

        // Panels can be null, and single panels inside getAllPanels can be null too, so both are
        // skipped.
        if (getPanels() != null) {
            getPanels().getAllPanels().stream().filter(Objects::nonNull)
                    .forEach(panelDto -> Stream.concat(panelDto.getModelContainers().stream(),
                            panelDto.getObjectContainers().stream()).forEach(containerDto -> {
                        updateLanguageContentInContainerDto(containerDto, newlyAddedLanguages, copyFromLanguage);
                    }));
        }
        getMenus().forEach(menuDto -> {
            if (!menuDto.isDefaultLayout()) {
                newlyAddedLanguages.forEach(
                        locale -> menuDto.setTitle(locale, menuDto.getTitle(copyFromLanguage.get(locale))));
            }
            menuDto.getAllMenuItemsRecursively()
                    .forEach(menuItemDto -> newlyAddedLanguages.forEach(locale -> menuItemDto.setTitle(locale,
                            menuItemDto.getTitle(copyFromLanguage.get(locale)))));
        });
        getFunctionButtons().forEach(functionButtonDto -> newlyAddedLanguages.forEach(locale -> functionButtonDto
                .setTitle(locale, functionButtonDto.getTitle(copyFromLanguage.get(locale)))));

        getModelAreaSettingsDto().getSettingsForObjects().stream()
                .filter(settingsForObjects -> !settingsForObjects.isDefaultLayout())
                .forEach(settingsForObjects -> newlyAddedLanguages
                        .forEach(locale -> settingsForObjects.setTitle(locale,
                                settingsForObjects.getTitle(copyFromLanguage.get(locale)))));
        modelAreaSettingsDto.getPopupSettings().forEach(containerDto -> updateLanguageContentInContainerDto(containerDto, newlyAddedLanguages, copyFromLanguage));
    }

    /**
     * Maps each newly added locale to a locale that was already included. The candidates are the
     * current included locales minus the new ones, so this must run after the included set is
     * replaced. A candidate with the same language code wins. Otherwise the default locale is used
     * if it is a candidate, else en_GB. Example: kept {en_GB, sv_SE} and a new locale sharing
     * en_GB's language code maps to en_GB; a new locale with no match maps to the default.
     */
    private Map<RestLocale, RestLocale> getExistingLanguageToCopyFrom(Set<RestLocale> newlyAddedLanguages) {
        Set<RestLocale> languagesToPickFrom = new HashSet<>();
        languagesToPickFrom.addAll(includedLanguages.stream().map(LanguageDto::getLocale).toList());
        languagesToPickFrom.removeAll(newlyAddedLanguages);
        // When nothing is left to pick from, the call continues after the warning and every new
        // locale maps to the default or en_GB.
        if (languagesToPickFrom.isEmpty()) {
            LOG.warning("Trying to find language to copy from, but all old languages seems to be removed.");
        }
        RestLocale def = getDefaultLocale();
        if (!languagesToPickFrom.contains(def)) {
            def = RestLocale.en_GB;
        }

        Map<RestLocale, RestLocale> map = new HashMap<>();
        for (RestLocale newlyAdded : newlyAddedLanguages) {
            map.put(newlyAdded, findLocaleOfSameLanguage(newlyAdded, languagesToPickFrom).orElse(def));
        }
        return map;
    }

    /**
     * Copies the container title (unless it is a default layout), every tab title and field
     * heading, and the extra labels of properties, relations and workflow fields into each new
     * locale.
     */
    private void updateLanguageContentInContainerDto(ContainerDto containerDto, Set<RestLocale> newlyAddedLanguages,
                                                     Map<RestLocale, RestLocale> copyFromLanguage) {
        if (!containerDto.isDefaultLayout()) {
            newlyAddedLanguages.forEach(locale -> containerDto.setTitle(locale, containerDto.getTitle(copyFromLanguage.get(locale))));
        }
        containerDto.getTabs().forEach(tabDto -> {
            newlyAddedLanguages.forEach(locale -> tabDto.setTitle(locale, tabDto.getTitle(copyFromLanguage.get(locale))));
            tabDto.getFields().forEach(fieldDto -> {
                newlyAddedLanguages
                        .forEach(locale -> fieldDto.setHeading(locale, fieldDto.getHeading(copyFromLanguage.get(locale))));
                // The type check decides the cast, so a PROPERTIES field is expected to carry
                // PropertiesFieldSettingsDto; the same holds for RELATIONS and WORKFLOW below.
                if (fieldDto.getType().equals(FieldType.PROPERTIES)) {
                    PropertiesFieldSettingsDto settingsDto = (PropertiesFieldSettingsDto) fieldDto.getSettings();
                    newlyAddedLanguages.forEach(locale -> {
                        settingsDto.setLabelGroup(locale, settingsDto.getLabelGroup(copyFromLanguage.get(locale)));
                        settingsDto.setLabelCreated(locale, settingsDto.getLabelCreated(copyFromLanguage.get(locale)));
                        settingsDto.setLabelLastModified(locale,
                                settingsDto.getLabelLastModified(copyFromLanguage.get(locale)));
                        settingsDto.setLabelLastModifiedBy(locale,
                                settingsDto.getLabelLastModifiedBy(copyFromLanguage.get(locale)));
                    });
                }
                if (fieldDto.getType().equals(FieldType.RELATIONS)) {
                    RelationsFieldSettingsDto settingsDto = (RelationsFieldSettingsDto) fieldDto.getSettings();
                    // Every relation row in the field gets both its forward and reverse label
                    // copied.
                    settingsDto.getRelations()
                            .forEach(relationDto -> newlyAddedLanguages.forEach(locale -> {
                                relationDto.setLabelForward(locale,
                                        relationDto.getLabelForward(copyFromLanguage.get(locale)));
                                relationDto.setLabelReverse(locale,
                                        relationDto.getLabelReverse(copyFromLanguage.get(locale)));
                            }));
                }
                if (fieldDto.getType().equals(FieldType.WORKFLOW)) {
                    WorkflowFieldSettingsDto settingsDto = (WorkflowFieldSettingsDto) fieldDto.getSettings();
                    newlyAddedLanguages.forEach(locale -> {
                        settingsDto.setLabelVersion(locale, settingsDto.getLabelVersion(copyFromLanguage.get(locale)));
                        settingsDto.setLabelApprovedDate(locale,
                                settingsDto.getLabelApprovedDate(copyFromLanguage.get(locale)));
                        settingsDto.setLabelApprovedBy(locale,
                                settingsDto.getLabelApprovedBy(copyFromLanguage.get(locale)));
                        settingsDto.setLabelApprovalMessage(locale,
                                settingsDto.getLabelApprovalMessage(copyFromLanguage.get(locale)));
                        settingsDto.setLabelMaintainers(locale,
                                settingsDto.getLabelMaintainers(copyFromLanguage.get(locale)));
                        settingsDto.setLabelReviewers(locale,
                                settingsDto.getLabelReviewers(copyFromLanguage.get(locale)));
                        settingsDto.setLabelApprovers(locale,
                                settingsDto.getLabelApprovers(copyFromLanguage.get(locale)));
                    });
                }
            });
        });
    }

    /**
     * Keeps the included languages that still exist in the repository. When nothing was included,
     * or none of the included languages remain, all repository languages are included. Example:
     * included {A, B}, repository {B, C} gives {B}; included {A}, repository {B, C} gives {B, C}.
     */
    private void updateLanguages(Collection<LanguageDto> allLanguagesInRepository) {
        Set<LanguageDto> newLanguages = new HashSet<>();
        if (includedLanguages.isEmpty()) {
            newLanguages.addAll(allLanguagesInRepository);
        } else {
            for (LanguageDto language :allLanguagesInRepository) {
                if (includedLanguages.contains(language)) {
                    newLanguages.add(language);
                }
            }
        }

        if (newLanguages.isEmpty()) {
            newLanguages.addAll(allLanguagesInRepository);
        }

        // Routed through setIncludedLanguagesAndUpdate so texts for languages added this way are
        // copied too.
        setIncludedLanguagesAndUpdate(newLanguages);
    }

    public RestLocale getDefaultLocale() {
        return defaultLocale;
    }

    /**
     * A null locale is logged and ignored, leaving the current default unchanged.
     */
    public void setDefaultLocale(RestLocale currentLocale) {
        if (currentLocale == null) {
            LOG.warning("Trying to sett null locale");
            return;
        }
        this.defaultLocale = Objects.requireNonNull(currentLocale);
    }

    @JsonIgnore
    public LanguageDto getDefaultLanguage() {
        return getIncludedLanguages().stream()
                .filter(language -> language.getLocale() == getDefaultLocale())
                .findAny().orElse(null);
    }

    public ModelAreaSettingsDto getModelAreaSettingsDto() {
        return modelAreaSettingsDto;
    }

    public AdvancedSettingsDto getAdvancedSettingsDto() {
        return advancedSettingsDto;
    }

    public boolean isPreview() {
        return isPreview;
    }

    public void setPreview(boolean preview) {
        isPreview = preview;
    }

    public boolean isShowTutorial() {
        return showTutorial;
    }

    public void setShowTutorial(boolean showTutorial) {
        this.showTutorial = showTutorial;
    }

    public boolean isEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }

    @JsonIgnore
    public Set<RequiredContent> getRequiredContent() {

        Stream<RequiredContent> modelAreaPopupRequiredContent = modelAreaSettingsDto.isShowPopup()
            ? modelAreaSettingsDto.getPopupSettings().stream()
                .flatMap(containerDto -> containerDto.getRequiredContent(ModelObjectLayout.LayoutType.OBJECT))
            : Stream.empty();
        Stream<RequiredContent> objectsFollowDocuments = modelAreaSettingsDto.getSettingsForObjects().stream()
            .anyMatch(settingsForObjects -> JsonGenerator.FollowLinks.OPEN_DOCUMENT.equals(settingsForObjects.getFollowLinks()))
            ? Stream.of(RequiredContent.OBJECT_DOCUMENTS)
            : Stream.empty();

        // Each element is a stream, and flatMap with the identity function merges them before
        // collecting.
        return Stream.of(
            panels.getRequiredContent(),
            menus.stream().flatMap(MenuDto::getRequiredContent),
            getFunctionButtons().stream().flatMap(FunctionButtonDto::getRequiredContent),
            modelAreaPopupRequiredContent,
            objectsFollowDocuments
        ).flatMap(Function.identity()).collect(Collectors.toSet());
    }

    @JsonIgnore
    public Stream<FieldDto> getUsedFields() {
        Stream<FieldDto> panelFields = panels != null ? panels.getUsedFields() : Stream.empty();
        Stream<FieldDto> modelAreaPopupFields = modelAreaSettingsDto.isShowPopup()
                ? modelAreaSettingsDto.getPopupSettings().stream().flatMap(ContainerDto::getUsedFields)
                : Stream.empty();
        Stream<FieldDto> accessibilityViewFunctionFields = functionButtons.stream()
                .filter(functionButtonDto -> functionButtonDto.isType(FunctionButtonType.ACCESSIBILITY_VIEW))
                .map(FunctionButtonDto::getSettings)
                .map(functionButtonSettingsDto -> (AccessibilityViewSettingsDto)functionButtonSettingsDto)
                .flatMap(AccessibilityViewSettingsDto::getUsedFields);

        return Stream.of(panelFields, modelAreaPopupFields, accessibilityViewFunctionFields)
                .flatMap(Function.identity());
    }

    /**
     * Restricts the used fields to one layout type before selecting settings of the given class.
     * MODEL reads only the panels' model fields; OBJECT reads the panels' object fields plus popup
     * fields when the popup is shown, since the popup shows objects.
     */
    public <T extends FieldSettingsDto> Stream<T> getUsedFieldSettings(Class<T> cls, ModelObjectLayout.LayoutType type) {
        Stream<FieldDto> usedFields;
        usedFields = switch (type) {
            case MODEL -> panels.getUsedModelFields();
            case OBJECT -> {
                Stream<FieldDto> panelFields = panels.getUsedObjectFields();
                Stream<FieldDto> modelAreaPopupFields = modelAreaSettingsDto.isShowPopup()
                        ? modelAreaSettingsDto.getPopupSettings().stream().flatMap(ContainerDto::getUsedFields)
                        : Stream.empty();
                yield Stream.concat(panelFields, modelAreaPopupFields);
            }
        };
        return usedFields.map(field -> field.getSettings(cls)).filter(Optional::isPresent).map(Optional::get);
    }

    public <T extends FieldSettingsDto> Stream<T> getUsedFieldSettings(Class<T> cls) {
        return getUsedFields().map(field -> field.getSettings(cls)).filter(Optional::isPresent).map(Optional::get);
    }

    public ContentDto getContentDto() {
        return contentDto;
    }

    public void setContentDto(ContentDto contentDto) {
        this.contentDto = contentDto;
    }

    /**
     * Blocks until the matrix provider has loaded, so the validator sees all matrix items; a fresh
     * validator is created for each menu.
     */
    public void removeInvalidMenuItems(List<PublishedList> allLists, MenuProviderFacade matrixMenuProvider, RestContext context) throws InterruptedException {
        matrixMenuProvider.waitForLoad();
        getMenus().stream().forEach(menu -> menu.removeInvalidItems(MenuEditor.createMenuItemValidator(context, allLists, matrixMenuProvider)));
    }

    /**
     * Also waits for the matrix provider before titles are refreshed from it.
     */
    public void updateMenuItemTitles(List<PublishedList> allLists, MenuProviderFacade matrixMenuProvider, RestContext context, Set<LanguageDto> languages) throws InterruptedException {
        matrixMenuProvider.waitForLoad();
        getMenus().forEach(menu -> menu.updateMenuItemTitles(allLists, matrixMenuProvider, context, languages));
    }

    /**
     * Replaces each list item marked show-as-submenu with a SUB_MENU item whose children are
     * generated from the published list with the same UUID. In preview the item becomes
     * NOT_AVAILABLE_IN_PREVIEW instead. An item whose list is not found is left as it was.
     */
    public void updateListMenuItems(RestContext context, List<PublishedList> allLists, Set<LanguageDto> includedLanguages, boolean isPreview) {
        List<MenuItemDto> menuItemDtos = getMenus().stream()
                .flatMap(MenuDto::getAllMenuItemsRecursively)
                .filter(menuItemDto -> menuItemDto.getType() == MenuItemType.LIST)
                .collect(Collectors.toList());
        List<PublishedList> lists = new ArrayList<>();
        // The lists are only copied when at least one list menu item exists.
        if (!menuItemDtos.isEmpty()) {
            lists.addAll(allLists);
        }
        menuItemDtos.forEach(menuItemDto -> {
            // The cast relies on LIST items carrying ListMenuItemSettingsDto.
            ListMenuItemSettingsDto settingsDto = (ListMenuItemSettingsDto) menuItemDto.getSettings();
            if (settingsDto.isShowAsSubMenu()) {
                if (!isPreview) {
                    PublishedList list = lists.stream()
                            .filter(publishedList -> publishedList.getUUID().equals(settingsDto.getListUuid()))
                            .findAny()
                            .orElse(null);
                    if (list != null) {
                        menuItemDto.setType(MenuItemType.SUB_MENU);
                        SubMenuMenuItemSettingsDto subMenuSettingsDto = new SubMenuMenuItemSettingsDto(true,
                                settingsDto.isFilterOnActiveModel(),
                                getMenuItemsForList(list, context, includedLanguages, settingsDto.isFilterOnActiveModel()));
                        menuItemDto.setSettings(subMenuSettingsDto);
                    }
                } else {
                    menuItemDto.setType(MenuItemType.NOT_AVAILABLE_IN_PREVIEW);
                }
            }
        });
    }

    /**
     * Builds one menu item per row of the list result, of type MODEL, OBJECT or DOCUMENT to match
     * the list's result type. Rows whose model, object or document cannot be resolved in the
     * context are skipped, and any other result type throws a RuntimeException.
     */
    private static List<MenuItemDto> getMenuItemsForList(PublishedList list, RestContext context, Set<LanguageDto> includedLanguages, boolean filterOnActiveModel) {
        List<MenuItemDto> items = new ArrayList<>();
        // Lists that do not return models are evaluated with the model result context, which makes
        // per-model context results available.
        ListResult result = list.getResultType() != MTListHeader.ResultType.MODEL
                ? list.getResult(MTQuery.ResultContext.MODEL)
                : list.getResult();
        // Maps a symbol UUID or encoded document ID to the UUIDs of the models whose context
        // results contain it. It is filled from parallel threads, so the map is concurrent and
        // each value list is synchronized; the order of UUIDs inside a list is not fixed.
        final Map<String, List<String>> contextMap = new ConcurrentHashMap<>();
        // Only built for non-model lists with filtering on the active model; otherwise it stays
        // empty and no item receives a context list.
        if (list.getResultType() != MTListHeader.ResultType.MODEL && filterOnActiveModel) {
            result.getAvailableContexts().stream()
                    // Using parallel stream here
                    .parallel()
                    .forEach(modelId -> {
                        // Models not found in the context contribute nothing to the map.
                        RestModel restModel = context.model(modelId);
                        if (restModel != null) {
                            ListResult resultForModel = result.getContextResult(modelId);
                            for (int row = 0; row < resultForModel.getRowCount(); ++row) {
                                switch (list.getResultType()) {
                                    case SYMBOL: {
                                        MTSymbolHeader symbolEntity = (MTSymbolHeader) resultForModel.getEntity(row);
                                        List<String> symbolModelRefs = contextMap.computeIfAbsent(symbolEntity.getUUID(),
                                                n -> Collections.synchronizedList(new ArrayList<>()));
                                        symbolModelRefs.add(restModel.getUUID());
                                        break;
                                    }
                                    case DOCUMENT: {
                                        Document documentEntity = (Document) resultForModel.getEntity(row);
                                        List<String> documentModelRefs = contextMap.computeIfAbsent(
                                                documentEntity.getGlobalID().encode(), n -> Collections.synchronizedList(new ArrayList<>()));
                                        documentModelRefs.add(restModel.getUUID());
                                        break;
                                    }
                                    default:
                                        throw new RuntimeException("Unknown list result type: " + list.getResultType());
                                }
                            }
                        }
                    });
        }

        // The rows are read from the overall result, not the per-model results, so each entity
        // yields at most one item even when it appears under several models.
        for (int rowIndex = 0; rowIndex < result.getRowCount(); ++rowIndex) {
            switch (list.getResultType()) {
                case MODEL: {
                    String modelUUID = ((MTModelHeader)result.getEntity(rowIndex)).getUUID();
                    RestModel model = context.model(modelUUID);
                    if (model != null) {
                        MenuItemDto item = new MenuItemDto();
                        item.setType(MenuItemType.MODEL);
                        // Titles are built for each included language from the model's own title
                        // lookup.
                        item.setTitles(PublishHelper.createLanguageMap(includedLanguages, model::getTitle));
                        item.setPrefix(model.getPrefix());
                        ModelMenuItemSettingsDto modelMenuItemSettings = new ModelMenuItemSettingsDto(modelUUID);
                        item.setSettings(modelMenuItemSettings);
                        items.add(item);
                    }
                    break;
                }
                case SYMBOL: {
                    String objectUUID = ((MTSymbolHeader)result.getEntity(rowIndex)).getUUID();
                    RestObject object = context.object(objectUUID);
                    if (object != null) {
                        MenuItemDto item = new MenuItemDto();
                        item.setType(MenuItemType.OBJECT);
                        item.setTitles(PublishHelper.createLanguageMap(includedLanguages, object::getTitle));
                        item.setPrefix(object.getPrefix());
                        ObjectMenuItemSettingsDto objectMenuItemSettings = new ObjectMenuItemSettingsDto(object, context);
                        // An object that appeared in at least one model's results gets that list
                        // of model UUIDs as its context.
                        if (filterOnActiveModel && contextMap.containsKey(objectUUID)) {
                            objectMenuItemSettings.setCtx(contextMap.get(objectUUID));
                        }
                        item.setSettings(objectMenuItemSettings);
                        items.add(item);
                    }
                    break;
                }
                case DOCUMENT: {
                    RestDocument document = context.document((Document)result.getEntity(rowIndex));
                    if (document != null) {
                        // The encoded document ID is the same key format used for documents in
                        // contextMap.
                        String documentUUID = document.getID().encode();
                        MenuItemDto item = new MenuItemDto();
                        item.setType(MenuItemType.DOCUMENT);
                        item.setTitles(PublishHelper.createLanguageMap(includedLanguages, document::getTitle));
                        item.setPrefix(document.getPrefix());
                        DocumentMenuItemSettingsDto documentMenuItemSettings = new DocumentMenuItemSettingsDto(document.getID());
                        if (filterOnActiveModel && contextMap.containsKey(documentUUID)) {
                            // Added to the settings' existing context list rather than replacing
                            // it.
                            documentMenuItemSettings.getCtx().addAll(contextMap.get(documentUUID));
                        }
                        item.setSettings(documentMenuItemSettings);
                        items.add(item);
                    }
                    break;
                }
                default:
                    throw new RuntimeException("Unknown list result type: " + list.getResultType());
            }
        }
        return items;
    }

    /**
     * Removes language buttons when the repository has only one language, or when exactly one
     * language is included and the layout is not being edited. Example: two repository languages,
     * one included and edit on keeps the button; the same with edit off removes it.
     */
    public void pruneFunctionButtons(Set<LanguageDto> allLanguagesInRepository) {
        // Only available when there are more languages to choose from.
        if (getIncludedLanguages().size() == 1 && !this.isEdit() || allLanguagesInRepository.size() == 1) {
            getFunctionButtons().removeIf(functionButtonDto -> functionButtonDto.isType(FunctionButtonType.LANGUAGE));
        }
    }

    /**
     * Replaces each non-null icon URL with the CSS class name from the current sprite; the
     * reference is read on every iteration, so a sprite set meanwhile is used by the rest of the
     * loop.
     */
    public void updateFunctionButtonIcons(AtomicReference<SpriteIcons> spriteIcons) {
        for (FunctionButtonDto functionButtonDto : getFunctionButtons()) {
            if (functionButtonDto.getIcon() != null) {
                functionButtonDto.setIcon(spriteIcons.get().getCssClassNameForStringUrl(functionButtonDto.getIcon()));
            }
        }
    }

    /**
     * Each model-area icon equal to its fixed icon reference is replaced by an empty string; any
     * other value is loaded and replaced by a PNG data URL, or by null if loading fails.
     */
    public void updateModelAreaIcons(ProgressCallback progress) {
        getModelAreaSettingsDto().setBreakdownIcons("icon:o16/nav_down.png".equals(getModelAreaSettingsDto().getBreakdownIcons())
                ? "" : getBase64ImageForURL(getModelAreaSettingsDto().getBreakdownIcons(), progress));
        getModelAreaSettingsDto().setInformationIcons("icon:o16/information.png".equals(getModelAreaSettingsDto().getInformationIcons())
                ? "" : getBase64ImageForURL(getModelAreaSettingsDto().getInformationIcons(), progress));
    }

    /**
     * Reads the image from the URL, re-encodes it as PNG and returns it as a base64 data URL. Any
     * exception, including a failed read, logs a warning through progress and returns null.
     */
    private String getBase64ImageForURL(String url, ProgressCallback progress) {
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            BufferedImage bufferedImage = ImageIO.read(URLS.createURL(url));
            ImageIO.write(bufferedImage, "png", byteArrayOutputStream);
            return "data:image/png;base64," + Base64.getEncoder().encodeToString(byteArrayOutputStream.toByteArray());
        } catch (Exception e) {
            progress.logWarning("Failed to export breakdown/information icon.");
            return null;
        }
    }

    /**
     * Keeps only stored layers whose ID is among the current layers, refreshing their titles,
     * model type and icon in place, then adds a new LayerDto for each current layer not stored
     * yet. Existing layer settings such as the include flag survive. Example: stored {1, 2} and
     * current {2, 3} gives 2 refreshed and 3 new.
     */
    public void updateLayers(List<RestLayer> currentLayers, Set<LanguageDto> allLanguagesInRepository) {
        Map<Long, LayerDto> updatedLayers = getLayers().values().stream()
                .filter(layerDto -> currentLayers.stream().anyMatch(restLayer -> {
                    if (restLayer.getId() == layerDto.getId()) {
                        Map<RestLocale, String> titles = PublishHelper.createLanguageMap(allLanguagesInRepository,
                                restLayer::getTitle);
                        layerDto.setTitles(titles);
                        layerDto.setModelType(restLayer.getModelType());
                        layerDto.setIcon(restLayer.getIcon());
                        return true;
                    }
                    return false;
                }))
                .collect(Collectors.toMap(LayerDto::getId, layerDto -> layerDto));
        // computeIfAbsent leaves the refreshed layers untouched and only creates the missing ones.
        currentLayers.forEach(restLayer -> updatedLayers.computeIfAbsent(restLayer.getId(),
                id -> LayerDto.newLayerDtoForRestLayer(restLayer, allLanguagesInRepository)));

        setLayers(updatedLayers);
    }

    /**
     * Unlike updateLayers, drops every stored layer and builds fresh ones, so earlier layer
     * settings are not kept.
     */
    public void reloadLayers(List<RestLayer> currentLayers, Set<LanguageDto> allLanguagesInRepository) {
        Map<Long, LayerDto> updatedLayers = new HashMap<>();
        currentLayers.forEach(restLayer -> updatedLayers.computeIfAbsent(restLayer.getId(),
                id -> LayerDto.newLayerDtoForRestLayer(restLayer, allLanguagesInRepository)));
        setLayers(updatedLayers);
    }

    /**
     * Fills each latest-changes menu item with the IDs of the most recently modified models,
     * newest first. Each item takes as many as it asks for, capped at the number of models.
     * Example: an item asking for 5 with 3 models present gets all 3.
     */
    public void fillLatestChanges(Map<Long, ModelSummaryDto> modelSummaryDtoMap) {
        List<ModelSummaryDto> sortedModelSummaryDtos = modelSummaryDtoMap.values().stream()
                .sorted(Comparator.comparing(ModelSummaryDto::getLastModified).reversed())
                .collect(Collectors.toList());
        getAllMenuItemSettingsRecursively(LatestChangesMenuItemSettingsDto.class)
                .forEach(latestChangesSettingsDto -> {
                    // The cap keeps the index below the size of the sorted list.
                    int numOfItems = Math.min(latestChangesSettingsDto.getNumOfItems(), modelSummaryDtoMap.size());
                    List<Long> modelIDs = new ArrayList<>();
                    for (int index = 0; index < numOfItems; index++) {
                        modelIDs.add(sortedModelSummaryDtos.get(index).getId());
                    }
                    latestChangesSettingsDto.setModels(modelIDs);
                });
    }

    /**
     * Fills each new-versions menu item with the models that got a new version within the item's
     * number of days, newest first. Models with no new-version entry in their revision log are
     * never listed.
     */
    public void fillNewVersions(Map<Long, ModelSummaryDto> modelSummaryDtoMap, RestContext context) {
        Map<Long, Date> modelsWithRevisions = new HashMap<>();
        modelSummaryDtoMap.values().stream()
                .map(modelSummaryDto -> context.model(modelSummaryDto.getId()))
                .forEach(restModel -> restModel.getRevisionLog().stream()
                        .filter(restRevisionEntry -> restRevisionEntry.getType().equals("newVersion"))
                        .forEach(restRevisionEntry ->
                                modelsWithRevisions.put(restModel.getId(), restRevisionEntry.getTime())
                        ));
        Date now = new Date();
        List<Long> modelIds = new ArrayList<>(modelsWithRevisions.keySet());
        // Sort models by new version time
        modelIds.sort((o1, o2) -> {
            Date d1 = modelsWithRevisions.getOrDefault(o1, now);
            Date d2 = modelsWithRevisions.getOrDefault(o2, now);
            return -d1.compareTo(d2);
        });

        // The limit is now minus the item's days in the system time zone; with 7 days, only models
        // whose new-version time is after one week ago are kept, in the order sorted above.
        getAllMenuItemSettingsRecursively(NewVersionsMenuItemSettingsDto.class)
                .forEach(settingsDto -> {
                    Date limitDate = Date.from(
                            LocalDateTime.now().minusDays(settingsDto.getNumOfDays())
                            .atZone(ZoneId.systemDefault()).toInstant()
                    );

                    // The existing list is cleared first so repeated calls do not accumulate IDs.
                    settingsDto.getModels().clear();
                    modelIds.stream().filter(modelId -> modelsWithRevisions.get(modelId).after(limitDate))
                            .forEach(modelId -> settingsDto.getModels().add(modelId));
                });
    }

    /**
     * Collects the custom-relation UUIDs of all used custom-relations fields; the set removes
     * duplicates.
     */
    public Set<String> getSelectedCustomRelations() {
        return getUsedFieldSettings(CustomRelationsFieldSettingsDto.class)
            .map(CustomRelationsFieldSettingsDto::getCustomRelationUUID)
            .collect(Collectors.toSet());
    }

    /**
     * Joins list UUIDs from list menu items and from used list fields into one set.
     */
    public Set<String> getSelectedLists() {
        return Stream.concat(
            getAllMenuItemSettingsRecursively(ListMenuItemSettingsDto.class)
                .map(ListMenuItemSettingsDto::getListUuid),
            getUsedFieldSettings(ListFieldSettingsDto.class)
                .map(ListFieldSettingsDto::getListUUID)
        ).collect(Collectors.toSet());
    }

    /**
     * Joins matrix keys from matrix menu items and from used matrix fields into one set.
     */
    public Set<String> getSelectedMatrixKeys() {
        return Stream.concat(
            getAllMenuItemSettingsRecursively(MatrixMenuItemSettingsDto.class)
                .map(MatrixMenuItemSettingsDto::getMatrixKey),
            getUsedFieldSettings(MatrixFieldSettingsDto.class)
                .map(MatrixFieldSettingsDto::getMatrixKey)
        ).collect(Collectors.toSet());
    }

    /**
     * Collects the provider IDs of all used extension fields.
     */
    public Set<String> getSelectedFieldProviderIDs() {
        return getUsedFieldSettings(ExtensionFieldSettingsDto.class)
            .map(ExtensionFieldSettingsDto::getProviderId)
            .collect(Collectors.toSet());
    }

    public void updateSelectedModelCount(CachedStore store) {
        getContentDto().setSelectedModels(LoadModelsHelper.getModelIds(this, store).size());
    }

    /**
     * Removes every field the validator rejects from the tabs of model, object and, when shown,
     * popup containers. Popup containers are added for each non-null panel, so they can be checked
     * more than once; later passes find nothing left to remove.
     */
    public void removeInvalidFields(Collection<MTAttributeType> attributeTypes, List<PublishedList> lists,
                                    List<MTList> customRelations, MenuProviderFacade matrixMenuProvider) {
        Predicate<FieldDto> fieldValidator = TabLayout.createFieldValidator(attributeTypes, lists, customRelations,
                matrixMenuProvider);
        getPanels().getAllPanels().stream().filter(Objects::nonNull)
                .forEach(panelDto -> Stream.of(panelDto.getModelContainers(), panelDto.getObjectContainers(),
                        modelAreaSettingsDto.isShowPopup() ? modelAreaSettingsDto.getPopupSettings() : Collections.<ContainerDto>emptyList())
                    .flatMap(Collection::stream)
                    .forEach(containerDto -> {
                        containerDto.getTabs().forEach(tabDto -> {
                            // The rejected fields are collected first and removed afterwards, so
                            // the field list is not changed while it is being streamed.
                            List<FieldDto> fieldsToBeRemoved = new ArrayList<>();
                            tabDto.getFields().stream().filter(Predicate.not(fieldValidator))
                                    .forEach(fieldsToBeRemoved::add);
                            tabDto.removeFields(fieldsToBeRemoved);
                        });
                    }));
    }

    /**
     * For each used relations field, adds one relation row for each edge type it does not have
     * yet; rows that already exist are left as they are. Example: a field with rows for types A
     * and B and edge types A, B and C gains only a row for C.
     */
    public void updateRelationFields(List<EdgeType> edgeTypes, Set<LanguageDto> allLanguagesInRepository) {
        getUsedFieldSettings(RelationsFieldSettingsDto.class).forEach(settingsDto ->
                edgeTypes.forEach(edgeType -> {
                    if (settingsDto.getRelations().stream().noneMatch(relationDto -> relationDto.getType().equals(edgeType.getID()))) {
                        RelationDto relationDto = new RelationDto();
                        relationDto.setType(edgeType.getID());
                        // Set default names
                        relationDto.setName(RestLocale.en_GB, edgeType.getName(Locale.forLanguageTag("en")));
                        relationDto.setName(RestLocale.sv_SE, edgeType.getName(Locale.forLanguageTag("sv")));
                        allLanguagesInRepository.forEach(language -> {
                            RestLocale languageCode = language.getLocale();
                            // Only the language code is used to build the Java Locale, so
                            // region-specific names are not looked up.
                            Locale locale = new Locale(languageCode.getLanguageISOCode());
                            // A missing localized name falls back to the edge type's name without
                            // a locale; the reverse label does the same.
                            relationDto.setLabelForward(languageCode, edgeType.getForwardName(locale) == null
                                    ? edgeType.getForwardName() : edgeType.getForwardName(locale));
                            relationDto.setLabelReverse(languageCode, edgeType.getReverseName(locale) == null
                                    ? edgeType.getReverseName() : edgeType.getReverseName(locale));
                        });
                        settingsDto.getRelations().add(relationDto);
                    }
                })
        );
    }

    /**
     * Refreshes the heading of every matrix field in model, object and, when shown, popup
     * containers from the matrix provider's menu item titles.
     */
    public void updateMatrixInfoFieldTitles(MenuProviderFacade matrixMenuProvider) {
        getPanels().getAllPanels().stream().filter(Objects::nonNull)
                .forEach(panelDto -> Stream.of(panelDto.getModelContainers(), panelDto.getObjectContainers(),
                                getModelAreaSettingsDto().isShowPopup() ? getModelAreaSettingsDto().getPopupSettings() : Collections.<ContainerDto>emptyList())
                    .flatMap(Collection::stream)
                    .forEach(containerDto -> containerDto.getTabs().forEach(
                        tabDto -> tabDto.getFields().stream()
                            .filter(pagesFieldDto -> FieldType.MATRIX.equals(pagesFieldDto.getType()))
                            .forEach(matrixField -> updateMatrixInfoFieldTitles(matrixField, matrixMenuProvider))
                )));
    }

    private void updateMatrixInfoFieldTitles(FieldDto matrixField, MenuProviderFacade matrixMenuProvider) {
        Optional<MatrixFieldSettingsDto> settingsDto = matrixField.getSettings(MatrixFieldSettingsDto.class);
        // Fields with a custom heading keep their own headings.
        if (settingsDto.isPresent() && !settingsDto.get().isUseCustomHeading()) {
            // The part of the matrix key before the first colon must parse as a UUID; a null key
            // skips the update, while a malformed one makes UUID.fromString throw
            // IllegalArgumentException.
            Optional<UUID> matrixUUID = Optional.ofNullable(settingsDto.get().getMatrixKey())
                    .map(key -> key.split(":"))
                    .map(parts -> parts[0])
                    .map(UUID::fromString);
            if (matrixUUID.isPresent()) {
                // The provider lookup uses the full serialized key. When an item is found, the
                // headings are replaced by a map with one title per included language, and no
                // heading is set when no item is found.
                matrixMenuProvider.getMenuItemBySerializedKey(settingsDto.get().getMatrixKey()).ifPresent(providedMenuItem ->
                        matrixField.setHeadings(getIncludedLanguages().stream().collect(Collectors.toMap(LanguageDto::getLocale, language -> providedMenuItem.getTitle(language.toMTLanguage())))));
            }
        }
    }
}
