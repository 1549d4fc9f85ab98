/*
 * Builds an .xlsx report from a ReportResponse: a data sheet with a title, a date line, a bold
 * header row and one row per detail line, and usually a second sheet holding a pivot table. export
 * widens the headers and visibility flags with an extra second column, whose name
 * setSecondPivotColumnName derives from the report id. It then writes the data sheet, stores the
 * widened lists back on the model, and serializes the workbook. Unless showPercentages is set and
 * nonzero, or no sheet was written, getPivot reloads those bytes and adds a pivot whose layout
 * depends on the widened lists that export left on the model. Read and write failures are rethrown
 * as GeneralServiceException.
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
import java.util.MissingResourceException;
import java.util.Objects;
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

public class DetailedExcelExporter extends ExcelExporter<ReportResponse> {


    /**
     * When data is null or empty, no sheet is created and the empty workbook is serialized and
     * returned without a pivot.
     */
    @Override
    public ByteArrayOutputStream export(ReportResponse model, ResourceBundle bundle){
        // resultTableHeaders and visibilityList are the widened lists, one entry longer than the
        // model's, and they describe the data sheet's column layout.
        List<String> resultTableHeaders = new ArrayList<String>();
        List<String> columnsToBeShown = new ArrayList<String>();
        ArrayList<String> arrayListOfGrandTotals = new ArrayList<String>();
        ArrayList<Boolean> visibilityList = new ArrayList<Boolean>();
        XSSFWorkbook workbook = new XSSFWorkbook();
        XSSFSheet sheet;
        XSSFRow row;
        XSSFCell cell;

        if (model.getData() != null && !model.getData().isEmpty()) {
            List<String> resultTableHeaders2;
            List<ArrayList<String>> list;
            ArrayList<Object> tmp;
            XSSFCellStyle cellStyle;
            ArrayList<Boolean> visibility;
            List<String> columnsToBeShown2;
            int px;
            try {
                resultTableHeaders2 = model.getHeaders();

                // Widens the headers by one. With headers [A, B, C] the result is [A, X, B, C],
                // where X comes from setSecondPivotColumnName. It assumes at least one header,
                // since get(0) is read unconditionally.
                for(int i=0; i < resultTableHeaders2.size() + 1; i++) {
                    if (i==0) {
                        resultTableHeaders.add(resultTableHeaders2.get(0));
                        continue;

                    }
                    if (i==1) {
                        String temp = setSecondPivotColumnName(model, bundle, resultTableHeaders2.get(0));
                        resultTableHeaders.add(temp);
                        continue;
                    }
                    resultTableHeaders.add(resultTableHeaders2.get(i-1));
                }

                list = model.getData();
                tmp = model.getRowDetail();

                visibility = model.getVisibility();

                // Widens the flags the same way, but the first two entries are forced true. Flags
                // [f0, f1, f2] become [true, true, f1, f2], so the original first flag is replaced
                // and the first two columns are always shown.
                for(int i=0 ; i < visibility.size() + 1; i++) {
                    if (i==0) {
                        visibilityList.add(true);
                        continue;
                    }
                    if (i==1) {
                        visibilityList.add(true);
                        continue;
                    }
                    visibilityList.add(visibility.get(i-1));
                }
                columnsToBeShown2 = new ArrayList<String>();


                // Grand totals get the same shift, with an empty string in the inserted second
                // slot.
                if(model.getGrandTotals() != null && !model.getGrandTotals().isEmpty()) {
                    ArrayList<String> temp = model.getGrandTotals();

                    for(int i =0; i< temp.size() + 1; i++) {
                        if (i == 0) {
                            arrayListOfGrandTotals.add(temp.get(0));
                            continue;
                        }
                        if (i == 1) {
                            arrayListOfGrandTotals.add("");
                            continue;
                        }
                        arrayListOfGrandTotals.add(temp.get(i-1));
                    }
                }
                // px is the number of grouped data rows; each has a matching entry in rowDetail.
                px = list.size();
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
                throw new GeneralServiceException(jsonException.getMessage());
            }

            sheet = workbook.createSheet();
            for(int i = 0; i < resultTableHeaders.size(); i++) {
                // POI column width is measured in 1/256 of a character, so 5130 is about 20
                // characters per column.
                sheet.setColumnWidth(i, 5130);
            }

            XSSFFont cellFont = workbook.createFont();
            cellFont.setBold(true);
            cellFont.setFontHeight((double)13.0F);
            cellStyle = workbook.createCellStyle();
            cellStyle.setFont(cellFont);
            // Row 0 holds the title in 13pt bold and row 1 the date line in 11pt bold. Row 2
            // becomes the header row, which the freeze pane, the auto filter and the pivot source
            // all refer to.
            row = sheet.createRow(0);
            cell = row.createCell(0);
            cell.setCellStyle(cellStyle);
            cell.setCellValue(replaceInvalidXmlChars(model.getReportTitle()));
            XSSFFont cellFont1 = workbook.createFont();
            cellFont1.setBold(true);
            cellFont1.setFontHeight((double)11.0F);
            XSSFCellStyle cellStyle1 = workbook.createCellStyle();
            cellStyle1.setFont(cellFont1);
            row = sheet.createRow(1);
            cell = row.createCell(0);
            cell.setCellStyle(cellStyle1);
            // The start and end dates are appended with no separator between them. A missing
            // "Date" key throws MissingResourceException, which is not caught here.
            cell.setCellValue(bundle.getString("Date") + ": " + model.getStartDate() + model.getEndDate());
            XSSFFont cellFont2 = workbook.createFont();
            cellFont2.setBold(true);
            XSSFCellStyle cellStyle2 = workbook.createCellStyle();
            cellStyle2.setFont(cellFont2);


            // setSheetName rejects invalid sheet names with IllegalArgumentException, and "Sheet
            // 1" is the fallback name. A missing bundle key is a different exception and is not
            // caught.
            try {
                workbook.setSheetName(0, bundle.getString("Data"));
            } catch (IllegalArgumentException illegalArgumentException) {
                workbook.setSheetName(0, "Sheet 1");
                illegalArgumentException.printStackTrace();
            }
            row = sheet.createRow(2);

            // Collects the positions of the visible widened columns, so hidden columns are left
            // out of the sheet rather than written empty. visibility must have at least as many
            // entries as the headers, or get(i) goes out of range.
            for(int i = 0; i < resultTableHeaders.size(); i++) {
                if (visibilityList.get(i).equals(true)) {
                    columnsToBeShown.add(Integer.valueOf(i).toString());
                }
            }

        // Header cells are packed left. For example, if widened columns 0, 1 and 3 are visible,
        // they land in sheet columns A, B and C.
        for(int columnIndex = 0; columnIndex < columnsToBeShown.size(); columnIndex++) {
                int i = Integer.parseInt(columnsToBeShown.get(columnIndex));
                cell = row.createCell(columnIndex);
                cell.setCellStyle(cellStyle2);
                try {
                    cell.setCellValue(resultTableHeaders.get(i));
                } catch (JSONException jsonExceptione) {
                    jsonExceptione.printStackTrace();
                }

            }
            // Selects the visible original columns, always including column 0. Each detail row
            // starts with a group label cell, so this list, shifted right by one, lines up with
            // the header row built above.
            for(int i = 0; i < resultTableHeaders2.size(); i++) {
                if (visibility.get(i).equals(true) || i==0) {
                    columnsToBeShown2.add(Integer.valueOf(i).toString());
                }
            }

            Map<Integer, CellStyle> styles = new HashMap();
            //map the cell styles of the visible detail columns
            for(int k = 0; k < columnsToBeShown2.size(); k++) {
                int i = Integer.parseInt(columnsToBeShown2.get(k));
                mapCellStyle(model, bundle, workbook, styles, i);

            }

            // detailNo counts the extra rows already used by earlier groups, so each group starts
            // just below the previous one.
            int detailNo = 0;
            for(int i = 1; i <= px; i++) {
                try {
                    // Each data row owns a list of detail rows. Every detail row becomes one sheet
                    // row, with the data row's first value repeated in column A.
                    ArrayList<ArrayList<String>> detailRows = (ArrayList)tmp.get(i-1);
                    for(int r = 0; r < detailRows.size(); r++ ){
                        // Rows start at index 3, below the header. For example, a first group with
                        // 3 details uses rows 3 to 5 and leaves detailNo at 2, so the next group
                        // starts at 2 + 2 + 0 + 2 = 6. An empty group subtracts 1 from detailNo
                        // and takes no rows.
                        row = sheet.createRow(i + detailNo + r + 2);
                        cell = row.createCell(0);
                        cell.setCellValue(String.valueOf(list.get(i-1).get(0)));
                        for(int k = 0; k < columnsToBeShown2.size(); k++) {
                            int t = Integer.parseInt(columnsToBeShown2.get(k));
                            cell = row.createCell(k+1);
                            // Column k+1 receives original column t, styled from the map built
                            // from the same visible-column list.
                            setCellValueAndStyle(model, styles, cell, detailRows, r, t);
                        }
                    }
                    // ParseException and JSONException are only printed, so a failing group is
                    // skipped part way and writing continues with the next one.
                    detailNo += detailRows.size() - 1;

                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            // Keeps the title, date and header rows in view while scrolling.
            sheet.createFreezePane(0, 3);
            // The filter sits on the header row. Its last column is found from row, which is the
            // last row written. For example, a last row whose cells end at E has getLastCellNum 5,
            // giving the range A3:D3.
            sheet.setAutoFilter(CellRangeAddress.valueOf("A3:" + CellReference.convertNumToColString(row.getLastCellNum() - 2) + "3"));
            // getPivot reads these widened lists back from the model to match the sheet's columns,
            // so they must be stored before it runs.
            model.setHeaders(resultTableHeaders);
            model.setVisibility(visibilityList);
        }

        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Closing a ByteArrayOutputStream has no effect, so writing to it after close still
            // works.
            byteArrayOutputStream.close();
            workbook.write(byteArrayOutputStream);
            byteArrayOutputStream.close();

            // A non-null, non-zero showPercentages, or a workbook with no sheet, returns without a
            // pivot. Otherwise a pivot sheet is added.
            if ((!Objects.isNull(model.getShowPercentages()) && !model.getShowPercentages().equals(0)) || workbook.getNumberOfSheets() == 0) {
                return byteArrayOutputStream;
            } else {
                return getPivot(model, byteArrayOutputStream, bundle);
            }
        } catch (IOException exception) {
            exception.printStackTrace();
            throw new GeneralServiceException(exception.getMessage());
        }
    }

    //adds a pivot sheet built from the data sheet, with the first two columns as row labels
    //and the summable visible columns as data fields
    private ByteArrayOutputStream getPivot(ReportResponse model, ByteArrayOutputStream byteArrayOutputStream, ResourceBundle bundle) throws IOException {
        //convert from ByteArrayOutputStream to InputStream
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
        // Works on a fresh workbook parsed from the serialized bytes. Sheet 0 is the data sheet
        // written by export.
        XSSFWorkbook workbook = new XSSFWorkbook(byteArrayInputStream);
        XSSFSheet source = workbook.getSheetAt(0);

        // createSafeSheetName replaces characters that are not allowed in sheet names with '_' and
        // trims the name to Excel's length limit.
        XSSFSheet target = workbook.createSheet(WorkbookUtil.createSafeSheetName(replaceInvalidXmlChars(model.getReportTitle()), '_'));

        // These are the widened lists that export set on the model, so their indices match the
        // data sheet's layout.
        List<String> headers = model.getHeaders();
        ArrayList<Boolean> visibility = model.getVisibility();
        List<String> columnsToBeShown = new ArrayList<String>();
        List<Integer> excelFormatKey = new ArrayList<>();
        List<Integer> excelFormatValue = new ArrayList<>();
        Map<Integer,Integer> excelFormat = new HashMap<>();

        for(int i = 0; i < headers.size(); i++) {
            if (visibility.get(i).equals(true)) {
                columnsToBeShown.add(Integer.valueOf(i).toString());
            }
            // A format found at index i is kept for the remap below. A null getExcelFormat leaves
            // the map empty and no field gets a number format.
            if (model.getExcelFormat() != null && model.getExcelFormat().get(i) != null) {
                excelFormatValue.add(model.getExcelFormat().get(i));
                excelFormatKey.add(i);
            }
        }

        // Keys are shifted by one to account for the inserted second column. A format at index 3
        // is stored under 4 and applied when t, the widened header index, is 4.
        for(int i= 0; i < excelFormatKey.size() ; i++){
            excelFormat.put(excelFormatKey.get(i)+1, excelFormatValue.get(i));
        }

        // The source area spans one sheet column per visible header. For example, 5 visible
        // columns give "E" and an area of A3:E followed by the last 1-based row number.
        String lastColumn = CellReference.convertNumToColString(columnsToBeShown.size() - 1);
        int lastRow = source.getLastRowNum() + 1;

        // The pivot reads the data sheet from the header row down and is placed at A3 of the new
        // sheet.
        XSSFPivotTable pivotTable = target.createPivotTable(new AreaReference("A3:" + lastColumn + lastRow, SpreadsheetVersion.EXCEL2007), new CellReference("A3"), source);
        // The first two columns, the group label and the inserted column, become nested row
        // labels.
        pivotTable.addRowLabel(0);
        pivotTable.addRowLabel(1);

        // k is the column position in the source area and t is the widened header index for that
        // position. Columns 0 and 1 are skipped because they are already row labels.
        for(int k = 2; k < columnsToBeShown.size(); k++) {
            int t = Integer.parseInt(columnsToBeShown.get(k));
            // Summing is skipped for columns whose header names an average, a ratio, a descriptive
            // field or a unique count. Most names must match exactly, ignoring case, while the
            // three average-time names only need to appear within the header. Any missing bundle
            // key throws MissingResourceException.
            if(
                    !source.getRow(2).getCell(k).getRichStringCellValue().toString().contains(bundle.getString("Avg_duration")) &&
                         !source.getRow(2).getCell(k).getRichStringCellValue().toString().equalsIgnoreCase(bundle.getString("Avg_cost")) &&
                         !source.getRow(2).getCell(k).getRichStringCellValue().toString().equalsIgnoreCase(bundle.getString("Employee_record_no")) &&
                         !source.getRow(2).getCell(k).getRichStringCellValue().toString().equalsIgnoreCase(bundle.getString("Title")) &&
                         !source.getRow(2).getCell(k).getRichStringCellValue().toString().equalsIgnoreCase(bundle.getString("Site")) &&
                         !source.getRow(2).getCell(k).getRichStringCellValue().toString().equalsIgnoreCase(bundle.getString("Department")) &&
                         !source.getRow(2).getCell(k).getRichStringCellValue().toString().equalsIgnoreCase(bundle.getString("Missed_call_ratio")) &&
                         !source.getRow(2).getCell(k).getRichStringCellValue().toString().contains(bundle.getString("Avg_response_time")) &&
                         !source.getRow(2).getCell(k).getRichStringCellValue().toString().contains(bundle.getString("Avg_unanswered_time")) &&
                         !source.getRow(2).getCell(k).getRichStringCellValue().toString().equalsIgnoreCase(bundle.getString("Answered_call_ratio")) &&
                        !source.getRow(2).getCell(k).getRichStringCellValue().toString().equalsIgnoreCase(bundle.getString("User_unanswered_call_ratio")) &&
                        !source.getRow(2).getCell(k).getRichStringCellValue().toString().equalsIgnoreCase(bundle.getString("meeting_page_organization")) &&
                        !source.getRow(2).getCell(k).getRichStringCellValue().toString().equalsIgnoreCase(bundle.getString("Unanswered_call_ratio")) &&
                        !source.getRow(2).getCell(k).getRichStringCellValue().toString().equalsIgnoreCase(bundle.getString("Short_duration_ratio")) &&
                        !source.getRow(2).getCell(k).getRichStringCellValue().toString().equalsIgnoreCase(bundle.getString("Fault_ratio")) &&
                        !source.getRow(2).getCell(k).getRichStringCellValue().toString().equalsIgnoreCase(bundle.getString("Busy_ratio")) &&
                        !source.getRow(2).getCell(k).getRichStringCellValue().toString().equalsIgnoreCase(bundle.getString("Answered_ratio")) &&
                        !source.getRow(2).getCell(k).getRichStringCellValue().toString().equalsIgnoreCase(bundle.getString("Unanswered_ratio"))&&
                        !source.getRow(2).getCell(k).getRichStringCellValue().toString().equalsIgnoreCase(bundle.getString("Unique_personnel_count"))&&
                        !source.getRow(2).getCell(k).getRichStringCellValue().toString().equalsIgnoreCase(bundle.getString("Avg_duration_personnel"))
                    )
             {

                 // Each remaining column becomes a SUM data field captioned with its widened
                 // header.
                 pivotTable.addColumnLabel(DataConsolidateFunction.SUM, k, model.getHeaders().get(t));
                 if (excelFormat.get(t) != null) {
                     // getFormatId turns the stored format value into a workbook format id for the
                     // bundle's locale.
                     setFormatDataField(pivotTable, k, getFormatId(model, excelFormat.get(t), workbook, bundle.getLocale()));
                 }
            }

        }


        // Freezes the first four rows of the pivot sheet.
        target.createFreezePane(0, 4);

        // Deselects the data sheet so that only the pivot sheet, the active one, is selected when
        // the file opens.
        workbook.getSheetAt(0).setSelected(false);
        workbook.setActiveSheet(1);
        try {
            ByteArrayOutputStream byteArrayOutputStream2 = new ByteArrayOutputStream();
            byteArrayOutputStream2.close();
            workbook.write(byteArrayOutputStream2);
            byteArrayOutputStream2.close();
            return byteArrayOutputStream2;
        } catch (IOException exception) {
            exception.printStackTrace();
            throw new GeneralServiceException(exception.getMessage());
        }
    }


    /**
     * Chooses the inserted column's name from a report id of the form "a-b". It tries the bundle
     * entry for "b", then the bundle entry for "a", then "a" itself. If that name equals the first
     * header, it uses "a" (translated when possible) instead, so the two row-label columns differ.
     */
    private String setSecondPivotColumnName(ReportResponse modelNV, ResourceBundle bundleNV, String resultTableHeaders2) {
        String temp;
        try {
            // With no "-" in the id, lastIndexOf returns -1 and the whole id is looked up. Any
            // fallback then calls substring(0, -1), which throws StringIndexOutOfBoundsException.
            temp = bundleNV.getString(modelNV.getReportId().substring(modelNV.getReportId().lastIndexOf("-")+1));
        } catch (MissingResourceException missingResException) {
            try {
                temp = bundleNV.getString(modelNV.getReportId().substring(0, modelNV.getReportId().lastIndexOf("-")));
            } catch (MissingResourceException miResException) {
                temp = modelNV.getReportId().substring(0, modelNV.getReportId().lastIndexOf("-"));
            }
        }
        // For example, if the first header and the translation of "b" are both "User", the name
        // becomes the entry for "a", or "a" itself.
        if (temp.equals(resultTableHeaders2)) {
            try {
                temp = bundleNV.getString(modelNV.getReportId().substring(0, modelNV.getReportId().lastIndexOf("-")));
            } catch (MissingResourceException missException) {
                temp = modelNV.getReportId().substring(0, modelNV.getReportId().lastIndexOf("-"));
            }
        }
        return temp;
    }
}
