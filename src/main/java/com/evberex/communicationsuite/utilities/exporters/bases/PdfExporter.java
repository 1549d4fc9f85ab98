/*
 * Base for PDF report exporters built on PDFBox and boxable tables. The constructor binds a
 * document and its first page, and picks 9 or 7 columns per line from the page orientation. It
 * also loads regular, bold and italic Arial from the classpath and opens a content stream on that
 * page. Subclasses then create tables, which sets the page to A4 in the chosen orientation, and
 * add header rows whose cell widths come from getColumnWidth. Once content is laid out, they stamp
 * page numbers and a footer on every page. Orientation and widths depend on both inLineColumnSize
 * and the document's author field.
 */
package com.evberex.communicationsuite.utilities.exporters.bases;

import be.quodlibet.boxable.BaseTable;
import be.quodlibet.boxable.Cell;
import be.quodlibet.boxable.Row;
import be.quodlibet.boxable.line.LineStyle;

import com.evberex.communicationsuite.models.reports.responses.ExportResponse;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.exporters.interfaces.Exporter;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

import lombok.Getter;
import lombok.Setter;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.springframework.core.io.ClassPathResource;

@Getter
@Setter
public abstract class PdfExporter<T extends ExportResponse> implements Exporter<T>, LoggerSupport {

    private PDDocument doc;

    private PDPage page;

    /**
     * Opened in the constructor on the first page. Callers draw through it via the Lombok getter.
     */
    private PDPageContentStream cos;

    private PDType0Font normalFont;

    private PDType0Font boldFont;

    private PDType0Font italicFont;

    /**
     * Number of columns that fit on one line: 9 when the first page is landscape A4, 7 otherwise.
     * It feeds isLandScape and getColumnWidth.
     */
    private int inLineColumnSize;

    /**
     * Left table margin. Twice this value, 38.20, is subtracted from the page width to get the
     * table width.
     */
    protected static final float MARGIN = 19.10f;

    protected static final float HORIZONTAL_MARGIN = 6.40f;

    public PdfExporter(PDDocument document, PDPage pdPage) throws IOException {

        this.doc = document;
        this.page = pdPage;

        // A media box width equal to A4's height means an A4 page turned landscape, about 841.89
        // points wide, which has room for more columns.
        if (pdPage.getMediaBox().getWidth() == PDRectangle.A4.getHeight())
            this.inLineColumnSize = 9;

        else
            this.inLineColumnSize = 7;

        //try-with-resources Usage
        try (InputStream inputStream = new ClassPathResource(
                "fonts/arial/arial.ttf").getInputStream()) {

            // Fonts are loaded into this document, so they can only be used with it, and must be
            // loaded before the encodability checks below.
            this.normalFont = PDType0Font.load(this.doc, inputStream);
        }

        try (InputStream inputStream = new ClassPathResource(
                "fonts/arial/arialbd.ttf").getInputStream()) {

            this.boldFont = PDType0Font.load(this.doc, inputStream);
        }

        try (InputStream inputStream = new ClassPathResource(
                "fonts/arial/ariali.ttf").getInputStream()) {

            this.italicFont = PDType0Font.load(this.doc, inputStream);
        }

        this.cos = new PDPageContentStream(document, pdPage);
    }

    public BaseTable createTable(PDDocument pdDocument, PDPage pdPage, boolean isTitlePage) throws IOException {

        // When this holds, the page is resized to A4, landscape or portrait by isLandScape, before
        // the table measures it.
        if (pdPage.getMediaBox() == PDRectangle.LETTER || pdPage.getMediaBox().getCOSArray() != null) {

            if (isLandScape())
                pdPage.setMediaBox(new PDRectangle(PDRectangle.A4.getHeight(), PDRectangle.A4.getWidth()));

            else
                pdPage.setMediaBox(new PDRectangle(PDRectangle.A4.getWidth(), PDRectangle.A4.getHeight()));
        }

        // This overload always adds the page, so passing a page already in the document adds it
        // again.
        pdDocument.addPage(pdPage);

        //To find page change for continue auto depending on the rows
        final float tableWidth = pdPage.getMediaBox().getWidth() - 38.20f;

        // On A4 portrait, height 841.89, a title page starts the table at about 719.65 and other
        // pages at about 776.95. The title page leaves extra room at the top.
        final float yStartNewPage = isTitlePage ?
                pdPage.getMediaBox().getHeight() - 122.240005f : pdPage.getMediaBox().getHeight() - 64.94f;

        final float yStart = yStartNewPage;

        // The title page also keeps a larger bottom margin, 84.04 versus 64.94.
        final float bottomMargin = isTitlePage ? 84.04f : 64.94f;

        return new BaseTable(yStart, yStartNewPage, bottomMargin, tableWidth, MARGIN, pdDocument, pdPage, true, true);
    }

    public BaseTable createTable(PDDocument pdDocument, PDPage pdPage, float yStart,
                                 float yStartNewPage, float pageTopMargin,
                                 float bottomMargin, float width, float margin) throws IOException {

        if (pdPage.getMediaBox() == PDRectangle.LETTER || pdPage.getMediaBox().getCOSArray() != null) {

            if (isLandScape())
                pdPage.setMediaBox(new PDRectangle(PDRectangle.A4.getHeight(), PDRectangle.A4.getWidth()));

            else
                pdPage.setMediaBox(new PDRectangle(PDRectangle.A4.getWidth(), PDRectangle.A4.getHeight()));
        }

        //To find page change for continue auto depending on the rows
        int count = 0;
        // Counts the document's pages that differ from pdPage. If every page differs, pdPage is
        // not in the document yet.
        PDPageTree pdPageTree = pdDocument.getPages();
        int size = pdPageTree.getCount();

        for (PDPage p : pdPageTree) {

            if (!pdPage.equals(p))
                count++;
        }

        // Only then is the page added and made current, so reusing a page already in the document
        // does not add it twice.
        if (count == size) {
            pdDocument.addPage(pdPage);
            this.setPage(pdPage);
        }

        return new BaseTable(yStart, yStartNewPage, pageTopMargin, bottomMargin, width, margin, pdDocument, pdPage, true, true);
    }

    public void createHeader(final List<String> headers,final List<String> visibleColumns, BaseTable table,final int startColumn, final int endColumn, boolean hasDetail) {

        LineStyle bLineStyle = new LineStyle(Color.BLACK, 1.5f);
        Row<PDPage> headerRow = table.createRow(15f);

        // Zero-width white side borders, with black top and bottom borders, give the header only
        // horizontal rules.
        LineStyle leftRightLineStyle = new LineStyle(Color.white, 0f);

        for (int i = startColumn; i < endColumn; i++) {
            int visibleIndex = Integer.parseInt(visibleColumns.get(i));

            // The width is a share of 100 for the whole table, based on the total count of visible
            // columns rather than the startColumn to endColumn slice.
            float cellWidth = getColumnWidth(visibleColumns.size());
            Cell<PDPage> cell = headerRow.createCell(cellWidth, headers.get(visibleIndex));

            cell.setFont(boldFont);

            cell.setLeftBorderStyle(leftRightLineStyle);
            cell.setRightBorderStyle(leftRightLineStyle);

            cell.setTopBorderStyle(bLineStyle);
            cell.setBottomBorderStyle(bLineStyle);

            if (hasDetail) {
                // Only the call whose slice reaches the last visible column appends a zero-width
                // empty cell after it.
                if (i + 1 == visibleColumns.size()) {
                    cell = headerRow.createCell(0, "");

                    cell.setLeftBorderStyle(leftRightLineStyle);
                    cell.setRightBorderStyle(leftRightLineStyle);
                }
            }
        }

        table.addHeaderRow(headerRow);
    }

    public float getColumnWidth(int columnCount) {

        // A specific author value forces the per-line width. With 9 columns per line, each cell
        // gets 100/9, about 11.11.
        if (Objects.nonNull(this.doc.getDocumentInformation().getAuthor()) && this.doc.getDocumentInformation().getAuthor().equals("Chart Plotter"))
            return 100.0f / inLineColumnSize;

        else if (isLandScape() && hasColumnOnNewLine(columnCount))
            return 100.0f / inLineColumnSize;

        else
            return (100.0f / columnCount);
    }

    public boolean isLandScape() {

        // True when an author is set and differs from that specific value, or when the first page
        // was landscape A4 (9 columns per line).
        return (Objects.nonNull(this.doc.getDocumentInformation().getAuthor()) && !this.doc.getDocumentInformation().getAuthor().equals("Chart Plotter")) || this.inLineColumnSize >= 8;
    }

    public boolean hasColumnOnNewLine(int visibleColumnSize) {

        return this.inLineColumnSize < visibleColumnSize;
    }

    /**
     * Add page numbers to pages of existing PDF file.
     */
    public void addPageNumbers(PDDocument document, String numberingFormat, int offsetX, int offsetY) throws IOException {

        int pageCounter = 1;
        // Each page gets its own content stream in append mode with a reset graphics context, so
        // earlier content is kept and not affected.
        for (PDPage pdPage : document.getPages()) {
            // PDPageContentStream is a helper class which allows writing
            // to the contents of an existing page
            PDPageContentStream contentStream = new PDPageContentStream(
                    document, pdPage, PDPageContentStream.AppendMode.APPEND, true, true);
            // start writing text
            contentStream.beginText();
            // set font and font size
            contentStream.setFont(this.italicFont, 8);
            // get page size
            PDRectangle pageSize = pdPage.getMediaBox();
            // calculate text position
            float x = pageSize.getLowerLeftX();
            // The position is the lower-left corner plus the caller's offsets. MessageFormat fills
            // {0} with the 1-based page number, so "Page {0}" on the third page prints "Page 3".
            float y = pageSize.getLowerLeftY();
            // set position of text (offset from corner)
            contentStream.newLineAtOffset(x + offsetX, y + offsetY);
            // build text from numbering format
            String text = MessageFormat.format(numberingFormat, pageCounter);
            // draw the text
            contentStream.showText(text);
            // end writting text
            contentStream.endText();
            // close current content stream
            contentStream.close();

            pageCounter++;
        }
    }

    /**
     * To add app name to footer
     */
    public void addApplicationFooter(PDDocument document, ResourceBundle bundle) throws IOException {

        int pageCounter = 1;

        // Used when no context is set. The switch below maps it to the default display name.
        String loginType = "cs";

        if (Objects.nonNull(ContextManager.get())) {
            loginType = ContextManager.get().getLoginType();
        }

        for (PDPage pdPage : document.getPages()) {
            // PDPageContentStream is a helper class which allows writing
            // to the contents of an existing page
            PDPageContentStream contentStream = new PDPageContentStream(
                    document, pdPage, PDPageContentStream.AppendMode.APPEND, true, true);

            // start writing text
            contentStream.beginText();

            contentStream.setNonStrokingColor(Color.GRAY);
            // set font and font size
            contentStream.setFont(this.normalFont, 8);

            // get page size
            PDRectangle pageSize = pdPage.getMediaBox();
            // calculate text position
            float y = pageSize.getLowerLeftY();

            // build footer text with the application name
            String text = MessageFormat.format(bundle.getString("Generated_by_evberex_app"),
                    applicationFooter(loginType));

            // set position of text (offset from corner)
            contentStream.newLineAtOffset((pageSize.getWidth() / 2) - (38.20f + (text.length() / 1.5f)), y + 18.0f);

            // draw the text
            contentStream.showText(text);
            // end writting text
            contentStream.endText();
            // close current content stream
            contentStream.close();

            pageCounter++;
        }
    }

    public String controlEncoding(String text) throws IOException {

        StringBuilder nonSymbolBuffer = new StringBuilder();
        // Keeps only the characters the regular font can encode, in their original order. A null
        // text throws, and an empty or fully rejected text gives "".
        for (char character : text.toCharArray()) {

            if (isCharacterEncode(character))
                nonSymbolBuffer.append(character);
        }

        if (nonSymbolBuffer.length() > 0) return nonSymbolBuffer.toString();

        return "";
    }

    public boolean isCharacterEncode(char character) throws IOException {

        try {
            // PDFBox throws IllegalArgumentException when the font has no glyph for the character.
            // That case is logged at trace level and returns false, while an IOException still
            // propagates.
            this.normalFont.encode(Character.toString(character));
            return true;

        } catch (IllegalArgumentException iae) {
            LoggerSupport.getLogger("PdfExporter").trace("Character cannot be encoded [char] --> " + character);
        }

        return false;
    }

    protected List<String> buildDates(String sDate, String eDate) {
        List<String> dates = new ArrayList<>();

        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");

        // Only the part before a "|" in the start value is used as the start date.
        if (sDate.contains("|")) {
            sDate = sDate.substring(0, sDate.indexOf("|")).strip();
        }

        boolean isEn = false;

        // Tries day-first parsing first. If that gives null, it tries month-first and marks the
        // range as English so both dates use that order and locale.
        String sDateTmp = ReportHelper.formatDDMMYYYYToYYYYMMDD(sDate);

        if (Objects.isNull(sDateTmp)) {
            sDateTmp = ReportHelper.formatMMDDYYYYToYYYYMMDD(sDate);
            isEn = true;
        }

        // If neither format parses, the raw start and end are returned unchanged, with the start
        // still suffixed by " | ".
        if (Objects.isNull(sDateTmp)) {
            dates.add(sDate + " | ");
            dates.add(eDate);
            return dates;
        }

        if (isEn) {
            sDate = ReportHelper.formatMMDDYYYYToYYYYMMDD(sDate);
            eDate = ReportHelper.formatMMDDYYYYToYYYYMMDD(eDate);
        } else {
            sDate = ReportHelper.formatDDMMYYYYToYYYYMMDD(sDate);
            eDate = ReportHelper.formatDDMMYYYYToYYYYMMDD(eDate);
        }

        // Turkish-localized values are used only for the same-day check. Parsing below expects
        // them, once milliseconds are removed, to match dd-MM-yyyy HH:mm:ss.
        String startDateTime = ReportHelper.getLocalizedDateTime(sDate, new Locale("tr"));
        String endDateTime = ReportHelper.getLocalizedDateTime(eDate, new Locale("tr"));

        boolean excludeTime = false;

        // The check runs only when the converted start has a time part, marked by a space. For
        // example, 08:00 to 17:00 on the same calendar day drops both times.
        if (Objects.nonNull(startDateTime) && Objects.nonNull(endDateTime) && sDate.contains(" ")) {

            LocalDateTime start = LocalDateTime.from(dtf.parse(ReportHelper.removeMillis(startDateTime)));
            LocalDateTime end = LocalDateTime.from(dtf.parse(ReportHelper.removeMillis(endDateTime)));

            excludeTime = start.getDayOfMonth() == end.getDayOfMonth() &&
                          start.getMonth() == end.getMonth() &&
                          start.getYear() == end.getYear();
        }

        // Same-day ranges keep only the date text, cut at the start value's first space, localized
        // to the chosen language.
        if (excludeTime && sDate.contains(" ")) {

            dates.add(ReportHelper.getLocalizedDateTime(sDate.substring(0, sDate.indexOf(' ')),
                    new Locale(isEn ? "en" : "tr")) + " | ");

            dates.add(eDate != null ?
                    ReportHelper.getLocalizedDateTime(eDate.substring(0, sDate.indexOf(' ')),
                            new Locale(isEn ? "en" : "tr")) : "");
            return dates;
        }

        // The general case always returns two entries: the localized start followed by " | ", then
        // the localized end.
        dates.add(ReportHelper.getLocalizedDateTime(sDate, new Locale(isEn ? "en" : "tr")) + " | ");
        dates.add(ReportHelper.getLocalizedDateTime(eDate, new Locale(isEn ? "en" : "tr")));

        return dates;
    }

    private String applicationFooter(String application) {

        // Maps the login type to the application name shown in the footer. Unknown types, and the
        // "cs" default, get the general suite name.
        return switch (application) {
            case "bill" -> "Fatura Yönetimi";
            case "cc" -> "CareCenter";
            case "vcr" -> "Video Meeting Reporting";
            default -> "Communication Suite";
        };
    }
}
