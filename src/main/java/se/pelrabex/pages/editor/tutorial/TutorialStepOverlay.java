package se.pelrabex.pages.editor.tutorial;

import java.awt.Rectangle;
import java.util.List;

import javax.swing.JPanel;

// TODO(step 6): the glass pane of one tutorial step (translucent cover with the highlighted rectangles left clear, input swallowed).
public class TutorialStepOverlay extends JPanel {

    public TutorialStepOverlay(Rectangle frameBoundary, List<Rectangle> highlighted) {
        setOpaque(false);
    }
}
