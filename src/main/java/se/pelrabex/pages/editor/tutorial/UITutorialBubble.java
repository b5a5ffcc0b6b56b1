/*
 * Draws one tutorial step as a speech bubble: a filled rectangle with one or two triangular wedges
 * pointing at the highlighted component. It holds a description panel, a close button, a step
 * counter and previous, next or done buttons. The wedge direction drives two things that must
 * agree: the layout insets reserve a strip on the wedge side, and paintComponent shrinks the
 * rectangle by that strip and draws the wedge in it. Content starts hidden and the shape starts at
 * alpha 0; setAlpha reveals the content when alpha reaches 1. The navigation buttons reset the
 * bubble and pass the target step to the shared callback.
 */
package se.pelrabex.pages.editor.tutorial;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.pages.helpers.UIHelper;

public class UITutorialBubble extends JPanel {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("/resources/UITranslations");
    /**
     * TutorialService and TutorialEntryOverlay also use this colour for their panels, so content
     * panels blend into the bubble's fill.
     */
    public static final Color BACKGROUND_COLOR = new Color(0, 121, 129, 255);
    public static final Color HOVER_COLOR = new Color(44, 173, 178, 255);
    /**
     * Depth of a wedge in pixels, and the extra inset reserved on the wedge's side.
     */
    private static final int WEDGE_HEIGHT = 20;
    /**
     * Integer arithmetic gives 20 / 5 * 2 = 8, so the base runs from 8 to 24 with the tip at 16.
     * These offsets are measured from the top or left edge, or from the right edge for UP_RIGHT.
     */
    private static final int WEDGE_BASE_START_POINT = WEDGE_HEIGHT / 5 * 2;
    private static final int WEDGE_BASE_MIDDLE_POINT = WEDGE_BASE_START_POINT * 2;
    private static final int WEDGE_BASE_END_POINT = WEDGE_BASE_START_POINT * 3;
    /**
     * A zero radius makes the round rectangle square-cornered.
     */
    private static final int RADIUS = 0;
    private static final int PADDING = 5;

    private final JPanel pnlDesc;

    private final JPanel pnlClose;


    private final JPanel pnlPrevious;
    private final JPanel pnlNext;
    private final JPanel pnlDone;

    private final Direction wedgeDirection;

    private final int stepNumber;
    private final BiConsumer<Boolean, Optional<Integer>> showTutorialOverlayCallback;

    /**
     * Starts at 0, so a new bubble paints nothing until setAlpha raises the value.
     */
    private float alpha;

    public enum Direction {TOP, LEFT, BOTTOM, RIGHT, UP_LEFT, UP_RIGHT, BOTTOM_AND_RIGHT}

    /**
     * step is the 1-based position shown in the counter; totalSteps decides which navigation
     * buttons appear.
     */
    public UITutorialBubble(JPanel panel, Direction wedgeDirection, int step, int totalSteps, BiConsumer<Boolean, Optional<Integer>> showTutorialOverlayCallback) {
        this.wedgeDirection = wedgeDirection;
        this.pnlDesc = panel;
        this.stepNumber = step;
        this.showTutorialOverlayCallback = showTutorialOverlayCallback;
        this.pnlClose = UIHelper.getRoundButtonInContainer(new HiDpiIcon(UIDialog.class
                .getResource("/icons/tiny/close_white.png").toString()), BACKGROUND_COLOR, HOVER_COLOR, this::actionClose);
        this.pnlNext = UIHelper.getRoundButtonInContainer(new HiDpiIcon(UIDialog.class
                .getResource("/icons/small/navigate_right_white.png").toString()), BACKGROUND_COLOR, HOVER_COLOR, this::actionNextClick);
        this.pnlPrevious = UIHelper.getRoundButtonInContainer(new HiDpiIcon(UIDialog.class
                .getResource("/icons/small/navigate_left_white.png").toString()), BACKGROUND_COLOR, HOVER_COLOR, this::actionPreviousClick);
        this.pnlDone = UIHelper.getRoundButtonInContainer(new HiDpiIcon(UIDialog.class
                .getResource("/icons/small/check_white.png").toString()), BACKGROUND_COLOR, HOVER_COLOR, this::actionClose);

        // Content stays hidden until setAlpha reaches 1, so it does not show over a shape that is
        // still fading in.
        showChildren(false);

        // Setup layout based on wedge direction
        switch (wedgeDirection) {
            // With MigLayout insets in top, left, bottom, right order, LEFT reserves 20 + 5 = 25
            // on the left, matching the wedge strip painted there. TOP has no case, so the panel
            // keeps the layout JPanel was created with.
            case LEFT -> setLayout(new MigLayout("insets " + PADDING + " " + (WEDGE_HEIGHT + PADDING) + " " + PADDING + " " + PADDING));
            case BOTTOM -> setLayout(new MigLayout("insets " + PADDING + " " + PADDING + " " + (WEDGE_HEIGHT + PADDING) + " " + PADDING));
            case RIGHT -> setLayout(new MigLayout("insets " + PADDING + " " + PADDING + " " + PADDING + " " + (WEDGE_HEIGHT + PADDING)));
            case UP_LEFT, UP_RIGHT ->
                    setLayout(new MigLayout("insets " + (WEDGE_HEIGHT + PADDING) + " " + PADDING + " " + PADDING + " " + PADDING));
            case BOTTOM_AND_RIGHT ->
                    setLayout(new MigLayout("insets " + PADDING + " " + PADDING + " " + (WEDGE_HEIGHT + PADDING) + " " + (WEDGE_HEIGHT + PADDING)));
        }


        // Add main Components
        add(pnlClose, "gapbefore push, wrap");
        add(pnlDesc, "grow, wrap");
        // split 3 puts the counter and the one or two buttons that follow into one cell; the
        // bundle string is a format that takes step, then total.
        add(new JLabel(String.format(BUNDLE.getString("PagesService.editor.tutorialSteps"), step, totalSteps)), "split 3");

        // The first step shows only next. Later steps show previous plus next, or previous plus
        // done on the last step.
        if (step == 1) { // First step
            add(pnlNext, "gapbefore push");
        } else {
            add(pnlPrevious, "gapbefore push");
            add(step != totalSteps ? pnlNext : pnlDone);
        }
    }

    /**
     * Resets this bubble to transparent with hidden content before asking for the next step, so it
     * fades in again when it is shown later.
     */
    public Void actionNextClick() {
        alpha = 0;
        showChildren(false);
        this.showTutorialOverlayCallback.accept(true, Optional.of(stepNumber + 1));

        return null;
    }

    /**
     * Works like actionNextClick but asks for the previous step.
     */
    public Void actionPreviousClick() {
        alpha = 0;
        showChildren(false);
        this.showTutorialOverlayCallback.accept(true, Optional.of(stepNumber - 1));

        return null;
    }

    /**
     * Sends the same false-with-no-step signal as Skip on the intro overlay.
     */
    public Void actionClose() {
        this.showTutorialOverlayCallback.accept(false, Optional.empty());

        return null;
    }


    @Override
    protected void paintComponent(Graphics g) {
        // Does not call super.paintComponent; the filled bubble shape is all of the panel's own
        // painting.
        Graphics2D g2d = (Graphics2D) g;

        int xCoordinate = 0;
        int yCoordinate = 0;
        int rectangleWidth = getWidth();
        int rectangleHeight = getHeight();

        g2d.setColor(BACKGROUND_COLOR);
        g2d.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
        // Scales the fill's opacity by alpha, so the shape fades in with the animation.
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));

        var wedges = new ArrayList<Polygon>();
        var wedge = new Polygon();

        // Each case cuts a WEDGE_HEIGHT strip off the rectangle on the wedge side and draws a
        // triangle in it. For UP_LEFT on a 300 by 120 panel, the rectangle starts at y 20 with
        // height 100 and the wedge is (8,20), (16,0), (24,20). TOP has no case, so the rectangle
        // fills the panel and the wedge polygon stays empty.
        switch (wedgeDirection) {
            case LEFT -> {
                xCoordinate = WEDGE_HEIGHT;
                rectangleWidth = getWidth() - WEDGE_HEIGHT;

                wedge.addPoint(WEDGE_HEIGHT, WEDGE_BASE_START_POINT);
                wedge.addPoint(0, WEDGE_BASE_MIDDLE_POINT);
                wedge.addPoint(WEDGE_HEIGHT, WEDGE_BASE_END_POINT);
            }
            // The rectangle keeps x 0 and loses 20 on the right; the tip sits at the panel's right
            // edge.
            case RIGHT -> {
                rectangleWidth = getWidth() - WEDGE_HEIGHT;
                wedge.addPoint(rectangleWidth, WEDGE_BASE_START_POINT);
                wedge.addPoint(getWidth(), WEDGE_BASE_MIDDLE_POINT);
                wedge.addPoint(rectangleWidth, WEDGE_BASE_END_POINT);
            }
            case BOTTOM -> {
                rectangleHeight = getHeight() - WEDGE_HEIGHT;

                wedge.addPoint(WEDGE_BASE_START_POINT, rectangleHeight);
                wedge.addPoint(WEDGE_BASE_MIDDLE_POINT, getHeight());
                wedge.addPoint(WEDGE_BASE_END_POINT, rectangleHeight);
            }
            case UP_LEFT -> {
                yCoordinate = WEDGE_HEIGHT;
                rectangleHeight = getHeight() - WEDGE_HEIGHT;


                wedge.addPoint(WEDGE_BASE_START_POINT, WEDGE_HEIGHT);
                wedge.addPoint(WEDGE_BASE_MIDDLE_POINT, 0);
                wedge.addPoint(WEDGE_BASE_END_POINT, WEDGE_HEIGHT);
            }
            // Mirrors UP_LEFT from the right edge: on a 300-wide panel, the base runs from 292 to
            // 276 with the tip at 284.
            case UP_RIGHT -> {
                yCoordinate = WEDGE_HEIGHT;
                rectangleHeight = getHeight() - WEDGE_HEIGHT;

                wedge.addPoint(getWidth() - WEDGE_BASE_START_POINT, WEDGE_HEIGHT);
                wedge.addPoint(getWidth() - WEDGE_BASE_MIDDLE_POINT, 0);
                wedge.addPoint(getWidth() - WEDGE_BASE_END_POINT, WEDGE_HEIGHT);
            }
            // Combines BOTTOM and RIGHT: the rectangle loses 20 on both the bottom and the right,
            // and the extra right wedge enters the list before the bottom one.
            case BOTTOM_AND_RIGHT -> {
                var rightWedge = new Polygon();
                rectangleHeight = getHeight() - WEDGE_HEIGHT;
                rectangleWidth = getWidth() - WEDGE_HEIGHT;

                wedge.addPoint(WEDGE_BASE_START_POINT, rectangleHeight);
                wedge.addPoint(WEDGE_BASE_MIDDLE_POINT, getHeight());
                wedge.addPoint(WEDGE_BASE_END_POINT, rectangleHeight);

                rightWedge.addPoint(rectangleWidth, WEDGE_BASE_START_POINT);
                rightWedge.addPoint(getWidth(), WEDGE_BASE_MIDDLE_POINT);
                rightWedge.addPoint(rectangleWidth, WEDGE_BASE_END_POINT);

                wedges.add(rightWedge);
            }
        }

        wedges.add(wedge);

        // Main rectangle
        var rectangle = new RoundRectangle2D.Double(xCoordinate, yCoordinate, rectangleWidth, rectangleHeight, RADIUS, RADIUS);

        // Main bubble area
        var area = new Area(rectangle);

        // Uniting the rectangle and wedges into one Area and filling it once keeps the translucent
        // fill from overlapping itself where the shapes meet.
        for (var e : wedges) {
            area.add(new Area(e));
        }

        g2d.fill(area);
    }

    public Direction getWedgeDirection() {
        return wedgeDirection;
    }

    public int getStepNumber() {
        return stepNumber;
    }

    /**
     * The fade animation in TutorialService calls this. A value of exactly 1 reveals the content;
     * any other value leaves visibility unchanged.
     */
    public void setAlpha(float alpha) {
        this.alpha = alpha;

        if (alpha == 1) {
            showChildren(true);
        }

        // Re-lays out the panel, because children may have just become visible.
        revalidate();
        repaint();
        // Repainting the parent redraws the overlay beneath the translucent shape, and it requires
        // the bubble to have a parent.
        getParent().repaint();
    }

    /**
     * Toggles all five child panels together, including any this step never added to the layout.
     */
    private void showChildren(boolean b) {
        pnlDesc.setVisible(b);
        pnlClose.setVisible(b);
        pnlNext.setVisible(b);
        pnlPrevious.setVisible(b);
        pnlDone.setVisible(b);
    }

}
