package com.evberex.communicationsuite.export.pdf.bulk;

import java.awt.Color;
import java.io.IOException;
import java.util.Objects;

import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;

/**
 * Minimal low-level PDFBox drawing helpers: filled rectangles, lines and single-line cell text, plus
 * {@link #textWidth} for column-width measurement.
 *
 * <p>Encoding safety: text drawn with an embedded <em>subset</em> font can throw
 * {@link IllegalArgumentException} for glyphs the subset does not contain. Drawing and measuring therefore
 * fall back to {@link #sanitize(String, PDFont)}, which replaces any character the font cannot encode with
 * {@code '?'} instead of failing.
 */
public final class PdfBoxDrawingUtil {

    private PdfBoxDrawingUtil() {
    }

    /** Fills an axis-aligned rectangle. */
    public static void fillRect(final PDPageContentStream cs,
                                final float x,
                                final float y,
                                final float w,
                                final float h,
                                final Color rgb) throws IOException {
        cs.setNonStrokingColor(rgb);
        cs.addRect(x, y, w, h);
        cs.fill();
    }

    /** Draws a straight line from {@code (x1, y1)} to {@code (x2, y2)}. */
    public static void drawLine(final PDPageContentStream cs,
                                final float x1,
                                final float y1,
                                final float x2,
                                final float y2,
                                final float lineWidthPt,
                                final Color rgb) throws IOException {
        cs.setStrokingColor(rgb);
        cs.setLineWidth(lineWidthPt);
        cs.moveTo(x1, y1);
        cs.lineTo(x2, y2);
        cs.stroke();
    }

    /** Immutable description of a column cell's text box; {@code (x, y)} is its top-left corner. */
    public static final class CellBox {
        private final float x;
        private final float y;
        private final float width;
        private final float height;
        private final float paddingH;
        private final float paddingV;

        /**
         * y is the top edge in PDF coordinates, so the cell extends downward to y - cellH.
         */
        public CellBox(final float topLeftX, final float topLeftY, final float cellW, final float cellH,
                       final float padH, final float padV) {
            this.x = topLeftX;
            this.y = topLeftY;
            this.width = cellW;
            this.height = cellH;
            this.paddingH = padH;
            this.paddingV = padV;
        }
    }

    /**
     * Draws a single line of text inside a column cell, left-aligned at the horizontal padding or
     * right-aligned when {@code alignRight}. Nothing is drawn when the padding leaves no room for text.
     *
     * <p>If {@code allowEllipsis} is {@code true} and the text overflows the available width, it is truncated
     * and an ellipsis appended. Multi-line wrapping is not done here.
     */
    public static void drawCellText(final PDPageContentStream cs,
                                    final String text,
                                    final CellBox box,
                                    final PDFont font,
                                    final float fontSize,
                                    final Color textColor,
                                    final boolean allowEllipsis,
                                    final boolean alignRight) throws IOException {
        final String safe = Objects.isNull(text) ? "" : text;
        // Usable width is the cell width less padding on both sides. For example, a 100pt cell
        // with 4pt padding leaves 92pt for text.
        final float maxTextWidth = box.width - (2 * box.paddingH);
        if (maxTextWidth <= 0) {
            return;
        }

        // Width is measured on the string actually drawn, including any ellipsis, so right
        // alignment lines up its real right edge.
        final String rendered = allowEllipsis ? truncateToFit(safe, font, fontSize, maxTextWidth) : safe;
        final float w = textWidth(font, fontSize, rendered);

        // Baseline sits fontSize below the top padding; if that falls below the cell, use the bottom padding.
        float baselineY = box.y - box.paddingV - fontSize;
        // PDF user space grows upward, so the cell's bottom edge is y - height. Example: y=700,
        // height=12, padV=2, fontSize=11 gives 687, below 688, so the baseline moves to 690.
        if (baselineY < box.y - box.height) {
            baselineY = box.y - box.height + box.paddingV;
        }

        // With allowEllipsis false, overflowing text keeps its full width, so right-aligned text
        // then starts left of the padding.
        final float textX = alignRight ? (box.x + box.width - box.paddingH - w) : (box.x + box.paddingH);

        cs.beginText();
        cs.setNonStrokingColor(textColor);
        cs.setFont(font, fontSize);
        cs.newLineAtOffset(textX, baselineY);
        // The retry stays inside the same text object, so the font and offset set above still
        // apply.
        try {
            cs.showText(rendered);
        } catch (final IllegalArgumentException ex) {
            // The font cannot encode some glyph: render the sanitised text instead.
            cs.showText(sanitize(rendered, font));
        }
        cs.endText();
    }

    /**
     * Measures the rendered width of {@code text} in {@code font} at {@code fontSize}, in the same user-space
     * units used for drawing (points). Characters the (possibly subset) {@code font} cannot encode measure as
     * the replacement {@code '?'} width rather than throwing.
     */
    public static float textWidth(final PDFont font, final float fontSize, final String text) throws IOException {
        if (Objects.isNull(text) || text.isEmpty()) {
            return 0f;
        }
        try {
            // PDFont widths are in thousandths of an em. A width of 500 at 10pt is 5pt.
            return font.getStringWidth(text) / 1000f * fontSize;
        } catch (final IllegalArgumentException ex) {
            // Character not in the (subset) font: measure the sanitised equivalent instead of crashing.
            return font.getStringWidth(sanitize(text, font)) / 1000f * fontSize;
        }
    }

    /**
     * Replaces any character the {@code font} cannot encode with {@code '?'}, so a single unsupported glyph
     * does not abort rendering.
     */
    private static String sanitize(final String text, final PDFont font) {
        final StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (canEncode(font, c)) {
                out.append(c);
            } else {
                out.append('?');
            }
        }
        return out.toString();
    }

    /**
     * Each char is encoded on its own, so a failure affects only that char. IOException is treated
     * the same as an unencodable glyph.
     */
    private static boolean canEncode(final PDFont font, final char c) {
        try {
            font.encode(String.valueOf(c));
            return true;
        } catch (final IOException | IllegalArgumentException ex) {
            return false;
        }
    }

    /** Appended to text that was truncated to fit its cell. */
    private static final String ELLIPSIS = "…";

    /** Drops characters from the end of {@code text} until text + ellipsis fits within {@code maxWidth}. */
    private static String truncateToFit(final String text, final PDFont font, final float fontSize,
                                        final float maxWidth) throws IOException {
        // Text that already fits is returned as-is, with no ellipsis.
        if (textWidth(font, fontSize, text) <= maxWidth) {
            return text;
        }
        // If not even the ellipsis fits, render nothing.
        final String ellipsisCandidate = ELLIPSIS;
        if (textWidth(font, fontSize, ellipsisCandidate) > maxWidth) {
            return "";
        }
        // Drops one trailing char per pass, measuring once per pass, and returns the longest
        // prefix that fits with the ellipsis.
        int end = text.length();
        while (end > 0) {
            final String candidate = text.substring(0, end) + ELLIPSIS;
            if (textWidth(font, fontSize, candidate) <= maxWidth) {
                return candidate;
            }
            end--;
        }
        // Reached when even one char plus the ellipsis is too wide. The ellipsis alone is known to
        // fit from the check above.
        return ELLIPSIS;
    }
}
