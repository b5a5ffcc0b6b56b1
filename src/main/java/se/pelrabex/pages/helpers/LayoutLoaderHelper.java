/*
 * Loads a page Layout from a publish profile's zipped data and falls back to a built-in default
 * when the archive has no layout file. loadLayout scans the zip for an entry named exactly
 * layout.json, reads it as UTF-8 and maps it to Layout with Jackson. The default has a left panel
 * with one model container and one object container, each with a single title field and a matching
 * default filter, plus a menu list holding one empty MenuDto.
 */
package se.pelrabex.pages.helpers;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.pages.dto.layout.ContainerDto;
import se.pelrabex.pages.dto.layout.FieldDto;
import se.pelrabex.pages.dto.layout.FieldType;
import se.pelrabex.pages.dto.layout.FilterDto;
import se.pelrabex.pages.dto.layout.Layout;
import se.pelrabex.pages.dto.layout.MenuDto;
import se.pelrabex.pages.dto.layout.PanelDto;
import se.pelrabex.pages.dto.layout.PanelsDto;
import se.pelrabex.pages.dto.layout.TabDto;
import se.pelrabex.pages.editor.ModelObjectLayout;

public class LayoutLoaderHelper {

    private static final ResourceBundle BUNDLE = ResourceBundle
            .getBundle("/resources/UITranslations");
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Matched with equals against the full entry name, so a file with this name inside a folder of
     * the archive does not count.
     */
    private static final String LAYOUT_JSON= "layout.json";

    /**
     * Reads the layout from the profile's zipped data, or creates a default layout
     * if the data holds no layout file.
     */
    public static Layout loadLayout(PublishProfile profile) throws Exception {

        String json;
        // Both streams are closed by try-with-resources before parsing, and on the early default
        // return.
        try(ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(profile.getProfileData()));
            ByteArrayOutputStream baos = new ByteArrayOutputStream()) {

            ZipEntry zipEntry;

            // Stops at the first matching file entry, which leaves the stream placed at that
            // entry's data; if nothing matches, or the data holds no entries, the loop ends with
            // zipEntry null.
            while ((zipEntry = zipInputStream.getNextEntry()) != null)
              if(!zipEntry.isDirectory() && zipEntry.getName().equals(LAYOUT_JSON))
                  break;

            if(zipEntry == null)
                return createDefaultLayout();

            // Reads only the current entry, because ZipInputStream reports end of stream at the
            // end of each entry.
            zipInputStream.transferTo(baos);
            json = baos.toString(StandardCharsets.UTF_8);
        }
        // Jackson errors are not caught and propagate to the caller through the declared
        // Exception.
        return OBJECT_MAPPER.readValue(json, Layout.class);
    }

    public static PanelDto getDefaultPanelDto() {

        PanelDto panelDto = new PanelDto();

        ContainerDto defModelContainer = new ContainerDto();
        // The container's filter id 2 refers to the model filter created below with id 2, which
        // links the container to that filter.
        defModelContainer.setFilter(2L);
        TabDto tab = new TabDto();
        tab.setTitles(Map.of("sv","Modelltabb","en","Model Tab"));
        FieldDto field = new FieldDto();
        field.setType(FieldType.TITLE);
        field.getHeadings().put("sv","Modelltitel");
        field.getHeadings().put("en","Model Title");
        tab.addField(field);
        defModelContainer.addTab(tab);
        panelDto.getModel().add(defModelContainer);
        FilterDto defModelFilter = new FilterDto();
        defModelFilter.setId(2L);
        defModelFilter.setType(ModelObjectLayout.LayoutType.MODEL);
        defModelFilter.setTitle(BUNDLE.getString("PagesService.editor.defaultModelFilter"));
        // Priority Integer.MAX_VALUE puts this filter last when FilterPublishHelper sorts filters
        // by ascending priority. Because that loop runs from the last index down, with priorities
        // 1 and MAX_VALUE the MAX_VALUE filter is set first and the priority 1 filter overwrites
        // it for any model both match.
        defModelFilter.setPriority(Integer.MAX_VALUE);
        panelDto.getModelFilters().add(defModelFilter);

        ContainerDto defObjectContainer = new ContainerDto();
        // Id 1 ties this container to the object filter created below, as id 2 does for the model
        // side.
        defObjectContainer.setFilter(1L);
        TabDto tab1 = new TabDto();
        tab1.setTitles(Map.of("sv","Objekttabb","en","Object Tab"));
        FieldDto field1 = new FieldDto();
        field1.setType(FieldType.TITLE);
        field1.getHeadings().put("sv","Objekttitel");
        field1.getHeadings().put("en","Object Title");
        tab1.addField(field1);
        defObjectContainer.addTab(tab1);
        panelDto.getObject().add(defObjectContainer);
        FilterDto defObjectFilter = new FilterDto();
        defObjectFilter.setId(1L);
        defObjectFilter.setType(ModelObjectLayout.LayoutType.OBJECT);
        defObjectFilter.setTitle(BUNDLE.getString("PagesService.editor.defaultObjectFilter"));
        defObjectFilter.setPriority(Integer.MAX_VALUE);
        panelDto.getObjectFilters().add(defObjectFilter);
        return panelDto;
    }

    /**
     * Only the left panel is set here, so right and bottom keep whatever PanelsDto sets by
     * default.
     */
    private static Layout createDefaultLayout() {
        Layout layout = new Layout();
        layout.setPanels(createDefaultPanels());
        layout.setMenus(getEmptyMenu());
        return layout;
    }

    private static PanelsDto createDefaultPanels() {
        PanelsDto panels = new PanelsDto();
        panels.setLeft(getDefaultPanelDto());
        return panels;
    }

    private static List<MenuDto> getEmptyMenu() {

        List<MenuDto> menus = new ArrayList<>();
        // One empty menu makes getMenus non-null, which the menu-filter checks in
        // FilterPublishHelper require before they read menu filters.
        menus.add(new MenuDto());
        return menus;
    }

}
