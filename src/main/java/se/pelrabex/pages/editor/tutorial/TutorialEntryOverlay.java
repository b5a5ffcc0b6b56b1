/*
 * Shows the tutorial's opening prompt: a translucent grey layer over the frame, with a fixed 400
 * by 200 message panel centred on it that offers Start and Skip. Both buttons report the choice
 * through the callback passed in. TutorialService also hands that callback to every step bubble,
 * so one handler decides whether a tutorial overlay is shown and which step it shows. Start asks
 * for step 1, and Skip asks for no overlay. The frame rectangle is stored at construction and used
 * for both centring and painting, so later frame resizes are not followed.
 */
package se.pelrabex.pages.editor.tutorial;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class TutorialEntryOverlay extends JPanel {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("/resources/UITranslations");
    /**
     * Only its width and height are read, as the size of the painted area and as the base for
     * centring.
     */
    private final Rectangle frameBoundary;

    public TutorialEntryOverlay(Rectangle frameBoundary, BiConsumer<Boolean, Optional<Integer>> showTutorialOverlayCallback) {
        this.frameBoundary = frameBoundary;
        // Non-opaque, so the inherited paint does not fill the panel background, and only the
        // translucent grey from paintComponent covers what lies beneath.
        setOpaque(false);
        setLayout(new MigLayout(""));

        var pnlMessage = new JPanel(new MigLayout("", "[grow]", "[][][grow][]"));
        var lblTitle = new JLabel(BUNDLE.getString("PagesService.editor.tutorialIntroTitle"));
        var lblDesc = new JLabel(BUNDLE.getString("PagesService.editor.tutorialIntroDesc"));
        var lblProceed = new JLabel(BUNDLE.getString("PagesService.editor.tutorialIntroProceed"));
        var btnStart = new JButton(BUNDLE.getString("PagesService.editor.tutorialStart"));
        var btnSkip = new JButton(BUNDLE.getString("PagesService.editor.tutorialSkip"));

        lblTitle.setFont(lblTitle.getFont().deriveFont(Font.BOLD, 16f));
        lblTitle.setForeground(Color.WHITE);
        lblDesc.setForeground(Color.WHITE);
        lblProceed.setForeground(Color.WHITE);

        pnlMessage.setBackground(UITutorialBubble.BACKGROUND_COLOR);

        pnlMessage.add(lblTitle, "gaptop 20, gapbefore 20, wrap");
        pnlMessage.add(lblDesc, "gaptop 10, gapbefore 20, wrap");
        pnlMessage.add(lblProceed, "gapbefore 20, wrap");
        pnlMessage.add(btnStart, "gapbefore push, split 2");
        pnlMessage.add(btnSkip);

        // The pos values centre the fixed-size panel. For a 1200 by 800 frame, 1200 / 2. - 200 =
        // 400.0 and 800 / 2. - 100 = 300.0, giving "pos 400.0 300.0".
        add(pnlMessage, "grow, width 400!, height 200!, pos " + (frameBoundary.getWidth() / 2. - 200) + " " + (frameBoundary.getHeight() / 2. - 100));

        // Listening for mouse release rather than an action event means that activating the button
        // from the keyboard does not run the callback.
        btnStart.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                // Sends true with step 1, the same shape a bubble sends to move to a given step.
                showTutorialOverlayCallback.accept(true, Optional.of(1));
            }
        });

        btnSkip.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                // Sends false with no step, the same signal a bubble sends from its close and done
                // buttons.
                showTutorialOverlayCallback.accept(false, Optional.empty());
            }
        });

        // With a listener registered, even one whose handlers do nothing, Swing delivers mouse
        // events over this panel to it, so they do not reach components lying beneath.
        addMouseListener(new MouseListener() {
            @Override
            public void mouseClicked(MouseEvent e) {
            }

            @Override
            public void mousePressed(MouseEvent e) {
            }

            @Override
            public void mouseReleased(MouseEvent e) {
            }

            @Override
            public void mouseEntered(MouseEvent e) {
            }

            @Override
            public void mouseExited(MouseEvent e) {
            }
        });

        // Key events reach this listener only while the panel holds focus; each handler does
        // nothing.
        addKeyListener(new KeyListener() {
            @Override
            public void keyTyped(KeyEvent e) {
            }

            @Override
            public void keyPressed(KeyEvent e) {
            }

            @Override
            public void keyReleased(KeyEvent e) {
            }
        });
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        var g2d = (Graphics2D) g;

        var rh = new RenderingHints(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON
        );
        rh.put(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY
        );

        g2d.setRenderingHints(rh);

        // Paint background
        g2d.setPaint(new Color(128, 128, 128, 64));

        // Sized from the stored frame rectangle at origin 0,0, not from getWidth and getHeight, so
        // the fill covers the frame's extent as it was at construction.
        var frameArea = new Area(new Rectangle2D.Double(0, 0, frameBoundary.getWidth(), frameBoundary.getHeight()));

        g2d.fill(frameArea);
    }

}
