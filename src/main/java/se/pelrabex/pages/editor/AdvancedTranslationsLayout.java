/*
 * Shows a table of translation keys against the repository's languages. Each cell can be edited,
 * or reverted to its default from a right-click menu. The nested model parses JSON objects that
 * map each key to an object of locale names and strings. It builds a map from key to per-locale
 * values, fills gaps from the defaults, and keeps a sorted key list for rows and a title-sorted
 * language list for columns. Edits change that map in place, and only saveData serializes it and
 * passes it to the setter, so the caller sees nothing before then.
 */
package se.pelrabex.pages.editor;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.helpers.JsonCollectors;

public class AdvancedTranslationsLayout extends JPanel implements SavableDtoLayout {

  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("/resources/UITranslations");

  /**
   * The model is always a TranslationsTableModel, which saveData and the revert action both cast
   * to.
   */
  private final JTable table;

  private final Consumer<JsonObject> translationsSetter;
  /**
   * The cell under the last popup trigger, kept so the revert action, which fires later from the
   * menu, knows which cell to reset; the row is the table row, the column the model column.
   */
  private int rightClickedRow = 0;
  private int rightClickedColumn = 0;

  public AdvancedTranslationsLayout(
      JsonObject translations,
      JsonObject defaultTranslations,
      Set<LanguageDto> allLanguagesInRepository,
      Consumer<JsonObject> translationsSetter
  ) {
    this.translationsSetter = translationsSetter;

    JScrollPane scrollPane = new JScrollPane();
    table = new JTable();
    table.setModel(new TranslationsTableModel(translations, defaultTranslations, allLanguagesInRepository));

    var popupMenu = new JPopupMenu();
    var revertMenuItem = new JMenuItem(BUNDLE.getString("PagesService.editor.labelRevertTranslation"));
    revertMenuItem.setIcon(new HiDpiIcon(URLS.createURL("icon:o24/undo.png")));
    revertMenuItem.addActionListener(e -> ((TranslationsTableModel) table.getModel()).revertTranslation(
        rightClickedRow,
        rightClickedColumn
    ));
    popupMenu.add(revertMenuItem);

    table.addMouseListener(new MouseAdapter() {

      @Override
      public void mouseReleased(MouseEvent e) {
        // Only the platform's popup gesture opens the menu, and it is checked on mouse release.
        if (e.isPopupTrigger()) {
          int row = table.rowAtPoint(e.getPoint());
          int column = table.convertColumnIndexToModel(table.columnAtPoint(e.getPoint()));
          // column > 0 excludes the key column, so key names can never be reverted; a point
          // outside all rows yields -1 and is ignored.
          if (row >= 0 && row < table.getRowCount() && column > 0 && column < table.getColumnCount()) {
            rightClickedRow = row;
            rightClickedColumn = column;
            popupMenu.show(table, e.getX(), e.getY());
          }
        }
      };
    });

    scrollPane.setViewportView(table);

    setLayout(new MigLayout("insets 0, fill"));
    add(scrollPane, "grow");
  }

  @Override
  public void saveData() {
    // Builds a new JSON object from the model's current map on each call, including edits and
    // reverts made since construction.
    TranslationsTableModel model = (TranslationsTableModel) table.getModel();
    translationsSetter.accept(model.getJson());
  }

  private static class TranslationsTableModel extends AbstractTableModel {
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("/resources/UITranslations");

    /**
     * Column order: languages sorted by title, with table column n showing entry n-1.
     */
    private final List<LanguageDto> includedLanguages;
    private final Map<TranslationKey, TranslationValues> translationsMap;
    /**
     * Parsed defaults, used to fill gaps at construction and as the source for every revert.
     */
    private final Map<TranslationKey, TranslationValues> defaultTranslations;
    /**
     * Row order, fixed at construction, so rows never appear or vanish while the dialog is open.
     */
    private final List<TranslationKey> sortedKeys;

    public TranslationsTableModel(
        JsonObject jsonTranslations,
        JsonObject defaultTranslations,
        Set<LanguageDto> allLanguagesInRepository
    ) {

      // Must be filled before loadTranslations runs, because parsing reads only the locales of
      // included languages.
      includedLanguages = new ArrayList<>(allLanguagesInRepository);
      includedLanguages.sort(Comparator.comparing(LanguageDto::getTitle));

      this.defaultTranslations = loadTranslations(defaultTranslations);

      // With saved translations, rows come only from the saved keys, and a key that exists only in
      // the defaults gets no row. Parsing already fell back to the saved en_GB text, so a locale
      // is still empty here only when the saved key has neither that locale nor en_GB. For
      // example, a saved key holding only a locale outside the included languages gets each
      // language's default text copied in.
      if (jsonTranslations != null) {
        translationsMap = loadTranslations(jsonTranslations);

        translationsMap.forEach((translationKey, translationValues) -> {
          includedLanguages.forEach(languageDto -> {
            if (
                translationValues.getTranslation(languageDto.getLocale()) == null &&
                    this.defaultTranslations.containsKey(translationKey) &&
                    this.defaultTranslations.get(translationKey).getTranslation(languageDto.getLocale()) != null
            ) {
              // If the translation is not found in the translations, load it from the default translations
              translationValues.setTranslation(
                  languageDto.getLocale(),
                  this.defaultTranslations.get(translationKey).getTranslation(languageDto.getLocale())
              );
            }
          });
        });
      } else {
        // The defaults are parsed a second time into a separate map, so edits never change the map
        // that reverts read from.
        translationsMap = loadTranslations(defaultTranslations);
      }

      sortedKeys = new ArrayList<>(translationsMap.keySet());
      // Rows sort case-insensitively by key text, so "footer", "Header", "about" show as "about",
      // "footer", "Header".
      sortedKeys.sort(Comparator.comparing(key -> key.getKey().toLowerCase()));
    }

    public JsonObject getJson() {
      // Properties come from the hash map's entries, not from sortedKeys, so their order need not
      // match the rows.
      return translationsMap
          .entrySet()
          .stream()
          .collect(
              JsonCollectors.toObjectBuilder(
                  entry -> entry.getKey().getKey(),
                  entry -> entry.getValue().toJson()
              )
          )
          .build();
    }

    /**
     * Does nothing for a key missing from the default translations. If neither the locale nor en_GB
     * has a default, null is stored.
     */
    public void revertTranslation(
        int row,
        int column
    ) {
      TranslationKey key = getKeyAtRow(row);
      if (!defaultTranslations.containsKey(key)) {
        return;
      }
      LanguageDto language = getLanguageAtColumn(column);

      // Falls back to the default en_GB text when the defaults lack this locale, the same fallback
      // used while parsing.
      String defaultTranslation = getDefaultTranslation(key, language.getLocale());
      if (defaultTranslation == null) {
        defaultTranslation = getDefaultTranslation(key, RestLocale.en_GB);
      }
      setTranslation(key, language.getLocale(), defaultTranslation);

      // Refreshes the whole table although only one cell changed.
      fireTableDataChanged();
    }

    @Override
    public int getRowCount() {
      return sortedKeys.size();
    }

    @Override
    public int getColumnCount() {
      // One column per included language, plus column 0 for the key names.
      return includedLanguages.size() + 1;
    }

    @Override
    public String getColumnName(int column) {
      if (column == 0) {
        return BUNDLE.getString("PagesService.editor.labelName");
      }
      return getLanguageAtColumn(column).getTitle();
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
      return String.class;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
      // Only the key column is read-only; every language cell accepts edits.
      return columnIndex != 0;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      TranslationKey key = getKeyAtRow(rowIndex);
      if (columnIndex == 0) {
        return key.getKey();
      }
      LanguageDto language = getLanguageAtColumn(columnIndex);

      // A locale with no stored text returns null, which the table renders as an empty cell.
      return getTranslation(key, language.getLocale());
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
      TranslationKey key = getKeyAtRow(rowIndex);
      LanguageDto language = getLanguageAtColumn(columnIndex);

      // The cast holds because getColumnClass reports String for every column, so the table's
      // default editor supplies strings.
      setTranslation(key, language.getLocale(), (String) aValue);

      fireTableRowsUpdated(rowIndex, rowIndex);
    }

    private TranslationKey getKeyAtRow(int row) {
      return sortedKeys.get(row);
    }

    private LanguageDto getLanguageAtColumn(int column) {
      // Turns a table column into its language, so column 3 reads includedLanguages entry 2;
      // column 0 must never reach here.
      return includedLanguages.get(column - 1);
    }

    private String getDefaultTranslation(TranslationKey key, RestLocale locale) {
      return defaultTranslations.get(key).getTranslation(locale);
    }

    private String getTranslation(TranslationKey key, RestLocale locale) {
      // Every row key comes from this map's key set, so lookups made from a row always find an
      // entry.
      return translationsMap.get(key).getTranslation(locale);
    }

    private void setTranslation(TranslationKey key, RestLocale locale, String translation) {
      translationsMap.get(key).setTranslation(locale, translation);
    }

    /**
     * Each top-level property becomes a key, and its value must be a JSON object of locale names
     * to strings. Collecting into a set first and using computeIfAbsent give each key exactly one
     * TranslationValues.
     */
    private Map<TranslationKey, TranslationValues> loadTranslations(JsonObject translations) {
      Set<TranslationKey> allKeysInJson = translations.keySet()
          .stream()
          .map(TranslationKey::new)
          .collect(Collectors.toSet());

      Map<TranslationKey, TranslationValues> translationsMap = new HashMap<>();
      for (TranslationKey key : allKeysInJson) {
        TranslationValues translation = translationsMap.computeIfAbsent(key, k -> new TranslationValues());
        translation.loadTranslations(key, translations, includedLanguages);
      }

      return translationsMap;
    }

    /**
     * Equality and hash depend only on the key text, so the same key read from the saved and the
     * default JSON matches across both maps; a null key is rejected at construction.
     */
    private static class TranslationKey {
      private final String key;

      public TranslationKey(String key) {
        this.key = Objects.requireNonNull(key);
      }

      public String getKey() {
        return key;
      }

      @Override
      public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TranslationKey that = (TranslationKey) o;
        return key.equals(that.key);
      }

      @Override
      public int hashCode() {
        return key.hashCode();
      }
    }

    private static class TranslationValues {
      private final Map<RestLocale, String> translations = new HashMap<>();

      public String getTranslation(RestLocale locale) {
        return translations.get(locale);
      }

      public void setTranslation(RestLocale locale, String translation) {
        translations.put(locale, translation);
      }

      public void loadTranslations(
          TranslationKey key,
          JsonObject jsonTranslations,
          List<LanguageDto> possibleLanguages
      ) {
        // For each included language, uses its own entry, then the en_GB entry of the same JSON,
        // and otherwise stores nothing. Entries for locales outside the included languages are
        // never read, so getJson leaves them out.
        for (LanguageDto language : possibleLanguages) {
          RestLocale langCode = language.getLocale();
          String translation = loadTranslation(key, langCode, jsonTranslations);
          if (translation == null) {
            translation = loadTranslation(key, RestLocale.en_GB, jsonTranslations);
          }
          if (translation != null) {
            translations.put(langCode, translation);
          }
        }
      }

      private String loadTranslation(TranslationKey key, RestLocale langCode, JsonObject jsonTranslations) {
        // The key came from this same JSON's key set, so the object lookup finds a value; the
        // locale is matched by its enum constant name.
        var value = jsonTranslations.getJsonObject(key.getKey());
        String localeStr = langCode.name();
        if (value.containsKey(localeStr)) {
          return value.getString(localeStr);
        }
        return null;
      }

      /**
       * Property names are the enum constant names, the same form loadTranslation reads, so a
       * saved object parses back into the same cells.
       */
      public JsonObject toJson() {
        return translations.entrySet()
            .stream()
            .collect(
                JsonCollectors.toObjectBuilder(
                    entry -> entry.getKey().name(),
                    entry -> entry.getValue()
                )
            )
            .build();
      }
    }
  }

}
