/*
 * Holds one tutorial step's highlighted components and the bubble that explains them.
 * TutorialService stores one per step number and reads both when it builds that step's overlay.
 */
package se.pelrabex.pages.editor.tutorial;

import java.util.List;

import javax.swing.JComponent;

public class TutorialDto {

    private final List<JComponent> sources;
    private final UITutorialBubble bubble;

    public TutorialDto(List<JComponent> sources, UITutorialBubble bubble) {
        this.sources = sources;
        this.bubble = bubble;
    }

    public List<JComponent> getSources() {
        return sources;
    }

    public UITutorialBubble getBubble() {
        return bubble;
    }

}
