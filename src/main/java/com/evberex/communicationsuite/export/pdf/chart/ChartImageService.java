package com.evberex.communicationsuite.export.pdf.chart;

/**
 * Renders chart models to PNG byte arrays.
 */
public interface ChartImageService {

    /** Renders a pie chart to PNG and returns the image bytes. */
    byte[] renderPie(PieChartModel model, int widthPx, int heightPx);

    /** Renders a bar chart to PNG and returns the image bytes. */
    byte[] renderBar(BarChartModel model, int widthPx, int heightPx);
}
