// Stands in for the host program: a popup for picking one of the repository's images.
package se.pelrabex.mt.ui.images;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.Optional;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.mt.ui.dialog.UIPopup;

public abstract class UIImageChooser extends UIPopup {

    public enum ImageTag { BREAKDOWNS, INFORMATION }

    private final JList<URL> list = new JList<>(new DefaultListModel<>());

    /** Lists the repository images tagged selectedTag (or one of otherTags), shown at size pixels. */
    public UIImageChooser(MTRepository repository, int size, String title, ImageTag selectedTag, ImageTag... otherTags) {
        super(null, true, true);
        if (title != null) {
            setTitle(title);
        }
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        list.setVisibleRowCount(-1);
        list.setFixedCellWidth(size + 8);
        list.setFixedCellHeight(size + 8);
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && list.getSelectedValue() != null) {
                    close(true);
                }
            }
        });
        JScrollPane scrollPane = new JScrollPane(list);
        scrollPane.setPreferredSize(new Dimension(6 * (size + 8) + 20, 3 * (size + 8) + 4));
        add(scrollPane);
    }

    public Optional<URL> getImageURL() {
        return Optional.ofNullable(list.getSelectedValue());
    }
}
