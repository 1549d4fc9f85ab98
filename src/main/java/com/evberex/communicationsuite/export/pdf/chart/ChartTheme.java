package com.evberex.communicationsuite.export.pdf.chart;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared visual theme for charts rendered through {@link ChartImageService}.
 *
 * <p>Centralising palette and typography here keeps the chart outputs visually consistent with one another;
 * renderers source colours and fonts from this class rather than hard-coding values inline.
 */
public final class ChartTheme {

    private static final Logger LOG = LoggerFactory.getLogger(ChartTheme.class);

    /** 10-colour categorical series palette. */
    private static final String[] PALETTE_HEX = {
            "#7cb5ec", "#f7a35c", "#90ed7d", "#8085e9", "#f15c80",
            "#cccccc", "#e4d354", "#2b908f", "#f45b5b", "#91e8e1"
    };

    /** Palette decoded to Colors once, so per-render callers don't re-parse the hex strings. */
    private static final Color[] PALETTE = decodePalette(PALETTE_HEX);

    /** Very light horizontal gridline colour. */
    private static final Color GRIDLINE = new Color(229, 231, 235);

    /** Muted axis tick/label colour. */
    private static final Color AXIS_LABEL = new Color(107, 114, 128);

    /** Dark title colour. */
    private static final Color TITLE = new Color(26, 29, 43);

    /** Off-white background. */
    private static final Color BACKGROUND = new Color(250, 250, 250);

    /** Drop-shadow — a soft translucent slate. */
    private static final Color SHADOW = new Color(26, 29, 43, 38);

    /** Bundled fonts this chart theme renders with (regular + bold), loaded from the classpath. */
    private static final String[] FONT_RESOURCES = {
            "fonts/IBMPlex/IBMPlexSans-Regular.ttf",
            "fonts/IBMPlex/IBMPlexSans-Bold.ttf"
    };

    /** Resolved chart font family, registered once at class-load (graceful SansSerif fallback). */
    private static final String FONT_FAMILY = registerFonts();

    private static final int TITLE_SIZE = 12;
    private static final int AXIS_TITLE_SIZE = 9;
    private static final int TICK_SIZE = 8;
    private static final int LEGEND_SIZE = 9;
    private static final int ANNOTATION_SIZE = 9;

    private ChartTheme() {
        // utility holder
    }

    /** Number of colours in the series palette. */
    public static int paletteSize() {
        return PALETTE_HEX.length;
    }

    /** Categorical series colour at {@code index}, wrapping safely for any non-negative index. */
    public static Color color(final int index) {
        // floorMod also wraps negative indices. color(10) is index 0 and color(-1) is the last
        // colour. color and colorHex index the same table, so they always agree.
        return PALETTE[Math.floorMod(index, PALETTE.length)];
    }

    /** Hex string of the series colour at {@code index}. */
    public static String colorHex(final int index) {
        return PALETTE_HEX[Math.floorMod(index, PALETTE_HEX.length)];
    }

    public static Color gridlineColor() {
        return GRIDLINE;
    }

    public static Color axisLabelColor() {
        return AXIS_LABEL;
    }

    public static Color titleColor() {
        return TITLE;
    }

    /** Off-white background for every chart. */
    public static Color backgroundColor() {
        return BACKGROUND;
    }

    /** Soft translucent drop-shadow colour. */
    public static Color shadowColor() {
        return SHADOW;
    }

    /** Bold 12pt primary chart title. */
    public static Font titleFont() {
        // A new Font is built on every call; sizes are in points.
        return new Font(FONT_FAMILY, Font.BOLD, TITLE_SIZE);
    }

    /** Regular 9pt y-axis title. */
    public static Font axisTitleFont() {
        return new Font(FONT_FAMILY, Font.PLAIN, AXIS_TITLE_SIZE);
    }

    /** Regular 8pt axis tick labels. */
    public static Font tickFont() {
        return new Font(FONT_FAMILY, Font.PLAIN, TICK_SIZE);
    }

    /** Regular 9pt legend text. */
    public static Font legendFont() {
        return new Font(FONT_FAMILY, Font.PLAIN, LEGEND_SIZE);
    }

    /** Bold 9pt category-total annotation over bars. */
    public static Font annotationFont() {
        return new Font(FONT_FAMILY, Font.BOLD, ANNOTATION_SIZE);
    }

    private static Color[] decodePalette(final String[] hex) {
        final Color[] colors = new Color[hex.length];
        for (int i = 0; i < hex.length; i++) {
            colors[i] = Color.decode(hex[i]);
        }
        return colors;
    }

    /** Registers the bundled fonts with the local graphics environment, best-effort and logged. */
    private static String registerFonts() {
        // Falls back to the logical SansSerif family when no resource loads. Otherwise the family
        // of the last font registered wins.
        String family = "SansSerif";
        final GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
        for (final String resource : FONT_RESOURCES) {
            try (final InputStream in = ChartTheme.class.getClassLoader().getResourceAsStream(resource)) {
                // A missing resource is logged and skipped, so a font absent from the classpath
                // never stops class initialisation.
                if (Objects.isNull(in)) {
                    LOG.warn("Chart font resource not found on classpath: {}", resource);
                    continue;
                }
                final Font font = Font.createFont(Font.TRUETYPE_FONT, in);
                environment.registerFont(font);
                family = font.getFamily();
            } catch (final IOException | FontFormatException e) {
                // Only I/O and font-format errors are caught here; any other exception would fail
                // ChartTheme's initialisation.
                LOG.warn("Failed to register chart font {}: {}", resource, e.getMessage());
            }
        }
        return family;
    }
}
