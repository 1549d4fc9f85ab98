package com.evberex.communicationsuite.export.pdf.chart;

import java.util.List;

import lombok.Getter;

/**
 * Pure model for a pie chart. Deliberately holds no JFreeChart types: the renderer
 * ({@link JFreeChartImageService}) is the only class that touches JFreeChart, so the library is swappable
 * behind {@link ChartImageService}.
 */
@Getter
public class PieChartModel {

    @Getter
    public static final class Slice {
        /**
         * The label is the section key, so slices sharing a label merge into one section.
         */
        private final String label;
        private final double value;

        public Slice(final String label, final double value) {
            this.label = label;
            this.value = value;
        }
    }

    private final String title;
    /**
     * May be null, which renders an empty pie. List order decides each slice's palette colour.
     */
    private final List<Slice> slices;

    public PieChartModel(final String title, final List<Slice> slices) {
        this.title = title;
        this.slices = slices;
    }
}
