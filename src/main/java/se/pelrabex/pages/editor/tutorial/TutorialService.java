/*
 * Builds and serves the editor's step-by-step tutorial. initializeTutorial must run first: it
 * turns a map of section keys to component lists into numbered steps. Each step gets a localized
 * description panel and a UITutorialBubble whose wedge direction is fixed by the key. getOverlay
 * then builds a fresh TutorialStepOverlay for one step: it converts the step's components into
 * dialog coordinates, places the stored bubble next to them and fades it in. Every bubble and the
 * intro overlay share the one callback given to the constructor, which receives whether to show an
 * overlay and which step.
 */
package se.pelrabex.pages.editor.tutorial;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.ui.animation.UIAnimation;
import se.pelrabex.mt.ui.dialog.UIDialog;

public class TutorialService {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("/resources/UITranslations");

    // Keys for referencing the different UI portions
    public static final String RIGHT_BAR = "rightBar";
    public static final String LANGUAGE_PANEL = "languagePanel";
    public static final String VIEW_CONTROL_PANEL = "viewControlPanel";
    public static final String LOGO_PANEL = "logoPanel";
    public static final String MENU_PANEL = "menuPanel";
    public static final String FUNCTIONS_PANEL = "functionsPanel";
    public static final String LEFT_PANEL = "leftPanel";
    public static final String OTHER_PANELS = "otherPanels";
    public static final String TUTORIAL_PANEL = "tutorialPanel";

    /**
     * Every highlight rectangle is converted into this dialog's coordinate space, and its bounds
     * give each overlay's size.
     */
    public final UIDialog parent;
    /**
     * Maps step number, starting at 1, to that step's components and bubble. Entries persist
     * across getOverlay calls, so the same bubble instance is reused each time its step is shown.
     */
    private final Map<Integer, TutorialDto> steps = new HashMap<>();
    private final BiConsumer<Boolean, Optional<Integer>> showTutorialOverlayCallback;

    public TutorialService(UIDialog parent, BiConsumer<Boolean, Optional<Integer>> showTutorialOverlayCallback) {
        this.parent = parent;
        this.showTutorialOverlayCallback = showTutorialOverlayCallback;
    }

    /**
     * Steps are numbered 1 to n in the order the map iterates its entries, so the caller's map
     * type decides the tutorial order; a HashMap gives no defined order. Calling this again
     * overwrites steps 1 to n.
     */
    public void initializeTutorial(Map<String, List<JComponent>> components) {
        int stepNumber = 1;
        // Every bubble shows this total, and the bubble whose step equals it gets a done button
        // instead of next.
        int totalSteps = components.size();

        for (var entry : components.entrySet()) {
            // MigLayout insets run top, left, bottom, right: 0, 20, 30 and 20 frame the
            // description label inside the bubble.
            var panel = new JPanel(new MigLayout("insets 0 20 30 20"));
            panel.setBackground(UITutorialBubble.BACKGROUND_COLOR);
            UITutorialBubble uiTutorialBubble = null;
            // A key other than the nine constants matches no case and leaves the bubble null, so
            // the put below throws NullPointerException.
            switch (entry.getKey()) {
                case RIGHT_BAR -> {
                    panel.add(new JLabel(BUNDLE.getString("PagesService.editor.tutorialRightBar")));
                    uiTutorialBubble = new UITutorialBubble(panel, UITutorialBubble.Direction.RIGHT, stepNumber, totalSteps, showTutorialOverlayCallback);
                }
                case LANGUAGE_PANEL -> {
                    panel.add(new JLabel(BUNDLE.getString("PagesService.editor.tutorialLanguageSelector")));
                    uiTutorialBubble = new UITutorialBubble(panel, UITutorialBubble.Direction.UP_LEFT, stepNumber, totalSteps, showTutorialOverlayCallback);
                }
                case VIEW_CONTROL_PANEL -> {
                    panel.add(new JLabel(BUNDLE.getString("PagesService.editor.tutorialViewControl")));
                    uiTutorialBubble = new UITutorialBubble(panel, UITutorialBubble.Direction.UP_LEFT, stepNumber, totalSteps, showTutorialOverlayCallback);
                }
                case LOGO_PANEL -> {
                    panel.add(new JLabel(BUNDLE.getString("PagesService.editor.tutorialLogo")));
                    uiTutorialBubble = new UITutorialBubble(panel, UITutorialBubble.Direction.UP_LEFT, stepNumber, totalSteps, showTutorialOverlayCallback);
                }
                case MENU_PANEL -> {
                    panel.add(new JLabel(BUNDLE.getString("PagesService.editor.tutorialMainMenu")));
                    uiTutorialBubble = new UITutorialBubble(panel, UITutorialBubble.Direction.UP_LEFT, stepNumber, totalSteps, showTutorialOverlayCallback);
                }
                case FUNCTIONS_PANEL -> {
                    panel.add(new JLabel(BUNDLE.getString("PagesService.editor.tutorialFunctions")));
                    uiTutorialBubble = new UITutorialBubble(panel, UITutorialBubble.Direction.UP_LEFT, stepNumber, totalSteps, showTutorialOverlayCallback);
                }
                case LEFT_PANEL -> {
                    panel.add(new JLabel(BUNDLE.getString("PagesService.editor.tutorialLeftPanel")));
                    uiTutorialBubble = new UITutorialBubble(panel, UITutorialBubble.Direction.LEFT, stepNumber, totalSteps, showTutorialOverlayCallback);
                }
                case OTHER_PANELS -> {
                    panel.add(new JLabel(BUNDLE.getString("PagesService.editor.tutorialOtherPanels")));
                    uiTutorialBubble = new UITutorialBubble(panel, UITutorialBubble.Direction.BOTTOM_AND_RIGHT, stepNumber, totalSteps, showTutorialOverlayCallback);
                }
                case TUTORIAL_PANEL -> {
                    panel.add(new JLabel(BUNDLE.getString("PagesService.editor.tutorialHelp")));
                    uiTutorialBubble = new UITutorialBubble(panel, UITutorialBubble.Direction.UP_RIGHT, stepNumber, totalSteps, showTutorialOverlayCallback);
                }
            }
            // The counter is incremented before the put, which does not shift numbering because
            // the key is read back from the bubble, which kept the value it was built with.
            stepNumber++;
            steps.put(uiTutorialBubble.getStepNumber(), new TutorialDto(entry.getValue(), uiTutorialBubble));
        }
    }

    /**
     * Each call builds a new overlay. A step with no entry makes dto null, and the loop then
     * throws NullPointerException.
     */
    public TutorialStepOverlay getOverlay(int step) {
        var componentRelativeBoundaries = new ArrayList<Rectangle>();

        var dto = steps.get(step);

        for (var source : dto.getSources()) {
            // Each source's bounds are in its parent's coordinates. Converting them to the
            // dialog's space gives every highlight rectangle, and the bubble position worked out
            // from them, one shared origin.
            componentRelativeBoundaries.add(SwingUtilities.convertRectangle(source.getParent(), source.getBounds(), parent));
        }

        var tutorialStepOverlay = new TutorialStepOverlay(parent.getBounds(), componentRelativeBoundaries);

        tutorialStepOverlay.setLayout(new MigLayout());

        int xCoordinate, yCoordinate;

        // Places the bubble so its wedge points at the first component. For RIGHT, a component at
        // x 900, y 100, height 40 and a bubble with preferred width 300 give x = 900 - 300 = 600
        // and y = 100 + 40 / 4 = 110, so the bubble's right edge meets the component's left edge.
        switch (dto.getBubble().getWedgeDirection()) {
            case RIGHT -> {
                xCoordinate = componentRelativeBoundaries.get(0).x - dto.getBubble().getPreferredSize().width;
                yCoordinate = componentRelativeBoundaries.get(0).y + (int) componentRelativeBoundaries.get(0).getHeight() / 4;
            }
            // Starts at the component's right edge, a quarter of its height down, so the
            // left-pointing wedge touches it.
            case LEFT -> {
                xCoordinate = componentRelativeBoundaries.get(0).x + (int) componentRelativeBoundaries.get(0).getWidth();
                yCoordinate = componentRelativeBoundaries.get(0).y + (int) componentRelativeBoundaries.get(0).getHeight() / 4;
            }
            // Directly below the component, shifted right by a quarter of its width.
            case UP_LEFT -> {
                xCoordinate = componentRelativeBoundaries.get(0).x + (int) componentRelativeBoundaries.get(0).getWidth() / 4;
                yCoordinate = componentRelativeBoundaries.get(0).y + (int) componentRelativeBoundaries.get(0).getHeight();
            }
            // Below the component, with the bubble's right edge aligned to the component's right
            // edge, matching the wedge drawn near the bubble's right corner.
            case UP_RIGHT -> {
                xCoordinate = componentRelativeBoundaries.get(0).x + componentRelativeBoundaries.get(0).width - dto.getBubble().getPreferredSize().width;
                yCoordinate = componentRelativeBoundaries.get(0).y + (int) componentRelativeBoundaries.get(0).getHeight();
            }
            // Above the component: the bubble's preferred height is subtracted from the
            // component's top.
            case BOTTOM -> {
                xCoordinate = componentRelativeBoundaries.get(0).x + (int) componentRelativeBoundaries.get(0).getWidth() / 4;
                yCoordinate = componentRelativeBoundaries.get(0).y - dto.getBubble().getPreferredSize().height;
            }
            // Needs at least two sources. x ends the bubble at the left edge of the second
            // component and y ends it at the top of the first, so the two wedges point right and
            // down.
            case BOTTOM_AND_RIGHT -> {
                xCoordinate = componentRelativeBoundaries.get(1).x - dto.getBubble().getPreferredSize().width;
                yCoordinate = componentRelativeBoundaries.get(0).y - dto.getBubble().getPreferredSize().height;
            }
            // Reached by TOP, which has no case of its own; the bubble's top-left corner sits on
            // the component's top-left corner.
            default -> {
                xCoordinate = componentRelativeBoundaries.get(0).x;
                yCoordinate = componentRelativeBoundaries.get(0).y;
            }
        }

        // The bubble must be in the overlay before the animation starts, because setAlpha repaints
        // the bubble's parent. A bubble still held by an earlier overlay is moved here, since
        // Swing removes a component from its old parent on add.
        tutorialStepOverlay.add(dto.getBubble(), "pos " + xCoordinate + " " + yCoordinate);

        // Alpha is progress / 100f, so progress 100 gives exactly 1, the one value at which
        // setAlpha makes the bubble's content visible.
        var animation = new UIAnimation((progress, done) -> dto.getBubble().setAlpha(progress / 100f));
        animation.start(0, 100, 500L, UIAnimation.CUBIC_IN);

        return tutorialStepOverlay;
    }

    /**
     * Builds a new intro overlay on each call, sized from the dialog's bounds at that moment.
     */
    public TutorialEntryOverlay getIntroOverlay() {
        return new TutorialEntryOverlay(parent.getBounds(), showTutorialOverlayCallback);
    }

}
