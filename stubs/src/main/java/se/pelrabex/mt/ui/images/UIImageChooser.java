// Stands in for the host program: a popup for picking one of the repository's images.
package se.pelrabex.mt.ui.images;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.Optional;
import java.util.stream.Stream;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.standin.StandInStore;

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
        if (repository instanceof StandInStore store) {
            DefaultListModel<URL> images = (DefaultListModel<URL>) list.getModel();
            Stream.concat(Stream.of(selectedTag), Stream.of(otherTags)).flatMap(tag -> store.getImages(tag.name()).stream())
                    .distinct().map(URLS::createURL).forEach(images::addElement);
        }
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean selected, boolean focus) {
                super.getListCellRendererComponent(l, null, index, selected, focus);
                setIcon(new ImageIcon(new ImageIcon((URL) value).getImage().getScaledInstance(size, size, Image.SCALE_SMOOTH)));
                setHorizontalAlignment(CENTER);
                setToolTipText(value.toString());
                return this;
            }
        });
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
