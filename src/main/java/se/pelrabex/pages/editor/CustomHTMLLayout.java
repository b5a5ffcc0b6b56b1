/*
 * Edits an AdvancedSettingsDto's custom HTML in a scrolling ten-row text area. The DTO keeps its
 * old value until saveData copies the area's text into it.
 */
package se.pelrabex.pages.editor;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.pages.dto.layout.AdvancedSettingsDto;

public class CustomHTMLLayout extends JPanel implements SavableDtoLayout {

  private final AdvancedSettingsDto settingsDto;

  private final JTextArea taCustomHTML;

  public CustomHTMLLayout(AdvancedSettingsDto advancedSettingsDto) {
    this.settingsDto = advancedSettingsDto;

    JScrollPane scrollPane = new JScrollPane();
    // The area is seeded from the DTO only here, so DTO changes made later are not shown.
    taCustomHTML = new JTextArea(settingsDto.getCustomHTML());

    taCustomHTML.setBorder(BorderFactory.createLineBorder(UIColorScheme.PELRABEX_BORDER_COLOR));
    taCustomHTML.setRows(10);
    scrollPane.setViewportView(taCustomHTML);

    setLayout(new MigLayout("fill"));
    add(scrollPane, "grow");
  }

  @Override
  public void saveData() {
    settingsDto.setCustomHTML(taCustomHTML.getText());
  }
}
