package se.pelrabex.pages.editor.widgets;

import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.pages.dto.layout.TabDto;

// TODO(step 6): the tab header (title, in-place rename for the locale, remove button when removable).
public class TabHeader extends JPanel {

    public TabHeader(String title, Icon icon, String toolTip, boolean removable, boolean editable,
            Function<TabDto, CompletableFuture<Void>> removeTab, JTabbedPane tabbedPane, RestLocale locale) {
        setOpaque(false);
        add(new JLabel(title));
    }
}
