/*
 * Shows a layout's layers in a sortable five-column table and writes the user's edits back into
 * the layout. The constructor builds a LayersTableModel from a copy of the layout's layer values
 * and attaches a row sorter and custom renderers. LayersTableModel keeps the layers that have a
 * model type as rows, sorted by title in the chosen language, and sets aside the one layer without
 * a model type as the background. The table edits the LayerDto objects in place. saveData then
 * rebuilds the id-keyed map from the model's list, with the background layer added back, and
 * stores it on the layout.
 */
package se.pelrabex.pages.editor.functionButtonSettingsLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.ScrollPaneConstants;
import javax.swing.SortOrder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.pages.dto.layout.LayerDto;
import se.pelrabex.pages.dto.layout.Layout;
import se.pelrabex.pages.editor.SavableDtoLayout;
import se.pelrabex.pages.helpers.CheckBoxCellRenderer;

/**
 * Panel that edits the layer settings of a Layout and saves them back through saveData.
 */
public class LayersFunctionButtonsSettingsLayout
        extends JPanel implements SavableDtoLayout {

    /**
     * Layout whose layer map is read when the table is built and replaced by saveData.
     */
    private final Layout bean;
    private final JTable table;

    public LayersFunctionButtonsSettingsLayout(final Layout bean, final RestLocale selectedLanguageCode, Collection<ModelType> modelTypes) {
        this.bean = bean;

        // Height 200 matches the minimum and preferred height given to the scroll pane in the
        // MigLayout constraint below.
        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setPreferredSize(new Dimension(720, 200));

        table = new JTable();
        table.setModel(new LayersTableModel(new ArrayList<>(bean.getLayers().values()), selectedLanguageCode));
        table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        // Preferred widths for the five columns: layer title, model type, and the three check-box
        // columns. Indices must stay in step with LayersTableModel.getColumnCount.
        table.getColumnModel().getColumn(0).setPreferredWidth(200);
        table.getColumnModel().getColumn(1).setPreferredWidth(200);
        table.getColumnModel().getColumn(2).setPreferredWidth(100);
        table.getColumnModel().getColumn(3).setPreferredWidth(120);
        table.getColumnModel().getColumn(4).setPreferredWidth(100);
        // Using the normal background as the selection colour means selected rows look the same as
        // unselected ones.
        table.setSelectionBackground(table.getBackground());
        table.setDefaultRenderer(Boolean.class, new CheckBoxCellRenderer());

        // Columns 0 and 1 both report LayerDto as their class, so this renderer draws both and
        // picks title or model type by column index.
        table.setDefaultRenderer(LayerDto.class, new ModelTypeCellRenderer(modelTypes, selectedLanguageCode));

        TableRowSorter<TableModel> sorter
                = new TableRowSorter<>(table.getModel());
        table.setRowSorter(sorter);
        List<RowSorter.SortKey> sortKeys = new ArrayList<>();
        // Sorts on column 1, the model type. Rows start in title order from the model, but the
        // sorter shows them by model type.
        sortKeys.add(new RowSorter.SortKey(1, SortOrder.ASCENDING));
        sorter.setSortKeys(sortKeys);
        // Column 1 holds LayerDto values, so the comparator compares their model type strings.
        sorter.setComparator(1, (LayerDto o1, LayerDto o2) -> (o1.getModelType() != null & o2.getModelType() != null) ? o1.getModelType().compareTo(o2.getModelType()) : -1);
        sorter.sort();

        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setViewportView(table);

        setLayout(new MigLayout("insets 0, fill"));
        add(scrollPane, "height 200:200:, grow");
    }

    @Override
    public void saveData() {
        // getLayers returns the visible rows plus the background layer. Leaving it out would drop
        // the background layer from the saved map.
        List<LayerDto> layers = ((LayersTableModel) table.getModel()).getLayers();
        // Keys by layer id. Collectors.toMap throws IllegalStateException if two layers share an
        // id.
        Map<Long,LayerDto> layerDtoMap = layers.stream().collect(Collectors.toMap(LayerDto::getId, layerDto -> layerDto));
        bean.setLayers(layerDtoMap);
    }

    /**
     * Table model over a list of LayerDto objects. Setters change those objects directly.
     */
    private static class LayersTableModel
            extends AbstractTableModel {

        private static final ResourceBundle BUNDLE = ResourceBundle.
                getBundle("/resources/UITranslations");
        private final List<LayerDto> layers;
        private final RestLocale selectedLanguageCode;
        private final LayerDto backgroundLayer;

        /**
         * The caller passes a fresh list, so the filtering and sorting here do not touch the
         * layout's map.
         */
        public LayersTableModel(List<LayerDto> _layers, RestLocale selectedLanguageCode) {

            this.selectedLanguageCode = Objects.requireNonNull(selectedLanguageCode);
            this.layers = _layers.stream()
                    .filter(layerDto -> layerDto.getModelType() != null).collect(Collectors.toList());
            // Only one layer without a model type is kept as the background. If there are several,
            // findAny picks one of them.
            this.backgroundLayer = _layers.stream().filter(layerDto -> layerDto.getModelType() == null).findAny().orElse(null);
            // Case-insensitive sort on the title in the selected language. The layers do not seem
            // to provide a title for the locale in any other way.
            this.layers.sort((o1, o2) -> o1.getTitles().get(selectedLanguageCode).
                    compareToIgnoreCase(o2.getTitles().get(selectedLanguageCode)));
        }

        /**
         * The background layer is appended to the row list itself. Call this only when the table
         * is about to be discarded, such as on save.
         */
        public List<LayerDto> getLayers() {
            // The background layer is not shown in the table but must be kept when saving
            if(backgroundLayer != null) {
                layers.add(backgroundLayer);
            }
            return layers;
        }

        @Override
        public int getRowCount() {
            return layers.size();
        }

        @Override
        public int getColumnCount() {
            return 5;
        }

        @Override
        public String getColumnName(final int column) {
            switch (column) {
                case 0:
                    return BUNDLE.getString("PagesService.editor.labelLayer");
                case 1:
                    return BUNDLE.getString("PagesService.editor.labelModelType");
                case 2:
                    return BUNDLE.getString("PagesService.editor.labelIncludeLayer");
                case 3:
                    return BUNDLE.getString("PagesService.editor.labelShowByDefault");
                case 4:
                    return BUNDLE.getString("PagesService.editor.labelAllowHiding");
                default:
                    // Fallback for an index outside 0 to 4, which getColumnCount never asks for.
                    return " ";
            }
        }

        @Override
        public Class<?> getColumnClass(final int columnIndex) {
            switch (columnIndex) {
                case 0:
                case 1:
                    return LayerDto.class;
                case 2:
                case 3:
                case 4:
                    return Boolean.class;
                default:
                    return null;
            }
        }

        @Override
        public boolean isCellEditable(final int rowIndex, final int columnIndex) {
            switch (columnIndex) {
                default:
                    return false;
                case 0:
                case 2:
                    return true;
                case 3:
                    return (boolean) getValueAt(rowIndex, 2);
                case 4:
                    return (boolean) getValueAt(rowIndex, 3) && (boolean) getValueAt(rowIndex, 2);
            }
        }

        @Override
        public Object getValueAt(final int rowIndex, final int columnIndex) {
            LayerDto layer = layers.get(rowIndex);
            switch (columnIndex) {
                case 0:
                case 1:
                    return layer;
                case 2:
                    return layer.isInclude();
                case 3:
                    return layer.isVisible();
                case 4:
                    return layer.isAllowHiding();
                default:
                    return null;
            }
        }

        @Override
        public void setValueAt(final Object aValue, final int rowIndex, final int columnIndex) {
            LayerDto layer = layers.get(rowIndex);
            switch (columnIndex) {
                // Changing "include" sets all three flags to the same value. Unticking it clears
                // "visible" and "allow hiding", which also locks those columns through
                // isCellEditable.
                case 2:
                    layer.setInclude((Boolean) aValue);
                    layer.setVisible((Boolean) aValue);
                    layer.setAllowHiding((Boolean) aValue);
                    break;
                case 3:
                    layer.setVisible((Boolean) aValue);
                    break;
                case 4:
                    layer.setAllowHiding((Boolean) aValue);
                    break;
            }
            // Repaints the whole row, because one change can alter other columns' values and
            // whether they can be edited.
            fireTableRowsUpdated(rowIndex, rowIndex);
        }
    }

    /**
     * Draws the LayerDto cells of columns 0 and 1 with one shared JLabel. Each call sets the
     * label's text and icon again for the given cell.
     */
    private static class ModelTypeCellRenderer
            implements TableCellRenderer {

        private final JLabel label;
        private final Collection<ModelType> modelTypes;
        private final RestLocale languageCode;

        public ModelTypeCellRenderer(Collection<ModelType> modelTypes, RestLocale languageCode) {
            this.modelTypes = modelTypes;
            this.label = new JLabel();
            this.languageCode = languageCode;
        }

        @Override
        public Component getTableCellRendererComponent(
                final JTable table, final Object value,
                final boolean isSelected, final boolean hasFocus,
                final int row,
                final int column) {
            // Follows the table's selection colour, which the constructor set equal to the normal
            // background.
            Color bg = isSelected
                    ? table.getSelectionBackground() : table.getBackground();
            label.setBackground(bg);

            LayerDto layerDto = (LayerDto) value;
            if (column == 1) {
                // The icon URL comes from the model type id. For example, type "road" gives
                // "icon:model/16/road".
                label.setIcon(new HiDpiIcon(URLS.createURL(String.format("icon:model/16/%s", layerDto.getModelType()))));
                if (layerDto.getModelType() != null) {
                    // Shows the name of the ModelType whose ID matches. If none matches, the raw
                    // model type id is shown instead.
                    modelTypes.stream().filter(mt -> layerDto.getModelType().equals(mt.getID())).findAny()
                            .ifPresentOrElse(mt -> label.setText(mt.getName()), () -> label.setText(layerDto.getModelType()));
                } else {
                    label.setText(layerDto.getModelType());
                }
            } else if (column == 0) {
                // Column 0 shows the title in the chosen language and the layer's own icon.
                label.setText(layerDto.getTitles().get(languageCode));
                label.setIcon(new HiDpiIcon(URLS.createURL(layerDto.getIcon())));
            }
            return label;
        }
    }
}
