/*
 * Shows a modeless popup with a name field and a query builder limited to symbol or model queries,
 * depending on the layout type. Confirming passes the name and the built query to the callback.
 * Cancel, hide and confirm each dispose the builder.
 */
package se.pelrabex.pages.editor.widgets.customlayoutselectors;

import java.awt.Dialog;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

import javax.swing.JDialog;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilder;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.pages.editor.ModelObjectLayout;

public class CustomLayoutEditorPopUp extends UIPopup {
  private final JTextField tfCustomLayoutName;
  private final ModelObjectLayout.LayoutType layoutType;
  private final BiConsumer<String, MTQuery> callback;
  private final QueryBuilder builder;

  public CustomLayoutEditorPopUp(JDialog parent,
                                 ModelObjectLayout.LayoutType layoutType,
                                 AtomicReference<QueryBuilderFactory> queryBuilderFactory,
                                 String customLayoutName,
                                 BiConsumer<String, MTQuery> callback) {
    super(parent, true, false);
    setModalityType(Dialog.ModalityType.MODELESS);
    this.layoutType = layoutType;
    this.tfCustomLayoutName = new JTextField(customLayoutName);
    this.callback = callback;
    // The builder accepts only one query type, SYMBOL for object layouts and MODEL otherwise. The
    // factory reference must hold a value, which the caller checks before constructing the popup.
    this.builder = queryBuilderFactory.get().createBuilder(false, true,
                                                      new QueryBuilderFactory.QueryType[]{
                                                      layoutType == ModelObjectLayout.LayoutType.OBJECT ?
                                                        QueryBuilderFactory.QueryType.SYMBOL : QueryBuilderFactory.QueryType.MODEL});
    // Repacks whenever the query changes, so the popup resizes to fit the builder.
    this.builder.addChangeListener((q)-> pack());

    setLayout(new MigLayout("insets 2 2 0 2", "[grow]", "[][grow]"));

    tfCustomLayoutName.setFont(tfCustomLayoutName.getFont().deriveFont(16f));
    // A double click focuses the field and selects the whole name for replacing.
    tfCustomLayoutName.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if(e.getClickCount() == 2){
          tfCustomLayoutName.requestFocus(true);
          tfCustomLayoutName.selectAll();
        }
      }
    });
    tfCustomLayoutName.requestFocus(true);
    tfCustomLayoutName.selectAll();

    add(tfCustomLayoutName, "width 200, span, wrap");
    add(builder.getBuilderUI(), "growx,growy");
    pack();
  }

  /**
   * A null query leaves the builder empty for a new layout. Otherwise the query is narrowed to
   * symbols or models at their current revisions.
   */
  public void setQuery(MTQuery q){
    if(q != null){
      builder.setQuery(layoutType.equals(ModelObjectLayout.LayoutType.OBJECT) ?
                       q.symbols().withCurrentRevisions() : q.models().withCurrentRevisions());
    }
  }

  protected void onCancel() {
    builder.dispose();
  }

  protected void onHide() {
    builder.dispose();
  }

  /**
   * The callback runs before dispose, so the query is read while the builder is still live.
   */
  protected void onConfirm() {
    callback.accept(tfCustomLayoutName.getText(), builder.getQuery());
    builder.dispose();
  }
}
