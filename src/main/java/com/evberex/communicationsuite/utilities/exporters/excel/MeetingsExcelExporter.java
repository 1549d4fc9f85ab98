/*
 * Turns a meeting report into an xlsx file: each meeting row is repeated once per detail entry
 * under a one-based meeting number, written to a data sheet below a title row, a date row and a
 * header row, then serialized. getPivotForMeeting reopens those bytes and adds a pivot sheet over
 * the visible columns. export must run first, because it stores the prefixed headers and the
 * lengthened visibility list back into the response, and the pivot step reads them from there.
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
import java.util.Locale;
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

public class MeetingsExcelExporter extends ExcelExporter<ReportResponse> {

    @Override
    public ByteArrayOutputStream export(ReportResponse reportResponse, ResourceBundle resourceBundle) {
        List<String> headers = new ArrayList<String>();
        // Holds one extra leading entry for the prepended meeting-number column.
        ArrayList<Boolean> visibility = new ArrayList<Boolean>();
        List<ArrayList<String>> list;
        XSSFWorkbook workbook = new XSSFWorkbook();
        if (reportResponse.getData() != null && !reportResponse.getData().isEmpty()) {
            List<String> visibleColumnPosition;
            try {
                headers = reportResponse.getHeaders();
                // Prepends the meeting-number header so header index i matches column i of the
                // flattened rows built below.
                headers.add(0, resourceBundle.getString("Meeting_No"));
                list = reportResponse.getData();
                ArrayList<Object> details = reportResponse.getRowDetail();
                ArrayList<Boolean> visibilityOriginal = reportResponse.getVisibility();
                // Index 0, the meeting number, is always shown, and every later index z copies
                // original entry z-1, e.g. [true, false] becomes [true, true, false].
                for (int z = 0; z < visibilityOriginal.size() + 1; z++) {
                    if (z == 0) {
                        visibility.add(true);
                    } else {
                        visibility.add(visibilityOriginal.get(z - 1));
                    }
                }
                visibleColumnPosition = new ArrayList<String>();
                ArrayList<ArrayList<String>> newList = new ArrayList<ArrayList<String>>();
                // Each data row k is repeated once per entry of details.get(k), so details needs
                // an entry for every data row, and a meeting with no detail entries yields no
                // rows.
                for (int k = 0; k < list.size(); k++) {
                    List<List<String>> detailsEntities = Collections.unmodifiableList((List<List<String>>) details.get(k));
                    for (int z = 0; z < detailsEntities.size(); z++) {
                        ArrayList<String> listRow = new ArrayList<String>();
                        // E.g. the third meeting with two detail entries gives two rows starting
                        // with "3".
                        listRow.add("" + (k + 1));
                        // Only the first five data columns are kept, so each row has seven cells:
                        // number, five fields and the detail value.
                        listRow.add(list.get(k).get(0));
                        listRow.add(list.get(k).get(1));
                        listRow.add(list.get(k).get(2));
                        listRow.add(list.get(k).get(3));
                        listRow.add(list.get(k).get(4));
                        // Only the first element of each detail entry is used, lower-cased with
                        // the English locale so the default locale cannot change the result; null
                        // stays null.
                        String detailValue = detailsEntities.get(z).get(0);
                        if (detailValue != null) listRow.add(detailValue.toLowerCase(Locale.ENGLISH));
                        else listRow.add(null);
                        newList.add(listRow);
                    }
                }
                list = newList;
            } catch (JSONException e) {
                e.printStackTrace();
                throw new GeneralServiceException(e.getMessage());
            }
            int listCount = list.size();
            XSSFSheet sheet = workbook.createSheet();
            //Add title and report date
            XSSFFont fontForHeader = workbook.createFont();
            fontForHeader.setBold(true);
            fontForHeader.setFontHeight(13.0);
            XSSFCellStyle styleForHeader = workbook.createCellStyle();
            styleForHeader.setFont(fontForHeader);

            // Rows 0 and 1 hold title and date, so the headers land on row 2, where the pivot area
            // starting at A3 expects them.
            XSSFRow row = sheet.createRow(0);

            XSSFCell cell = row.createCell(0);
            cell.setCellStyle(styleForHeader);
            cell.setCellValue(replaceInvalidXmlChars(reportResponse.getReportTitle()));

            XSSFFont fontForDate = workbook.createFont();
            fontForDate.setBold(true);
            fontForDate.setFontHeight(11.0);
            XSSFCellStyle styleForDate = workbook.createCellStyle();
            styleForDate.setFont(fontForDate);

            row = sheet.createRow(1);

            cell = row.createCell(0);
            cell.setCellStyle(styleForDate);
            if (reportResponse.getStartDate() != null)
                cell.setCellValue("Tarih: " + reportResponse.getStartDate() + reportResponse.getEndDate());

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
            row = sheet.createRow(2);
            // Visible columns are written side by side, so with visibility [true, false, true]
            // source columns 0 and 2 land in sheet columns A and B.
            for (int i = 0; i < headers.size(); i++) { //get visible columns
                if (visibility.get(i).equals(true)) {
                    visibleColumnPosition.add(Integer.valueOf(i).toString());
                }
            }

            for (int y = 0; y < visibleColumnPosition.size(); y++) { //write headers
                int position = Integer.parseInt(visibleColumnPosition.get(y));
                cell = row.createCell(y);
                cell.setCellStyle(style);
                try {
                    cell.setCellValue(headers.get(position));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Styles are prepared once per visible position and reused by setCellValueAndStyle for
            // every row.
            Map<Integer, CellStyle> styleMap = new HashMap<Integer, CellStyle>();

            for (int z = 0; z < visibleColumnPosition.size(); z++) {
                int position = Integer.parseInt(visibleColumnPosition.get(z));
                mapCellStyle(reportResponse, resourceBundle, workbook, styleMap, position);
            }

            //fill the sheet
            for (int i = 1; i <= listCount; i++) {
                // Row i goes to sheet row i + 2, so the first record sits right under the headers
                // and is read from list index i - 1.
                row = sheet.createRow(i + 2);
                try {
                    for (int t = 0; t < visibleColumnPosition.size(); t++) {
                        int position = Integer.parseInt(visibleColumnPosition.get(t));
                        cell = row.createCell(t);
                        setCellValueAndStyle(reportResponse, styleMap, cell, list, i - 1, position);
                    }
                } catch (JSONException | ParseException e) {
                    e.printStackTrace();
                }
            }
            //adjust the width of columns
            for (int i = 0; i < headers.size(); i++) {
                sheet.autoSizeColumn(i);
            }
            sheet.createFreezePane(0, 3);
            // row is the last data row; getLastCellNum is one past its last cell index, so seven
            // cells give 7 - 2 = 5, column F, and the filter A3:F3.
            sheet.setAutoFilter(CellRangeAddress.valueOf("A3:" + CellReference.convertNumToColString(row.getLastCellNum() - 2) + "3"));
        }

        // Written back because getPivotForMeeting reads headers and visibility from the response,
        // not from the sheet.
        reportResponse.setVisibility(visibility);
        reportResponse.setHeaders(headers);

        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byteArrayOutputStream.close();
            workbook.write(byteArrayOutputStream);
            byteArrayOutputStream.close();
            return getPivotForMeeting(reportResponse, byteArrayOutputStream, resourceBundle);
        } catch (IOException e) {
            e.printStackTrace();
            throw new GeneralServiceException(e.getMessage());
        }
    }

    /**
     * Reopens the serialized data workbook, adds a pivot sheet and returns a new serialization;
     * with no data the workbook has no sheets and the input stream is returned unchanged.
     */
    private ByteArrayOutputStream getPivotForMeeting(ReportResponse reportResponse, ByteArrayOutputStream byteArrayOutputStream, ResourceBundle bundle) throws IOException {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
        XSSFWorkbook inputWorkbook = new XSSFWorkbook(byteArrayInputStream);
        if (inputWorkbook.getNumberOfSheets() == 0) {
            return byteArrayOutputStream;
        }

        XSSFSheet sheet = inputWorkbook.getSheetAt(0);
        XSSFSheet pivotSheet = inputWorkbook.createSheet(WorkbookUtil.createSafeSheetName(replaceInvalidXmlChars(reportResponse.getReportTitle()), '_'));
        List<String> headers = reportResponse.getHeaders();
        ArrayList<Boolean> visibility = reportResponse.getVisibility();
        List<String> visibleColumnPosition = new ArrayList<String>();
        char start = 'A';

        for (int i = 0; i < headers.size(); i++) { //get visible columns
            if (visibility.get(i).equals(true)) {
                visibleColumnPosition.add(Integer.valueOf(i).toString());
            }
        }

        // Character arithmetic: seven visible columns give 'A' + 6 = 'G'.
        char lastChar = (char) (start + visibleColumnPosition.size() - 1);
        // getLastRowNum is zero-based, so ten flattened rows end at index 12 and the area is
        // A3:G13, header row included.
        int rowCount = sheet.getLastRowNum() + 1;
        AreaReference areaReference = new AreaReference("A3:" + lastChar + rowCount, SpreadsheetVersion.EXCEL2007);
        XSSFPivotTable pivotTable = pivotSheet.createPivotTable(areaReference, new CellReference("A3"), sheet);

        pivotTable.getCTPivotTableDefinition().setColGrandTotals(false);
        pivotTable.getCTPivotTableDefinition().setRowGrandTotals(false);

        // Every visible column except the one whose row-3 header equals the bundle's
        // attendee-count text, ignoring case, becomes a row label; i indexes the sheet column, the
        // pivot field and the format list alike.
        for (int i = 0; i < visibleColumnPosition.size(); i++) {
            if (sheet.getRow(2).getCell(i).getRichStringCellValue().toString().
                    equalsIgnoreCase(bundle.getString("Num_of_attendee"))) {
                continue;
            }
            pivotTable.addRowLabel(i);
            redefinePivotCache(sheet, areaReference, pivotTable, i);
            // Outline and default subtotal off give a flat tabular layout without subtotal rows.
            pivotTable.getCTPivotTableDefinition().getPivotFields().getPivotFieldList().
                    get(i).setOutline(false);
            pivotTable.getCTPivotTableDefinition().getPivotFields().getPivotFieldList().
                    get(i).setDefaultSubtotal(false);
            // A field is formatted only when the response has a format list with an entry at i.
            if (reportResponse.getExcelFormat() != null && reportResponse.getExcelFormat().get(i) != null) {
                setFormatPivotField(pivotTable, i, getFormatId(reportResponse,
                        reportResponse.getExcelFormat().get(i),
                        inputWorkbook, bundle.getLocale()));
            }
        }

        for (int i = 0; i < headers.size(); i++) {
            //Columns 3 and 4 get extra width beyond the data sheet's width
            if (i == 3) {
                // Widths are in 1/256 of a character, so 2200 adds about eight and a half
                // characters and 600 about two.
                int width = pivotTable.getDataSheet().getColumnWidth(i) + 2200;
                pivotSheet.setColumnWidth(i, width);
            } else if (i == 4) {
                int width = pivotTable.getDataSheet().getColumnWidth(i) + 600;
                pivotSheet.setColumnWidth(i, width);
            } else {
                int width = pivotTable.getDataSheet().getColumnWidth(i);
                pivotSheet.setColumnWidth(i, width);
            }
        }

        pivotSheet.setColumnHidden(0, true);//Hidden index

        //Set auto filter
        pivotSheet.createFreezePane(0, 3);
        pivotSheet.setAutoFilter(CellRangeAddress.valueOf("A3:" + lastChar + rowCount));
        pivotSheet.setRowSumsBelow(false);
        pivotSheet.setRowSumsRight(false);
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
}
