/*
 * Turns a grid report response into an XLSX workbook held in a byte stream. export writes a title
 * row and a row of date ranges, then hands the one sheet to one of two writers. exportData writes
 * one row per report object, with values read by reflection, plus an optional grand-total row.
 * exportDataWithDetails expands each object into its detail rows and, unless percentages are
 * requested, calls getPivot, which reloads the written bytes and adds a pivot sheet. Both writers
 * put an optional description on row 2 and the header on row 3 or 4, then freeze and filter at the
 * header; getModifiedAttr gives the details sheet and the pivot the same column order.
 */
package com.evberex.communicationsuite.utilities.exporters.excel;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.exceptions.services.GeneralServiceException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.utilities.exporters.bases.ExcelExporter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataConsolidateFunction;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFPivotTable;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

/**
 * Holds no fields, so every export call builds its own workbook and its own style caches.
 */
public class GridResponseReportExcelExporter extends ExcelExporter<GridResponse<ReportModel>> {


    /**
     * Any exception, including a missing bundle key, is printed and rethrown as
     * GeneralServiceException carrying the same message.
     */
    @Override
    public ByteArrayOutputStream export(GridResponse<ReportModel> gridResponse, ResourceBundle bundle) {
        // Closing a ByteArrayOutputStream has no effect, so the stream returned from inside this
        // block still holds the written bytes.
        try (XSSFWorkbook workbook = new XSSFWorkbook();
             ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {

            boolean hasMeta = Objects.nonNull(gridResponse.getMeta());
            // The null check on meta comes first so getTotal is never called on null; a total of
            // zero or less counts as no total.
            boolean hasTotal = hasMeta && Objects.nonNull(gridResponse.getMeta().getTotal()) && gridResponse.getMeta().getTotal() > 0;
            boolean hasData = Objects.nonNull(gridResponse.getData()) && !gridResponse.getData().isEmpty();

            // A sheet is created only when all three conditions hold; otherwise the workbook is
            // written with no sheet at all.
            if (hasMeta && hasTotal && hasData) {
                Meta meta = gridResponse.getMeta();
                // The new sheet is at index 0, which both writers rename through setSheetName(0,
                // ...).
                XSSFSheet sheet = workbook.createSheet();

                // Common header style builder
                XSSFFont headerFont = workbook.createFont();
                headerFont.setBold(true);
                headerFont.setFontHeight(13d);
                XSSFCellStyle headerStyle = workbook.createCellStyle();
                headerStyle.setFont(headerFont);

                // Page title row A1
                XSSFRow titleRow = sheet.createRow(0);
                XSSFCell titleCell = titleRow.createCell(0);
                titleCell.setCellStyle(headerStyle);
                // With a null name the title cell stays empty but still carries the header style.
                if (Objects.nonNull(meta.getName())) {
                    titleCell.setCellValue(replaceInvalidXmlChars(meta.getName()));
                }

                // Date subtitle row A2
                XSSFFont dateHeaderFont = workbook.createFont();
                dateHeaderFont.setBold(true);
                dateHeaderFont.setFontHeight(11d);
                XSSFCellStyle dateHeaderStyle = workbook.createCellStyle();
                dateHeaderStyle.setFont(dateHeaderFont);

                XSSFRow dateRow = sheet.createRow(1);
                // cellNumber packs the present ranges into adjacent cells from A2 rightward, in
                // the order Date, range3, range1, range2; with only the first and last set, they
                // land in A2 and B2.
                int cellNumber  = 0;
                XSSFCell dateCell;
                if (Objects.nonNull(meta.getDateRange())) {
                    dateCell = dateRow.createCell(cellNumber++);
                    dateCell.setCellStyle(dateHeaderStyle);
                    dateCell.setCellValue(bundle.getString("Date") + ": " + meta.getDateRange());
                }
                if (Objects.nonNull(meta.getDateRange3())) {
                    dateCell = dateRow.createCell(cellNumber++);
                    dateCell.setCellStyle(dateHeaderStyle);
                    dateCell.setCellValue(bundle.getString("travel_start_date") + ": " + meta.getDateRange3());
                }
                if (Objects.nonNull(meta.getDateRange1())) {
                    dateCell = dateRow.createCell(cellNumber++);
                    dateCell.setCellStyle(dateHeaderStyle);
                    dateCell.setCellValue(bundle.getString("travel_end_date") + ": " + meta.getDateRange1());
                }
                if (Objects.nonNull(meta.getDateRange2())) {
                    // cellNumber is not advanced here because no cell follows this one.
                    dateCell = dateRow.createCell(cellNumber);
                    dateCell.setCellStyle(dateHeaderStyle);
                    dateCell.setCellValue(bundle.getString("travel_create_date") + ": " + meta.getDateRange2());
                }

                // The detail layout is used only when details exist and showHistory is null; that
                // writer writes and returns its own stream, which may come from a second workbook
                // holding a pivot, so the write below is skipped.
                if (CollectionUtils.isEmpty(gridResponse.getDetails()) || Objects.nonNull(gridResponse.getShowHistory())) {
                    exportData(gridResponse, bundle, workbook, sheet);
                } else {
                    return exportDataWithDetails(gridResponse, bundle, workbook, sheet, byteArrayOutputStream);
                }
            }

            workbook.write(byteArrayOutputStream);
            return byteArrayOutputStream;

        } catch (Exception e) {
            e.printStackTrace();
            throw new GeneralServiceException(e.getMessage());
        }
    }

    /**
     * Writes one row per report object; each visible attribute's value is read by reflection from
     * the object field with the same name.
     */
    private void exportData(GridResponse<ReportModel> reportGridResponse, ResourceBundle bundle, XSSFWorkbook workbook,
                            XSSFSheet sheet) throws IllegalAccessException, ParseException {

        // styleMap is filled by mapCellStyle during the header loop and read for every data and
        // total cell; the three ByAttr maps are passed to the style helpers keyed by attribute.
        Map<String, CellStyle> styleMap = new HashMap<>();
        Map<String, CellStyle> headerStyleByAttr = new HashMap<>();
        Map<String, CellStyle> dataStyleByAttr = new HashMap<>();
        Map<String, CellStyle> totalStyleByAttr = new HashMap<>();

        Meta meta = reportGridResponse.getMeta();
        int cellCount = 0, currRow;
        XSSFCell cell;
        XSSFRow row;

        // WorkbookUtil replaces characters that sheet names cannot hold with '_' and shortens the
        // name to the sheet-name limit; a null or empty report name becomes "Report".
        String sheetName = WorkbookUtil.createSafeSheetName(
                StringUtils.hasLength(meta.getName()) ? meta.getName() : "Report", '_');

        long count = reportGridResponse.getData().size();
        // grandTotals is indexed by position in the full attribute list, hidden attributes
        // included, as the total loop below shows.
        List grandTotals = reportGridResponse.getGrandTotals();
        // An attribute is visible when its visible value is 1 or 2, or 4 with an
        // exclude-visibility value set; the same rule is repeated for totals, details and the
        // pivot.
        List<Attribute> attributes = meta.getReportMetaDataEntity().getAttributes()
                .stream()
                .filter(attribute -> attribute.getVisible() == 1 || attribute.getVisible() == 2 || (attribute.getVisible() == 4 && Objects.nonNull(attribute.getExcludeVisibility())))
                .toList();
        Class responseDataType = meta.getType();

        workbook.setSheetName(0, sheetName);

        // Widths follow the filtered order, so column i is sized for attributes.get(i).
        for (int i = 0; i < attributes.size(); i++) {
            sheet.setColumnWidth(i, columnWidthFor(attributes.get(i)));
        }

        // The header goes on row index 3 without a description and 4 with one; rows 0 and 1 hold
        // the title and dates, and row 2 holds the description or stays blank.
        int headerIndex;
        if (Objects.nonNull(meta.getFDescription())) {
            XSSFCellStyle descStyle = workbook.createCellStyle();
            descStyle.setWrapText(true);
            descStyle.setVerticalAlignment(VerticalAlignment.TOP);

            row = sheet.createRow(2);
            cell = row.createCell(0);
            cell.setCellStyle(descStyle);

            XSSFRichTextString rich = buildRichTextFromHtml(meta.getFDescription(), workbook);
            cell.setCellValue(rich);
            estimateAndSetRowHeight(row, rich, attributes.size());

            // The description is merged across all visible columns so it wraps over the full table
            // width; a merged region must cover at least two cells, so one column gets no merge.
            if (attributes.size() > 1) {
                sheet.addMergedRegion(new CellRangeAddress(2, 2, 0, attributes.size() - 1));
            }
            headerIndex = 4;
        } else {
            headerIndex = 3;
        }

        // generate header with styles
        row = sheet.createRow(headerIndex);
        for (Attribute attribute : attributes) {
            cell = row.createCell(cellCount);
            cell.setCellValue(attribute.getText());
            cell.setCellStyle(headerStyle(workbook, attribute, headerStyleByAttr));
            // mapCellStyle runs here, before any data row, so styleMap already holds each
            // attribute's style when data and total cells look it up.
            mapCellStyle(reportGridResponse, bundle, workbook, styleMap, attribute.getValue());
            cellCount++;
        }
        estimateAndSetHeaderRowHeight(sheet, row, attributes);

        // This justified style is applied only to notes cells.
        CellStyle style = workbook.createCellStyle();
        style.setAlignment(HorizontalAlignment.JUSTIFY);

        // create report data rows with value/format + data styles
        currRow = 0;
        // rowOffset is headerIndex + 1, so data starts right under the header: a header on row
        // index 3 puts the first object on row index 4.
        int rowOffset = Objects.isNull(meta.getFDescription()) ? 4 : 5;
        for (ReportModel reportModel : reportGridResponse.getData()) {
            cellCount = 0;
            row = sheet.createRow(currRow + rowOffset);
            for (Attribute attribute : attributes) {
                Object cellValue = "";
                // For a pivot attribute, the field named by valueWrapper holds a map; only the
                // entry whose key equals the attribute value becomes a cell, and cellCount
                // advances once per matching entry.
                if (attribute.isPivot()) {
                    Field fieldPivot = ReflectionUtils.findField(responseDataType.cast(reportModel).getClass(), attribute.getValueWrapper());
                    if (Objects.nonNull(fieldPivot)) {
                        fieldPivot.setAccessible(true);
                        cellValue = fieldPivot.get(reportModel);
                    }
                    for (Map.Entry<String, Object> entity : (Set<Map.Entry<String, Object>>) ((Map) cellValue).entrySet()) {
                        if (entity.getKey().equals(attribute.getValue())) {
                            cell = row.createCell(cellCount);
                            setCellValueAndStyle(reportGridResponse, cell, styleMap, attribute, entity.getValue());
                            cell.setCellStyle(dataStyle(workbook, attribute, styleMap.getOrDefault(attribute.getValue(), cell.getCellStyle()), dataStyleByAttr));
                            cellCount++;
                        }
                    }
                    // Skips the single-field path below so that this attribute does not get a
                    // second cell.
                    continue;
                }
                cell = row.createCell(cellCount);
                // Spring's findField also searches superclasses; when no field matches, the cell
                // receives the empty-string default.
                Field field = ReflectionUtils.findField(responseDataType.cast(reportModel).getClass(), attribute.getValue());
                if (Objects.nonNull(field)) {
                    field.setAccessible(true);
                    cellValue = field.get(reportModel);
                }
                // Actionable values are reduced to their display text.
                if (cellValue instanceof ActionableData ad) {
                    cellValue = ad.getText();
                }
                if (attribute.getValue().equals("notes")) {
                    // as there is white space in notes column in excel.
                    if (sheet.getColumnWidth(cellCount) > 0) {
                        String jsonNotes = null;
                        try {
                            // Tags are stripped before the notes JSON array is flattened; a null
                            // value yields an empty string, and text that is not a JSON array, or
                            // an entry with date and userName but no note, falls back to the raw
                            // value with tags intact.
                            jsonNotes = formatJSON((String) removeHtmlTags(cellValue));
                            cell.setCellValue(jsonNotes);
                        } catch (JSONException exception) {
                            cell.setCellValue(cellValue.toString());
                        }
                        cell.setCellStyle(style);
                    }
                } else {
                    setCellValueAndStyle(reportGridResponse, cell, styleMap, attribute, cellValue);
                    // The attribute's mapped style is preferred; the style left on the cell by
                    // setCellValueAndStyle is the fallback handed to dataStyle.
                    cell.setCellStyle(dataStyle(workbook, attribute, styleMap.getOrDefault(attribute.getValue(), cell.getCellStyle()), dataStyleByAttr));
                }
                cellCount++;
            }
            currRow++;
        }

        // total row with total styles
        int totalRowOffset = Objects.isNull(meta.getFDescription()) ? 5 : 6;
        if (!CollectionUtils.isEmpty(grandTotals)) {
            cellCount = 0;
            row = sheet.createRow(((int) count) + totalRowOffset);
            // Loops over the full attribute list so i matches the grandTotals position, while the
            // same visibility rule keeps total cells aligned with the header columns.
            for (int i = 0; i < meta.getReportMetaDataEntity().getAttributes().size(); i++) {
                Attribute attr = meta.getReportMetaDataEntity().getAttributes().get(i);
                Integer visible = attr.getVisible();
                if (visible == 1 || visible == 2 || (visible == 4 && Objects.nonNull(attr.getExcludeVisibility()))) {
                    cell = row.createCell(cellCount);
                    setCellValueAndStyle(reportGridResponse, cell, styleMap, attr, grandTotals.get(i));
                    cell.setCellStyle(totalStyle(workbook, attr, styleMap.getOrDefault(attr.getValue(), cell.getCellStyle()), totalStyleByAttr));
                    cellCount++;
                }
            }
        }

        // Freeze the first 'fixLeft' columns and the top header rows so leftmost columns stay visible on horizontal scroll
        sheet.createFreezePane(freezeColumnCount(meta.getFixLeft(), attributes.size()), rowOffset);
        // auto filter
        sheet.setAutoFilter(CellRangeAddress.valueOf("A" + rowOffset + ":" + CellReference.convertNumToColString(attributes.size() - 1) + rowOffset));
    }

    /**
     * Writes one row per detail line of each object; the first cell repeats the object's first
     * attribute value and the other cells come from that object's lists of detail strings.
     */
    private ByteArrayOutputStream exportDataWithDetails(GridResponse<ReportModel> reportResponse, ResourceBundle bundle,
                                                        XSSFWorkbook workbook, XSSFSheet sheet, ByteArrayOutputStream byteArrayOutputStream) throws NoSuchFieldException, IllegalAccessException, ParseException, IOException {

        // The data sheet takes the localized "Data" label, because getPivot uses the report name
        // for the pivot sheet.
        String sheetName = WorkbookUtil.createSafeSheetName(bundle.getString("Data"), '_');
        Map<String, CellStyle> styleMap = new HashMap<>();
        Map<String, CellStyle> headerStyleByAttr = new HashMap<>();
        Map<String, CellStyle> dataStyleByAttr = new HashMap<>();

        XSSFCell cell;
        XSSFRow row;
        int cellCount = 0;
        Meta meta = reportResponse.getMeta();
        long count = reportResponse.getData().size();
        Class responseDataType = meta.getType();

        workbook.setSheetName(0, sheetName);
        // The modified list sets the header order, including the inserted row-detail column at
        // position 1.
        List<Attribute> modifiedAttributes = getModifiedAttr(meta);

        int rowHeader;
        if (Objects.nonNull(meta.getFDescription())) {
            XSSFCellStyle descStyle = workbook.createCellStyle();
            descStyle.setWrapText(true);
            descStyle.setVerticalAlignment(VerticalAlignment.TOP);

            row = sheet.createRow(2);
            cell = row.createCell(0);
            cell.setCellStyle(descStyle);

            XSSFRichTextString rich = buildRichTextFromHtml(meta.getFDescription(), workbook);
            cell.setCellValue(rich);
            // Counted over the modified list, which includes the inserted row-detail column with
            // visible 1, so the merge spans the same columns as the header row.
            int visibleCount = (int) modifiedAttributes.stream()
                    .filter(a -> a.getVisible() == 1 || a.getVisible() == 2 || (a.getVisible() == 4 && Objects.nonNull(a.getExcludeVisibility())))
                    .count();
            estimateAndSetRowHeight(row, rich, visibleCount);
            if (visibleCount > 1) {
                sheet.addMergedRegion(new CellRangeAddress(2, 2, 0, visibleCount - 1));
            }

            rowHeader = 4;
        } else rowHeader = 3;

        row = sheet.createRow(rowHeader);
        cellCount = 0;
        List<Attribute> visibleHeaders = new ArrayList<>();
        // Only visible attributes get a header cell, and each gets a width; visibleHeaders
        // collects them for the row-height estimate.
        for (Attribute attribute : modifiedAttributes) {
            int vis = attribute.getVisible();
            if (vis == 1 || vis == 2 || (vis == 4 && Objects.nonNull(attribute.getExcludeVisibility()))) {
                cell = row.createCell(cellCount);
                cell.setCellValue(attribute.getText());
                cell.setCellStyle(headerStyle(workbook, attribute, headerStyleByAttr));
                mapCellStyle(reportResponse, bundle, workbook, styleMap, attribute.getValue());
                sheet.setColumnWidth(cellCount, columnWidthFor(attribute));
                visibleHeaders.add(attribute);
                cellCount++;
            }
        }
        // columnCount is the number of header cells, reused to size the freeze pane and the filter
        // range.
        int columnCount = cellCount;
        estimateAndSetHeaderRowHeight(sheet, row, visibleHeaders);

        // Maps each visible original attribute to its index in a detail list; index 0 is keyed by
        // the row-detail value, so the first detail value lands under the row-detail header. A
        // repeated key keeps its first position in this LinkedHashMap but takes the later index.
        Map<String, Integer> visibleColumnForDetails = new LinkedHashMap<>();
        for (int i = 0; i < meta.getReportMetaDataEntity().getAttributes().size(); i++) {
            int visible = meta.getReportMetaDataEntity().getAttributes().get(i).getVisible();
            if (visible == 1 || visible == 2 || (visible == 4 && Objects.nonNull(meta.getReportMetaDataEntity().getAttributes().get(i).getExcludeVisibility())))
                visibleColumnForDetails.put(i == 0 ? meta.getRowDetail().getValue() : meta.getReportMetaDataEntity().getAttributes().get(i).getValue(), i);
        }

        // iterationSum counts the extra rows taken by earlier objects beyond one row each.
        int iterationSum = 0;
        int detailOffset = Objects.isNull(meta.getFDescription()) ? 4 : 5;

        for (int i = 0; i < count; i++) {
            ArrayList<ArrayList<String>> details = reportResponse.getDetails().get(i);
            for (int x = 0; x < details.size(); x++) {
                cellCount = 0;
                // For example, with detailOffset 4 and a first object with three details, its rows
                // are 4, 5 and 6; iterationSum becomes 2, so the next object's first row is 1 + 0
                // + 2 + 4 = 7.
                row = sheet.createRow(i + x + iterationSum + detailOffset);

                cell = row.createCell(cellCount);
                // The field is looked up on the class of the first object, using only that class's
                // own declared fields, and read from object i.
                Field field = responseDataType.cast(reportResponse.getData().get(0)).getClass().getDeclaredField(modifiedAttributes.get(0).getValue());
                field.setAccessible(true);
                Object value = field.get(reportResponse.getData().get(i));
                if (value instanceof ActionableData ad) {
                    value = ad.getText();
                }
                // Find associated attribute for styling from modified list
                String fieldName = field.getName();
                // Styling follows the modified attribute whose value equals the field name; an
                // empty Attribute is used when none matches.
                Attribute currentAttribute = modifiedAttributes.stream().filter(attr -> fieldName.equals(attr.getValue())).findFirst().orElse(new Attribute());
                setCellValueAndStyle(reportResponse, cell, styleMap, currentAttribute, value);
                cell.setCellStyle(dataStyle(workbook, currentAttribute, styleMap.getOrDefault(currentAttribute.getValue(), cell.getCellStyle()), dataStyleByAttr));
                cellCount++;

                for (Map.Entry<String, Integer> entry : visibleColumnForDetails.entrySet()) {
                    int index = entry.getValue();
                    cell = row.createCell(cellCount);

                    // The attribute whose value equals the key supplies the style and the inherit
                    // flag; for the index-0 key this is the inserted row-detail attribute.
                    Attribute attribute = modifiedAttributes.stream().filter(attr -> attr.getValue().equals(entry.getKey())).findFirst().orElse(new Attribute());
                    String val = null;
                    // inherited columns take their value from the parent row object, searching its class hierarchy
                    if (Objects.nonNull(attribute.getInheritParentForExport()) && Boolean.TRUE.equals(attribute.getInheritParentForExport())) {
                        Object rowObj = reportResponse.getData().get(i);
                        // An absent field throws NoSuchFieldException and fails the export; a null
                        // parent value becomes a null cell value.
                        Field parentField = getFieldIncludingSuper(rowObj.getClass(), attribute.getValue());
                        Object parentValue = parentField.get(rowObj);
                        val = parentValue != null ? parentValue.toString() : null;
                    } else {
                        // value of child or current row will be saved in that case
                        val = details.get(x).get(index);
                    }
                    setCellValueAndStyle(reportResponse, cell, styleMap, attribute, val);
                    cell.setCellStyle(dataStyle(workbook, attribute, styleMap.getOrDefault(attribute.getValue(), cell.getCellStyle()), dataStyleByAttr));
                    cellCount++;
                }
            }
            // Each object takes details.size() rows, so later objects shift by size - 1; an object
            // with an empty detail list takes no rows, because the sum drops by one.
            iterationSum += details.size() - 1;
        }
        // freeze header and top rows for easier navigation
        sheet.createFreezePane(freezeColumnCount(meta.getFixLeft(), columnCount), detailOffset);
        // detailOffset is the 1-based header row, so the filter covers the header cells from A to
        // the last column.
        sheet.setAutoFilter(CellRangeAddress.valueOf("A" + detailOffset + ":" + CellReference.convertNumToColString(columnCount - 1) + detailOffset));

        // The sheet is written now so that getPivot can reload it from these bytes as its source.
        workbook.write(byteArrayOutputStream);
        // A pivot is built only when showPercentages is null; otherwise the plain data workbook is
        // returned.
        if (Objects.isNull(reportResponse.getShowPercentages())) {
            return getPivot(reportResponse, byteArrayOutputStream, bundle);
        }
        return byteArrayOutputStream;
    }

    // Builds a pivot sheet on top of the exported data sheet
    private ByteArrayOutputStream getPivot(GridResponse<ReportModel> reportResponse, ByteArrayOutputStream byteArrayOutputStream,
                                           ResourceBundle bundle) throws IOException {

        // The bytes are parsed into a second workbook, so the pivot refers to the finished data
        // sheet at index 0; the stream returned comes from this second workbook.
        ByteArrayInputStream inputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
        XSSFWorkbook pivotWorkBook = new XSSFWorkbook(inputStream);
        XSSFSheet exportWorkSheet = pivotWorkBook.getSheetAt(0);
        XSSFSheet pivotSheet = pivotWorkBook.createSheet(WorkbookUtil.createSafeSheetName(replaceInvalidXmlChars(reportResponse.getMeta().getName()), '_'));

        // A header whose text contains any of these localized labels never becomes a pivot data
        // field; the match is by substring, so longer headers that contain one of them are also
        // excluded. Each key must exist in the bundle or getString throws.
        List<String> excludePivotFieldsList = new ArrayList<>(Arrays.asList(bundle.getString("Avg_duration"),
                bundle.getString("Avg_cost"), bundle.getString("Employee_record_no"),
                bundle.getString("bill_detail_all_header_name"), bundle.getString("Firstname_Lastname"),
                bundle.getString("Title"), bundle.getString("Site"), bundle.getString("Department"),
                bundle.getString("Missed_call_ratio"), bundle.getString("Avg_response_time"),
                bundle.getString("Avg_unanswered_time"), bundle.getString("Answered_call_ratio"),
                bundle.getString("User_unanswered_call_ratio"), bundle.getString("meeting_page_organization"),
                bundle.getString("Unanswered_call_ratio"), bundle.getString("Short_duration_ratio"),
                bundle.getString("Fault_ratio"), bundle.getString("Busy_ratio"), bundle.getString("Answered_ratio"),
                bundle.getString("Unanswered_ratio"), bundle.getString("bill_detail_company_header_lineCount"),
                bundle.getString("Bill_Date"), bundle.getString("bill_detail_company_header_bill_date"),
                bundle.getString("Min_duration"), bundle.getString("Max_duration"),
                bundle.getString("Unique_personnel_count"), bundle.getString("Avg_duration_personnel"),
                bundle.getString("trunk_gateway_report_header_location"),
                bundle.getString("trunk_gateway_report_header_areaCode"),
                bundle.getString("trunk_gateway_report_header_tariffGroup"),
                bundle.getString("trunk_gateway_report_header_pbx"),
                bundle.getString("bill_detail_all_header_line_type"),
                bundle.getString("bill_detail_person_header_tariff_names"), bundle.getString("Extension")));

        Meta meta = reportResponse.getMeta();
        // The header row index is 3 or 4, as in the writer; dataRowIndexInExport is the 1-based
        // number of that same header row, for use in an A1-style reference.
        int headerRowIndexInExport = (Objects.isNull(meta.getFDescription()) ? 3 : 4);
        int dataRowIndexInExport = Objects.isNull(meta.getFDescription()) ? 4 : 5;

        List<Attribute> modifiedAttributes = getModifiedAttr(meta);

        Map<String, Integer> visibleColumnForDetails = new LinkedHashMap<>();

        // Keys are attribute values, in modified-list order, and are used below to pick data
        // fields by position.
        for (int i = 0; i < modifiedAttributes.size(); i++) {
            int vis = modifiedAttributes.get(i).getVisible();
            if (vis == 1 || vis == 2 || (vis == 4 && Objects.nonNull(modifiedAttributes.get(i).getExcludeVisibility()))) {
                visibleColumnForDetails.put(modifiedAttributes.get(i).getValue(), i);
            }
        }

        // source area spans the header row through the last data row over all visible columns
        String lastColumn = CellReference.convertNumToColString(visibleColumnForDetails.keySet().size() - 1);
        // getLastRowNum is 0-based, so adding one gives the 1-based last row: a header on index 3
        // and data up to index 10 give the source A4:F11.
        int lastRow = exportWorkSheet.getLastRowNum() + 1;
        AreaReference source = new AreaReference("A" + dataRowIndexInExport + ":" + lastColumn + lastRow, SpreadsheetVersion.EXCEL2007);
        // The pivot is placed at A3 of the new sheet and reads its source from the data sheet.
        XSSFPivotTable pivotTable = pivotSheet.createPivotTable(source, new CellReference("A3"), exportWorkSheet);

        // Row labels nest in this order: column 0, then any bill-date columns, then column 1, the
        // inserted row-detail column.
        pivotTable.addRowLabel(0);

        Iterator<Cell> iteratorForRowDetail = exportWorkSheet.getRow(headerRowIndexInExport).cellIterator();

        while (iteratorForRowDetail.hasNext()) {
            Cell initial = iteratorForRowDetail.next();
            // A header counts as a bill-date column when its text contains the localized bill-date
            // label.
            if (initial.getRichStringCellValue().toString().contains(bundle.getString("bill_detail_company_header_bill_date")))
                pivotTable.addRowLabel(initial.getColumnIndex());
        }

        pivotTable.addRowLabel(1);

        // add data fields
        int j = 2;
        for (Map.Entry<String, Integer> entry : visibleColumnForDetails.entrySet()) {
            int finalJ = j;
            // The first two keys by position are skipped, since they match the row-label columns.
            if (visibleColumnForDetails.keySet().stream().toList().indexOf(entry.getKey()) != 0 && visibleColumnForDetails.keySet().stream().toList().indexOf(entry.getKey()) != 1) {
                // A field is added only when the header cell at j exists and its text contains
                // none of the excluded labels.
                if (exportWorkSheet.getRow(headerRowIndexInExport).getCell(j) != null && !excludePivotFieldsList.stream().map(e -> exportWorkSheet.getRow(headerRowIndexInExport).getCell(finalJ).getRichStringCellValue().toString().contains(e)).anyMatch(e -> e.equals(true)))
                {
                    Attribute pivotAttribute = modifiedAttributes.stream()
                            .filter(a -> a.getValue().equals(entry.getKey()))
                            .findFirst()
                            .orElse(Attribute.builder().value(entry.getKey()).text("unknown").build());

                    DataConsolidateFunction fnc = resolveConsolidateFunction(pivotAttribute);
                    pivotTable.addColumnLabel(fnc, j, pivotAttribute.getText());
                    // A number format is applied only when the report's style map has an entry for
                    // this attribute value; the format id is resolved in the pivot workbook for
                    // the bundle's locale.
                    if (reportResponse.getMeta().getStyleMap().containsKey(entry.getKey())) {
                        setFormatDataField(pivotTable, j, getFormatId(reportResponse, reportResponse.getMeta().getStyleMap().get(entry.getKey()), pivotWorkBook, bundle.getLocale()));
                    }
                    j++;
                }
                else j++;
            }
        }

        // Freezes the top three rows, down to and including A3 where the pivot starts.
        pivotSheet.createFreezePane(0, 3);

        // The data sheet is deselected and the pivot sheet made active, so the file opens on the
        // pivot and the two sheets are not selected as a group.
        pivotWorkBook.getSheetAt(0).setSelected(false);
        pivotWorkBook.setActiveSheet(1);

        try {
            ByteArrayOutputStream byteArrayOutputStream2 = new ByteArrayOutputStream();
            byteArrayOutputStream2.close();
            pivotWorkBook.write(byteArrayOutputStream2);
            byteArrayOutputStream2.close();
            return byteArrayOutputStream2;

        } catch(IOException e) {
            e.printStackTrace();
            throw new GeneralServiceException(e.getMessage());
        }
    }

    // Helper to get field including superclasses
    private Field getFieldIncludingSuper(Class<?> cls, String fieldName) throws NoSuchFieldException {
        // The walk goes up through superclasses while they remain ReportModel types and are not
        // Object; the first declaration found is made accessible and returned.
        Class<?> current = cls;
        while (current != null && ReportModel.class.isAssignableFrom(current) && current != Object.class) {
            try {
                Field f = current.getDeclaredField(fieldName);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        // Reached when no class in that range declares the field.
        throw new NoSuchFieldException("Field '" + fieldName + "' not found in class hierarchy");
    }

    /**
     * Returns SUM unless the attribute inherits its parent's value for export and names its own
     * consolidate function.
     */
    private DataConsolidateFunction resolveConsolidateFunction(Attribute attr) {
        DataConsolidateFunction function = DataConsolidateFunction.SUM;
        if(Objects.nonNull(attr.getInheritParentForExport()) && Boolean.TRUE.equals(attr.getInheritParentForExport()) && Objects.nonNull(attr.getDataConsolidateFunction())) {
         function = attr.getDataConsolidateFunction();
        }
        return function;
    }

    /**
     * Inserts a row-detail attribute at position 1 with visible 1 and the first column's width;
     * [A, B, C] becomes [A, RowDetail, B, C], while lists of zero or one attribute come back
     * unchanged, with no row detail. An empty row-detail value becomes "".
     */
    private List<Attribute> getModifiedAttr(Meta meta) {
        List<Attribute> modifiedAttributes = new ArrayList<>();
        List<Attribute>  originalAttr = meta.getReportMetaDataEntity().getAttributes();
        Integer firstColumnWidth = !originalAttr.isEmpty() ? originalAttr.get(0).getWidth() : null;
        int index = 0;
        for (Attribute attr : originalAttr) {
            if (index == 1) {
                modifiedAttributes.add(Attribute.builder().text(meta.getRowDetail().getText()).value((StringUtils.hasLength(meta.getRowDetail().getValue()) ? meta.getRowDetail().getValue() : "")).visible(1).width(firstColumnWidth).build());
            }
            modifiedAttributes.add(attr);
            index++;
        }
        return modifiedAttributes;
    }

    /**
     * Flattens a JSON array of note objects into one line per note; for example
     * [{"date":"d","userName":"u","note":"n"},{"note":"m"}] gives "d u: n" and "m" on separate
     * lines.
     */
    private String formatJSON(String json) {
        if (json == null) {
            return "";
        }
        JSONArray jsonArray = new JSONArray(json);
        StringBuilder formattedString = new StringBuilder();

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);

            // Entries with date and userName must also have a note, or getString throws
            // JSONException; entries with neither a note nor both keys are skipped.
            if (jsonObject.has("date") && jsonObject.has("userName")) {
                String date = jsonObject.getString("date");
                String userName = jsonObject.getString("userName");
                String note = jsonObject.getString("note");
                formattedString.append(date).append(" ").append(userName).append(": ").append(note).append("\n");
            } else if (jsonObject.has("note")) {
                String note = jsonObject.getString("note");
                formattedString.append(note).append("\n");
            }
        }

        // trim drops the newline after the last note.
        return formattedString.toString().trim();
    }

    /**
     * Strips anything between angle brackets, lazily, so "<b>Hi</b> there" becomes "Hi there";
     * null passes through as null.
     */
    private static Object removeHtmlTags(Object htmlString) {
        if (htmlString == null) {
            return null;
        }
       // The "\\n" literal is a backslash followed by n, so escaped newline text is replaced with
       // a space, not real line breaks.
       return htmlString.toString().replaceAll("\\<.*?\\>", "").replace("\\n", " ");
    }
}
