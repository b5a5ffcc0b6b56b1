/*
 * Edits the layout of one info panel as two parallel ModelObjectLayout editors, one for models and
 * one for objects, shown one at a time in a shared layered holder and switched by two toggle
 * buttons. Incoming data (stored panel, language, publish profile layout, REST context) is
 * forwarded to both layouts, and getPanelDto reads both back together with the link-content
 * switch. After a panel is loaded, both layouts are disabled and an overlay drawn above them
 * points at the buttons with tips and arrows. Pressing a button hides the overlay and enables and
 * shows the chosen layout.
 */
package se.pelrabex.pages.editor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.geom.QuadCurve2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.plaf.ButtonUI;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.extensions.publish.ModelFieldProvider;
import se.pelrabex.extensions.publish.VertexFieldProvider;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.ui.custom.OnOffButton;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.dto.layout.Layout;
import se.pelrabex.pages.dto.layout.PanelDto;
import se.pelrabex.pages.editor.widgets.ToggleButtonUI;
import se.pelrabex.pages.helpers.CachedStore;
import se.pelrabex.pages.helpers.EditorContent;
import se.pelrabex.pages.helpers.UIHelper;

/**
 * Editor for layout definition of info panel
 */
public class InfoPanelEditor extends JPanel {
	
	/**
	 * Location drives the overlay geometry (BOTTOM places tips side by side, all others stack
	 * them) and the width of the link-content label.
	 */
	public enum PanelLocation { LEFT, RIGHT, BOTTOM, POPUP }

	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("/resources/UITranslations");
	
	private final PanelLocation location;
	
	private final JToggleButton tbtnModel = new JToggleButton();
	private final JToggleButton tbtnObject = new JToggleButton();

	
	private final JLayeredPane pnlModelObjectHolder = new ModelObjectHolder();
	private final JLabel lblOverlay;
	private final JLabel lblShowLinkContent = new JLabel(BUNDLE.getString("PagesService.editor.lblShowLinkContent"));
	private final JLabel lblHelpShowLinkContent = UIHelper.getHelpTooltipLabel(BUNDLE.getString("PagesService.editor.helpTooltip.ShowLinkContent"));
	
	private final OnOffButton oobShowLinkContent = new OnOffButton(false);

	private final ModelObjectLayout modelLayout;
	private final ModelObjectLayout objectLayout;
	
	/**
	 * Tracks which layout is currently inside the holder; it starts true because initComponents
	 * adds only modelLayout.
	 */
	private boolean isModelLayoutSelected = true;

	private final RepositoryConfiguration repositoryConfiguration;
	
	public InfoPanelEditor(PanelLocation location,
			UIDialog parent, CachedStore store, Set<LanguageDto> allLanguagesInRepository,
			List<EdgeType> availableEdgeTypes, Collection<ModelFieldProvider> modelFieldProviders, Collection<VertexFieldProvider> vertexFieldProviders, AtomicReference<QueryBuilderFactory> queryBuilderFactory,
			EditorContent content, ExecutorService executor,
			ContentSelectorFactory contentSelectorFactory, RepositoryConfiguration repositoryConfiguration) {
		
		this.location = location;
		this.repositoryConfiguration = repositoryConfiguration;
		this.lblOverlay = new Overlay(location);
		
		// Both layouts must exist before initComponents, which places modelLayout into the holder.
		this.modelLayout = new ModelObjectLayout(ModelObjectLayout.LayoutType.MODEL, location, parent, store, allLanguagesInRepository, availableEdgeTypes, modelFieldProviders, vertexFieldProviders, queryBuilderFactory, content, executor, contentSelectorFactory, repositoryConfiguration);
		this.objectLayout = new ModelObjectLayout(ModelObjectLayout.LayoutType.OBJECT, location, parent, store, allLanguagesInRepository, availableEdgeTypes, modelFieldProviders, vertexFieldProviders, queryBuilderFactory, content, executor, contentSelectorFactory, repositoryConfiguration);
		
		initComponents();
	}
	
	public void setPublishProfileLayout(Layout layout) {
		modelLayout.setPublishProfileLayout(layout);
		objectLayout.setPublishProfileLayout(layout);
	}

	/**
	 * Containers are read from both layouts whichever one is currently showing, so edits in the
	 * hidden layout are kept.
	 */
	public PanelDto getPanelDto() {
		final PanelDto panelDto = new PanelDto();
		panelDto.setModelContainers(modelLayout.getContainerDtos());
		panelDto.setObjectContainers(objectLayout.getContainerDtos());
		panelDto.setLinkTarget(oobShowLinkContent.isOn());
		return panelDto;
	}
	
	public void setRestContext(RestContext context) {
		modelLayout.setRestContext(context);
		objectLayout.setRestContext(context);
	}

	public void setPanelDto(final PanelDto panelDto) {

		oobShowLinkContent.setOn(panelDto.isLinkTarget());
		
		// setContainerDtos returns a future, and the matching toggle button shows a loading
		// indicator until it completes.
		showModelLoadingUntil(modelLayout.setContainerDtos(panelDto.getModelContainers()));
		showObjectLoadingUntil(objectLayout.setContainerDtos(panelDto.getObjectContainers()));
		
		oobShowLinkContent.setOn(panelDto.isLinkTarget());
		
		// Leaving both layouts disabled under the overlay forces the user to pick a button, whose
		// handler re-enables the layout it shows.
		modelLayout.setEnabled(false);
		objectLayout.setEnabled(false);
		lblOverlay.setVisible(true);
	}


	/**
	 * Only the button visuals are cleared; isModelLayoutSelected and the holder's content stay as
	 * they are.
	 */
	public void unselectLayoutButtons() {
		tbtnObject.setSelected(false);
		tbtnModel.setSelected(false);
	}

	public void setSelectedLanguage(LanguageDto selectedLanguage) {
		
		showModelLoadingUntil(modelLayout.setSelectedLanguage(selectedLanguage));
		showObjectLoadingUntil(objectLayout.setSelectedLanguage(selectedLanguage));
	}
	
	private void initComponents() {

		// One column that grows with no side gaps; the rows are buttons, the growing holder, then
		// the link-content row, under a fixed 7 px top gap.
		setLayout(new MigLayout("insets 0","0![grow]0!","7![][grow][][]0!"));
		
		tbtnModel.setUI((ButtonUI) ToggleButtonUI.createUI(null));
		tbtnObject.setUI((ButtonUI) ToggleButtonUI.createUI(null));
		
		tbtnModel.setText(BUNDLE.getString("PagesService.editor.buttonModel")); 
		tbtnModel.addActionListener(this::tbtnModelActionPerformed);
		
		tbtnObject.setText(BUNDLE.getString("PagesService.editor.buttonObject")); 
		tbtnObject.addActionListener(this::tbtnObjectActionPerformed);
		
		// The overlay sits in PALETTE_LAYER, above whichever layout occupies DEFAULT_LAYER.
		pnlModelObjectHolder.add(modelLayout, JLayeredPane.DEFAULT_LAYER);
		pnlModelObjectHolder.add(lblOverlay, JLayeredPane.PALETTE_LAYER);

		add(tbtnModel, "gapbefore 7!, split 3, growx");
		add(tbtnObject, "gapbefore 0, growx, gapafter 7!, wrap");
		add(pnlModelObjectHolder, "top, grow, wrap");
		// At BOTTOM the label is fixed at 260 px wide; elsewhere it grows to push the switch and
		// help icon to the right.
		add(lblShowLinkContent, location.equals(PanelLocation.BOTTOM) ? "gapbefore 10!, gapafter 0!, split 3, width 260!" : "gapbefore 10!, gapafter 0!, split 3, growx");
		add(oobShowLinkContent, "gapbefore 0!, gapafter 0!");
		add(lblHelpShowLinkContent, "gapbefore 0!, gapafter 10!");		
	}

	private void showModelLoadingUntil(CompletableFuture<Void> f) {
		UIHelper.showLoadingUntil(f, tbtnModel);
	}

	private void showObjectLoadingUntil(CompletableFuture<Void> f) {
		UIHelper.showLoadingUntil(f, tbtnObject);
	}

	/**
	 * Makes the pair act like radio buttons: a click on the already shown model button would
	 * toggle it off, so it is selected again instead of swapping.
	 */
	private void tbtnModelActionPerformed(final ActionEvent event) {
		
		lblOverlay.setVisible(false);
		
		if (!modelLayout.isEnabled()) modelLayout.setEnabled(true);
		
		if (!isModelLayoutSelected) {
			tbtnObject.setSelected(false);
			isModelLayoutSelected = true;
			// The layout is swapped by removing and adding, so revalidate and repaint are needed;
			// addImpl gives the new child the holder's full size.
			pnlModelObjectHolder.remove(objectLayout);
			pnlModelObjectHolder.add(modelLayout, JLayeredPane.DEFAULT_LAYER);
			pnlModelObjectHolder.revalidate();
			pnlModelObjectHolder.repaint();
		} else tbtnModel.setSelected(true);		
	}
	
	private void tbtnObjectActionPerformed(final ActionEvent event) {

		lblOverlay.setVisible(false);

		if (!objectLayout.isEnabled()) objectLayout.setEnabled(true);
		
		if (isModelLayoutSelected) {
			tbtnModel.setSelected(false);
			isModelLayoutSelected = false;
			pnlModelObjectHolder.remove(modelLayout);
			pnlModelObjectHolder.add(objectLayout, JLayeredPane.DEFAULT_LAYER);
			pnlModelObjectHolder.revalidate();
			pnlModelObjectHolder.repaint();
		} else tbtnObject.setSelected(true);
	}

	/**
	 * A JLayeredPane has no layout manager, so this holder sizes every child to fill it, letting a
	 * layout and the overlay stack exactly.
	 */
	private static class ModelObjectHolder extends JLayeredPane {

		/**
		 * Shared size template at origin 0,0; each child receives its values through setBounds.
		 */
		private final Rectangle childBounds = new Rectangle(0,0,0,0);
		
		@Override
		public void setBounds(int x, int y, int width, int height) {
			super.setBounds(x, y, width, height);
			childBounds.width = width;
			childBounds.height = height;
			Arrays.stream(getComponents())
			.forEach(c->c.setBounds(childBounds));
		}
		
		@Override
		protected void addImpl(Component comp, Object constraints, int index) {
			// A child added after the last resize, such as a swapped-in layout, gets the current
			// size immediately.
			comp.setBounds(childBounds);
			super.addImpl(comp, constraints, index);
		}
	}

	/**
	 * Label that paints wrapped tips for the two buttons plus curved arrows pointing up towards
	 * them.
	 */
	private static class Overlay extends JLabel {
		
		private final PanelLocation location;
	 
		public Overlay(PanelLocation location) {
			this.location = location;
		}
		
		@Override
		protected void paintComponent(Graphics g) {

			super.paintComponent(g);
			
			final Graphics2D g2 = (Graphics2D) g;
			// Applies the desktop's font rendering hints when the platform exposes them as a Map,
			// so text matches native antialiasing.
			if (Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints") instanceof Map<?,?> hints) {
				g2.addRenderingHints(hints);
			}
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);
			
			final Rectangle bounds = getBounds();

			final String modelTip = BUNDLE.getString("PagesService.editor.modelInfoTip");
			final String objectTip = BUNDLE.getString("PagesService.editor.objectInfoTip");
			
			int textX, textY;
			int textWidth = 200, textHeight = g2.getFontMetrics().getHeight();
			
			g2.setColor(Color.BLACK);

			// Side by side: each column is 40% of the width capped at 300, with the remaining
			// space split into three equal gaps; at width 600, textWidth is 240 and textX is
			// (600-480)/3 = 40.
			if (location.equals(PanelLocation.BOTTOM)) {
				textY = 60;
				textWidth = Math.min(((bounds.width * 40) / 100), 300);
				textX = (bounds.width - (2 * textWidth)) / 3;
			}
			else {
				textY = 60;
				// Stacked: a 200 px column centred; at width 600 textX is 200.
				textX = (bounds.width - textWidth) / 2;
			}
			
			List<String> modelTipLines = wrap(modelTip, g2.getFontMetrics(), textWidth);
			
			for(String line : modelTipLines) {
				g2.drawString(line, textX, textY);
				textY += textHeight;
			}

			if (location.equals(PanelLocation.BOTTOM)) {
				textY = 60;
				// Second column starts after the first gap, the first column and the middle gap;
				// at width 600 this is 40*2+240 = 320.
				textX = ((bounds.width - (2 * textWidth)) / 3) * 2 + textWidth;
			}
			else {
				// Stacked layout continues 50 px below the last model tip line.
				textY += 50;
				textX = (bounds.width - textWidth) / 2;
			}
			
 			List<String> objectTipLines = wrap(objectTip, g2.getFontMetrics(), textWidth);

			for(String line : objectTipLines) {
				g2.drawString(line, textX, textY);
				textY += textHeight;
			}
			
			// arrows
			g2.setColor(new Color(0x027A82));
			g2.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));
			
			final QuadCurve2D modelArrowCurve = new QuadCurve2D.Float();
			// Arrows run from the text's first baseline (y 60) up to y 5 near the buttons; the
			// control point sits midway and 20 px left, so the model arrow bows outwards.
			double startY = 60, endY = 5, startX, controlX, controlY;

			if (location.equals(PanelLocation.BOTTOM)) startX = ((bounds.width - (2.0 * textWidth)) / 3.0);
			else startX = (bounds.width - textWidth) / 2.0;

			controlX = startX - 20;
			controlY = (startY + endY) / 2;
			modelArrowCurve.setCurve(startX, startY, controlX, controlY, startX, endY);
			
			g2.draw(modelArrowCurve);
			// The head is aimed along the line from control point to end point, which is the
			// curve's direction where it ends.
			drawArrowHead(g2, (int) controlX, (int) controlY, (int) startX, (int) endY);
			
			final QuadCurve2D objectArrowCurve = new QuadCurve2D.Float();
			if (location.equals(PanelLocation.BOTTOM)) {
				// Starts at the right edge of the second column, at width 600 that is 40*2+480 =
				// 560, and bows 20 px right.
				startX = ((bounds.width - (2 * textWidth)) / 3.0) * 2.0 + (2 * textWidth);
				controlX = startX + 20;
			}
			else {
				startX = ((bounds.width - textWidth) / 2.0) + textWidth;
				// Matches the object tip's first baseline: model text starts at 60, gains one line
				// height per line, then 50 more.
				startY = 110 + (modelTipLines.size() * textHeight);
				controlX = startX + 30;
			}
			
			controlY = (startY + endY) / 2;
			objectArrowCurve.setCurve(startX, startY, controlX, controlY, startX, endY);

			g2.draw(objectArrowCurve);
			drawArrowHead(g2, (int) controlX, (int) controlY, (int) startX, (int) endY);
		}
		
		/**
		 * Greedy wrap on single spaces: when appending the next word would reach the width, the
		 * current line is emitted and the word starts a new one. Each line keeps a leading space,
		 * and words are never broken, so a word wider than the width gives an over-wide line.
		 */
		private List<String> wrap(String text, FontMetrics fontMetrics, int width) {
			String[] words = text.split(" ");
			List<String> lines = new ArrayList<>();
			StringBuilder currentLine = new StringBuilder();

			for (String word : words) {
				if (fontMetrics.stringWidth(currentLine + " " + word) >= width) {
					lines.add(currentLine.toString());
					currentLine = new StringBuilder();
				}

				currentLine.append(" ").append(word);
			}

			// Adds the last line unless it is only whitespace, as for empty text.
			if (!currentLine.toString().isBlank()) lines.add(currentLine.toString());

			return lines;
		}		
		
		/**
		 * Builds two points 5 px back from the tip and 5 px to each side in a frame whose x axis
		 * runs from (x1,y1) to (x2,y2), then rotates them by that direction and translates by
		 * (x1,y1). For example, from (0,0) to (0,-10) the points are (5,-5) and (-5,-5) around the
		 * tip (0,-10).
		 */
		private void drawArrowHead(Graphics2D g2, int x1, int y1, int x2, int y2) {
		    // Calculate the direction vector (dx, dy) of the arrow
		    double dx = x2 - x1; 
		    double dy = y2 - y1;

		    // Calculate the length of the direction vector
		    double D = Math.sqrt(dx * dx + dy * dy); 
		    
		    // Arrowhead offsets
		    double xm = D - 5;
		    double xn = xm; 
		    double ym = 5;
		    double yn = -5;
		    
		    // Sine and cosine of the angle
		    double sin = dy / D; 
		    double cos = dx / D;

		    // Apply a rotation transformation to the arrowhead
		    double x = xm * cos - ym * sin + x1; 
		    ym = xm * sin + ym * cos + y1;
		    xm = x;

		    x = xn * cos - yn * sin + x1; 
		    yn = xn * sin + yn * cos + y1;
		    xn = x;

		    // Draw the two arrowhead lines meeting at (x2, y2)
		    g2.drawLine((int) xm, (int) ym, x2, y2); 
		    g2.drawLine(x2, y2, (int) xn, (int) yn);
		}		
	}
}
