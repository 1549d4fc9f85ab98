/*
 * Renders an executive summary response as a PDF table on the document and page given to the
 * constructor, and returns the saved document as bytes. export writes the title and optional
 * description at the top of the first page. It then strips the first value of every row and, when
 * any row ends with a border-style marker, the last value of every row, before handing the rows to
 * writeData. writeData draws one block of columns at a time and recurses onto a fresh table for
 * the next block, so wide reports continue across pages. The per-row border markers are kept in
 * lineTypeContainers, which export fills before writeData reads it.
 */
package com.evberex.communicationsuite.utilities.exporters.pdf;

import be.quodlibet.boxable.BaseTable;
import be.quodlibet.boxable.Cell;
import be.quodlibet.boxable.Row;
import be.quodlibet.boxable.line.LineStyle;

import com.evberex.communicationsuite.exceptions.services.GeneralServiceException;
import com.evberex.communicationsuite.models.reports.responses.ExecutiveSummaryResponse;
import com.evberex.communicationsuite.utilities.exporters.bases.PdfExporter;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.springframework.util.CollectionUtils;

/**
 * Exports {@link ExecutiveSummaryResponse report response}
 * to {@link ByteArrayOutputStream byte stream}
 */
public class ExecutiveReportPdfExporter extends PdfExporter<ExecutiveSummaryResponse> {

    /**
     * Maps a data row index to the border marker found as that row's last value; rebuilt on each
     * export call and read by writeData to style the bottom border of that row's cells.
     */
    private Map<Integer, String> lineTypeContainers;

    /**
     * Constructor
     *
     * @param document
     * @param pdPage
     * @throws IOException
     */
    public ExecutiveReportPdfExporter(PDDocument document, PDPage pdPage) throws IOException {
        super(document, pdPage);
    }

    @Override
    public ByteArrayOutputStream export(ExecutiveSummaryResponse reportResponse, ResourceBundle resourceBundle) throws IOException {
        PDDocument doc = getDoc();
        PDPage page = getPage();
        //indexes of the columns to write, as strings
        List<String> visibleColumns = new ArrayList<>();
        // With no rows, nothing is drawn and the document is saved as it came from the
        // constructor.
        if (reportResponse.getData() != null && !reportResponse.getData().isEmpty()) {
            PDPageContentStream cos = getCos();
            PDType0Font boldFont = getBoldFont();
            PDType0Font normalFont = getNormalFont();
            int inLineColumnSize = getInLineColumnSize();

            //Report info will be displayed above headers
            cos.beginText();
            cos.setFont(boldFont, 10);
            // Text positions are measured down from the top of the media box: the title sits 38.2
            // points down and the description 19.1 points below it.
            cos.newLineAtOffset(19.2f, page.getMediaBox().getUpperRightY() - 38.2f);
            cos.showText(reportResponse.getReportTitle());
            cos.endText();
            if (Objects.nonNull(reportResponse.getDescription())) {
                cos.beginText();
                cos.setFont(normalFont, 10);
                cos.newLineAtOffset(19.2f, page.getMediaBox().getUpperRightY() - 57.3f);
                cos.showText(reportResponse.getDescription());
                cos.endText();
            }

            // Drops the first value of every row, changing the response's own lists; column
            // indexes used later count from the value after it.
            for (ArrayList<String> list : reportResponse.getData()) {
                list.remove(0);
            }

            lineTypeContainers = new HashMap<>();
            boolean hasLineType = false;
            // Only the last value of each row is checked against the four marker names; for
            // example a row [id, a, b, dashedThinLine] has become [a, b, dashedThinLine] above and
            // is recorded here as index 0 to dashedThinLine.
            for (int index = 0; index < reportResponse.getData().size(); index++) {
                ArrayList<String> list = reportResponse.getData().get(index);
                String lastValue = list.get(list.size() - 1);
                if (lastValue.equals("continuousThinLine") ||
                        lastValue.equals("continuousThickLine") ||
                        lastValue.equals("dashedThinLine") ||
                        lastValue.equals("thinParallelLine"))
                {
                    lineTypeContainers.put(index, lastValue);
                    hasLineType = true;
                }
            }
            //if there is bottomBorderStyle, remove it from list for be able to write correctly
            if(hasLineType)
                for (ArrayList<String> list : reportResponse.getData()) {
                    // When one row has a marker, the last value is removed from every row, marked
                    // or not, so [a, b, dashedThinLine] and [c, d, x] become [a, b] and [c, d].
                    list.remove(list.size() - 1);
                }

            // The first row's length after trimming sets the column count, so every column is
            // written; each index is kept as a string.
            for (int i = 0; i < reportResponse.getData().get(0).size(); i++) {
                visibleColumns.add(Integer.valueOf(i).toString());
            }

            // Caps the first block at the column count; with 4 columns and a block size of 6 the
            // first call writes columns 0 to 3 and no further block follows.
            if (inLineColumnSize > visibleColumns.size()) {
                inLineColumnSize = visibleColumns.size();
            }
            BaseTable table = createTable(doc, page, true);
            writeData(reportResponse, visibleColumns, table, 0, inLineColumnSize);
            // Counted after writeData so that pages added while the table was drawn are included
            // in the total shown with each page number.
            int noOfPages = doc.getNumberOfPages();
            // Single quotes are removed from the title before it is joined to the {0} placeholder
            // and the page count.
            addPageNumbers(doc, reportResponse.getReportTitle().replace("'", "") + " - {0} / " + noOfPages, 18, 24);
            addApplicationFooter(doc,resourceBundle);
            cos.close();
        }
        // Any failure while saving is rethrown as GeneralServiceException carrying the original
        // message.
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
    private void writeData(ExecutiveSummaryResponse reportResponse, List<String> visibleColumns, BaseTable table, int from, int to) throws IOException {
        // Draws rows for the columns from (inclusive) to to (exclusive) of visibleColumns, then
        // recurses for the next block; with 14 columns and a block size of 6 the calls cover 0 to
        // 6, 6 to 12 and 12 to 14.
        PDType0Font normalFont = getNormalFont();
        int inLineColumnSize = getInLineColumnSize();
        List<String> headers = reportResponse.getHeaders();
        List<ArrayList<String>> data = reportResponse.getData();
        //border lıne style of cell
        LineStyle lineStyle = new LineStyle(Color.BLACK, 0.125f);
        boolean hasHeader = false;

        /*
         * Column width used when the table has no headers.
         * */
        float cellWidth = getColumnWidth(visibleColumns.size());

        //Create header cells
        if (Objects.nonNull(headers) && !CollectionUtils.isEmpty(headers)) {
            // When headers are present, cells are created without a width argument; otherwise each
            // cell gets the fixed width from getColumnWidth for the total column count.
            createHeader(headers, visibleColumns, table, from, to, false);
            hasHeader = true;
        }

        for (int k = 0; k < data.size(); k++) {
            Row<PDPage> row = table.createRow(15f);

            for (int i = from; i < to; i++) {
                int visibleIndex = Integer.parseInt(visibleColumns.get(i));
                String value = controlEncoding(data.get(k).get(visibleIndex));
                Cell<PDPage> cell = hasHeader ? row.createCell(value) : row.createCell(cellWidth, value);
                cell.setFontSize(8f);
                cell.setBorderStyle(lineStyle);
                // Rows recorded in lineTypeContainers get their bottom border replaced by the
                // style matching their marker; other rows keep the uniform thin border.
                if(lineTypeContainers.containsKey(k)) {
                    String bLineStyle = lineTypeContainers.get(k);
                    cell.setBottomBorderStyle(getBorderStyle(bLineStyle));
                }
                cell.setFont(normalFont);
            }
        }

        table.draw();

        //if in line columns are not contains all columns, go on draw table recursively(pagination)
        if (to < visibleColumns.size()) {
            // The next block starts on a new table built over a new page, with the flag false
            // instead of the true used for the first table.
            table = createTable(getDoc(), new PDPage(), false);
            writeData(reportResponse, visibleColumns, table, to, Math.min(to + inLineColumnSize, visibleColumns.size()));
        }
    }


    /**
     * Maps a marker name to a bottom border line; continuousThinLine and any other name fall to
     * the default 0.2-point solid line.
     */
    private LineStyle getBorderStyle(String lineStyle){
        switch (lineStyle) {
            case "continuousThickLine" : return new LineStyle(Color.BLACK, 1.55f);
            case "dashedThinLine" : return LineStyle.produceDashed(Color.BLACK, 1);
            case "thinParallelLine" : return LineStyle.produceDotted(Color.BLACK, 1);
            default : return new LineStyle(Color.BLACK, 0.2f);
        }
    }
}
