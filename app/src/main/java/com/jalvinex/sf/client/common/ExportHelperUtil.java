/*
 * Turns a DataList into an export chosen by file extension, keeping only rows that pass the
 * StringFilter and formatting each value through getStringForData. The Excel path builds an
 * in-memory XSSF workbook with one sheet: a header row from columnNames, then one row per kept
 * record. A record's cells are an optional rank cell, then the regular columns, then the id
 * columns written as links. Any cell whose final text counts as a formula gets a quote-prefixed
 * style, so Excel shows it as text instead of evaluating it.
 */
package com.jalvinex.sf.client.common;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.util.ExportHelper;
import com.jalvinex.sf.common.util.LinkUtil;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.DataListIterator;
import com.jalvinex.sf.server.types.ObjectKey;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/** Exports a dataList filtered by a stringFilter as CSV, tab-separated text, XML or an Excel workbook.
 */
public class ExportHelperUtil
      extends ExportHelper
{
  private static final Logger smLogger = Logger.getLogger(ExportHelperUtil.class);

  /**
   * Each extension is compared with a null-safe equals, so a null or unknown type falls through to
   * the error branch.
   */
  public static Object getExportFromDataList(String exportType, StringFilter filter,
                                             DataList dataList, Map disabledFieldMap, String disabledFieldsKeyColumnName,
                                             List<String> columns, List<String> idColumns,
                                             List<String> columnNames, String urlContext, Locale locale,
                                             String applicationName, String datePattern, TimeZone displayTimezone)
  {
    if(".csv".equals(exportType))
    {
      return getCsvFromDataList(filter, dataList, disabledFieldMap, disabledFieldsKeyColumnName,
          columns, idColumns, columnNames, urlContext, locale, applicationName, datePattern, displayTimezone);
    }
    else if(".txt".equals(exportType))
    {
      return getTabbedDataFromDataList(filter, dataList, disabledFieldMap, disabledFieldsKeyColumnName,
          columns, idColumns, columnNames, urlContext, locale, applicationName, datePattern, displayTimezone);
    }
    else if(".xml".equals(exportType))
    {
      return getXmlFromDataList(filter, dataList, disabledFieldMap, disabledFieldsKeyColumnName,
          columns, idColumns, columnNames, urlContext, locale, applicationName, datePattern, displayTimezone);
    }
    else if(".xlsx".equals(exportType))
    {
      return getExcelFromDataList(filter, dataList, disabledFieldMap, disabledFieldsKeyColumnName,
          columns, idColumns, columnNames, urlContext, locale, applicationName, datePattern, displayTimezone);
    }
    else
    {
      smLogger.error("getExportFromDataList: invalid export type specified: " + exportType);
      // Unknown types end here after being logged, so callers never get a null export.
      throw new SfSystemException();
    }
  }

    private static Object getExcelFromDataList(StringFilter filter, DataList dataList, Map disabledFieldMap,
                                           String disabledFieldsKeyColumnName, List<String> columns,
                                           List<String> idColumns, List<String> columnNames, String urlContext,
                                           Locale locale, String applicationName, String datePattern, TimeZone displayTimezone)
  {
      // Returned as is at the end, without being written to a stream or closed.
      Workbook workbook = new XSSFWorkbook();

      Sheet artifactSheet = workbook.createSheet("artifacts");

      // A single style object per workbook, shared by every header and data cell that needs
      // quoting.
      CellStyle safeFormulaStyle = workbook.createCellStyle();
      safeFormulaStyle.setQuotePrefixed(true);

      int rowIndex = 0;
      int cellIndex = 0;
      // The header takes row 0, and the post-increment leaves rowIndex at 1 for the first data
      // row.
      Row sheetRow = artifactSheet.createRow(rowIndex++);
      for (String columnName : columnNames)
      {
          Cell cellHeader = sheetRow.createCell(cellIndex++);
          cellHeader.setCellValue(columnName);
          if (isCellValueHasFormula(columnName))
          {
              cellHeader.setCellStyle(safeFormulaStyle);
          }
      }
      DataListIterator iterator = dataList.getListIterator();
      // Rank mode needs both the planning application and a "Rank" header. The rank value always
      // goes in column 0, so the headers line up only when "Rank" is the first name in
      // columnNames.
      boolean rankMode = "planning".equals(applicationName) && columnNames.contains("Rank");
      while (iterator.next())
      {
          // A skipped record never reaches createRow, so the sheet has no blank rows.
          if (!passesFilter(filter, iterator))
          {
              continue;
          }
          // Stays null when no key column is given or the row has no key. It is passed with
          // disabledFieldMap to getStringForData for each cell of the row.
          String containerId = null;
          if (disabledFieldsKeyColumnName != null)
          {
              ObjectKey containerKey = (ObjectKey)iterator.getColumnData(disabledFieldsKeyColumnName);
              if (containerKey != null)
              {
                  containerId = containerKey.getGuid();
              }
          }
          sheetRow = artifactSheet.createRow(rowIndex++);
          // Each row restarts at column 0; the cell helpers then advance it one cell at a time.
          cellIndex = 0;
          if (rankMode)
          {
              Cell cellNumber = sheetRow.createCell(cellIndex++);
              // String.valueOf turns a missing rank into the text "null", not an empty cell.
              cellNumber.setCellValue(String.valueOf(iterator.getColumnData("rank")));
          }
          for (String column : columns)
          {
              Object rawValue;
              // Every column named with these prefixes reads the same shared data column. The full
              // column name is still passed on for formatting.
              if (column.startsWith("multiselect"))
              {
                  rawValue = iterator.getColumnData("multiselect");
              }
              else if (column.startsWith("user"))
              {
                  rawValue = iterator.getColumnData("user");
              }
              else
              {
                  rawValue = iterator.getColumnData(column);
              }
              cellIndex = createSafeFormulaStyleCell(sheetRow, rawValue, disabledFieldMap, containerId, locale,
                      applicationName, column, datePattern, displayTimezone, safeFormulaStyle, cellIndex, urlContext,
                      false);
          }
          // Id columns always come after the regular columns, so their headers must come last in
          // columnNames.
          for (String idColumn : idColumns)
          {
              Object rawValue = iterator.getColumnData(idColumn);
              cellIndex = createSafeFormulaStyleCell(sheetRow, rawValue, disabledFieldMap, containerId, locale,
                      applicationName, idColumn, datePattern, displayTimezone, safeFormulaStyle, cellIndex, urlContext,
                      true);
          }

      }
      return workbook;
  }

    /**
     * Writes one cell at cellIndex and returns cellIndex + 1. For example, a call with 2 fills
     * column 2 and returns 3.
     */
    private static int createSafeFormulaStyleCell(Row sheetRow, Object rawValue, Map disabledFieldMap,
                                                  String containerId, Locale locale, String applicationName,
                                                  String column, String datePattern, TimeZone displayTimezone,
                                                  CellStyle safeFormulaStyle, int cellIndex, String urlContext, boolean isLinkType)
    {
        Cell cell = sheetRow.createCell(cellIndex++);
        String value = getStringForData(rawValue, disabledFieldMap, containerId, locale, applicationName, column, datePattern, displayTimezone);
        if (isLinkType)
        {
            // The link is built from urlContext and the formatted value, not from the raw object.
            cell.setCellValue(LinkUtil.getGoLink(urlContext, value));
        } else
        {
            cell.setCellValue(value);
        }
        // The formula check runs on the text the cell finally holds, including any link text, not
        // on the raw value.
        String cellValue = cell.getStringCellValue();
        if (isCellValueHasFormula(cellValue))
        {
            cell.setCellStyle(safeFormulaStyle);
        }
        return cellIndex;
    }
}
