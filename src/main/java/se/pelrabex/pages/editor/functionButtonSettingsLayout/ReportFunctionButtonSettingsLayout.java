/*
 * Edits a report function button's settings with two combo boxes: one for the report profile and
 * one for the output format. The constructor fills the profile box from the given list and the
 * format box from every ReportFormat value. It then preselects the entries that match the DTO's
 * current profile id and format. saveData copies the current selections back into the same DTO
 * object.
 */
package se.pelrabex.pages.editor.functionButtonSettingsLayout;

import java.awt.Component;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.pages.dto.layout.functionButtonSettings.ReportFunctionButtonSettingsDto;
import se.pelrabex.pages.editor.SavableDtoLayout;

public class ReportFunctionButtonSettingsLayout
        extends JPanel implements SavableDtoLayout {

    private final static ResourceBundle BUNDLE = ResourceBundle.
            getBundle("/resources/UITranslations");
    /**
     * DTO read when the panel is built and updated in place by saveData.
     */
    private final ReportFunctionButtonSettingsDto settingsDto;
    private final JComboBox<PublishProfile> cbReportProfile;
    private final JComboBox<ReportFunctionButtonSettingsDto.ReportFormat> cbFormat;

    public ReportFunctionButtonSettingsLayout(final ReportFunctionButtonSettingsDto settingsDto,
            final List<PublishProfile> reportProfiles) {
        this.settingsDto = settingsDto;

        JLabel lblReportProfile = new JLabel(BUNDLE.getString("PagesService.editor.labelReportProfile"));
        cbReportProfile = new JComboBox<>();
        JLabel lblFormat = new JLabel(BUNDLE.getString("PagesService.editor.labelFormat"));
        cbFormat = new JComboBox<>();

        cbReportProfile.setRenderer(new PublishProfileComboBoxRenderer());
        // The first profile added becomes selected by default in JComboBox. If no profile matches
        // the stored id, that first profile is what saveData later writes.
        reportProfiles.forEach(cbReportProfile::addItem);

        // Shows the format's display name instead of the enum's toString.
        cbFormat.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(final JList<?> list, final Object value,
                    final int index, final boolean isSelected,
                    final boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof ReportFunctionButtonSettingsDto.ReportFormat) {
                    setText(((ReportFunctionButtonSettingsDto.ReportFormat) value).getName());
                }
                return this;
            }
        });
        // Every ReportFormat constant is offered. The first constant stays selected unless the DTO
        // has a format set.
        Arrays.stream(ReportFunctionButtonSettingsDto.ReportFormat.values()).forEach(cbFormat::addItem);

        if (settingsDto.getReportProfileId() != null) {
            reportProfiles.forEach(reportProfile -> {
                // Each profile is assumed to be a MutablePublishProfile so its ID can be read. The
                // cast throws ClassCastException for any other implementation.
                if (((MutablePublishProfile) reportProfile).getID() == settingsDto.getReportProfileId()) {
                    cbReportProfile.setSelectedItem(reportProfile);
                }
            });
        }

        if (settingsDto.getReportFormat() != null) {
            cbFormat.setSelectedItem(settingsDto.getReportFormat());
        }

        setLayout(new MigLayout("insets 0, fillx"));
        add(lblReportProfile, "growx");
        add(cbReportProfile, "growx, wrap");
        add(lblFormat, "growx");
        add(cbFormat, "growx, wrap");
    }

    @Override
    public void saveData() {
        // Null only when the profile list was empty. In that case the stored profile id is left
        // unchanged.
        if (cbReportProfile.getSelectedItem() != null) {
            settingsDto.setReportProfileId(((MutablePublishProfile) cbReportProfile.getSelectedItem()).getID());
        }

        if (cbFormat.getSelectedItem() != null) {
            settingsDto.setReportFormat((ReportFunctionButtonSettingsDto.ReportFormat) cbFormat.getSelectedItem());
        }
    }

    /**
     * Shows each profile by its title, also as a tooltip, instead of by toString.
     */
    private static class PublishProfileComboBoxRenderer
            extends DefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(
                final JList<?> list,
                final Object value,
                final int index,
                final boolean isSelected,
                final boolean cellHasFocus) {
            Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // Null is passed for the closed combo box when nothing is selected. The default
            // rendering is kept in that case.
            if (value != null) {
                ((JLabel) component).setText(((PublishProfile) value).getTitle());
                ((JLabel) component).setToolTipText(((PublishProfile) value).getTitle());
            }
            return component;
        }
    }
}
