/*
 * Writes an executive summary response as a single-sheet .xlsx file with a title, a description,
 * an optional header row and the data rows from spreadsheet row 4. export changes the data rows in
 * place: it drops each row's first value, strips a trailing line-style marker and ends each first
 * value with a colon. Rows that carried a marker get a bottom border on every cell, whose style
 * getBorderStyle maps from the marker name. With no data, the workbook is written without any
 * sheet.
 */
package com.evberex.communicationsuite.utilities.exporters.excel;

import com.evberex.communicationsuite.exceptions.services.GeneralServiceException;
import com.evberex.communicationsuite.models.reports.responses.ExecutiveSummaryResponse;
import com.evberex.communicationsuite.utilities.exporters.bases.ExcelExporter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONException;

public class ExecutiveReportExcelExporter extends ExcelExporter<ExecutiveSummaryResponse> {

    @Override
    public ByteArrayOutputStream export(ExecutiveSummaryResponse reportResponse, ResourceBundle bundle) {
        XSSFWorkbook workbook = new XSSFWorkbook();

        if (reportResponse.getData() != null && !reportResponse.getData().isEmpty()) {
            List<ArrayList<String>> data =reportResponse.getData();
            int rows = data.size(); // number of rows in the excel file

            // remove first column
            for(ArrayList<String> d : data) {
                // This removal works on the lists held in data, so the response's rows lose their
                // first value too.
                d.remove(0);
            }

            // map all the container types
            Map<Integer, String> containers=new HashMap<>();
            // A row whose last value is one of the four line-style names is a container: its index
            // is recorded with that name and the name is removed, so it is never written as a
            // cell.
            for (ArrayList<String> d : data) {
                String val=d.get(d.size()-1);
                boolean container=false;
                if(val.equals("continuousThinLine") || val.equals("continuousThickLine")
                        || val.equals("dashedThinLine") || val.equals("thinParallelLine")){
                    containers.put(data.indexOf(d),val);
                    container=true;
                }

                if(container)
                    d.remove(d.size()-1);
            }

            // The column count comes from the first row after these removals, and every row is
            // written for this many columns, so each row needs at least this many values.
            int headerSize=data.get(0).size();

            // A colon is appended unless the first value already ends with one; an empty value is
            // left as it is, because lastIndexOf gives -1 and length - 1 is also -1.
            for(ArrayList<String> d : data){
                if(d.get(0).lastIndexOf(":")!=d.get(0).length()-1){
                    d.set(0,d.get(0).concat(":"));
                }
            }

            XSSFSheet sheet = workbook.createSheet();

            for (int colNum = 0; colNum < headerSize; colNum++) {
                sheet.setColumnWidth(colNum, pixel2WidthUnits(72));
            }

            XSSFFont headerFont = workbook.createFont(); //Cell font
            headerFont.setBold(true);
            headerFont.setFontHeight(13);

            XSSFCellStyle headerCellStyle = workbook.createCellStyle(); //Cell style for header row
            headerCellStyle.setFont(headerFont);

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
            // Unlike the title, the description is written as given without
            // replaceInvalidXmlChars, and the cell stays empty when it is null.
            if(reportResponse.getDescription()!=null){
                cell.setCellValue(reportResponse.getDescription());
            }

            XSSFFont font = workbook.createFont();
            font.setBold(true);


            XSSFCellStyle style = workbook.createCellStyle();
            style.setFont(font);

            String d= WorkbookUtil.createSafeSheetName(replaceInvalidXmlChars(reportResponse.getReportTitle()),'_');
            workbook.setSheetName(0, d);
            XSSFRow row = sheet.createRow(2);

            // Headers are written only when present, and only the first headerSize of them.
            if(Objects.nonNull(reportResponse.getHeaders()) && !reportResponse.getHeaders().isEmpty()){
                for(int i=0;i<headerSize;i++){
                    cell = row.createCell(i);
                    cell.setCellStyle(style);
                    cell.setCellValue(reportResponse.getHeaders().get(i));
                }
            }


            CellStyle style1 = workbook.createCellStyle();
            for (int i = 1; i <= rows; i++) {
                row = sheet.createRow(i + 2);

                try {
                    for (int j = 0; j < headerSize; j++){
                        cell = row.createCell(j);
                        // The cleaned value is written back into the data row before it is parsed.
                        data.get(i - 1).set(j,replaceInvalidXmlChars(data.get(i - 1).get(j)));
                        try {
                            // Text that Double.parseDouble accepts becomes a numeric cell,
                            // including forms such as "1e3", "NaN" or "5f"; anything else is
                            // stored as text.
                            cell.setCellValue(Double.parseDouble(data.get(i - 1).get(j)));
                        } catch (NumberFormatException e) {
                            try {
                                cell.setCellValue(Integer.parseInt(data.get(i - 1).get(j)));
                            } catch (NumberFormatException a) {
                                cell.setCellValue(String.valueOf(data.get(i - 1).get(j)));
                            }
                        }

                        // containers is keyed by the zero-based data index i - 1, and a container
                        // row gives every one of its cells the same bottom border.
                        if(containers.containsKey(i-1)){
                            String val=containers.get(i-1);
                            BorderStyle borderStyle = getBorderStyle(val);
                            style1.setBorderBottom(borderStyle);
                            cell.setCellStyle(style1);
                        }
                    }

                    // A fresh style is created after every row because cell styles are shared
                    // objects, and changing the border of a style already used on an earlier row
                    // would restyle that row as well.
                    style1 = workbook.createCellStyle();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            autoSizeColumns(workbook, headerSize);
        }

        // An IOException while writing is rethrown as a GeneralServiceException with the same
        // message.
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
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
     * Maps the four marker names to THIN, THICK, DASHED and DOUBLE borders, and any other name
     * falls back to THIN; export only ever passes one of the four names.
     */
    private BorderStyle getBorderStyle(String b) {
        BorderStyle borderStyle;
        switch (b){
            case "continuousThinLine":
                borderStyle=BorderStyle.THIN;
                break;
            case "continuousThickLine":
                borderStyle=BorderStyle.THICK;
                break;
            case "dashedThinLine":
                borderStyle=BorderStyle.DASHED;
                break;
            case "thinParallelLine":
                borderStyle= BorderStyle.DOUBLE;
                break;
            default:borderStyle=BorderStyle.THIN;
        }
        return borderStyle;
    }

}
