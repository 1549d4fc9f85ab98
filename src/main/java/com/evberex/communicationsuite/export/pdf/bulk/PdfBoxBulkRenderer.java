/*
 * Builds a PDF byte array from a bulk export context with PDFBox, drawing the text directly into
 * page content streams. render asks BulkSectionPlanner to split each table section into planned
 * parts, and each part starts on a new page. That page gets the report header (first page only),
 * an optional section label, the dark column header bar, the data rows and a grand-total row. When
 * a row would not fit, a new page is opened and the header bar is drawn again. Footers with the
 * page count are painted in a second pass over all pages. The fontsAvailable flag is shared by
 * loadFonts and prepText: it picks the embedded fonts or the built-in fonts, and whether text is
 * passed through TurkishAsciiTransliterator.
 */
package com.evberex.communicationsuite.export.pdf.bulk;

import com.evberex.communicationsuite.export.pdf.PdfExportContext;
import com.evberex.communicationsuite.export.pdf.PdfExportContext.CellViewModel;
import com.evberex.communicationsuite.export.pdf.PdfExportContext.ColumnViewModel;
import com.evberex.communicationsuite.export.pdf.PdfExportContext.RowViewModel;
import com.evberex.communicationsuite.export.pdf.PdfExportContext.TableSectionViewModel;
import com.evberex.communicationsuite.export.pdf.util.FontExtractionUtil;
import com.evberex.communicationsuite.export.pdf.util.PdfHtmlToText;
import com.evberex.communicationsuite.export.pdf.util.TurkishAsciiTransliterator;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Renders a bulk export {@link PdfExportContext} into a PDF using Apache
 * PDFBox {@link PDPageContentStream}, producing real, selectable text.
 * Each planned section from {@link BulkSectionPlanner} starts on a new
 * {@link PDPage}; rows that don't fit are continued at the top of a new page
 * with the column header drawn again.
 *
 * <p>Renders the report header, the detail-row indent, the table, and
 * painted footers (brand text + "N / M", added once after all pages exist).
 * Page breaks happen only between rows, never inside a row.
 */
@Service
public class PdfBoxBulkRenderer {

    private static final Logger LOG = LoggerFactory.getLogger(PdfBoxBulkRenderer.class);

    // ── Embedded IBM Plex font file paths ──────────────────────────────────────
    private static final String FONT_SANS_REGULAR =
            "fonts/IBMPlex/IBMPlexSans-Regular.ttf";
    private static final String FONT_SANS_BOLD =
            "fonts/IBMPlex/IBMPlexSans-Bold.ttf";
    private static final String FONT_MONO_REGULAR =
            "fonts/IBMPlex/IBMPlexMono-Regular.ttf";

    // ── Design tokens ──────────────────────────────────────────────────────────
    private static final Color ORANGE = new Color(0xE8, 0x63, 0x0A);
    private static final Color BLUE_BLACK = new Color(0x1A, 0x1D, 0x2B);
    private static final Color WHITE = Color.WHITE;
    private static final Color BG_ALT_ROW = new Color(0xF9, 0xFA, 0xFB);
    private static final Color BORDER_LIGHT = new Color(0xF3, 0xF4, 0xF6);
    private static final Color TEXT_BODY = new Color(0x37, 0x41, 0x51);
    private static final Color TEXT_MUTED = new Color(0x6B, 0x72, 0x80);
    private static final Color TEXT_DIM = new Color(0x9C, 0xA3, 0xAF);

    // ── Font sizes ─────────────────────────────────────────────────────────────
    private static final float FONT_SIZE_H1 = 14f;
    private static final float FONT_SIZE_BADGE = 7f;
    private static final float FONT_SIZE_DATE = 8f;
    private static final float FONT_SIZE_DESC = 8f;
    private static final float FONT_SIZE_HEADER = 7.5f;
    private static final float FONT_SIZE_BODY = 8f;
    private static final float FONT_SIZE_TOTAL = 8.5f;
    private static final float FONT_SIZE_SECTION_LBL = 9f;
    private static final float FONT_SIZE_FOOTER = 7f;

    // ── Geometry ───────────────────────────────────────────────────────────────
    private static final float ROW_HEIGHT = 16f;
    /**
     * Row heights in PDF points. Each draw method moves y down by exactly its height, and the
     * page-break checks in renderPlannedSection test the same height against MARGIN_BOTTOM.
     */
    private static final float HEADER_ROW_HEIGHT = 20f;
    private static final float TOTAL_ROW_HEIGHT = 18f;
    private static final float CELL_PADDING_H = 5f;
    private static final float CELL_PADDING_V = 3f;
    private static final float MARGIN_TOP = 40f;
    /**
     * Rows may reach down to this y but not below it. With portrait A4, a continuation page starts
     * at 841.89 - 40 = 801.89 and drops to 781.89 after the header, so 45 rows of 16pt fit before
     * the next check fails.
     */
    private static final float MARGIN_BOTTOM = 50f;
    private static final float MARGIN_LEFT = 34f;
    private static final float MARGIN_RIGHT = 34f;
    private static final float DETAIL_INDENT = 14f;
    private static final float SECTION_LABEL_HEIGHT = 22f;
    private static final float DESC_PADDING = 6f;
    private static final float FOOTER_BASELINE_Y = 20f;

    // ── Loaded font handles ────────────────────────────────────────────────────
    private final File sansRegularFile;
    private final File sansBoldFile;
    private final File monoRegularFile;
    /**
     * Not final, because loadFonts can clear it after construction. From then on, every later
     * render on this instance uses the base fonts and transliterated text.
     */
    private boolean fontsAvailable;

    // ── Constructor ────────────────────────────────────────────────────────────

    /**
     * Extracts the three embedded IBM Plex fonts to temp files so PDFBox can
     * load them. Falls back gracefully: if fonts are unavailable the renderer
     * still works using PDFBox's built-in Helvetica/Courier, with Turkish
     * characters transliterated to their nearest ASCII equivalent so nothing
     * garbled is emitted either way.
     */
    public PdfBoxBulkRenderer() {
        // These locals start as null so the final fields can be assigned exactly once, whether or
        // not extraction throws.
        File regular = null;
        File bold = null;
        File mono = null;
        // One failed extraction disables all three fonts. Any files already extracted are still
        // stored but are not loaded, because loadFonts checks only this flag.
        boolean ok = true;
        try {
            regular = FontExtractionUtil.extractToTempFile(FONT_SANS_REGULAR);
            bold = FontExtractionUtil.extractToTempFile(FONT_SANS_BOLD);
            mono = FontExtractionUtil.extractToTempFile(FONT_MONO_REGULAR);
        } catch (IOException e) {
            LOG.warn("Bulk PDF renderer fonts unavailable, falling back to base fonts + ASCII transliteration: {}", e.getMessage());
            ok = false;
        }
        this.sansRegularFile = regular;
        this.sansBoldFile = bold;
        this.monoRegularFile = mono;
        this.fontsAvailable = ok;
    }

    // ── Public API ─────────────────────────────────────────────────────────────

    /**
     * Generates a PDF for the given bulk-export context.
     *
     * <p>A row that would reach into the bottom margin is moved to the next
     * page. Every page receives a footer with accurate "N / M" page numbers
     * because footers are painted after all pages have been created.</p>
     *
     * @param context fully-populated bulk-export context (must not be null)
     * @return raw PDF bytes
     * @throws IOException if PDFBox cannot write the document
     */
    public byte[] render(PdfExportContext context) throws IOException {
        // Fails fast here, before any document is created.
        Objects.requireNonNull(context, "context");
        try (PDDocument document = new PDDocument()) {
            // Fonts must be loaded into this specific document. Type0 fonts are bound to the
            // PDDocument they are loaded into, so a new set is loaded on every render.
            Fonts fonts = loadFonts(document);

            // A null section list is treated as empty. The page count stays zero and the
            // blank-page fallback below applies.
            List<TableSectionViewModel> sections =
                    Objects.nonNull(context.getTableSections())
                            ? context.getTableSections()
                            : Collections.emptyList();

            // Computed once from orientation and passed to the planner, so the planned column
            // widths fit between the left and right margins.
            float contentWidth = computeContentWidth(context.getPageOrientation());
            // Section labels are drawn only when the context lists more than one section. A
            // single-section export goes straight from the report header to the table.
            boolean multiSection = sections.size() > 1;
            // Only the very first planned part of the whole export gets the report header. The
            // flag is cleared after each part, so later sections never repeat it.
            boolean firstPage = true;

            for (TableSectionViewModel section : sections) {
                if (Objects.isNull(section)) {
                    continue;
                }
                // The planner fits the columns into contentWidth using the same fonts and sizes
                // that are used to draw them. Widths measured with one font and drawn with another
                // would overflow their cells.
                List<BulkSectionPlanner.PlannedSection> planned = BulkSectionPlanner.plan(
                        section,
                        fonts.bold, FONT_SIZE_HEADER,
                        fonts.regular, FONT_SIZE_BODY,
                        fonts.mono, FONT_SIZE_BODY,
                        contentWidth, CELL_PADDING_H);

                for (BulkSectionPlanner.PlannedSection plan : planned) {
                    renderPlannedSection(document, context, section, plan, firstPage, multiSection, fonts);
                    firstPage = false;
                }
            }

            // If no sections (empty export) still add one blank page.
            if (document.getNumberOfPages() == 0) {
                // PDFBox needs at least one page to save a usable document, and addFooters then
                // paints "1 / 1" on it.
                document.addPage(newPage(context.getPageOrientation()));
            }

            // Footers painted after all pages exist so we know the real total.
            addFooters(document, context, fonts);

            // Saving must happen inside the try-with-resources block, before the document is
            // closed.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            document.save(baos);
            return baos.toByteArray();
        }
    }

    // ── Section rendering ──────────────────────────────────────────────────────

    private float computeContentWidth(String orientation) {
        // This throwaway page is never added to a document. It exists only to read the media box
        // for the chosen orientation.
        PDPage probe = newPage(orientation);
        return probe.getMediaBox().getWidth() - MARGIN_LEFT - MARGIN_RIGHT;
    }

    /**
     * Draws one planned part starting on a fresh page. It adds as many continuation pages as the
     * rows need, and every row uses the same column list, widths and index mapping from the plan.
     */
    private void renderPlannedSection(PDDocument document,
                                       PdfExportContext context,
                                       TableSectionViewModel section,
                                       BulkSectionPlanner.PlannedSection plan,
                                       boolean isFirstPage,
                                       boolean multiSection,
                                       Fonts fonts) throws IOException {
        PDPage page = newPage(context.getPageOrientation());
        document.addPage(page);
        float pageHeight = page.getMediaBox().getHeight();
        // Taken from the actual page, so it matches computeContentWidth for the same orientation.
        float contentWidth = page.getMediaBox().getWidth() - MARGIN_LEFT - MARGIN_RIGHT;

        List<ColumnViewModel> cols = plan.getColumns();
        float[] colWidths = plan.getWidths();
        boolean[] allowEllipsis = plan.getAllowEllipsis();
        // Maps each planned column position to its index in the row's cell list, so the planner
        // can drop or reorder columns without changing the row data.
        List<Integer> origIndices = plan.getOriginalIndices();

        List<RowViewModel> rows = Objects.nonNull(section.getRows())
                ? section.getRows() : Collections.emptyList();
        RowViewModel grandTotal = section.getGrandTotalRow();

        // cs is reassigned at each page break. The finally block closes whichever stream is
        // current, and the stream closed at a break is replaced before anything else can throw.
        PDPageContentStream cs = new PDPageContentStream(document, page);
        try {
            // PDF coordinates start at the bottom-left, so y starts near the top and decreases as
            // content is drawn.
            float y = pageHeight - MARGIN_TOP;

            // On the first page draw the report header block.
            if (isFirstPage) {
                y = renderReportHeader(cs, context, y, contentWidth, fonts);
            }

            // If multi-section, draw an orange section label.
            if (multiSection) {
                y = renderSectionLabel(cs, section, y, fonts);
            }

            // Table header row (dark bar, column names).
            y = drawTableHeader(cs, cols, colWidths, allowEllipsis, y, fonts);

            // Data rows — tracked by an index among PARENT rows only so the
            // gray "zebra" shade alternates between parent records.
            int parentRowIndex = 0;
            for (RowViewModel row : rows) {
                if (Objects.isNull(row)) {
                    continue;
                }
                // Page-break check: if the next row won't fit, finish this page
                // and open a fresh one, re-drawing the column header too.
                if (y - ROW_HEIGHT < MARGIN_BOTTOM) {
                    // The stream must be closed before the next page's stream is opened; otherwise
                    // the content of the finished page is not written.
                    cs.close();
                    page = newPage(context.getPageOrientation());
                    document.addPage(page);
                    cs = new PDPageContentStream(document, page);
                    // Continuation pages get no report header or section label, only the column
                    // header bar again.
                    y = page.getMediaBox().getHeight() - MARGIN_TOP;
                    y = drawTableHeader(cs, cols, colWidths, allowEllipsis, y, fonts);
                }

                y = drawDataRow(cs, row, cols, colWidths, allowEllipsis, origIndices,
                        y, parentRowIndex, fonts);
                // Only parent rows advance the zebra index. A parent with two detail rows followed
                // by another parent gives indices 0 and 1, so the second parent is shaded no
                // matter how many detail rows sit between them.
                if (row.isParentRow()) {
                    parentRowIndex++;
                }
            }

            // Grand-total row — drawn after all data rows.
            if (Objects.nonNull(grandTotal)) {
                // Uses the taller total height, 18pt, so a total may move to a new page even when
                // a normal 16pt row would still fit.
                if (y - TOTAL_ROW_HEIGHT < MARGIN_BOTTOM) {
                    cs.close();
                    page = newPage(context.getPageOrientation());
                    document.addPage(page);
                    cs = new PDPageContentStream(document, page);
                    y = page.getMediaBox().getHeight() - MARGIN_TOP;
                    y = drawTableHeader(cs, cols, colWidths, allowEllipsis, y, fonts);
                }
                // The y returned after the total row is not needed, because nothing else is drawn
                // in this part.
                drawGrandTotalRow(cs, grandTotal, cols, colWidths, allowEllipsis, origIndices,
                        y, fonts);
            }
        } finally {
            // This also runs when a draw call throws, so the open stream is always closed.
            cs.close();
        }
    }

    // ── Report header ──────────────────────────────────────────────────────────

    private float renderReportHeader(PDPageContentStream cs,
                                      PdfExportContext ctx,
                                      float startY,
                                      float contentWidth,
                                      Fonts fonts) throws IOException {
        float y = startY;

        // Page badge — orange rectangle with white text.
        if (Objects.nonNull(ctx.getPageBadgeLabel()) && !ctx.getPageBadgeLabel().isBlank()) {
            // Each header item is drawn only when its text is non-blank, and y drops only for the
            // items actually drawn.
            String label = prepText(ctx.getPageBadgeLabel().toUpperCase());
            float textWidth = PdfBoxDrawingUtil.textWidth(fonts.bold, FONT_SIZE_BADGE, label);
            // Six points of padding on each side: text 30pt wide gives a badge 42pt wide and 12pt
            // tall, and y then drops 18pt.
            float badgeWidth = textWidth + 12f;
            float badgeHeight = 12f;
            PdfBoxDrawingUtil.fillRect(cs, MARGIN_LEFT, y - badgeHeight, badgeWidth, badgeHeight, ORANGE);
            PdfBoxDrawingUtil.drawCellText(cs, label,
                    new PdfBoxDrawingUtil.CellBox(MARGIN_LEFT, y, badgeWidth, badgeHeight, 6f, 2f),
                    fonts.bold, FONT_SIZE_BADGE, WHITE, false, false);
            // Moves down past the badge plus a 6pt gap, so the report name starts below it.
            y -= badgeHeight + 6f;
        }

        // Report name — large bold blue/black.
        if (Objects.nonNull(ctx.getReportName()) && !ctx.getReportName().isBlank()) {
            String title = prepText(ctx.getReportName());
            PdfBoxDrawingUtil.drawCellText(cs, title,
                    new PdfBoxDrawingUtil.CellBox(MARGIN_LEFT, y, contentWidth, FONT_SIZE_H1 + 4f, 0f, 2f),
                    fonts.bold, FONT_SIZE_H1, BLUE_BLACK, false, false);
            // Moves 20pt for a 14pt title: the font size plus a 6pt gap.
            y -= FONT_SIZE_H1 + 6f;
        }

        // Date range — muted, monospace.
        if (Objects.nonNull(ctx.getDateRange()) && !ctx.getDateRange().isBlank()) {
            String date = prepText(ctx.getDateRange());
            PdfBoxDrawingUtil.drawCellText(cs, date,
                    new PdfBoxDrawingUtil.CellBox(MARGIN_LEFT, y, contentWidth, FONT_SIZE_DATE + 4f, 0f, 2f),
                    fonts.mono, FONT_SIZE_DATE, TEXT_MUTED, false, false);
            y -= FONT_SIZE_DATE + 6f;
        }

        // Orange rule below header block.
        PdfBoxDrawingUtil.drawLine(cs, MARGIN_LEFT, y, MARGIN_LEFT + contentWidth, y, 1.5f, ORANGE);
        // The rule is drawn at the current y whether or not any header item above it was shown.
        y -= 10f;

        // Description — small, with orange left border.
        String desc = PdfHtmlToText.toPlainText(ctx.getDescription());
        // The description is converted from HTML to plain text first, so markup alone, or an empty
        // result, draws nothing.
        if (Objects.nonNull(desc) && !desc.isBlank()) {
            String prepared = prepText(desc);
            float boxHeight = 24f;
            // A vertical 2pt orange bar with the same 24pt height as the text box. The text is
            // shifted 8pt right so it sits beside the bar.
            PdfBoxDrawingUtil.drawLine(cs, MARGIN_LEFT, y, MARGIN_LEFT, y - boxHeight, 2f, ORANGE);
            PdfBoxDrawingUtil.drawCellText(cs, prepared,
                    new PdfBoxDrawingUtil.CellBox(MARGIN_LEFT + 8f, y, contentWidth - 8f, boxHeight, 0f, 6f),
                    fonts.regular, FONT_SIZE_DESC, TEXT_BODY, false, false);
            // The box height is fixed, so a long description does not grow the block; how it fits
            // depends on drawCellText.
            y -= boxHeight + 6f;
        }

        return y;
    }

    // ── Section label (multi-section bulk exports) ─────────────────────────────

    private float renderSectionLabel(PDPageContentStream cs,
                                      TableSectionViewModel section,
                                      float startY,
                                      Fonts fonts) throws IOException {
        float y = startY;

        // Section number badge — orange rect.
        String numText = prepText(String.valueOf(section.getSectionNumber()));
        // The number badge is sized to its text plus 5pt on each side. The label then starts 6pt
        // to the right of the badge, in a fixed 400pt-wide box.
        float numTextWidth = PdfBoxDrawingUtil.textWidth(fonts.bold, FONT_SIZE_SECTION_LBL, numText);
        float numBoxWidth = numTextWidth + 10f;
        float numBoxHeight = 13f;
        PdfBoxDrawingUtil.fillRect(cs, MARGIN_LEFT, y - numBoxHeight, numBoxWidth, numBoxHeight, ORANGE);
        PdfBoxDrawingUtil.drawCellText(cs, numText,
                new PdfBoxDrawingUtil.CellBox(MARGIN_LEFT, y, numBoxWidth, numBoxHeight, 5f, 2f),
                fonts.bold, FONT_SIZE_SECTION_LBL, WHITE, false, false);

        // A null label draws an empty string, so the number badge still appears alone.
        String label = prepText(Objects.nonNull(section.getSectionLabel())
                ? section.getSectionLabel() : "");
        PdfBoxDrawingUtil.drawCellText(cs, label,
                new PdfBoxDrawingUtil.CellBox(MARGIN_LEFT + numBoxWidth + 6f, y, 400f, numBoxHeight, 0f, 2f),
                fonts.bold, FONT_SIZE_SECTION_LBL, BLUE_BLACK, false, false);

        // The label block always uses 22pt, leaving a gap below the 13pt badge.
        y -= SECTION_LABEL_HEIGHT;
        return y;
    }

    // ── Table header row ───────────────────────────────────────────────────────

    private float drawTableHeader(PDPageContentStream cs,
                                   List<ColumnViewModel> cols,
                                   float[] colWidths,
                                   boolean[] allowEllipsis,
                                   float startY,
                                   Fonts fonts) throws IOException {
        // The bar spans the sum of the planned widths rather than contentWidth, so it matches the
        // table even when the columns are narrower than the page.
        float totalWidth = 0f;
        for (float w : colWidths) {
            totalWidth += w;
        }

        // Filled before the text, so the white labels are painted on top of the bar.
        PdfBoxDrawingUtil.fillRect(cs, MARGIN_LEFT, startY - HEADER_ROW_HEIGHT, totalWidth, HEADER_ROW_HEIGHT, BLUE_BLACK);

        float x = MARGIN_LEFT;
        for (int i = 0; i < cols.size(); i++) {
            ColumnViewModel col = cols.get(i);
            // Labels are upper-cased before prepText. A null column or label gives an empty cell,
            // and the x position still advances by that column's width.
            String label = prepText(Objects.nonNull(col) && Objects.nonNull(col.getLabel())
                    ? col.getLabel().toUpperCase() : "");
            boolean numeric = Objects.nonNull(col) && col.isNumeric();
            PdfBoxDrawingUtil.drawCellText(cs, label,
                    new PdfBoxDrawingUtil.CellBox(x, startY, colWidths[i], HEADER_ROW_HEIGHT, CELL_PADDING_H, 5f),
                    fonts.bold, FONT_SIZE_HEADER, WHITE, allowEllipsis[i], numeric);
            x += colWidths[i];
        }
        // The first data row starts directly under the bar.
        return startY - HEADER_ROW_HEIGHT;
    }

    // ── Data row ───────────────────────────────────────────────────────────────

    private float drawDataRow(PDPageContentStream cs,
                               RowViewModel row,
                               List<ColumnViewModel> cols,
                               float[] colWidths,
                               boolean[] allowEllipsis,
                               List<Integer> originalIndices,
                               float startY,
                               int parentRowIndex,
                               Fonts fonts) throws IOException {
        float totalWidth = 0f;
        for (float w : colWidths) {
            totalWidth += w;
        }

        // Detail rows get muted text and an indented first cell. Parent rows take part in the
        // zebra shading.
        boolean isDetail = row.isDetailRow();
        boolean isParent = row.isParentRow();

        // Parent rows: alternate background by parent index (even = white, odd = gray).
        if (isParent && (parentRowIndex % 2 == 1)) {
            // Drawn before the cell text so it sits behind it. Only odd parent indices are shaded,
            // so the first parent row stays white.
            PdfBoxDrawingUtil.fillRect(cs, MARGIN_LEFT, startY - ROW_HEIGHT, totalWidth, ROW_HEIGHT, BG_ALT_ROW);
        }

        // Muted detail text sets detail rows apart from parent rows, which are never indented.
        Color textColor = isDetail ? TEXT_MUTED : TEXT_BODY;

        List<CellViewModel> cells = Objects.nonNull(row.getCells())
                ? row.getCells() : Collections.emptyList();

        float x = MARGIN_LEFT;
        for (int i = 0; i < cols.size(); i++) {
            ColumnViewModel col = cols.get(i);
            boolean numeric = Objects.nonNull(col) && col.isNumeric();
            PDFont font = numeric ? fonts.mono : fonts.regular;

            // Get the cell value — follow original index so we emit the correct cell.
            int sourceIdx = originalIndices.get(i);
            // Cells missing from a short row, and null cells, are drawn as blank, so a row with
            // fewer cells than columns still renders.
            String value = sourceIdx < cells.size() && Objects.nonNull(cells.get(sourceIdx))
                    ? cells.get(sourceIdx).getValue() : "";

            // Detail row first-column indent.
            float padH = (isDetail && i == 0) ? CELL_PADDING_H + DETAIL_INDENT : CELL_PADDING_H;

            // Numeric columns use the monospace font, and the numeric flag is passed on to
            // drawCellText. The first cell of a detail row gets 19pt of horizontal padding instead
            // of 5pt.
            PdfBoxDrawingUtil.drawCellText(cs, prepText(value),
                    new PdfBoxDrawingUtil.CellBox(x, startY, colWidths[i], ROW_HEIGHT, padH, CELL_PADDING_V),
                    font, FONT_SIZE_BODY, textColor, allowEllipsis[i], numeric);
            x += colWidths[i];
        }

        // Thin bottom border under each row (light gray, 0.5pt).
        PdfBoxDrawingUtil.drawLine(cs, MARGIN_LEFT, startY - ROW_HEIGHT, MARGIN_LEFT + totalWidth, startY - ROW_HEIGHT,
                0.5f, BORDER_LIGHT);

        // Returns the new top edge for the next row. The page-break check in renderPlannedSection
        // compares this value against MARGIN_BOTTOM.
        return startY - ROW_HEIGHT;
    }

    // ── Grand-total row ────────────────────────────────────────────────────────

    private void drawGrandTotalRow(PDPageContentStream cs,
                                    RowViewModel row,
                                    List<ColumnViewModel> cols,
                                    float[] colWidths,
                                    boolean[] allowEllipsis,
                                    List<Integer> originalIndices,
                                    float startY,
                                    Fonts fonts) throws IOException {
        // Same width rule as the header bar, so the total bar lines up with the table above it.
        float totalWidth = 0f;
        for (float w : colWidths) {
            totalWidth += w;
        }

        // The total row is painted as a full dark bar with white text, like the header bar, and
        // without the thin bottom border used for data rows.
        PdfBoxDrawingUtil.fillRect(cs, MARGIN_LEFT, startY - TOTAL_ROW_HEIGHT, totalWidth, TOTAL_ROW_HEIGHT, BLUE_BLACK);

        List<CellViewModel> cells = Objects.nonNull(row.getCells())
                ? row.getCells() : Collections.emptyList();

        float x = MARGIN_LEFT;
        for (int i = 0; i < cols.size(); i++) {
            ColumnViewModel col = cols.get(i);
            boolean numeric = Objects.nonNull(col) && col.isNumeric();
            // Non-numeric total cells use bold. Numeric ones keep the monospace font so the digits
            // line up with the data rows.
            PDFont font = numeric ? fonts.mono : fonts.bold;

            int sourceIdx = originalIndices.get(i);
            String value = sourceIdx < cells.size() && Objects.nonNull(cells.get(sourceIdx))
                    ? cells.get(sourceIdx).getValue() : "";

            PdfBoxDrawingUtil.drawCellText(cs, prepText(value),
                    new PdfBoxDrawingUtil.CellBox(x, startY, colWidths[i], TOTAL_ROW_HEIGHT, CELL_PADDING_H, 5f),
                    font, FONT_SIZE_TOTAL, WHITE, allowEllipsis[i], numeric);
            x += colWidths[i];
        }
    }

    // ── Footers ────────────────────────────────────────────────────────────────

    private void addFooters(PDDocument document,
                             PdfExportContext context,
                             Fonts fonts) throws IOException {
        // Footers run after every section is rendered, so this count includes all continuation
        // pages and the blank fallback page.
        int totalPages = document.getNumberOfPages();
        // A null application name leaves two spaces inside the sentence. The trim below removes
        // only leading and trailing spaces, not these inner ones.
        String brand = "Acme " + (Objects.nonNull(context.getApplicationName())
                ? context.getApplicationName() : "")
                + " tarafından hazırlanmıştır";
        // Built and prepared once, because the brand text is the same on every page.
        String preparedBrand = prepText(brand.trim());

        // Each page is numbered from one: on a 7-page document the third page shows "3 / 7".
        for (int i = 0; i < totalPages; i++) {
            PDPage page = document.getPage(i);
            float pageWidth = page.getMediaBox().getWidth();

            // APPEND keeps the existing content, and the final true resets the graphics state, so
            // colors or transforms left by the body do not move the footer.
            try (PDPageContentStream cs = new PDPageContentStream(document, page,
                    PDPageContentStream.AppendMode.APPEND, true, true)) {
                // Left: brand text.
                PdfBoxDrawingUtil.drawCellText(cs, preparedBrand,
                        new PdfBoxDrawingUtil.CellBox(MARGIN_LEFT, 32f, pageWidth / 2f, FONT_SIZE_FOOTER + 5f, 0f, 0f),
                        fonts.regular, FONT_SIZE_FOOTER, TEXT_DIM, false, false);

                // Right: "N / M".
                String pageText = (i + 1) + " / " + totalPages;
                // The page number is measured in the monospace font so its box can be placed flush
                // against the right margin.
                float pageTextWidth = PdfBoxDrawingUtil.textWidth(fonts.mono, FONT_SIZE_FOOTER, pageText);
                // The box starts exactly pageTextWidth before the right margin, with 4pt spare
                // width, so the text ends at the margin.
                PdfBoxDrawingUtil.drawCellText(cs, pageText,
                        new PdfBoxDrawingUtil.CellBox(pageWidth - MARGIN_RIGHT - pageTextWidth, 32f, pageTextWidth + 4f, FONT_SIZE_FOOTER + 5f, 0f, 0f),
                        fonts.mono, FONT_SIZE_FOOTER, TEXT_DIM, false, false);
            }
        }
    }

    // ── Page factory ───────────────────────────────────────────────────────────

    private PDPage newPage(String orientation) {
        // A null or unknown orientation gives portrait A4. Landscape swaps the A4 width and
        // height, giving 841.89 × 595.28 points.
        if ("landscape".equalsIgnoreCase(orientation)) {
            return new PDPage(new PDRectangle(PDRectangle.A4.getHeight(), PDRectangle.A4.getWidth()));
        }
        return new PDPage(PDRectangle.A4);
    }

    // ── Font loading ────────────────────────────────────────────────────────────

    private Fonts loadFonts(PDDocument document) throws IOException {
        // Skipped entirely after an earlier failure, because the flag was cleared then.
        if (fontsAvailable) {
            try {
                // If any one of the three loads throws, the fallback applies to all three, so the
                // document never mixes embedded and base fonts.
                PDType0Font regular = PDType0Font.load(document, sansRegularFile);
                PDType0Font bold = PDType0Font.load(document, sansBoldFile);
                PDType0Font mono = PDType0Font.load(document, monoRegularFile);
                return new Fonts(regular, bold, mono);
            } catch (IOException e) {
                LOG.warn("Failed to load embedded fonts into document, falling back to base fonts: {}", e.getMessage());
                // The base fonts cannot encode Turkish letters, so prepText transliterates from now on.
                fontsAvailable = false;
            }
        }
        // These base fonts are only referenced and not embedded. prepText transliterates text for
        // them because fontsAvailable is false whenever this line is reached.
        return new Fonts(PDType1Font.HELVETICA, PDType1Font.HELVETICA_BOLD, PDType1Font.COURIER);
    }

    /**
     * With the embedded fonts available, Turkish characters are covered
     * natively, so text is emitted as-is; otherwise each string is
     * transliterated to ASCII for PDFBox's built-in fallback fonts.
     */
    private String prepText(String text) {
        // Null becomes an empty string, so callers can pass model values directly and every
        // drawCellText call gets non-null text.
        if (Objects.isNull(text)) {
            return "";
        }
        // The flag is read on every call, so once loadFonts clears it, all text drawn afterwards
        // in that render is transliterated.
        return fontsAvailable ? text : TurkishAsciiTransliterator.transliterate(text);
    }

    // ── Internal font bundle ────────────────────────────────────────────────────

    private static final class Fonts {
        /**
         * Regular is used for body and description text, bold for headers, badges and totals, and
         * mono for numeric cells, dates and page numbers.
         */
        private final PDFont regular;
        private final PDFont bold;
        private final PDFont mono;

        private Fonts(PDFont regularFont, PDFont boldFont, PDFont monoFont) {
            this.regular = regularFont;
            this.bold = boldFont;
            this.mono = monoFont;
        }
    }
}
