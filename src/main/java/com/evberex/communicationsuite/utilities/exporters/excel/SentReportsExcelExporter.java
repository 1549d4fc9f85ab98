/*
 * Turns a sent-reports response into an xlsx file: all columns are written to a data sheet with
 * headers on row 0 and one row per record, and the serialized bytes are reopened by getPivot,
 * which adds a sheet with a title, a date line and a counting pivot table. getRowLabel,
 * getRowDetailLabel and getColumnLabel choose the pivot's source columns from the last two
 * hyphen-separated parts of the report id. The response itself is not modified.
 */
package com.evberex.communicationsuite.utilities.exporters.excel;

import com.evberex.communicationsuite.exceptions.services.GeneralServiceException;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.utilities.exporters.bases.ExcelExporter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataConsolidateFunction;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFPivotTable;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONException;

public class SentReportsExcelExporter extends ExcelExporter<ReportResponse> {

    @Override
    public ByteArrayOutputStream export(ReportResponse reportResponse, ResourceBundle resourceBundle) {
        List<String> headers;
        List<ArrayList<String>> list;
        List<String> visibleColumnPosition;

        XSSFWorkbook workbook = new XSSFWorkbook();

        // With no data the workbook stays without sheets and its bytes are returned with no pivot
        // step.
        if (reportResponse.getData() != null && !reportResponse.getData().isEmpty()) {
            headers = reportResponse.getHeaders();
            list = reportResponse.getData();
            visibleColumnPosition = new ArrayList<>();
            int listCount = list.size();
            XSSFSheet sheet = workbook.createSheet();
            // Fixed widths in 1/256 of a character: 5130 is about twenty characters.
            for (int i = 0; i < headers.size(); i++)
                sheet.setColumnWidth(i, 5130);
            //Create font for headers
            XSSFFont font = workbook.createFont();
            font.setBold(true);
            XSSFCellStyle style = workbook.createCellStyle(); //Create style
            style.setFont(font); //set it to bold
            // A name rejected by setSheetName falls back to a fixed one instead of failing the
            // export.
            try {
                workbook.setSheetName(0, resourceBundle.getString("Data"));
            } catch (IllegalArgumentException e) {
                workbook.setSheetName(0, "Sheet 1");
                e.printStackTrace();
            }
            XSSFRow row = sheet.createRow(0);
            //all columns are visible
            for (int i = 0; i < headers.size(); i++)
                visibleColumnPosition.add(Integer.valueOf(i).toString());
            // Positions equal their indices here, so header y goes to column y.
            for (int y = 0; y < visibleColumnPosition.size(); y++) {//write headers
                int position = Integer.parseInt(visibleColumnPosition.get(y));
                XSSFCell cell = row.createCell(y);
                cell.setCellStyle(style);
                try {
                    cell.setCellValue(headers.get(position));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Styles are prepared once per column and reused by setCellValueAndStyle for every
            // row.
            Map<Integer, CellStyle> styleMap = new HashMap<>();
            for (String aVisibleColumnPosition : visibleColumnPosition) {
                int position = Integer.parseInt(aVisibleColumnPosition);
                mapCellStyle(reportResponse, resourceBundle, workbook, styleMap, position);
            }
            for (int i = 1; i <= listCount; i++) {//fill the sheet
                // Record i - 1 goes to sheet row i, directly under the header row.
                row = sheet.createRow(i);
                try {
                    for (int t = 0; t < visibleColumnPosition.size(); t++) {
                        int position = Integer.parseInt(visibleColumnPosition.get(t));
                        XSSFCell cell = row.createCell(t);
                        setCellValueAndStyle(reportResponse, styleMap, cell, list, i - 1, position);
                    }
                } catch (JSONException | ParseException e) {
                    e.printStackTrace();
                }
            }
            sheet.createFreezePane(0, 1);
            // row is the last data row; getLastCellNum is one past its last cell index, so six
            // cells give 6 - 2 = 4, column E, and the filter A1:E1.
            sheet.setAutoFilter(CellRangeAddress.valueOf("A1:" + CellReference.convertNumToColString(row.getLastCellNum() - 2) + "1"));
        }

        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byteArrayOutputStream.close();
            workbook.write(byteArrayOutputStream);
            byteArrayOutputStream.close();
            // getPivot is only reached when a data sheet exists, which is why it reads sheet 0
            // without checking.
            return workbook.getNumberOfSheets() > 0 ? getPivot(reportResponse, byteArrayOutputStream, resourceBundle) : byteArrayOutputStream;
        } catch (IOException e) {
            e.printStackTrace();
            throw new GeneralServiceException(e.getMessage());
        }
    }

    /**
     * Reopens the serialized data workbook, adds a pivot sheet with title and date rows and
     * returns a new serialization.
     */
    private ByteArrayOutputStream getPivot(ReportResponse reportResponse, ByteArrayOutputStream byteArrayOutputStream, ResourceBundle bundle) throws IOException {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
        XSSFWorkbook inputWorkbook = new XSSFWorkbook(byteArrayInputStream);

        XSSFSheet sheet = inputWorkbook.getSheetAt(0);
        XSSFSheet pivotSheet = inputWorkbook.createSheet(WorkbookUtil.createSafeSheetName(replaceInvalidXmlChars(reportResponse.getReportTitle()), '_'));
        List<String> headers = reportResponse.getHeaders();

        //Add title and report date
        XSSFFont fontForHeader = inputWorkbook.createFont();
        fontForHeader.setBold(true);
        fontForHeader.setFontHeight(13.0);
        XSSFCellStyle styleForHeader = inputWorkbook.createCellStyle();
        styleForHeader.setFont(fontForHeader);

        // Title and date take rows 0 and 1, above the pivot anchored at A3.
        XSSFRow row = pivotSheet.createRow(0);

        XSSFCell cell = row.createCell(0);
        cell.setCellStyle(styleForHeader);
        cell.setCellValue(replaceInvalidXmlChars(reportResponse.getReportTitle()));

        XSSFFont fontForDate = inputWorkbook.createFont();
        fontForDate.setBold(true);
        fontForDate.setFontHeight(11.0);
        XSSFCellStyle styleForDate = inputWorkbook.createCellStyle();
        styleForDate.setFont(fontForDate);

        row = pivotSheet.createRow(1);

        cell = row.createCell(0);
        cell.setCellStyle(styleForDate);
        // The date line is left empty when the report has no start date.
        if (reportResponse.getStartDate() != null)
            cell.setCellValue(bundle.getString("Date") + ": " + reportResponse.getStartDate() + reportResponse.getEndDate());

        char start = 'A';
        // Character arithmetic: ten headers give 'A' + 9 = 'J'; getLastRowNum is zero-based, so
        // fifty records end at index 50 and the area is A1:J51, header row included.
        char lastChar = (char) (start + headers.size() - 1);
        int rowCount = sheet.getLastRowNum() + 1;

        AreaReference areaReference = new AreaReference("A1:" + lastChar + rowCount, SpreadsheetVersion.EXCEL2007);
        XSSFPivotTable pivotTable = pivotSheet.createPivotTable(areaReference, new CellReference("A3"), sheet);

        pivotTable.getCTPivotTableDefinition().setColGrandTotals(true);
        pivotTable.getCTPivotTableDefinition().setRowGrandTotals(true);


        // The row label and the detail row label are added in this order, both chosen from the
        // report id, e.g. "x-status-department" gives columns 5 and 1.
        pivotTable.addRowLabel(getRowLabel(reportResponse.getReportId()));
        pivotTable.addRowLabel(getRowDetailLabel(reportResponse.getReportId()));
        // Only a detail label on column 2, which getRowDetailLabel returns for a queue id whose
        // facet is not status, list or type, gets a number format, taken from entry 2 of the
        // format list, which must then be present.
        if (getRowDetailLabel(reportResponse.getReportId()) == 2) {
            setFormatPivotField(pivotTable, 2L, getFormatId(reportResponse,
                    reportResponse.getExcelFormat().get(2),
                    inputWorkbook, bundle.getLocale()));
        }
        // The column chosen by getColumnLabel is both counted as the data field and used as column
        // label, and is flagged as a data field below.
        pivotTable.addColumnLabel(DataConsolidateFunction.COUNT, getColumnLabel(reportResponse.getReportId()));
        pivotTable.addColLabel(getColumnLabel(reportResponse.getReportId()));

        pivotTable.getCTPivotTableDefinition().getPivotFields().getPivotFieldArray(getColumnLabel(reportResponse.getReportId())).setDataField(true);

        // Freezes the title and date rows plus the first two pivot rows.
        pivotSheet.createFreezePane(0, 4);

        // Deselecting the data sheet and activating index 1 opens the file on the pivot sheet.
        inputWorkbook.getSheetAt(0).setSelected(false);
        inputWorkbook.setActiveSheet(1);
        try {
            ByteArrayOutputStream byteArrayOutputStream1 = new ByteArrayOutputStream();
            byteArrayOutputStream1.close();
            inputWorkbook.write(byteArrayOutputStream1);
            byteArrayOutputStream1.close();
            return byteArrayOutputStream1;
        } catch (IOException e) {
            e.printStackTrace();
            throw new GeneralServiceException(e.getMessage());
        }
    }

    /**
     * The id is split on '-': the last part selects the case and the second-to-last, the facet,
     * decides between a column and 0; an id with fewer than two parts throws. Facets compare
     * ignoring case but the switch is case-sensitive. E.g. "x-list-site" gives 4 and
     * "x-count-queue" gives 0.
     */
    private int getRowLabel(String reportID) {
        String lowerLimit = reportID.split("-")[reportID.split("-").length - 1];
        String facet = reportID.split("-")[reportID.split("-").length - 2];
        boolean statusPanel = facet.equalsIgnoreCase("status") ||
                facet.equalsIgnoreCase("list") ||
                facet.equalsIgnoreCase("type");

        switch (lowerLimit) {
            case "department":
                if (statusPanel) return 5;
                else return 0;
            case "company":
            case "site":
                if (statusPanel) return 4;
                else return 0;
            case "queue":
            case "server":
                return 0;
            default:
                if (statusPanel) return 3;
                else return 0;
        }
    }

    /**
     * The facet is checked first (status 1, list 0, type 8), and only other facets fall through to
     * the last-part switch, e.g. "x-count-server" gives 9 and "x-count-region" the default 3.
     */
    private int getRowDetailLabel(String reportID) {
        String lowerLimit = reportID.split("-")[reportID.split("-").length - 1];
        String facet = reportID.split("-")[reportID.split("-").length - 2];
        if (facet.equalsIgnoreCase("status"))
            return 1;
        else if (facet.equalsIgnoreCase("list"))
            return 0;
        else if (facet.equalsIgnoreCase("type"))
            return 8;
        switch (lowerLimit) {
            case "department":
                return 5;
            case "company":
            case "site":
                return 4;
            case "queue":
                return 2;
            case "server":
                return 9;
            default:
                return 3;
        }
    }

    /**
     * A type facet always gives 1; otherwise company and queue give 9 and every other last part 8,
     * e.g. "x-status-site" gives 8.
     */
    private int getColumnLabel(String reportID) {
        String lowerLimit = reportID.split("-")[reportID.split("-").length - 1];
        String facet = reportID.split("-")[reportID.split("-").length - 2];
        if (facet.equalsIgnoreCase("type")) return 1;
        switch (lowerLimit) {
            case "company":
            case "queue":
                return 9;
            default:
                return 8;
        }
    }
}
