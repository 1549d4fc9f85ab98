/*
 * Renders a report response as a PDF table with optional per-row detail rows and a grand total
 * row, and returns the saved document as bytes. export writes a heading block of title, optional
 * favourite-report description and optional date range. It then collects the indexes of columns
 * whose visibility flag is true and calls writeData with the first block of those columns.
 * writeData draws headers, rows, detail rows and totals for one block, then recurses onto a new
 * table for the next block until every visible column is written. formatCell turns each raw value
 * into display text using the per-column format list.
 */
package com.evberex.communicationsuite.utilities.exporters.pdf;

import be.quodlibet.boxable.BaseTable;
import be.quodlibet.boxable.Cell;
import be.quodlibet.boxable.Row;
import be.quodlibet.boxable.line.LineStyle;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.exceptions.services.GeneralServiceException;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.utilities.exporters.bases.PdfExporter;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.springframework.util.StringUtils;

/**
 * Exports {@link ReportResponse report response}
 * to {@link ByteArrayOutputStream byte stream}
 */
public class GeneralPdfExporter extends PdfExporter<ReportResponse> {

    /**
     * Constructor
     *
     * @param document
     * @param pdPage
     * @throws IOException
     */
    public GeneralPdfExporter(PDDocument document, PDPage pdPage) throws IOException {
        super(document, pdPage);
    }


    @Override
    public ByteArrayOutputStream export(ReportResponse reportResponse, ResourceBundle resourceBundle) throws IOException {
        PDDocument doc = getDoc();
        PDPage page = getPage();
        //indexes of the visible columns, as strings
        List<String> visibleColumns = new ArrayList<>();

        List<Boolean> visibility = reportResponse.getVisibility();
        // With no rows, the headings and table are skipped and the document is saved unchanged.
        if (reportResponse.getData() != null && !reportResponse.getData().isEmpty()) {
            PDPageContentStream cos = getCos();
            PDType0Font boldFont = getBoldFont();
            PDType0Font normalFont = getNormalFont();
            int inLineColumnSize = getInLineColumnSize();

            //Report info will be displayed above headers
            cos.beginText();
            cos.setFont(boldFont, 10);
            // Heading lines step down by 19.1 points from 76.4 below the top of the media box; the
            // date line takes the second slot when there is no description and the third when
            // there is one.
            cos.newLineAtOffset(19.2f, page.getMediaBox().getUpperRightY() - 76.4f);
            cos.showText(reportResponse.getReportTitle());
            cos.endText();
            if (StringUtils.hasText(reportResponse.getFavouriteReportDesc())) {
                cos.beginText();
                cos.setFont(boldFont, 10);
                cos.newLineAtOffset(19.2f, page.getMediaBox().getUpperRightY() - 95.5f);
                // Carriage returns, line feeds, tabs and anything between angle brackets are
                // stripped, so <b>Sales</b> followed by a newline is shown as Sales.
                cos.showText(reportResponse.getFavouriteReportDesc()
                    .replaceAll("(\\r|\\n|\\t)", "")
                    .replaceAll("<[^>]*>", ""));
                cos.endText();
                //while report exporting from favourite report,then select the specific date from filter
                if (Objects.nonNull(reportResponse.getStartDate()) && Objects.nonNull(reportResponse.getEndDate())) {
                    List<String> dates = buildDates(reportResponse.getStartDate(), reportResponse.getEndDate());
                    cos.beginText();
                    cos.setFont(normalFont, 10);
                    cos.newLineAtOffset(19.2f, page.getMediaBox().getUpperRightY() - 114.6f);
                    // The localized Date label is followed by the two parts returned by
                    // buildDates, joined with no separator added here.
                    cos.showText(resourceBundle.getString("Date") + ": " + dates.get(0) + dates.get(1));
                    cos.endText();
                }
            } else if (Objects.nonNull(reportResponse.getStartDate()) && Objects.nonNull(reportResponse.getEndDate())) {//select the specific date from filter to export from report
                List<String> dates = buildDates(reportResponse.getStartDate(), reportResponse.getEndDate());
                cos.beginText();
                cos.setFont(normalFont, 10);
                cos.newLineAtOffset(19.2f, page.getMediaBox().getUpperRightY() - 95.5f);
                cos.showText(resourceBundle.getString("Date") + ": " + dates.get(0) + dates.get(1));
                cos.endText();
            }
            BaseTable table = createTable(doc, page, true);

            // Visibility is read by header position, so it needs at least as many entries as there
            // are headers; hidden columns are left out of visibleColumns and their data is never
            // drawn.
            for (int i = 0; i < reportResponse.getHeaders().size(); i++) {
                if (visibility.get(i).equals(true)) {
                    visibleColumns.add(Integer.valueOf(i).toString());
                }
            }
            // Caps the first block at the number of visible columns, so a report with fewer
            // visible columns than the block size fits in one table.
            if (inLineColumnSize > visibleColumns.size()) {
                inLineColumnSize = visibleColumns.size();
            }
            writeData(reportResponse, visibleColumns, table, 0, inLineColumnSize);
            // Counted after writeData so that pages added while drawing the table are in the
            // total; single quotes are removed from the title before it is joined to the {0}
            // placeholder.
            int noOfPages = doc.getNumberOfPages();
            addPageNumbers(doc, reportResponse.getReportTitle().replace("'", "") + " - {0} / " + noOfPages, 18, 24);
            addApplicationFooter(doc,resourceBundle);
            cos.close();
        }

        // A save failure is rethrown as GeneralServiceException with the original message.
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byteArrayOutputStream.close();
            doc.save(byteArrayOutputStream);
            byteArrayOutputStream.close();
            return byteArrayOutputStream;
        } catch (IOException e) {
            e.printStackTrace();
            throw new GeneralServiceException(e.getMessage());
        }


    }

    /**
     * Writes data to document
     *
     * @param reportResponse
     * @param visibleColumns
     * @param table
     * @param from
     * @param to
     * @throws IOException
     */
    private void writeData(ReportResponse reportResponse, List<String> visibleColumns, BaseTable table, int from, int to) throws IOException {
        // Draws one block of columns, from inclusive to to exclusive, given as positions in
        // visibleColumns that map back to data indexes; for example visibleColumns [0, 2, 5] with
        // from 1 and to 3 writes data columns 2 and 5.
        PDType0Font boldFont = getBoldFont();
        PDType0Font normalFont = getNormalFont();
        int inLineColumnSize = getInLineColumnSize();

        //variables about data and page columns
        List<String> headers = reportResponse.getHeaders();
        List<ArrayList<String>> data = reportResponse.getData();
        List<String> grandTotal = reportResponse.getGrandTotals();
        // A report has detail when rowDetail is non-empty; entry k of rowDetail then holds the
        // detail rows for data row k.
        boolean hasDetail = reportResponse.getRowDetail() != null && !reportResponse.getRowDetail().isEmpty();

        //Create header cells
        LineStyle leftRightLineStyle = new LineStyle(Color.white, 0);
        LineStyle topBottomLineStyle = new LineStyle(Color.BLACK, 0.125f);
        // Headers are created for every block, so each continued table repeats its own column
        // titles; hasDetail is passed through to createHeader.
        createHeader(headers, visibleColumns, table, from, to, hasDetail);

        for (int k = 0; k < data.size(); k++) {
            Row<PDPage> row = table.createRow(15f);

            for (int i = from; i < to; i++) {

                int visibleIndex = Integer.parseInt(visibleColumns.get(i));
                // formatCell looks up the column format by the data index, not by the position
                // within the block.
                String value = formatCell(reportResponse, data.get(k).get(visibleIndex), visibleIndex);


                Cell<PDPage> cell = row.createCell(value);
                cell.setFontSize(8f);
                cell.setTopBorderStyle(topBottomLineStyle);
                cell.setBottomBorderStyle(topBottomLineStyle);
                cell.setLeftBorderStyle(leftRightLineStyle);
                cell.setRightBorderStyle(leftRightLineStyle);
                // In a report with detail, every main row is shaded and bold so that its detail
                // rows, drawn plainly below it, stand apart.
                if (hasDetail) {
                    //rows with details have gray background and bold font to stand out from their detail rows
                    cell.setFillColor(Color.LIGHT_GRAY);
                    cell.setFont(boldFont);
                    // An extra zero-width empty cell closes the row, only in the block that holds
                    // the last visible column.
                    if (i + 1 == visibleColumns.size()) {
                        cell = row.createCell(0, "");
                        cell.setLeftBorderStyle(leftRightLineStyle);
                        cell.setRightBorderStyle(leftRightLineStyle);
                    }
                } else {
                    cell.setFont(normalFont);
                }

            }

            if (hasDetail) {
                // The detail entry is cast to a list of rows, and each row is read with the same
                // visible indexes as the main data, so detail rows must share the main column
                // layout.
                List<ArrayList<String>> rowDetail = (List<ArrayList<String>>) reportResponse.getRowDetail().get(k);
                for (ArrayList<String> r : rowDetail) {
                    row = table.createRow(15f);
                    for (int i = from; i < to; i++) {
                        int visibleIndex = Integer.parseInt(visibleColumns.get(i));
                        String value = formatCell(reportResponse, r.get(visibleIndex), visibleIndex);

                        Cell<PDPage> cell = row.createCell(value);
                        cell.setFont(normalFont);
                        cell.setFontSize(8f);
                        cell.setTopBorderStyle(topBottomLineStyle);
                        cell.setBottomBorderStyle(topBottomLineStyle);
                        cell.setLeftBorderStyle(leftRightLineStyle);
                        cell.setRightBorderStyle(leftRightLineStyle);

                        if (i + 1 == visibleColumns.size()) {
                            cell = row.createCell(0, "");
                            cell.setLeftBorderStyle(leftRightLineStyle);
                            cell.setRightBorderStyle(leftRightLineStyle);
                        }
                    }
                }
            }
        }
        // The totals row uses the same data indexes as the other rows and a 1.5-point top and
        // bottom border; reassigning the local style touches only this row because it comes after
        // all data rows.
        if (grandTotal != null) {
            Row<PDPage> row = table.createRow(15f);
            for (int i = from; i < to; i++) {
                int visibleIndex = Integer.parseInt(visibleColumns.get(i));
                Cell<PDPage> cell = row.createCell(grandTotal.get(visibleIndex));
                cell.setFont(boldFont);
                cell.setFontSize(8f);
                topBottomLineStyle = new LineStyle(Color.BLACK, 1.5f);
                cell.setTopBorderStyle(topBottomLineStyle);
                cell.setBottomBorderStyle(topBottomLineStyle);
                cell.setLeftBorderStyle(leftRightLineStyle);
                cell.setRightBorderStyle(leftRightLineStyle);

                // As in main and detail rows, the closing zero-width cell is added only when the
                // report has detail.
                if (hasDetail && i + 1 == visibleColumns.size()) {
                    cell = row.createCell(0, "");
                    cell.setLeftBorderStyle(leftRightLineStyle);
                    cell.setRightBorderStyle(leftRightLineStyle);
                }
            }
        }

        // Each block is drawn before the next one starts, so blocks appear in column order.
        table.draw();

        //if in line columns are not contains all columns, go on draw table recursively(pagination)
        if (to < visibleColumns.size()) {
            // The next block starts on a new table over a new page, with the flag false unlike the
            // first table.
            table = createTable(getDoc(), new PDPage(), false);
            writeData(reportResponse, visibleColumns, table, to, Math.min(to + inLineColumnSize, visibleColumns.size()));
        }
    }


    /**
     * Formats a cell value for the pdf output
     *
     * @param reportResponse
     * @param value
     * @param visibleIndex
     * @return
     * @throws IOException
     */
    private String formatCell(ReportResponse reportResponse, String value, int visibleIndex) throws IOException {
        //check value is null or not
        if (Objects.isNull(value)) {
            // Null values print as a dash.
            return "-";
        }
        //if we have a cell format options
        if (reportResponse.getExcelFormat() != null && reportResponse.getExcelFormat().get(visibleIndex) != null) {
            // The value is parsed once for both date kinds; a null result prints as a dash for
            // either date format.
            String date = ReportHelper.formatDateByLocale(value);
            //date time cells show the localized date and time
            if (reportResponse.getExcelFormat().get(visibleIndex).equals(ExportCellFormatEnums.DATE_TIME.getValue())) {
                if (Objects.nonNull(date)) {
                    return date;
                }
                return "-";
            }
            //ignore time format from date
            else if (reportResponse.getExcelFormat().get(visibleIndex).equals(ExportCellFormatEnums.DATE.getValue())) {
                if (Objects.nonNull(date)) {
                    // Keeps only the text before the first space of the localized value, dropping
                    // the time part.
                    date = date.split(" ")[0];
                    return date;
                }
                return "-";
            }

            // Formats other than the two date kinds fall back to the same encoding as unformatted
            // cells.
            return controlEncoding(value);
        }
        return controlEncoding(value);
    }
}
