package com.evberex.communicationsuite.utilities.exporters.excel;

import com.evberex.communicationsuite.exceptions.services.GeneralServiceException;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.utilities.exporters.bases.ExcelExporter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONException;

public class GeneralExcelExporter extends ExcelExporter<ReportResponse> {

    /**
     * Layout is row 0 for the title, row 1 for the date, row 2 for the headers, and data from row
     * 3. Grand totals follow after one blank row. For example, with 10 data rows, data fills rows
     * 3 to 12 and the totals go on row 14.
     */
    @Override
    public ByteArrayOutputStream export(ReportResponse reportResponse, ResourceBundle resourceBundle) {
        List<String> headers;
        List<ArrayList<String>> data;
        ArrayList<Boolean> visibility;
        int i;
        int count;
        // Holds the source indices of visible columns. Hidden columns are dropped and the rest
        // shift left. For example, visibility [true, false, true] puts source columns 0 and 2 in
        // sheet columns 0 and 1.
        List<String> sayiIndexleri = new ArrayList<>();
        ArrayList<String> grandTotals = new ArrayList<>();

        // Create a new workbook instance
        XSSFWorkbook workbook = new XSSFWorkbook();

        // if no data, an empty excel file is written
        if (Objects.nonNull(reportResponse.getData()) && !reportResponse.getData().isEmpty()) {
            // Fetch data from reportResponse
            try {
                headers = reportResponse.getHeaders();
                data = reportResponse.getData();
                visibility = reportResponse.getVisibility();

                if (reportResponse.getGrandTotals() != null && !reportResponse.getGrandTotals().isEmpty()) {
                    grandTotals = reportResponse.getGrandTotals();
                }
                //count the total number of lines
                count = data.size();
            } catch (JSONException e) {
                e.printStackTrace();
                throw new GeneralServiceException(e.getMessage());
            }

            // Create a new sheet instance
            final XSSFSheet sheet = workbook.createSheet();
            // fix column dimensions depends on header length
            for (i = 0; i < headers.size(); i++) {
                // visibility must be at least as long as headers, and headers must hold at least
                // two entries for the checks below.
                sheet.setColumnWidth(i, 5_130); // fixed column width

                // sets the call date column to a fixed width size
                if (headers.size() > 3 && headers.get(3).equals(resourceBundle.getString("Call_Date_h")) && visibility.get(3).equals(true)) { // Column index starts from 0
                    // This condition does not depend on i, so when it holds every column gets the
                    // wider width.
                    sheet.setColumnWidth(i, 5_800); // wider fixed column width
                }

                // sets the Startdatetime page date column to a fixed width size
                if (headers.get(1).equals(resourceBundle.getString("Startdatetime")) && visibility.get(1).equals(true)) { // Column index starts from 0
                    sheet.setColumnWidth(i, 5_800); // wider fixed column width
                }
            }

            // report title creation section font and alignment definition
            XSSFFont fontForHeader = workbook.createFont();
            fontForHeader.setBold(true);
            fontForHeader.setFontHeight(13.0);
            XSSFCellStyle styleForHeader = workbook.createCellStyle();
            styleForHeader.setFont(fontForHeader);

            XSSFRow row = sheet.createRow(0); // first row will be reserved for the report title
            XSSFCell cell = row.createCell(0); // start from 0
            cell.setCellStyle(styleForHeader);
            cell.setCellValue(replaceInvalidXmlChars(reportResponse.getReportTitle()));

            // report date creation section
            XSSFFont fontForDate = workbook.createFont();
            fontForDate.setBold(true);
            fontForDate.setFontHeight(11.0);
            XSSFCellStyle styleForDate = workbook.createCellStyle();
            styleForDate.setFont(fontForDate);

            row = sheet.createRow(1);
            cell = row.createCell(0);
            cell.setCellStyle(styleForDate);
            if (Objects.nonNull(reportResponse.getStartDate()))
                cell.setCellValue("Tarih: " + reportResponse.getStartDate() + reportResponse.getEndDate());

            // font and alignment definition
            XSSFFont font = workbook.createFont();
            font.setBold(true);
            XSSFCellStyle style = workbook.createCellStyle();
            style.setFont(font);

            // sheet title creation
            String sheetName = WorkbookUtil.createSafeSheetName(reportResponse.getReportTitle(), '_');
            workbook.setSheetName(0, sheetName);

            row = sheet.createRow(2); // third row will be reserved for the header cells
            // write column titles
            for (i = 0; i < headers.size(); i++) {
                if (visibility.get(i).equals(true)) {
                    sayiIndexleri.add(Integer.valueOf(i).toString());
                }
            }
            for (i = 0; i < sayiIndexleri.size(); i++) {
                int index = Integer.parseInt(sayiIndexleri.get(i));
                cell = row.createCell(i);
                cell.setCellStyle(style);
                try {
                    cell.setCellValue(headers.get(index));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Map to store the formatted cell style
            Map<Integer, CellStyle> styleMap = new HashMap<>();
            for (int j = 0; j < sayiIndexleri.size(); j++) {
                // prepare the cell style of each visible column
                int index = Integer.parseInt(sayiIndexleri.get(j));
                // One style per visible column, keyed by source index, is shared by every data
                // row.
                mapCellStyle(reportResponse, resourceBundle, workbook, styleMap, index);
            }

            for (i = 1; i <= count; i++) {
                // Loop index i starts at 1, so data[0] lands on sheet row 3.
                row = sheet.createRow(i + 2); // first three rows are reserved and counting starts from 1 not from 0.
                try {
                    for (int j = 0; j < sayiIndexleri.size(); j++) {
                        int index = Integer.parseInt(sayiIndexleri.get(j));
                        cell = row.createCell(j);
                        setCellValueAndStyle(reportResponse, styleMap, cell, data, i - 1, index); // data index starts from 0
                    }
                } catch (JSONException | ParseException e) {
                    e.printStackTrace();
                }
            }

            // Grand total values
            if (reportResponse.getGrandTotals() != null && !reportResponse.getGrandTotals().isEmpty()) {
                // count + 4 leaves one empty row between the data and the totals.
                row = sheet.createRow(count + 4);
                try {
                    for (int j = 0; j < sayiIndexleri.size(); j++) {
                        int index = Integer.parseInt(sayiIndexleri.get(j));
                        cell = row.createCell(j);
                        // grandTotals is indexed by source column, so it must be as long as
                        // headers.
                        cell.setCellValue(grandTotals.get(index));
                        setCellValueAndStyle(reportResponse, resourceBundle, workbook, cell, grandTotals, index);
                    }
                } catch (JSONException | ParseException e) {
                    e.printStackTrace();
                }
            }

            // Freeze and auto filter
            sheet.createFreezePane(0, 3); // freeze the title, date and header rows
            // row is the last row written, either totals or data. Its last cell index names the
            // filter's end column on header row 3. For example, 4 visible columns give "A3:D3".
            sheet.setAutoFilter(CellRangeAddress.valueOf("A3:" + CellReference.convertNumToColString(row.getLastCellNum() - 1) + "3"));
        }

        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Closing a ByteArrayOutputStream has no effect, so the write that follows still
            // succeeds.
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
