/*
 * A UI delegate that paints the whole button background itself and then lets BasicToggleButtonUI
 * draw the icon and text. The background comes from the first case that holds: selected, then
 * rollover on an enabled button, then the button's own background.
 */
package se.pelrabex.pages.editor.widgets;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.plaf.basic.BasicToggleButtonUI;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * Flat look for a pair of exclusive toggle buttons placed side by side: the selected one is filled
 * with the main colour and has white text, the other is plain. Set with
 * {@code button.setUI((ButtonUI) ToggleButtonUI.createUI(null))}.
 */
public class ToggleButtonUI extends BasicToggleButtonUI {

    /**
     * Each call returns a new instance, and the component argument is ignored.
     */
    public static ComponentUI createUI(JComponent c) {
        return new ToggleButtonUI();
    }

    @Override
    protected void installDefaults(AbstractButton b) {
        super.installDefaults(b);
        // With the button non-opaque, update does not fill the background first, so paint alone
        // draws it.
        b.setOpaque(false);
        b.setFocusPainted(false);
        b.setRolloverEnabled(true);
        // A border the application set itself is kept. Only a missing border or one installed by
        // the look and feel is replaced.
        if (b.getBorder() == null || b.getBorder() instanceof UIResource) {
            b.setBorder(new BorderUIResource.LineBorderUIResource(UIColorScheme.PELRABEX_BORDER_COLOR));
        }
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        AbstractButton b = (AbstractButton) c;
        if (b.isSelected()) {
            g.setColor(UIColorScheme.MAIN_COLOR_MEDIUM);
        } else if (b.getModel().isRollover() && b.isEnabled()) {
            g.setColor(UIColorScheme.PELRABEX_SELECTION);
        } else {
            g.setColor(b.getBackground());
        }
        g.fillRect(0, 0, c.getWidth(), c.getHeight());
        super.paint(g, c);
    }

    @Override
    protected void paintButtonPressed(Graphics g, AbstractButton b) {
        // The background is already painted in paint.
    }

    @Override
    protected void paintText(Graphics g, AbstractButton b, Rectangle textRect, String text) {
        // A disabled selected button falls back to the basic text painting.
        if (b.isSelected() && b.isEnabled()) {
            g.setColor(Color.WHITE);
            // The text sits at the same place as in the basic UI: the baseline is the text
            // rectangle's top plus the font ascent, shifted by the pressed offset. The mnemonic
            // character stays underlined.
            BasicGraphicsUtils.drawStringUnderlineCharAt(b, (Graphics2D) g, text, b.getDisplayedMnemonicIndex(),
                    textRect.x + getTextShiftOffset(), textRect.y + b.getFontMetrics(b.getFont()).getAscent() + getTextShiftOffset());
        } else {
            super.paintText(g, b, textRect, text);
        }
    }
}
