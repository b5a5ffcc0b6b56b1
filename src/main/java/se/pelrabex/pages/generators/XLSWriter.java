/*
 * Exports published lists to .xlsx files, with one workbook per included language. The static
 * write method finds each requested list, queries its result and then drives one instance through
 * a fixed call order: writeStartDocument, the column header calls, a start/append/end sequence for
 * each kept row, and writeEndDocument, which saves the files. Cells of the current row are
 * buffered per language and flushed at writeEndRow. With expansion on, a cell holding several
 * values multiplies into one sheet row per combination. Each ActiveWorkbook keeps its own row and
 * column cursor on a single sheet.
 */
package se.pelrabex.pages.generators;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jsoup.Jsoup;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTListHeader;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.tools.text.StringUtil;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.publish.PublishContent;

public class XLSWriter {
  private static final Logger LOG = Logger.getLogger(XLSWriter.class.getName());

  /**
   * Keyed by language UUID and rebuilt by every writeStartDocument, so each list starts with fresh
   * workbooks.
   */
  private final Map<String, ActiveWorkbook> _workbooks = new HashMap<>();
  private Path indexRoot;
  private PublishListProvider.PublishedList list;
  /**
   * Buffered cells of the row being built, per language UUID, each entry holding one column's
   * values; clearCells keeps its keys equal to those of _workbooks.
   */
  private final Map<String, List<List<String>>> cells = new HashMap<>();

  /**
   * Set by writeStartDocument and cleared by writeEndDocument; every other write call throws
   * IllegalStateException while it is false.
   */
  private boolean started;
  /**
   * When true, multi-valued cells stay as lists and are expanded into combination rows; when false
   * they are joined into one cell.
   */
  private boolean expand;

  private final Set<LanguageDto> languages = new HashSet<>();

  public XLSWriter() {
    started = false;
  }

  public static void write(boolean expandColumns, PublishContent publishContent, Set<String> listUUIDs, Path listXLSPath) {
    XLSWriter xlsWriter = new XLSWriter();
    xlsWriter.setExpand(expandColumns);

    for (String listUUID : listUUIDs) {
      // A UUID that matches no published list ends the whole export with a RuntimeException that
      // has no message.
      PublishListProvider.PublishedList list = publishContent.getAllLists().stream()
          .filter(l -> l.getUUID().equals(listUUID))
          .findAny()
          .orElseThrow(RuntimeException::new);

      // Symbol and document lists are queried in the MODEL result context; other result types use
      // the default result.
      boolean hasModelContext = list.getResultType() == MTListHeader.ResultType.SYMBOL || list.getResultType() == MTListHeader.ResultType.DOCUMENT;
      PublishListProvider.ListResult result = hasModelContext ? list.getResult(MTQuery.ResultContext.MODEL) : list.getResult();

      xlsWriter.writeStartDocument(listXLSPath, publishContent.getIncludedLanguages(), list);

      emitColumns(xlsWriter, result, publishContent.getIncludedLanguages());

      List<String> columns = result.getColumns();

      for (int i = 0; i < result.getRowCount(); i++) {
        // Symbols and models are written only if the publish context resolves their ID; documents
        // are always written and also registered as used; any other result type writes no data
        // rows.
        if (

                (list.getResultType() == MTListHeader.ResultType.SYMBOL && publishContent.getContext()
                        .object(((MTSymbolHeader) result.getEntity(i)).getID()) != null)
                        || (list.getResultType() == MTListHeader.ResultType.MODEL && publishContent.getContext()
                        .model(((MTModelHeader) result.getEntity(i)).getID()) != null)
                        || (list.getResultType() == MTListHeader.ResultType.DOCUMENT && isDocumentIncluded((Document) result
                        .getEntity(i), publishContent))) {

          xlsWriter.writeStartRow();

          // Column-then-language order matches emitColumns, so each language's cells line up under
          // its own header; appendCell routes every value to that language's buffer.
          for (String column : columns) {
            for (LanguageDto lang : publishContent.getIncludedLanguages()) {
              xlsWriter.appendCell(lang.getUuid(), getExpandedValue(result, i, column, lang));
            }
          }

          xlsWriter.writeEndRow();
        }
      }

      xlsWriter.writeEndDocument();
    }
  }

  /**
   * Always returns true; its only effect is recording the document on the publish content.
   */
  private static boolean isDocumentIncluded(Document document, PublishContent publishContent) {
    publishContent.addUsedDocument(document);

    return true;
  }

  /**
   * Builds the header row: every language workbook gets one cell per result column, holding the
   * column name in that language.
   */
  private static void emitColumns(XLSWriter xlsWriter, PublishListProvider.ListResult result, Set<LanguageDto> langs) throws MTAccessException {
    xlsWriter.writeStartColumns();
    for (String column : result.getColumns()) {
      for (LanguageDto lang : langs) {
        xlsWriter.writeColumn(lang.getUuid(), result.getColumnName(column, lang.toMTLanguage()));
      }
    }

    xlsWriter.writeEndColumns();
  }

  private static List<String> getExpandedValue(PublishListProvider.ListResult result, int i, String column, LanguageDto lang) {
    List<String> _result = result.getExpandedValue(i, column, lang.toMTLanguage());

    // An empty result becomes one empty string, which keeps appendCell from throwing and keeps a
    // cell in this column, since Combinations drops empty lists and later cells would shift left.
    if (_result.isEmpty()) {
      return Collections.singletonList("");
    }

    return _result.stream()
        .map(value -> formatValue(value, result, column))
        .collect(Collectors.toList());
  }

  private static String formatValue(String value, PublishListProvider.ListResult result, String column) {
    // Only attribute columns are reformatted: rich text is reduced to plain text by Jsoup, falling
    // back to tag stripping if parsing throws, and relation attributes turn "A<br/>B" into "A, B".
    if (column.startsWith("attr.")) {
      String dataTypeID = result.getDataTypeID(column);
      if (dataTypeID.equals("se.pelrabex.rich.text")) {
        try {
          return Jsoup.parse(value).wholeText();
        } catch (Exception e) {
          return StringUtil.removeTags(value);
        }
      } else if (dataTypeID.equals("se.pelrabex.relation.attribute")) {
        return value.replaceAll("<br/>", ", ");
      }
    }

    return value;
  }

  void setExpand(boolean expand) {
    this.expand = expand;
  }

  /**
   * Must come first for every list; it resets the workbooks, language set and cell buffers and
   * names each sheet after the list title in its language.
   */
  public void writeStartDocument(Path indexRoot, Set<LanguageDto> langs, PublishListProvider.PublishedList list) {
    this.indexRoot = indexRoot;
    this.list = list;

    _workbooks.clear();

    languages.clear();
    languages.addAll(langs);

    for (LanguageDto lang : langs) {
      _workbooks.put(lang.getUuid(), new ActiveWorkbook());
    }

    for (LanguageDto lang : languages) {
      workbook(lang.getUuid()).setSheetName(list.getTitle(lang.toMTLanguage()));
    }

    clearCells();

    started = true;
  }

  /**
   * Saves each workbook as indexRoot/listUUID/languageUUID/title.xlsx, converting a title that is
   * not an allowed file name; directory and write failures are logged, not thrown.
   */
  public void writeEndDocument() {
    if (!started) {
      throw new IllegalStateException("writeStartDocument() must be called first");
    }

    for (LanguageDto lang : languages) {
      ActiveWorkbook workbook = workbook(lang.getUuid());
      String name = list.getTitle(lang.toMTLanguage());

      if (!FileUtil.isAllowedFileName(name)) {
        name = FileUtil.getAllowedFileName(name);
      }

      Path listDir = indexRoot.resolve(list.getUUID());
      if (!Files.exists(listDir)) {
        try {
          Files.createDirectories(listDir);
        } catch (Exception ex) {
          LOG.log(Level.SEVERE, "Failed to create directory for XLS files.", ex);
        }
      }

      listDir = listDir.resolve(lang.toMTLanguage().getUUID());
      if (!Files.exists(listDir)) {
        try {
          Files.createDirectories(listDir);
        } catch (Exception ex) {
          LOG.log(Level.SEVERE, "Failed to create directory for XLS files.", ex);
        }
      }

      Path file = listDir.resolve(name + ".xlsx");
      // An existing file is left as it is and this workbook is not saved.
      if (!Files.exists(file)) {
        try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(file))) {
          workbook.write(out);
        } catch (Exception ex) {
          LOG.log(Level.SEVERE, "Failed to create xls for list", ex);
        }
      }
    }

    started = false;
  }

  /**
   * Opens the header row in every workbook; a row must exist before addCell, since the row field
   * is null until nextRow runs.
   */
  public void writeStartColumns() {
    if (!started) {
      throw new IllegalStateException("writeStartDocument() must be called first");
    }

    _workbooks.values().forEach(ActiveWorkbook::nextRow);
  }

  public void writeColumn(String langUUID, String name) {
    if (!started) {
      throw new IllegalStateException("writeStartDocument() must be called first");
    }

    workbook(langUUID).addCell(name);
  }

  /**
   * Opens the row that receives the first data row's cells.
   */
  public void writeEndColumns() {
    if (!started) {
      throw new IllegalStateException("writeStartDocument() must be called first");
    }

    _workbooks.values().forEach(ActiveWorkbook::nextRow);
  }

  /**
   * Only checks state, because the target row was already opened by the previous nextRow.
   */
  public void writeStartRow() {
    if (!started) {
      throw new IllegalStateException("writeStartDocument() must be called first");
    }
  }

  public void appendCell(String langUUID, List<String> value) {
    if (!started) {
      throw new IllegalStateException("writeStartDocument() must be called first");
    }

    // Callers must pass at least one value; getExpandedValue ensures this.
    if (value.isEmpty()) {
      throw new IllegalArgumentException("value is empty");
    }

    if (expand) {
      cells.get(langUUID).add(value);
    } else {
      // For example ["a", "b"] becomes a single cell "a, b".
      cells.get(langUUID).add(Collections.singletonList(String.join(", ", value)));
    }
  }

  public void writeEndRow() {
    if (!started) {
      throw new IllegalStateException("writeStartDocument() must be called first");
    }

    for (String lang : cells.keySet()) {
      ActiveWorkbook wb = workbook(lang);
      // For example [["x"], ["a", "b"]] yields rows [x, a] and [x, b], so one entity fills two
      // sheet rows.
      List<List<String>> rows = Combinations.combine(cells.get(lang));

      for (List<String> row : rows) {
        for (String cell : row) {
          wb.addCell(cell);
        }

        // Advancing after every row leaves the cursor on a fresh row for the next call.
        wb.nextRow();
      }
    }

    // Empties the buffers so the next entity starts with no cells.
    clearCells();
  }

  /**
   * A language UUID not set up by writeStartDocument raises a RuntimeException that lists the
   * known UUIDs.
   */
  private ActiveWorkbook workbook(String uid) {
    ActiveWorkbook wb = _workbooks.get(uid);

    if (wb == null) {
      throw new RuntimeException("Trying to write to a workbook in language '" + uid + "' which does not exist. Existing are " + languageUUIDs());
    }

    return wb;
  }

  private Set<String> languageUUIDs() {
    return _workbooks.keySet();
  }

  private void clearCells() {
    cells.clear();

    for (String key : _workbooks.keySet()) {
      cells.put(key, new ArrayList<>());
    }
  }

  /**
   * Wraps one XSSF workbook with a single sheet and a write cursor; rows are created in order and
   * cells fill left to right.
   */
  private static class ActiveWorkbook {
    private final Workbook wb;
    private final Sheet sheet;

    private Row row;
    private int nextRow = 0;
    private short nextColumn = 0;

    public ActiveWorkbook() {
      wb = new XSSFWorkbook();
      sheet = wb.createSheet();
    }

    public void setSheetName(String name) {
      wb.setSheetName(0, WorkbookUtil.createSafeSheetName(name));
    }

    public void write(OutputStream out) throws IOException {
      wb.write(out);
    }

    /**
     * Creates the row at the cursor and resets the column so addCell starts at column zero.
     */
    public void nextRow() {
      row = sheet.createRow(nextRow++);
      nextColumn = 0;
    }

    /**
     * A null value is written as an empty string.
     */
    public void addCell(String value) {
      Cell cell = row.createCell(nextColumn++);
      cell.setCellValue(value != null ? value : "");
    }
  }

  public static class Combinations {
    /**
     * Returns the cartesian product of the column value lists, one output row per choice of
     * values, in source order.
     */
    public static List<List<String>> combine(List<List<String>> source) {
      List<List<String>> allRows = new ArrayList<>();
      _combine(source, 0, new Stack<>(), allRows);

      return allRows;
    }

    // Builds every combination picking one value per non-empty column list.
    private static void _combine(List<List<String>> source, int i, Stack<String> row, List<List<String>> rows) {
      // A row is added only if it holds a value, so a source of only empty lists yields no rows.
      if (i >= source.size()) {
        if (!row.isEmpty()) {
          rows.add(new ArrayList<>(row));
        }

        return;
      }

      // An empty column contributes no value, so the values after it move one position left in the
      // row.
      if (!source.get(i).isEmpty()) {
        for (String val : source.get(i)) {
          row.push(val);
          _combine(source, i + 1, row, rows);
          row.pop();
        }
      } else {
        _combine(source, i + 1, row, rows);
      }
    }
  }
}
