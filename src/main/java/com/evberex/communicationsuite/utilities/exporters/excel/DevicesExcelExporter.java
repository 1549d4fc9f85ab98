/*
 * Builds an .xlsx file for device reports whose report id ends in "location", "model" or "usage",
 * and hands any other report to GeneralExcelExporter with only its description cell blanked. For
 * the three known types, export turns each summary row of the response into one sheet row per
 * detail entry and writes the title, description, header and data rows. It then stores the
 * adjusted headers and visibility back on the response. getPivot reads those values back, reopens
 * the written bytes and adds a second sheet holding a tabular pivot table over the data sheet,
 * which becomes the active sheet. So getPivot has to run after export has called setHeaders and
 * setVisibility.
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.CellStyle;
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
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTPivotField;

public class DevicesExcelExporter extends ExcelExporter<ReportResponse> {

    @Override
    public ByteArrayOutputStream export(ReportResponse reportResponse, ResourceBundle bundle) throws IOException {

        List<String> headers = new ArrayList<>();
        ArrayList<Boolean> visibility = new ArrayList<>();
        XSSFWorkbook workbook = new XSSFWorkbook();
        // The report type is the text after the last hyphen of the report id, so "devices-usage"
        // gives "usage"; with no hyphen, lastIndexOf gives -1 and the whole id is used.
        String reportType = reportResponse.getReportId().substring(reportResponse.getReportId().lastIndexOf("-") + 1);
        boolean locationsReport = false;
        boolean modelsReport = false;
        boolean usageReport = false;
        switch (reportType) {
            case "location":
                locationsReport = true;
                break;
            case "model":
                modelsReport = true;
                break;
            case "usage":
                usageReport = true;
                break;
            default:
                // Any other type reuses the general layout: its bytes are parsed again so that
                // cell A2 of the first sheet can be cleared before the workbook is written out,
                // and no pivot sheet is added on this path.
                GeneralExcelExporter generalExcelExporter = new GeneralExcelExporter();
                ByteArrayInputStream bis = new ByteArrayInputStream(generalExcelExporter.export(reportResponse, bundle).toByteArray());
                workbook = new XSSFWorkbook(bis);
                workbook.getSheetAt(0).getRow(1).getCell(0).setCellValue("");

                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // Closing a ByteArrayOutputStream has no effect, so the write after the close
                // still fills the buffer.
                byteArrayOutputStream.close();
                workbook.write(byteArrayOutputStream);
                byteArrayOutputStream.close();
                return byteArrayOutputStream;
        }


        // With no data rows the workbook stays without sheets, and getPivot then returns the
        // written bytes unchanged.
        if (reportResponse.getData() != null && !reportResponse.getData().isEmpty()) {
            headers = reportResponse.getHeaders();

            if (locationsReport) {
                // A first-column label chosen by report type goes in front of the response's
                // headers, so header index 0 is the group column and response header k moves to
                // index k + 1.
                headers.add(0, bundle.getString("Device_location"));
            } else if (modelsReport) {
                headers.add(0, bundle.getString("Device_modal"));
            } else {
                headers.add(0, bundle.getString("Usage"));
            }


            List<ArrayList<String>> data = reportResponse.getData();
            ArrayList<Object> rowDetails = reportResponse.getRowDetail();

            ArrayList<Boolean> visibilityRow = reportResponse.getVisibility();

            // Visibility gets true for the new first column, then the response's flags, and the
            // last entry is dropped so it keeps the response's length: flags [true,false,true]
            // become [true,true,false,true] and then [true,true,false].
            for (int i = 0; i < visibilityRow.size() + 1; i++) {
                if (i == 0)
                    visibility.add(true);
                else
                    visibility.add(visibilityRow.get(i - 1));
            }
            visibility.remove(visibility.size() - 1);

            List<String> visibleHeaders = new ArrayList<>();


            ArrayList<ArrayList<String>> myList = new ArrayList<>();

            // rowDetails must hold a List<List<String>> at every data index, and each detail entry
            // becomes one row of ten values: the summary row's first value followed by detail
            // values 0 to 8, so each entry needs at least nine values.
            for (int i = 0; i < data.size(); i++) {
                List<List<String>> rowDetailsEntities = Collections.unmodifiableList((List<List<String>>) rowDetails.get(i));

                for (int j = 0; j < rowDetailsEntities.size(); j++) {
                    ArrayList<String> row = new ArrayList<>();

                    // The regex strips each parenthesised part that holds a single run of digits,
                    // so "Lobby (12)" becomes "Lobby " with its trailing space kept.
                    row.add(data.get(i).get(0).replaceAll("\\([^\\d]*(\\d+)[^\\d]*\\)", ""));
                    row.add(rowDetailsEntities.get(j).get(0));
                    row.add(rowDetailsEntities.get(j).get(1));
                    row.add(rowDetailsEntities.get(j).get(2));
                    row.add(rowDetailsEntities.get(j).get(3));
                    row.add(rowDetailsEntities.get(j).get(4));
                    row.add(rowDetailsEntities.get(j).get(5));
                    row.add(rowDetailsEntities.get(j).get(6));
                    row.add(rowDetailsEntities.get(j).get(7));
                    row.add(rowDetailsEntities.get(j).get(8));

                    myList.add(row);

                }

            }

            int rows = myList.size(); // number of rows in the excel file


            XSSFSheet sheet = workbook.createSheet();

            XSSFFont headerFont = workbook.createFont(); //Cell font
            headerFont.setBold(true);
            headerFont.setFontHeight(13);

            XSSFCellStyle headerCellStyle = workbook.createCellStyle(); //Cell style for header row
            headerCellStyle.setFont(headerFont);

            // Row 0 holds the title, row 1 the favourite report description and row 2 the column
            // headers, and data starts at row 3; getPivot relies on the headers sitting at A3.
            XSSFRow headerRow = sheet.createRow(0);
            XSSFCell cell = headerRow.createCell(0);
            cell.setCellStyle(headerCellStyle);
            cell.setCellValue(replaceInvalidXmlChars(reportResponse.getReportTitle()));

            XSSFFont dateFont = workbook.createFont(); //Cell font
            dateFont.setBold(true);
            dateFont.setFontHeight(11);

            XSSFCellStyle dateCellStyle = workbook.createCellStyle(); //Cell style for description row
            dateCellStyle.setFont(dateFont);

            XSSFRow dateRow = sheet.createRow(1);
            cell = dateRow.createCell(0);
            cell.setCellStyle(dateCellStyle);
            if (reportResponse.getFavouriteReportDesc() != null) {
                cell.setCellValue(replaceInvalidXmlChars(reportResponse.getFavouriteReportDesc()));
            } else {
                cell.setCellValue("");
            }

            XSSFFont font = workbook.createFont();
            font.setBold(true);

            XSSFCellStyle style = workbook.createCellStyle();
            style.setFont(font);

            // If setSheetName rejects the localized name, the sheet falls back to "Sheet 1".
            try {
                workbook.setSheetName(0, bundle.getString("Data"));
            }catch (IllegalArgumentException e) {
                workbook.setSheetName(0, "Sheet 1");
                e.printStackTrace();
            }

            XSSFRow row = sheet.createRow(2);

            // visibleHeaders keeps the header indexes of visible columns as strings, and hidden
            // columns leave no gap, so the n-th visible column is written to sheet column n;
            // visibility needs an entry for every header index.
            for (int i = 0; i < headers.size(); i++) {
                if (visibility.get(i).equals(true)) {
                    visibleHeaders.add(((Integer) i).toString());

                }
            }

            for (int head = 0; head < visibleHeaders.size(); head++) {
                int headerVisible = Integer.parseInt(visibleHeaders.get(head));
                cell = row.createCell(head);
                cell.setCellStyle(style);
                try {
                    cell.setCellValue(headers.get(headerVisible));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            // mapCellStyle fills styleMap for every visible source column before any data cell is
            // written, so the cell loop below only reads from it.
            Map<Integer, CellStyle> styleMap = new HashMap<>();
            for (int head = 0; head < visibleHeaders.size(); head++) {
                int headerVisible = Integer.parseInt(visibleHeaders.get(head));

                mapCellStyle(reportResponse, bundle, workbook, styleMap, headerVisible);
            }

            // Sheet row i + 2 takes myList entry i - 1, so entry 0 lands in row 3 just below the
            // headers, and each cell's value and style come from source column headerVisible.
            for (int i = 1; i <= rows; i++) {
                row = sheet.createRow(i + 2);
                try {
                    for (int j = 0; j < visibleHeaders.size(); j++) {
                        int headerVisible = Integer.parseInt(visibleHeaders.get(j));
                        cell = row.createCell(j);

                        setCellValueAndStyle(reportResponse, styleMap, cell, myList, i - 1, headerVisible);
                    }
                } catch (JSONException | ParseException e) {
                    e.printStackTrace();
                }
            }


            // All headers.size() columns are auto-sized, including any beyond the visible ones.
            for (int j = 0; j < headers.size(); j++) {
                sheet.autoSizeColumn(j);
            }
            sheet.createFreezePane(0, 3);
            // getLastCellNum is one past the last cell index of the last written row, so
            // subtracting 2 names the second-to-last column: with 10 visible columns it gives 10 -
            // 2 = 8, which is "I", and the filter spans A3:I3.
            sheet.setAutoFilter(CellRangeAddress.valueOf("A3:" + CellReference.convertNumToColString(row.getLastCellNum() - 2) + "3"));
        }


        // getPivot reads these two values back from the response to rebuild its list of visible
        // columns.
        reportResponse.setVisibility(visibility);
        reportResponse.setHeaders(headers);

        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byteArrayOutputStream.close();
            workbook.write(byteArrayOutputStream);
            byteArrayOutputStream.close();
            return getPivot(reportResponse, byteArrayOutputStream, bundle);

        } catch (IOException e) {
            e.printStackTrace();
            throw new GeneralServiceException(e.getMessage());
        }

    }


    /**
     * Parses the bytes written by export again, adds a sheet holding a pivot table over the data
     * sheet's header and data rows, and returns newly written bytes.
     */
    private ByteArrayOutputStream getPivot(ReportResponse reportResponse, ByteArrayOutputStream byteArrayOutputStream, ResourceBundle bundle) throws IOException {


        ByteArrayInputStream bis = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
        XSSFWorkbook workbook = new XSSFWorkbook(bis);

        // Without data rows no sheet was written, so the file is returned without a pivot table.
        if (workbook.getNumberOfSheets() == 0) {
            return byteArrayOutputStream;
        }

        // source data sheet and the sheet holding the pivot table
        XSSFSheet pivotmasterSheet = workbook.getSheetAt(0);
        // The report title is turned into a valid sheet name, with invalid characters replaced by
        // '_'.
        XSSFSheet pivotsheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(replaceInvalidXmlChars(reportResponse.getReportTitle()), '_'));

        List<String> headers = reportResponse.getHeaders();

        ArrayList<Boolean> visibility = reportResponse.getVisibility();
        List<String> visibleHeaders = new ArrayList<>();


        // Column letters are built by adding the visible-column count to 'A' (code 65), so this
        // single-letter scheme covers at most 26 visible columns; 10 visible columns give 'J'.
        int startChar = 65;
        for (int i = 0; i < headers.size(); i++) {
            if (visibility.get(i).equals(true)) {
                visibleHeaders.add(((Integer) i).toString());
            }
        }
        char lastHeader = (char) (startChar + (visibleHeaders.size() - 1));
        // getLastRowNum is zero-based, so adding one gives the last data row in spreadsheet
        // numbering: data in zero-based rows 3 to 12 gives 13 and the source "A3:J13".
        int lastRow = pivotmasterSheet.getLastRowNum() + 1;

        // Reference to the source data, from the column header row to the last data row
        AreaReference source = new AreaReference("A3:" + lastHeader + lastRow, SpreadsheetVersion.EXCEL2007);
        // The pivot table is anchored at A3 of the new sheet, which leaves rows 1 and 2 free for
        // the title and description written below.
        XSSFPivotTable pivotTable = pivotsheet.createPivotTable(source, new CellReference("A3"), pivotmasterSheet);

        XSSFFont headerFont = workbook.createFont(); //Cell font
        headerFont.setBold(true);
        headerFont.setFontHeight(13);

        XSSFCellStyle headerCellStyle = workbook.createCellStyle(); //Cell style for header row
        headerCellStyle.setFont(headerFont);

        XSSFRow headerRow = pivotsheet.createRow(0);
        XSSFCell cell = headerRow.createCell(0);
        cell.setCellStyle(headerCellStyle);
        cell.setCellValue(replaceInvalidXmlChars(reportResponse.getReportTitle()));

        XSSFFont dateFont = workbook.createFont(); //Cell font
        dateFont.setBold(true);
        dateFont.setFontHeight(11);

        XSSFCellStyle dateCellStyle = workbook.createCellStyle(); //Cell style for description row
        dateCellStyle.setFont(dateFont);

        XSSFRow dateRow = pivotsheet.createRow(1);
        cell = dateRow.createCell(0);
        cell.setCellStyle(dateCellStyle);
        if (reportResponse.getFavouriteReportDesc() != null) {
            cell.setCellValue(replaceInvalidXmlChars(reportResponse.getFavouriteReportDesc()));
        } else {
            cell.setCellValue("");
        }

        pivotTable.getCTPivotTableDefinition().setColGrandTotals(false);
        pivotTable.getCTPivotTableDefinition().setRowGrandTotals(false);


        // Each visible column becomes a row label in source order, and redefinePivotCache runs for
        // each field right after it is added; turning off outline and default subtotal for each
        // field gives a flat tabular listing with no subtotal rows.
        for (int i = 0; i < visibleHeaders.size(); i++) {


            pivotTable.addRowLabel(i);

            redefinePivotCache(pivotmasterSheet, source, pivotTable, i);

            pivotTable.getCTPivotTableDefinition().getPivotFields().getPivotFieldList().get(i).setOutline(false);
            pivotTable.getCTPivotTableDefinition().getPivotFields().getPivotFieldList().get(i).setDefaultSubtotal(false);

            // A field is formatted only when getExcelFormat exists and has a non-null entry at the
            // same position i.
            if (reportResponse.getExcelFormat() != null && reportResponse.getExcelFormat().get(i) != null) {
                setFormatPivotField(pivotTable, i, getFormatId(reportResponse, reportResponse.getExcelFormat().get(i), workbook, bundle.getLocale()));
            }

        }

        // Widths are copied from the data sheet column by column, in units of 1/256 of a
        // character, and columns 3 and 4 are widened by 2200 and 600 units, about 8.6 and 2.3
        // characters.
        for (int col = 0; col < headers.size(); col++) {
            if (col == 3) {
                pivotsheet.setColumnWidth(col, pivotTable.getDataSheet().getColumnWidth(col) + 2200);
            } else if (col == 4) {
                pivotsheet.setColumnWidth(col, pivotTable.getDataSheet().getColumnWidth(col) + 600);
            } else {
                pivotsheet.setColumnWidth(col, pivotTable.getDataSheet().getColumnWidth(col));
            }
        }

        pivotsheet.createFreezePane(0, 3);
        pivotsheet.setAutoFilter(CellRangeAddress.valueOf("A3:" + lastHeader + lastRow));

        // Outline summary rows go above their detail rows and summary columns go to the left of
        // their detail columns.
        pivotsheet.setRowSumsBelow(false);
        pivotsheet.setRowSumsRight(false);

        XSSFSheet firstSheet = workbook.getSheetAt(0);
        // The data sheet is deselected and sheet 1, the pivot sheet, is made active, so the file
        // opens on the pivot table and not with both sheets selected as a group.
        firstSheet.setSelected(false);

        workbook.setActiveSheet(1);

        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            byteArrayOutputStream.close();
            workbook.write(byteArrayOutputStream);
            byteArrayOutputStream.close();
            return byteArrayOutputStream;

        } catch (IOException e) {
            e.printStackTrace();
            throw new GeneralServiceException(e.getMessage());
        }
    }

}
