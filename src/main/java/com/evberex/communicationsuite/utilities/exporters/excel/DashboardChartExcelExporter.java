/*
 * Builds an in-memory .xlsx dashboard. The single sheet holds a logo in the page header, a title,
 * a grid of small tables each paired with a 3D pie chart, and a stacked 3D column chart at the
 * bottom. export creates the workbook and its cell styles, then for every pie report asks
 * dashboardChartFactory for an instance of this class that carries only the row, column and anchor
 * positions for that report type. Those positions decide where the header, data and totals rows go
 * and which cell ranges drawPieChart reads back, so a block's cells are written before its chart
 * is plotted. drawBarChart builds its series from in-memory lists instead of cells, and the
 * finished workbook is returned as a ByteArrayOutputStream.
 */
package com.evberex.communicationsuite.utilities.exporters.excel;

import com.evberex.communicationsuite.exceptions.services.GeneralServiceException;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.reports.responses.ChartReportResponse;
import com.evberex.communicationsuite.utilities.exporters.bases.ExcelExporter;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.ResourceBundle;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Header;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.util.IOUtils;
import org.apache.poi.xddf.usermodel.PresetColor;
import org.apache.poi.xddf.usermodel.XDDFColor;
import org.apache.poi.xddf.usermodel.XDDFLineProperties;
import org.apache.poi.xddf.usermodel.XDDFShapeProperties;
import org.apache.poi.xddf.usermodel.XDDFSolidFillProperties;
import org.apache.poi.xddf.usermodel.chart.AxisCrossBetween;
import org.apache.poi.xddf.usermodel.chart.AxisCrosses;
import org.apache.poi.xddf.usermodel.chart.AxisPosition;
import org.apache.poi.xddf.usermodel.chart.BarDirection;
import org.apache.poi.xddf.usermodel.chart.BarGrouping;
import org.apache.poi.xddf.usermodel.chart.ChartTypes;
import org.apache.poi.xddf.usermodel.chart.LegendPosition;
import org.apache.poi.xddf.usermodel.chart.Shape;
import org.apache.poi.xddf.usermodel.chart.XDDFBar3DChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFCategoryAxis;
import org.apache.poi.xddf.usermodel.chart.XDDFCategoryDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFChartLegend;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory;
import org.apache.poi.xddf.usermodel.chart.XDDFNumericalDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFValueAxis;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFChart;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONException;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTLegend;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTTitle;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTValAx;
import org.openxmlformats.schemas.drawingml.x2006.chart.STDLblPos;
import org.springframework.core.io.ClassPathResource;

/**
 * Dashboard Chart Excel Exporter using Apache POI
 */
@NoArgsConstructor @AllArgsConstructor
@Builder @Getter @Setter
public class DashboardChartExcelExporter extends ExcelExporter<ChartReportResponse> {
    /**
     * Corners of the pie chart anchor. The chart starts at the top-left of cell (anchorRow1,
     * anchorCol1) and, because the end offsets are zero, stops at the top-left of (anchorRow2,
     * anchorCol2). For the direction block this covers columns 0 to 2 and rows 11 to 17.
     */
    private int anchorRow1;
    private int anchorCol1;
    private int anchorRow2;
    private int anchorCol2;
    /**
     * Row of the table header, one above dataFirstRow in every layout; the no-data message also
     * starts here.
     */
    private int headerRow;
    /**
     * The block title goes two rows above this, at dataFirstRow - 2, which is the row just above
     * headerRow.
     */
    private int dataFirstRow;
    /**
     * Exclusive end of the data rows, equal to dataFirstRow plus the table row count; the totals
     * row is written on it and chart ranges stop one row earlier. Four rows starting at 12 fill
     * rows 12 to 15, and totals go on 16.
     */
    private int dataLastRow;
    /**
     * Sheet column of the label column and of the pie chart's category range: 3 for left-hand
     * blocks, 11 for right-hand ones.
     */
    private int dataFirstCol;
    private int dataLastCol;
    /**
     * Blank columns left between the label column and the rest. Column j above zero is written at
     * dataFirstCol + j + missingColOffset, so with an offset of 2 and dataFirstCol 3 the second
     * header lands on column 6.
     */
    private int missingColOffset;
    /**
     * Lombok's builder sets only the values it is given, so layout instances from builder() do not
     * carry this palette. Both drawing methods read it from the exporter that runs export.
     */
    private List<String> colorHex = Arrays.asList(
            "#7cb5ec", "#f7a35c", "#90ed7d", "#8085e9", "#f15c80", "#cccccc", "#e4d354", "#2b908f", "#f45b5b", "#91e8e1");

    /**
     * Writes every section onto sheet 0 and returns the serialized workbook. Block positions come
     * from dashboardChartFactory, while the title row, the bar caption row and the bar chart
     * anchor are fixed. A missing resource key makes getString throw, and that exception is not
     * caught here.
     */
    @Override
    public ByteArrayOutputStream export(ChartReportResponse chartReportResponse, ResourceBundle resourceBundle) throws IOException {
        List<CostReportResponse> pieChartReports = chartReportResponse.getPieChartReports();
        String reportName;
        // A favourite name wins. Otherwise direction 1 gives the outgoing title, and every other
        // value, including 2, gives the incoming one.
        if (Objects.nonNull(chartReportResponse.getFavReportName())) {
            reportName = chartReportResponse.getFavReportName();
        } else {
            if (chartReportResponse.getDirection() == 1) {
                reportName = resourceBundle.getString("Outgoing_call_analysis");
            } else {
                reportName = resourceBundle.getString("Incoming_call_analysis");
            }
        }

        XSSFSheet sheet;
        XSSFCellStyle styleBold7Double, styleBold6Double, styleBold7Dashed, styleBold6Dashed, styleNormal7, styleNormal6;
        XSSFCellStyle styleForHeader, styleBold9, styleBold8, styleBold7;
        XSSFRow row;
        XSSFCell cell;
        InputStream quoteImage = null;
        ByteArrayOutputStream byteArrayOutputStream;
        // The workbook is closed by try-with-resources only after it has been written into the
        // byte stream, so the returned bytes outlive it.
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            sheet = workbook.createSheet();

            Header header = sheet.getHeader();
            // &G is the header code for a picture; in the left section it marks where the logo
            // prints.
            header.setLeft("&G");
            quoteImage = new ClassPathResource("img/communication-suite-logo.png").getInputStream();
            byte[] quoteImageBytes = IOUtils.toByteArray(quoteImage);
            // The logo is read fully into memory and registered as a PNG, and the header picture
            // refers to it by the returned index.
            int quoteImageIndex = workbook.addPicture(quoteImageBytes, Workbook.PICTURE_TYPE_PNG);
            quoteImage.close();
            // The "LH" position passed here matches the left header section that holds &G.
            createPictureForHeader(sheet, quoteImageIndex, "communication-suite-logo", 1, "LH");

            //////////////////////////////////////   create font & style
            XSSFFont fontBold = workbook.createFont();
            // Styles come in two sizes. The first pie report uses a 9-point title and 7.5-point
            // table styles, and every later report uses an 8-point title and 6-point table styles.
            // styleBold7 is for the no-data lines, and styleForHeader is for the report name.
            fontBold.setBold(true);
            fontBold.setFontHeight(9);
            XSSFCellStyle styleHBold = workbook.createCellStyle();
            styleHBold.setFont(fontBold);
            styleBold9 = styleHBold;
            XSSFFont fontBold2 = workbook.createFont();
            fontBold2.setBold(true);
            fontBold2.setFontHeight(8);
            XSSFCellStyle styleHBold2 = workbook.createCellStyle();
            styleHBold2.setFont(fontBold2);
            styleBold8 = styleHBold2;
            XSSFFont fontBoldUnderline5 = workbook.createFont();
            fontBoldUnderline5.setBold(true);
            fontBoldUnderline5.setFontHeight(7.5);
            // A double bottom border marks the header row; the thin top border built next marks
            // the totals row.
            BorderStyle style = BorderStyle.DOUBLE;
            XSSFCellStyle xssfCellStyle = workbook.createCellStyle();
            xssfCellStyle.setBorderBottom(style);
            xssfCellStyle.setFont(fontBoldUnderline5);
            styleBold7Double = xssfCellStyle;
            XSSFFont fontBoldUnderline4 = workbook.createFont();
            fontBoldUnderline4.setBold(true);
            fontBoldUnderline4.setFontHeight(7.5);
            BorderStyle style4 = BorderStyle.THIN;
            xssfCellStyle = workbook.createCellStyle();
            xssfCellStyle.setBorderTop(style4);
            xssfCellStyle.setFont(fontBoldUnderline4);
            styleBold7Dashed = xssfCellStyle;
            XSSFFont fontBold4 = workbook.createFont();
            fontBold4.setBold(true);
            fontBold4.setFontHeight(7.5);
            XSSFCellStyle styleHBold4 = workbook.createCellStyle();
            styleHBold4.setFont(fontBold4);
            styleBold7 = styleHBold4;
            XSSFFont fontBoldUnderline = workbook.createFont();
            fontBoldUnderline.setBold(false);
            fontBoldUnderline.setFontHeight(7.5);
            XSSFCellStyle xssfCellStyle2 = workbook.createCellStyle();
            xssfCellStyle2.setFont(fontBoldUnderline);
            styleNormal7 = xssfCellStyle2;

            // The same header, totals and body styles again at 6 points, for reports after the
            // first.
            XSSFFont fontBoldUnderline3 = workbook.createFont();
            fontBoldUnderline3.setBold(true);
            fontBoldUnderline3.setFontHeight(6);
            BorderStyle style3 = BorderStyle.DOUBLE;
            xssfCellStyle = workbook.createCellStyle();
            xssfCellStyle.setBorderBottom(style3);
            xssfCellStyle.setFont(fontBoldUnderline3);
            styleBold6Double = xssfCellStyle;
            XSSFFont fontBoldUnderline2 = workbook.createFont();
            fontBoldUnderline2.setBold(true);
            fontBoldUnderline2.setFontHeight(6);
            BorderStyle style2 = BorderStyle.THIN;
            xssfCellStyle = workbook.createCellStyle();
            xssfCellStyle.setBorderTop(style2);
            xssfCellStyle.setFont(fontBoldUnderline2);
            styleBold6Dashed = xssfCellStyle;
            XSSFFont fontNormal = workbook.createFont();
            xssfCellStyle2 = workbook.createCellStyle();
            fontNormal.setFontHeight(6);
            xssfCellStyle2.setFont(fontNormal);
            styleNormal6 = xssfCellStyle2;

            // column widths of the two chart/table blocks
            for (int i = 0; i < 16; i++) {
                // Two identical eight-column blocks, with widths in 1/256 of a character. Columns
                // 0-2 and 8-10 are 1100 wide under the pie charts, columns 3 and 11 are 2650 for
                // the label column, and columns 4-7 and 12-15 are 1310 for value and spacer
                // columns.
                if (i < 3 || (7 < i && i < 11)) {
                    sheet.setColumnWidth(i, 1100);
                }
                if (i == 3 || i == 11) {
                    sheet.setColumnWidth(i, 2650);
                }
                if ((8 > i && i > 3) || i > 11) {
                    sheet.setColumnWidth(i, 1310);
                }
            }
            XSSFFont fontBold4HeaderList = workbook.createFont();
            fontBold4HeaderList.setBold(true);
            fontBold4HeaderList.setFontHeight(11);
            xssfCellStyle = workbook.createCellStyle();
            xssfCellStyle.setFont(fontBold4HeaderList);
            styleForHeader = xssfCellStyle;

            ///////////////////////////////////////////////////////// sheet
            row = sheet.createRow(0);
            // No block layout writes to row 0, so creating it outright loses no cells.
            cell = row.createCell(0);
            cell.setCellStyle(styleForHeader);
            cell.setCellValue(reportName);

            try {
                // createSafeSheetName swaps characters that sheet names forbid for '_' and cuts
                // the name to 31 characters. If setSheetName still rejects the result, a fixed
                // name is used.
                workbook.setSheetName(0, WorkbookUtil.createSafeSheetName(reportName, '_'));
            } catch (IllegalArgumentException iae) {
                workbook.setSheetName(0, "Sheet 1");
                iae.printStackTrace();
            }

            // Each report fills the block chosen by its report type, so two reports of the same
            // type write over the same cells.
            for (CostReportResponse reportResponse : pieChartReports) {

                // This extra row is added before dashboardChartFactory runs, because the factory
                // sizes dataLastRow from getTableData().size(). Reversing the order would leave
                // the row out of the data and chart ranges.
                if (reportResponse.getOtherTable() != null && !reportResponse.getOtherTable().isEmpty()) {
                    reportResponse.getTableData().add(reportResponse.getOtherTable());
                }
                DashboardChartExcelExporter instance = dashboardChartFactory(chartReportResponse, reportResponse);
                // Reports without table rows get only a title and a no-data line, and no pie
                // chart.
                if (reportResponse.getTableData() != null && !reportResponse.getTableData().isEmpty()) {
                    List<String> headerList = reportResponse.getTableHeaders();
                    // Unchecked cast through a raw List. Each cell value is only passed through
                    // String.valueOf, so the element type is not relied on.
                    List<ArrayList<String>> dataList = (List<ArrayList<String>>) (List) reportResponse.getTableData();
                    List<String> visibleColumns = new ArrayList<>();

                    // Left and right blocks share rows; for example, direction and callType both
                    // use rows 10 onward. XSSFSheet.createRow replaces an existing row with an
                    // empty one, so an existing row is reused.
                    row = (sheet.getRow(instance.dataFirstRow - 2) == null) ? sheet.createRow(instance.dataFirstRow - 2) : sheet.getRow(instance.dataFirstRow - 2);
                    cell = row.createCell(instance.anchorCol1);
                    // indexOf returns the first equal element, so the larger styles go to the
                    // report at position 0.
                    if (pieChartReports.indexOf(reportResponse) == 0) {
                        cell.setCellStyle(styleBold9);
                    } else {
                        cell.setCellStyle(styleBold8);
                    }
                    // The localized " - Outgoing" and " - Incoming" suffixes are stripped from the
                    // block title.
                    cell.setCellValue(reportResponse.getPageTitle()
                            .replace(" - " + resourceBundle.getString("Outgoing"), "")
                            .replace(" - " + resourceBundle.getString("Incoming"), ""));

                    //----------------------------------------- table header row ------------------------------------//
                    row = (sheet.getRow(instance.getHeaderRow()) == null) ? sheet.createRow(instance.getHeaderRow()) : sheet.getRow(instance.getHeaderRow());

                    // Lists every header index as a string, from 0 to size - 1, so all columns are
                    // shown and each visible index equals its position.
                    for (int i = 0; i < headerList.size(); i++) {
                        visibleColumns.add(((Integer) i).toString());
                    }

                    for (int i = 0; i < visibleColumns.size(); i++) {
                        int visibleIndex = Integer.parseInt(visibleColumns.get(i));
                        XSSFCellStyle currentStyle;
                        if (pieChartReports.indexOf(reportResponse) == 0) {
                            currentStyle = styleBold7Double;
                        } else {
                            currentStyle = styleBold6Double;
                        }
                        // The first header goes on dataFirstCol. Cells from there through
                        // dataFirstCol + missingColOffset all get the header style, so the double
                        // underline spans the spacer columns. With an offset of 0, only the first
                        // cell is styled.
                        if (i == 0) {
                            cell = row.createCell(i + instance.dataFirstCol);
                            for (int k = 0; k <= instance.missingColOffset; k++) {
                                row.createCell(k + instance.dataFirstCol).setCellStyle(currentStyle);
                            }
                        } else {
                            cell = row.createCell(i + instance.dataFirstCol + instance.missingColOffset);
                        }
                        cell.setCellStyle(currentStyle);
                        try {
                            cell.setCellValue(headerList.get(visibleIndex));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } // ----------------------------------------- table data rows ------------------------------- //
                    // One sheet row per table row, with i - dataFirstRow picking the row from
                    // dataList. Only as many cells are written as there are headers, and spacer
                    // cells stay empty.
                    for (int i = instance.dataFirstRow; i < instance.dataLastRow; i++) {
                        row = (sheet.getRow(i) == null) ? sheet.createRow(i) : sheet.getRow(i);
                        try {
                            for (int j = 0; j < visibleColumns.size(); j++) {
                                XSSFCellStyle currentStyle;
                                if (pieChartReports.indexOf(reportResponse) == 0) {
                                    currentStyle = styleNormal7;
                                } else {
                                    currentStyle = styleNormal6;
                                }
                                if (j == 0) {
                                    cell = row.createCell(j + instance.dataFirstCol);
                                } else {
                                    cell = row.createCell(j + instance.dataFirstCol + instance.missingColOffset);
                                }
                                cell.setCellStyle(currentStyle);
                                try {
                                    // Numeric text is stored as a number so the pie chart's
                                    // numeric range can read it. Anything else is stored as a
                                    // string, including the text null produced by String.valueOf
                                    // for a null entry.
                                    cell.setCellValue(Double.parseDouble(String.valueOf(dataList.get(i - instance.dataFirstRow).get(j))));
                                } catch (NumberFormatException nfe) {
                                    try {
                                        cell.setCellValue(Long.parseLong(String.valueOf(dataList.get(i - instance.dataFirstRow).get(j))));
                                    } catch (NumberFormatException ex) {
                                        cell.setCellValue(String.valueOf(dataList.get(i - instance.dataFirstRow).get(j)));
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } // ----------------------------------------- table footer/total rows ----------------------- //
                    List<Object> footerList = reportResponse.getTableTotal();
                    // The totals row is written only when getTableTotal has entries. It uses the
                    // header's placement and spacer styling, but with a thin top border.
                    if (footerList != null && !footerList.isEmpty()) {
                        row = (sheet.getRow(instance.dataLastRow) == null) ? sheet.createRow(instance.dataLastRow) : sheet.getRow(instance.dataLastRow);
                        try {
                            for (int j = 0; j < footerList.size(); j++) {
                                XSSFCellStyle currentStyle;
                                if (pieChartReports.indexOf(reportResponse) == 0) {
                                    currentStyle = styleBold7Dashed;
                                } else {
                                    currentStyle = styleBold6Dashed;
                                }
                                if (j == 0) {
                                    cell = row.createCell(j + instance.dataFirstCol);
                                    for (int k = 0; k <= instance.missingColOffset; k++) {
                                        row.createCell(k + instance.dataFirstCol).setCellStyle(currentStyle);
                                    }
                                } else {
                                    cell = row.createCell(j + instance.dataFirstCol + instance.missingColOffset);
                                }
                                cell.setCellStyle(currentStyle);
                                try {
                                    cell.setCellValue(Double.parseDouble(String.valueOf(footerList.get(j))));
                                } catch (NumberFormatException nfe) {
                                    try {
                                        cell.setCellValue(Long.parseLong(String.valueOf(footerList.get(j))));
                                    } catch (NumberFormatException ex) {
                                        cell.setCellValue(String.valueOf(footerList.get(j)));
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } // ----------------------------------------- pie chart of each report ---------------------- //
                    // Runs after the cells are filled, because the chart's data sources read those
                    // cells. The sort column picks which table column sizes the slices.
                    drawPieChart(workbook, chartReportResponse, reportResponse, instance, chartReportResponse.getSortColumn(), resourceBundle);

                } else {
                    // No-data layout: the page title goes on headerRow and the localized No_data
                    // line on the row below, both at dataFirstCol.
                    row = (sheet.getRow(instance.getHeaderRow()) == null) ? sheet.createRow(instance.getHeaderRow()) : sheet.getRow(instance.getHeaderRow());
                    cell = row.createCell(instance.getDataFirstCol());
                    cell.setCellStyle(styleBold7);
                    cell.setCellValue(reportResponse.getPageTitle());

                    row = (sheet.getRow(instance.getHeaderRow() + 1) == null) ? sheet.createRow(instance.getHeaderRow() + 1) : sheet.getRow(instance.getHeaderRow() + 1);
                    cell = row.createCell(instance.getDataFirstCol());
                    cell.setCellStyle(styleBold7);
                    cell.setCellValue(" ------ " + resourceBundle.getString("No_data") + " ------ ");
                }
            }
            // Caption for the bar chart, on the row just above its anchor, which starts at row 38.
            row = sheet.createRow(37);
            cell = row.createCell(0);
            cell.setCellStyle(styleBold8);
            cell.setCellValue(resourceBundle.getString("Time_Interval_All_call"));

            // Without categories no bar chart is drawn. A null bar report would throw here,
            // because it is dereferenced without a check.
            if (chartReportResponse.getBarChartReport().getCategories() != null) {
                drawBarChart(workbook, chartReportResponse.getBarChartReport(), resourceBundle);
            }

            sheet.setZoom(150);
            try {
                byteArrayOutputStream = new ByteArrayOutputStream();
                byteArrayOutputStream.close();
                workbook.write(byteArrayOutputStream);
                byteArrayOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw new GeneralServiceException(e.getMessage());
            }
        } catch (InvalidFormatException e) {
            // An InvalidFormatException from the workbook block is rethrown as
            // GeneralServiceException with the same message.
            e.printStackTrace();
            throw new GeneralServiceException(e.getMessage());
        } finally {
            // The logo stream is also closed here, so it is released even when reading it or a
            // later step fails.
            if (quoteImage != null) {
                quoteImage.close();
            }
        }

        return byteArrayOutputStream;
    }

    /**
     * Builds a 3D pie for one block from the cells just written. Category labels come from
     * dataFirstCol, and slice values come from column dataFirstCol + valueCol + offset over the
     * same rows. Data labels are configured through the chart XML, the title text is cleared after
     * plotting, and slices are coloured by position from colorHex.
     */
    private void drawPieChart(XSSFWorkbook wb, ChartReportResponse chartReportResponse, CostReportResponse reportResponse, DashboardChartExcelExporter instance, int valueCol, ResourceBundle resourceBundle) {
        XSSFSheet sheet = wb.getSheetAt(0);
        // createDrawingPatriarch returns the sheet's existing drawing once there is one, so all
        // pies and the bar chart share one drawing.
        XSSFDrawing drawing = sheet.createDrawingPatriarch();
        XSSFClientAnchor anchor = drawing.createAnchor(0, 0, 0, 0, instance.anchorCol1, instance.anchorRow1, instance.anchorCol2, instance.anchorRow2);
        XSSFChart chart = drawing.createChart(anchor);
        chart.setTitleText(reportResponse.getPageTitle());
        chart.setTitleOverlay(false);
        // Inclusive last data row, which keeps the totals row on dataLastRow out of the chart.
        int lastRow = instance.dataLastRow - 1;
        XDDFCategoryDataSource subject = XDDFDataSourcesFactory.fromStringCellRange(sheet,
                new CellRangeAddress(instance.dataFirstRow, lastRow, instance.dataFirstCol, instance.dataFirstCol));

        int emptyCellOffsetCount = instance.missingColOffset;
        // Removes the extra duration spacer that the factory added, so the value range lands on
        // the column the data was written to. For example, with incoming, not per person, and a
        // value column of 2, the factory offset is 2 and the range column is 11 + 2 + 1 = 14.
        // Call count (value column 1), which the duration table lacks, keeps the offset and so
        // reads the leg count column, as the duration chart counts legs for it.
        if (reportResponse.getReportType().equals("duration") && chartReportResponse.getUnitType() != 1 && valueCol > 1)
            emptyCellOffsetCount = instance.missingColOffset - 1;
        // Example without the duration adjustment: a direction block that is outgoing and not per
        // person has offset 0, so sort column 1 reads column 3 + 1 + 0 = 4, the table's second
        // column.
        XDDFNumericalDataSource<Double> qtr1 = XDDFDataSourcesFactory.fromNumericCellRange(sheet,
                new CellRangeAddress(instance.dataFirstRow, lastRow, instance.dataFirstCol + valueCol + emptyCellOffsetCount, instance.dataFirstCol + valueCol + emptyCellOffsetCount));

        // Sets the manual layout to 95 percent of the chart frame's width and height for the named
        // report types, and to full size for organization, which falls into the factory's default
        // layout.
        if (!reportResponse.getReportType().equals("organization")) {
            chart.getOrAddManualLayout().setWidthRatio(0.95);
            chart.getOrAddManualLayout().setHeightRatio(0.95);
        } else {
            chart.getOrAddManualLayout().setWidthRatio(1);
            chart.getOrAddManualLayout().setHeightRatio(1);
        }

        // A pie has no axes, so both axis arguments are null.
        XDDFChartData data = chart.createData(ChartTypes.PIE3D, null, null);
        data.setVaryColors(true);

        XDDFChartData.Series series = data.addSeries(subject, qtr1);
        chart.plot(data);

        // The data labels element is added only if the series has none. It is then placed at the
        // outside end with every show flag turned off.
        if (!chart.getCTChart().getPlotArea().getPie3DChartArray(0).getSerArray(0).isSetDLbls()) {
            chart.getCTChart().getPlotArea().getPie3DChartArray(0).getSerArray(0).addNewDLbls();
        }
        chart.getCTChart().getPlotArea().getPie3DChartArray(0).getSerArray(0).getDLbls().addNewDLblPos().setVal(STDLblPos.OUT_END);
        chart.getCTChart().getPlotArea().getPie3DChartArray(0).getSerArray(0).getDLbls().addNewShowLegendKey().setVal(false);
        chart.getCTChart().getPlotArea().getPie3DChartArray(0).getSerArray(0).getDLbls().addNewShowPercent().setVal(false);
        chart.getCTChart().getPlotArea().getPie3DChartArray(0).getSerArray(0).getDLbls().addNewShowSerName().setVal(false);
        chart.getCTChart().getPlotArea().getPie3DChartArray(0).getSerArray(0).getDLbls().addNewShowCatName().setVal(false);
        chart.getCTChart().getPlotArea().getPie3DChartArray(0).getSerArray(0).getDLbls().addNewShowVal().setVal(false);

        // Tilts the pie 30 degrees around the X axis with no perspective.
        chart.getOrAddView3D().setPerspectiveAngle((short) 0);
        chart.getOrAddView3D().setXRotationAngle((byte) 30);

        // autoTitleDeleted is created if absent and set to false, and the title text is then
        // cleared with null.
        if (chart.getCTChart().getAutoTitleDeleted() == null)
            chart.getCTChart().addNewAutoTitleDeleted();
        chart.getCTChart().getAutoTitleDeleted().setVal(false);
        chart.setTitleText(null);

        // A line with no fill removes the outline around the chart frame.
        if(chart.getCTChartSpace().getSpPr() == null)
            chart.getCTChartSpace().addNewSpPr();
        chart.getCTChartSpace().getSpPr().addNewLn().addNewNoFill();

        // color each slice from the fixed palette
        int pointCount = series.getCategoryData().getPointCount();
        // colorHex has ten entries, so slices past the tenth reuse the palette from its start.
        for (int p = 0; p < pointCount; p++) {
            // Each dPt is appended with idx p, so getDPtArray(p) is the point just added, provided
            // the series had no dPt before this loop.
            chart.getCTChart().getPlotArea().getPie3DChartArray(0).getSerArray(0).addNewDPt().addNewIdx().setVal(p);
            chart.getCTChart().getPlotArea().getPie3DChartArray(0).getSerArray(0).getDPtArray(p).addNewSpPr()
                    .addNewSolidFill().addNewSrgbClr().setVal(getTriplet(java.awt.Color.decode(colorHex.get(p % colorHex.size()))));
        }
    }

    /**
     * Draws a stacked 3D column chart under the pie grid from in-memory lists, with one series per
     * BarChartSeriesEntity and the legend at the bottom. The axis title and legend text are set to
     * 7.5 points through XML objects that are reached by reflection.
     */
    private void drawBarChart(XSSFWorkbook wb, BarReportResponse reportResponse, ResourceBundle resourceBundle) {
        XSSFSheet sheet = wb.getSheetAt(0);
        XSSFDrawing drawing = sheet.createDrawingPatriarch();
        // Spans columns 0 to 14 and rows 38 to 46, ending at the top-left of cell (47, 15).
        XSSFClientAnchor anchor = drawing.createAnchor(0, 0, 0, 0, 0, 38, 15, 47);

        XSSFChart chart = drawing.createChart(anchor);

        XDDFCategoryAxis bottomAxis = chart.createCategoryAxis(AxisPosition.BOTTOM);
        bottomAxis.getOrAddTextProperties().setFontSize(7.5);
        XDDFValueAxis leftAxis = chart.createValueAxis(AxisPosition.LEFT);
        leftAxis.setTitle(reportResponse.getYAxisTitle());
        // The value axis crosses the category axis at zero, and columns sit between category tick
        // marks.
        leftAxis.setCrosses(AxisCrosses.AUTO_ZERO);
        leftAxis.setCrossBetween(AxisCrossBetween.BETWEEN);
        leftAxis.getOrAddTextProperties().setFontSize(7.5);
        XDDFChartLegend legend = chart.getOrAddLegend();
        legend.setPosition(LegendPosition.BOTTOM);

        // ------------------------------------------------------------------------ //
        // the underlying XML objects are private, read them to set the title and legend font size
        CTValAx ctValAx = null;
        CTLegend ctLegend = null;
        try {
        // Reads the private XML objects by field name. If a lookup fails, the exception is printed
        // and the matching variable stays null, so only the font sizing below is skipped.
        Field varAxField = XDDFValueAxis.class.getDeclaredField("ctValAx");
            varAxField.setAccessible(true);
            ctValAx = (CTValAx) varAxField.get(leftAxis);

            Field legAxField = XDDFChartLegend.class.getDeclaredField("legend");
            legAxField.setAccessible(true);
            ctLegend = (CTLegend) legAxField.get(legend);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }

        // 750 is in hundredths of a point, so the title is 7.5 points, matching the tick labels.
        if(ctValAx != null) {
            CTTitle ctTitle = ctValAx.getTitle();
            ctTitle.getTx().getRich().getPArray(0).getRArray(0).getRPr().setSz(750);

        }

        // Creates a new text body with empty body and list-style parts and one paragraph whose
        // default run size is 750, so every legend entry is 7.5 points.
        if(ctLegend != null) {
            ctLegend.addNewTxPr();
            ctLegend.getTxPr().addNewBodyPr(); ctLegend.getTxPr().addNewLstStyle();
            ctLegend.getTxPr().addNewP().addNewPPr().addNewDefRPr().setSz(750);
        }

        // Categories come from the report's list, not from sheet cells, so the bar chart needs no
        // table on the sheet.
        XDDFCategoryDataSource categories = XDDFDataSourcesFactory.fromArray(reportResponse.getCategories().toArray(new String[0]));
        XDDFChartData data = chart.createData(ChartTypes.BAR3D, bottomAxis, leftAxis);
        // Random hues are used only for series past the tenth, so those colours change from one
        // export to the next.
        Random rand = new SecureRandom();
        for (BarChartSeriesEntity seriesEntity : reportResponse.getSeries()) {
            // i addresses the series in both data.getSeries and getSerArray(i), so it has to match
            // the order in which series are added.
            int i = reportResponse.getSeries().indexOf(seriesEntity);
            Object[] arr = seriesEntity.getData().toArray();
            // Each value is parsed from its toString form; a non-numeric or null value throws and
            // ends the export.
            XDDFNumericalDataSource<Double> values = XDDFDataSourcesFactory.fromArray(ArrayUtils.toObject(
                    Arrays.stream(arr).mapToDouble(s -> Double.parseDouble(s.toString())).toArray()));
            XDDFChartData.Series series = data.addSeries(categories, values);
            series.setTitle(seriesEntity.getName(), null);

            // color: palette for the first ten series, random hue after that
            java.awt.Color c;
            // The random hue is combined with saturation 0.7 and a third value of 0.8, which
            // getHSBColor reads as brightness.
            if (i > 9) {
                float hue = rand.nextFloat();
                float saturation = 0.7f;
                float lightness = 0.8f;
                c = java.awt.Color.getHSBColor(hue, saturation, lightness);
            } else {
                c = java.awt.Color.decode(colorHex.get(i));
            }
            solidFillSeries(data, i, getTriplet(c));
            // Adds data labels to the series, sets their number format, and switches every show
            // flag off.
            chart.getCTChart().getPlotArea().getBar3DChartArray(0).getSerArray(i).addNewDLbls();
            chart.getCTChart().getPlotArea().getBar3DChartArray(0).getSerArray(i).getDLbls().addNewNumFmt();
            chart.getCTChart().getPlotArea().getBar3DChartArray(0).getSerArray(i).getDLbls().getNumFmt().setSourceLinked(false);
            // Format sections chosen by size: 2,400,000 shows as 2M, 45,600 as 46K and 850 as 850,
            // because each comma after the digit pattern divides by a thousand.
            chart.getCTChart().getPlotArea().getBar3DChartArray(0).getSerArray(i).getDLbls().getNumFmt().setFormatCode("[>=1000000]#,##0,,\"M\";[>=1000]#,##0,\"K\";0");
            chart.getCTChart().getPlotArea().getBar3DChartArray(0).getSerArray(i).getDLbls().addNewShowVal().setVal(false);
            chart.getCTChart().getPlotArea().getBar3DChartArray(0).getSerArray(i).getDLbls().addNewShowLegendKey().setVal(false);
            chart.getCTChart().getPlotArea().getBar3DChartArray(0).getSerArray(i).getDLbls().addNewShowCatName().setVal(false);
            chart.getCTChart().getPlotArea().getBar3DChartArray(0).getSerArray(i).getDLbls().addNewShowSerName().setVal(false);
            chart.getCTChart().getPlotArea().getBar3DChartArray(0).getSerArray(i).getDLbls().addNewShowPercent().setVal(false);
            chart.getCTChart().getPlotArea().getBar3DChartArray(0).getSerArray(i).getDLbls().addNewShowBubbleSize().setVal(false);
            chart.getCTChart().getPlotArea().getBar3DChartArray(0).getSerArray(i).getDLbls().addNewShowLeaderLines().setVal(false);
        }

        XDDFBar3DChartData bar3d = (XDDFBar3DChartData) data;
        bar3d.setBarDirection(BarDirection.COL);
        bar3d.setBarGrouping(BarGrouping.STACKED);
        // Per-point colour variation is on unless there is exactly one series.
        bar3d.setVaryColors(reportResponse.getSeries().size() != 1);
        bar3d.setShape(Shape.BOX);
        // The gap between columns is 150 percent of a column's width.
        bar3d.setGapWidth(150);

        chart.plot(data);

        if (chart.getCTChart().getAutoTitleDeleted() == null)
            chart.getCTChart().addNewAutoTitleDeleted();
        chart.getCTChart().getAutoTitleDeleted().setVal(false);
        // Data labels may show even for values above the value axis maximum.
        chart.getCTChart().addNewShowDLblsOverMax().setVal(true);
        chart.setTitleText(null);
        chart.setTitleOverlay(true);

        if(chart.getCTChartSpace().getSpPr() == null)
            chart.getCTChartSpace().addNewSpPr();
        chart.getCTChartSpace().getSpPr().addNewLn().addNewNoFill();

        // The bar view uses perspective 15, no X rotation and a 20-degree Y rotation.
        chart.getOrAddView3D().setPerspectiveAngle((short) 15);
        chart.getOrAddView3D().setXRotationAngle((byte) 0);
        chart.getOrAddView3D().setYRotationAngle(20);
    }

    /**
     * Gives series index a solid RGB fill, keeping any existing shape properties and replacing
     * only their fill. The properties are then set back on the series.
     */
    private static void solidFillSeries(XDDFChartData data, int index, byte[] color) {
        XDDFSolidFillProperties fill = new XDDFSolidFillProperties(XDDFColor.from(color));
        XDDFChartData.Series series = data.getSeries(index);
        XDDFShapeProperties properties = series.getShapeProperties();
        if (properties == null) {
            properties = new XDDFShapeProperties();
        }
        properties.setFillProperties(fill);
        series.setShapeProperties(properties);
    }

    /**
     * Same pattern as solidFillSeries for the series outline: a solid preset-colour line replaces
     * the line properties, and the other shape properties are kept.
     */
    private void solidLineSeries(XDDFChartData data, int index, PresetColor color) {
        XDDFSolidFillProperties fill = new XDDFSolidFillProperties(XDDFColor.from(color));
        XDDFLineProperties line = new XDDFLineProperties();
        line.setFillProperties(fill);
        XDDFChartData.Series series = data.getSeries().get(index);
        XDDFShapeProperties properties = series.getShapeProperties();
        if (properties == null) {
            properties = new XDDFShapeProperties();
        }
        properties.setLineProperties(line);
        series.setShapeProperties(properties);
    }

    /**
     * Returns a layout-only instance for one report type. The blocks form a grid two wide and
     * three high: direction and callType from row 10, callNumber and duration from row 19, city
     * and country from row 28. Left blocks chart at column 0 with tables from column 3, and right
     * blocks chart at column 8 with tables from column 11. getTableData and getTableHeaders must
     * be non-null, because their sizes set the ranges.
     */
    private DashboardChartExcelExporter dashboardChartFactory(ChartReportResponse chartReportResponse, CostReportResponse reportResponse) {
        // Here direction 2 counts as incoming and unitType 1 as per person.
        boolean isIncoming = chartReportResponse.getDirection() == 2;
        boolean isPerson = chartReportResponse.getUnitType() == 1;
        int emptyColCount = 0;
        // one empty column each for incoming direction and per-person unit
        if (isIncoming && isPerson) {
            emptyColCount = 2;
        } else if (isIncoming || isPerson) {
            emptyColCount = 1;
        }

        switch (reportResponse.getReportType()) {
            case "direction":
                return builder()
                        .anchorRow1(11)
                        .anchorRow2(18)
                        .anchorCol1(0)
                        .anchorCol2(3)
                        .headerRow(11)
                        .dataFirstRow(12)
                        .dataLastRow(12 + reportResponse.getTableData().size())
                        .dataFirstCol(3)
                        .dataLastCol(3 + reportResponse.getTableHeaders().size())
                        .missingColOffset(emptyColCount)
                        .build();
            case "callType":
                return builder()
                        .anchorRow1(11)
                        .anchorRow2(18)
                        .anchorCol1(8)
                        .anchorCol2(11)
                        .headerRow(11)
                        .dataFirstRow(12)
                        .dataLastRow(12 + reportResponse.getTableData().size())
                        .dataFirstCol(11)
                        .dataLastCol(11 + reportResponse.getTableHeaders().size())
                        .missingColOffset(emptyColCount)
                        .build();
            case "callNumber":
                return builder()
                        .anchorRow1(20)
                        .anchorRow2(27)
                        .anchorCol1(0)
                        .anchorCol2(3)
                        .headerRow(20)
                        .dataFirstRow(21)
                        .dataLastRow(21 + reportResponse.getTableData().size())
                        .dataFirstCol(3)
                        .dataLastCol(3 + reportResponse.getTableHeaders().size())
                        .missingColOffset(emptyColCount)
                        .build();
            // Example: outgoing and not per person gives 0 + 1 = 1 spacer, so the duration table's
            // second column sits at 13 instead of 12.
            case "duration":
                return builder()
                        .anchorRow1(20)
                        .anchorRow2(27)
                        .anchorCol1(8)
                        .anchorCol2(11)
                        .headerRow(20)
                        .dataFirstRow(21)
                        .dataLastRow(21 + reportResponse.getTableData().size())
                        .dataFirstCol(11)
                        .dataLastCol(11 + reportResponse.getTableHeaders().size())
                        .missingColOffset((isPerson) ? emptyColCount : emptyColCount + 1)
                        .build();
            case "city":
                return builder()
                        .anchorRow1(29)
                        .anchorRow2(36)
                        .anchorCol1(0)
                        .anchorCol2(3)
                        .headerRow(29)
                        .dataFirstRow(30)
                        .dataLastRow(30 + reportResponse.getTableData().size())
                        .dataFirstCol(3)
                        .dataLastCol(3 + reportResponse.getTableHeaders().size())
                        .missingColOffset(emptyColCount)
                        .build();
            case "country":
                return builder()
                        .anchorRow1(29)
                        .anchorRow2(36)
                        .anchorCol1(8)
                        .anchorCol2(11)
                        .headerRow(29)
                        .dataFirstRow(30)
                        .dataLastRow(30 + reportResponse.getTableData().size())
                        .dataFirstCol(11)
                        .dataLastCol(11 + reportResponse.getTableHeaders().size())
                        .missingColOffset(emptyColCount)
                        .build();
            // Used for organization and any unlisted type. The chart covers columns 2 to 6 and
            // rows 2 to 9, and the table starts at column 8 with a fixed offset of 3, so its
            // second column is always 12.
            default:
                return builder()
                        .anchorRow1(2)
                        .anchorRow2(10)
                        .anchorCol1(2)
                        .anchorCol2(7)
                        .headerRow(2)
                        .dataFirstRow(3)
                        .dataLastRow(3 + reportResponse.getTableData().size())
                        .dataFirstCol(8)
                        .dataLastCol(8 + reportResponse.getTableHeaders().size())
                        .missingColOffset(3)
                        .build();
        }
    }

    /**
     * Splits a colour into red, green and blue bytes for an sRGB fill. Values above 127 become
     * negative bytes but keep their bit pattern: #7cb5ec gives 124, -75 and -20, which are still
     * 0x7C, 0xB5 and 0xEC.
     */
    public byte[] getTriplet(java.awt.Color color) {
        return new byte[] {(byte) (short) color.getRed(), (byte) (short) color.getGreen(), (byte) (short) color.getBlue()};
    }
}
