/*
 * Shows the relations of a relations field settings object as a four-column table and writes them
 * back on save. The constructor creates the table, and initComponents installs a
 * RelationsTableModel over the settings' relation list after sorting that list by name. Cell edits
 * go straight into the RelationDto objects, and saveData hands the model's list back to the
 * settings object. Names are shown and sorted in English or Swedish, chosen from the JVM default
 * locale, while the editable labels use the language passed in.
 */
package se.pelrabex.pages.editor.fieldsettingslayout;

import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;
import se.pelrabex.mt.ui.table.UISelectAllTableHeader;
import se.pelrabex.pages.dto.layout.RelationDto;
import se.pelrabex.pages.dto.layout.fieldsettings.RelationsFieldSettingsDto;
import se.pelrabex.pages.editor.SavableDtoLayout;

public class RelationsFieldSettingsLayout extends JPanel implements SavableDtoLayout {

    private final RelationsFieldSettingsDto settingsDto;

    /**
     * Language whose forward and reverse labels columns 2 and 3 show and edit; it does not affect
     * the relation names in column 1.
     */
    private final RestLocale selectedLanguageCode;

    private final JScrollPane scrollPane;
    private final JTable table;

    public RelationsFieldSettingsLayout(RelationsFieldSettingsDto settingsDto, RestLocale selectedLanguageCode) {
        this.settingsDto = settingsDto;
        this.selectedLanguageCode = selectedLanguageCode;
        scrollPane = new JScrollPane();
        table = new JTable();
        initComponents();
    }

    @Override
    public void saveData() {
        // The cast holds because initComponents installs a RelationsTableModel and nothing here
        // replaces it; the list passed is the one the model sorted and whose elements it edited.
        settingsDto.setRelations(((RelationsTableModel) table.getModel()).getRelations());
    }

    private void initComponents() {
        table.setModel(new RelationsTableModel(settingsDto.getRelations(), selectedLanguageCode));
        // Column 0 holds the Boolean selection flag, which JTable draws as a check box, so it is
        // capped at 24 pixels.
        table.getColumnModel().getColumn(0).setMaxWidth(24);
        table.getColumnModel().getColumn(0).setHeaderRenderer(new UISelectAllTableHeader(table.getTableHeader()));
        // Column 1 renders the RelationDto itself as its name plus an icon picked by relation
        // type, e.g. a relation of type X loads icon:edge/16/X.
        table.getColumnModel().getColumn(1).setCellRenderer(new UITableCellRenderer() {
            public void updateRendererComponent(JLabel label, Object value) {
                if (value instanceof RelationDto) {
                    // The name language comes from the JVM default locale: en_GB if its language
                    // starts with en, otherwise sv_SE. This matches the model's sort order and
                    // ignores selectedLanguageCode.
                    label.setText(((RelationDto) value).getName(Locale.getDefault().getLanguage().startsWith("en") ? RestLocale.en_GB : RestLocale.sv_SE));
                    label.setIcon(new HiDpiIcon(URLS.createURL("icon:edge/16/" + ((RelationDto) value).getType())));
                }
            }
        });
        // Making the selection colour equal the normal background hides row highlighting, so only
        // the check boxes show which rows are chosen.
        table.setSelectionBackground(table.getBackground());
        scrollPane.setViewportView(table);

        // No insets plus fillx and growx let the scroll pane take the panel's full width.
        setLayout(new MigLayout("insets 0, fillx"));
        add(scrollPane, "growx");
    }

    /**
     * 0 Checkbox + Header Select all # 1 Type # 2 Forward name #3 indgoing
     * name.
     */
    private static class RelationsTableModel extends AbstractTableModel {

        private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("/resources/UITranslations");

        private final List<RelationDto> relations;

        private final RestLocale selectedLanguageCode;

        /**
         * Sorts the given list in place, case-insensitively by name in the default-locale
         * language, and keeps that same list, so the caller's list is reordered too.
         */
        public RelationsTableModel(List<RelationDto> relations, RestLocale selectedLanguageCode) {
            RestLocale currentLocale = Locale.getDefault().getLanguage().startsWith("en") ? RestLocale.en_GB : RestLocale.sv_SE;
            relations.sort((o1, o2) -> o1.getName(currentLocale).compareToIgnoreCase(o2.getName(currentLocale)));
            this.relations = relations;
            this.selectedLanguageCode = selectedLanguageCode;
        }

        public List<RelationDto> getRelations() {
            return relations;
        }

        @Override
        public int getRowCount() {
            return relations.size();
        }

        @Override
        public int getColumnCount() {
            return 4;
        }

        @Override
        public String getColumnName(int columnIndex) {
            // Column 0 gets a blank title, leaving its header to the select-all renderer set in
            // initComponents.
            switch (columnIndex) {
                case 1:
                    return RelationsTableModel.BUNDLE.getString("PagesService.editor.Relation");
                case 2:
                    return RelationsTableModel.BUNDLE.getString("PagesService.editor.ForwardName");
                case 3:
                    return RelationsTableModel.BUNDLE.getString("PagesService.editor.ReverseName");
                default:
                    return " ";
            }
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            switch (columnIndex) {
                case 0:
                    return Boolean.class;
                case 1:
                    return RelationDto.class;
                case 2:
                    return String.class;
                case 3:
                    return String.class;
                default:
                    return Object.class;
            }
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Only column 1, the relation itself, is read-only; the check box and both labels can
            // be edited.
            return columnIndex != 1;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            RelationDto relationDto = relations.get(rowIndex);
            switch (columnIndex) {
                case 0:
                    return relationDto.isSelected();
                case 1:
                    return relationDto;
                case 2:
                    // Labels are looked up by selectedLanguageCode, so a table opened for another
                    // language shows and edits that language's entries.
                    return relationDto.getLabelForward().get(selectedLanguageCode);
                case 3:
                    return relationDto.getLabelReverse().get(selectedLanguageCode);
                default:
                    return null;
            }
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            RelationDto relationDto = relations.get(rowIndex);
            switch (columnIndex) {
                case 0:
                    // Each case writes into the RelationDto held in the model's list, so the
                    // change is in place before saveData runs.
                    relationDto.setSelected((Boolean) aValue);
                    break;
                case 2:
                    relationDto.setLabelForward(selectedLanguageCode, (String) aValue);
                    break;
                case 3:
                    relationDto.setLabelReverse(selectedLanguageCode, (String) aValue);
                    break;
            }
            // The row is redrawn after every call, even for a column where no case applied.
            fireTableRowsUpdated(rowIndex, rowIndex);
        }
    }
}
