package com.evberex.communicationsuite.utilities.exporters.excel;

import com.evberex.communicationsuite.exceptions.services.GeneralServiceException;
import com.evberex.communicationsuite.models.reports.responses.ExecutiveSummaryResponseNuxt;
import com.evberex.communicationsuite.utilities.exporters.bases.ExcelExporter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.util.StringUtils;

/**
 * Dynamic Executive Summary content will have different line styles (border) and indentation style (padding).
 * Class also handle the content by dynamically creating cell, row and sheet in an excel report.
 */
public class ExecutiveReportNuxtExcelExporter extends ExcelExporter<ExecutiveSummaryResponseNuxt> {

    /**
     * Writes one sheet: row 0 holds the title, row 1 the description, row 2 the headers, and data
     * from row 3. When data is null or empty, the workbook is written with no sheet at all.
     */
    @Override
    public ByteArrayOutputStream export(ExecutiveSummaryResponseNuxt reportResponse, ResourceBundle resourceBundle) {
        // Create a new workbook instance
        XSSFWorkbook workbook = new XSSFWorkbook();

        // if no data, an empty excel file is written
        if (Objects.nonNull(reportResponse.getData()) && !reportResponse.getData().isEmpty()) {
            // Fetch data from reportResponse
            List<List<Object>> data = reportResponse.getData();
            // data dimensions
            int rowCount = data.size(); // it will provide the row size
            // The widest inner list sets the column count. For example, rows of size 5 and 7 give
            // 7, and shorter rows leave their trailing cells absent.
            int columnCount = data.stream().mapToInt(List::size).max().orElse(0); // it will provide column size

            // Create a new sheet instance
            final XSSFSheet sheet = workbook.createSheet();

            // Set fixed column with (72 pixels).
            for (int i = 0; i < columnCount; i++) {
                // Every column gets the same starting width, set before autoSizeColumns runs
                // further down.
                sheet.setColumnWidth(i, pixel2WidthUnits(72));
            }

            // create index to line type mapping
            // a line format row starts with "-1" and its second item holds the line style; it is mapped by its row index.
            Map<Integer, Integer> idxToLineTypeMap = new HashMap<>();
            for (int i = 0; i < data.size(); i++) {
                List<Object> innerList = data.get(i);
                // A line-format marker must be the String "-1". An Integer -1 in the first
                // position is not matched.
                if (!innerList.isEmpty() && (("-1").equals(innerList.get(0)))) { // if first element contain the line format data
                    // Such a row must have a second item that parses as an int, otherwise the
                    // parse exception leaves export uncaught.
                    idxToLineTypeMap.put(i, Integer.parseInt(innerList.get(1).toString()));
                }
            }

            // create rows then columns and then set the value
            for (int i = 0; i < rowCount; i++) {
                // Data index i always maps to sheet row i + 3. Line-format rows still consume
                // their sheet row, which stays empty.
                XSSFRow row = sheet.createRow(i + 3); // data start index is three
                try {
                    /*data will be in the form of
                        [
                            [{"text": "template name", "format": "{\"style\":{\"bold\":true}}"},null,null,null,null],
                            [{"text": "Important Text to the Report 2", "format": "{}" }, null, null, null, {"value": "3500", "prefix": "", "unit":"SAR", "format": "0₺"}],
                            [0, {"text": "Regular Report", "format": "{\"style\":{\"bold\":true}}"}],
                            [0, 0, "Server", "test1", "123456789012", "New order completed", "24%"]
                        ]*/

                    List<Object> tmpRow = data.get(i);
                    // Empty rows are skipped like line-format rows.
                    if (tmpRow.isEmpty() || ("-1").equals(tmpRow.get(0))) { // if line format data, bypass it
                        continue;
                    }
                    // Set by a "-2" string in position 0 and consumed by the next non-numeric
                    // string in the same row.
                    boolean isSubHeader = false; // use to determine that it is going to be a sub header
                    int idx = -1;
                    for (Object o : tmpRow) {
                        idx++;
                        if (o instanceof Map) { // if it is of type map, a text
                            Map<String, String> pairs = (Map<String, String>) o;
                            if (pairs.containsKey("text")) { // text
                                XSSFCell cell = row.createCell(idx);
                                CellStyle cellStyle = null;
                                // The bottom border of a content row comes from the line-format
                                // row directly below it in data.
                                if (idxToLineTypeMap.containsKey(i + 1)) { // check whether the next line is a line style row
                                    cellStyle = workbook.createCellStyle();
                                    BorderStyle borderStyle = getBorderStyle(idxToLineTypeMap.get(i + 1));
                                    cellStyle.setBorderBottom(borderStyle);
                                    cell.setCellStyle(cellStyle);
                                }
                                if (pairs.containsKey("format")) {
                                    try {
                                        JSONObject formatJson = new JSONObject(pairs.get("format"));
                                        if (formatJson.has("style")) {
                                            JSONObject styleJson = formatJson.getJSONObject("style");
                                            if (styleJson.has("indent_level")) {
                                                int indentLevel = styleJson.getInt("indent_level");
                                                // take care of if style already apply to the cell
                                                if (cellStyle == null) {
                                                    // Reuses the border style when one exists, so indent
                                                    // and border end up on one style.
                                                    cellStyle = workbook.createCellStyle();
                                                }
                                                cellStyle.setIndention((short) indentLevel);
                                                cell.setCellStyle(cellStyle);
                                            }
                                        }
                                    } catch (JSONException ignored) {
                                    }
                                }
                                cell.setCellValue(pairs.get("text"));
                            } else if (pairs.containsKey("value")) { // value
                                XSSFCell cell = row.createCell(idx);
                                // Every value cell gets its own style, even without a border or
                                // number format.
                                CellStyle cellStyle = workbook.createCellStyle();

                                if (idxToLineTypeMap.containsKey(i + 1)) { // check whether the next line is a line style row
                                    BorderStyle borderStyle = getBorderStyle(idxToLineTypeMap.get(i + 1));
                                    cellStyle.setBorderBottom(borderStyle);
                                }

                                // while setting the value, we have set the style that suits to the value only if it is an integer otherwise fix style is applied.
                                if (isInteger(pairs.get("value")) || isDouble(pairs.get("value"))) { // if it is a number
                                    // format prefix unit like $1,234₺
                                    XSSFDataFormat format = workbook.createDataFormat(); // Setting number like value
                                    // Prefix and unit are quoted so Excel shows them as literal
                                    // text. For example, prefix "$", value "3,500" and unit "SAR"
                                    // give the format "$" #,##0 "SAR".
                                    StringBuilder customFormat = new StringBuilder();
                                    if (pairs.containsKey("prefix") && StringUtils.hasLength(pairs.get("prefix")) && StringUtils.hasLength(pairs.get("prefix").strip())) {
                                        customFormat.append("\"").append(pairs.get("prefix").strip()).append("\"").append(" ");
                                    }
                                    if (isInteger(pairs.get("value"))) {
                                        customFormat.append("#,##0");
                                        // adding the value which is long type
                                        cell.setCellValue(Long.parseLong(pairs.get("value").replace(",", "")));
                                    }
                                    if (isDouble(pairs.get("value"))) {
                                        // With "###.00", 0.5 displays as ".50" and no thousands
                                        // separator is shown.
                                        customFormat.append("###.00");
                                        // adding the value which is double type
                                        cell.setCellValue(Double.parseDouble(pairs.get("value").replace(",", "")));
                                    }
                                    if (pairs.containsKey("unit") && StringUtils.hasLength(pairs.get("unit")) && StringUtils.hasLength(pairs.get("unit").strip()))
                                        customFormat.append(" ").append("\"").append(pairs.get("unit").strip()).append("\"");
                                    // getFormat registers the format string in the workbook and
                                    // returns its index for the style.
                                    cellStyle.setDataFormat(((DataFormat) format).getFormat(customFormat.toString()));
                                } else {
                                    // format prefix value unit like $ value SAR
                                    String prefix = pairs.containsKey("prefix") && StringUtils.hasLength(pairs.get("prefix")) && StringUtils.hasLength(pairs.get("prefix").strip()) ? pairs.get("prefix").strip() : "";
                                    String unit = pairs.containsKey("unit") && StringUtils.hasLength(pairs.get("unit")) && StringUtils.hasLength(pairs.get("unit").strip()) ? pairs.get("unit").strip() : "";
                                    // Non-numeric values are joined with single spaces even when
                                    // prefix or unit is blank. For example, value "N/A" alone
                                    // becomes " N/A ".
                                    cell.setCellValue(prefix
                                            .concat(" ")
                                            .concat(pairs.get("value"))
                                            .concat(" ")
                                            .concat(unit));
                                }
                                cell.setCellStyle(cellStyle);
                            }
                        } else if (o instanceof String) { // if it is of type string, then empty value needed to be set, like "null" is string
                            try {
                                // Numeric strings create no cell. Only "-2" in position 0 has an
                                // effect, and that is to flag the row as a sub-header.
                                int value = Integer.parseInt(o.toString());
                                if (idx == 0 && value == -2) {
                                    isSubHeader = true;
                                }
                            } catch (NumberFormatException err) { // if it is sub header, then apply style accordingly
                                if (isSubHeader) {
                                    // data => [..., -2, "Sub-Header",...]
                                    XSSFCell cell = row.createCell(idx - 1);
                                    CellStyle cellStyle = workbook.createCellStyle();
                                    cell.setCellValue((String) o);
                                    XSSFFont subHeaderFont = workbook.createFont();
                                    subHeaderFont.setBold(true);
                                    cellStyle.setFont(subHeaderFont);

                                    if (idxToLineTypeMap.containsKey(i + 1)) { // check whether the next line is a line style row
                                        BorderStyle borderStyle = getBorderStyle(idxToLineTypeMap.get(i + 1));
                                        cellStyle.setBorderBottom(borderStyle);
                                        cell.setCellStyle(cellStyle);
                                        // The cell at the sub-header's own position gets the same
                                        // bordered style, so the bottom border continues past the
                                        // first merged cell.
                                        cell = row.createCell(idx); // create border cell as well
                                        cell.setCellStyle(cellStyle);
                                    } else {
                                        cell.setCellStyle(cellStyle);
                                    }

                                    // merge the sub-header cells
                                    CellRangeAddress cellRangeAddress = new CellRangeAddress(i + 3, i + 3, idx - 1, columnCount - 1);
                                    // The merge spans from the marker column to the last column on
                                    // sheet row i + 3. POI rejects a single-cell region, so the
                                    // sub-header must not sit in the last column.
                                    sheet.addMergedRegion(cellRangeAddress);
                                    // The flag is cleared so later strings in the same row take
                                    // the plain branch.
                                    isSubHeader = false; // flag to be resetted again
                                } else {
                                    // data => [..., "null",...]
                                    XSSFCell cell = row.createCell(idx);
                                    CellStyle cellStyle = workbook.createCellStyle();
                                    if (idxToLineTypeMap.containsKey(i + 1)) { // check whether the next line is a line style row
                                        BorderStyle borderStyle = getBorderStyle(idxToLineTypeMap.get(i + 1));
                                        cellStyle.setBorderBottom(borderStyle);
                                        cell.setCellStyle(cellStyle);
                                    }
                                    cell.setCellValue((String) o);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Only JSONException is caught per row. Any other runtime exception ends the
                    // export.
                    e.printStackTrace();
                }
            }

            // style creation section
            // font and alignment definition
            XSSFFont font = workbook.createFont();
            font.setBold(true);
            XSSFCellStyle style = workbook.createCellStyle();
            style.setFont(font);
            style.setAlignment(HorizontalAlignment.RIGHT);

            // sheet title creation
            String sheetName = WorkbookUtil.createSafeSheetName(
                    replaceInvalidXmlChars(reportResponse.getReportTitle()), '_'
            );
            workbook.setSheetName(0, sheetName);

            // header creation section
            XSSFRow row = sheet.createRow(2);
            if (Objects.nonNull(reportResponse.getHeaders()) && !reportResponse.getHeaders().isEmpty()) {
                // The freeze keeps the title, description and header rows visible while scrolling.
                sheet.createFreezePane(0, 3);
                for (int i = 0; i < columnCount; i++) {
                    XSSFCell cell = row.createCell(i);
                    cell.setCellStyle(style);
                    // headers must hold at least columnCount entries, and each entry is cast to
                    // String.
                    cell.setCellValue(reportResponse.getHeaders().get(i));
                }
            }

            // autoSizeColumns
            autoSizeColumns(workbook, columnCount);

            // report title creation section
            // font and alignment definition
            XSSFFont fontForHeader = workbook.createFont();
            fontForHeader.setBold(true);
            fontForHeader.setFontHeight(13.0);
            XSSFCellStyle styleForHeader = workbook.createCellStyle();
            styleForHeader.setFont(fontForHeader);

            row = sheet.createRow(0);
            XSSFCell cell = row.createCell(0);
            cell.setCellStyle(styleForHeader);
            cell.setCellValue(replaceInvalidXmlChars(reportResponse.getReportTitle()));

            // report description creation section
            // styling
            XSSFCellStyle styleForDesc = workbook.createCellStyle();
            styleForDesc.setWrapText(true);
            // apply top alignment to cell content
            styleForDesc.setVerticalAlignment(VerticalAlignment.TOP);

            row = sheet.createRow(1);
            cell = row.createCell(0);
            if (Objects.nonNull(reportResponse.getDescription())) {
                cell.setCellStyle(styleForDesc);
                // Excel does not auto-fit the height of merged wrapped cells, so the height is
                // estimated here.
                XSSFRichTextString richText = buildRichTextFromHtml(reportResponse.getDescription(), workbook);
                cell.setCellValue(richText);
                // calculate and set fixed row height
                estimateAndSetRowHeight(row, richText, columnCount);
                // The merge is made only for two or more columns, since a single-cell merged
                // region is not allowed.
                if (columnCount > 1) {
                    // Merge the entire row (columns 0 -> columnCount - 1)
                    sheet.addMergedRegion(new CellRangeAddress(1, 1, 0, columnCount - 1));
                }
            }
        }

        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Closing a ByteArrayOutputStream has no effect, so writing after close still fills
            // the buffer.
            byteArrayOutputStream.close();
            workbook.write(byteArrayOutputStream);
            byteArrayOutputStream.close();
            return byteArrayOutputStream;
        } catch (IOException e) {
            e.printStackTrace();
            throw new GeneralServiceException(e.getMessage());
        }
    }

    /**
     * Maps a line-format code to a border: -1 is thick, -2 dashed, -3 double, and any other value
     * thin.
     */
    private BorderStyle getBorderStyle(Integer lineType) {
        return switch (lineType) {
            case -1 -> BorderStyle.THICK;
            case -2 -> BorderStyle.DASHED;
            case -3 -> BorderStyle.DOUBLE;
            default -> BorderStyle.THIN;
        };
    }
}
