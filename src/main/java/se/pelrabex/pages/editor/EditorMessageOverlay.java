/*
 * Shows one message centred in a panel with a preferred size of 400 by 300 and a background colour
 * whose alpha is zero.
 */
package se.pelrabex.pages.editor;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class EditorMessageOverlay extends JPanel {

  public static final int WIDTH = 400;
  public static final int HEIGHT = 300;

  public EditorMessageOverlay(String message) {
    setPreferredSize(new Dimension(WIDTH, HEIGHT));
    setBackground(new Color(0, 0, 0, 0));

    setLayout(new MigLayout("fill"));

    add(new JLabel(message), "align 50% 50%");
  }
}
