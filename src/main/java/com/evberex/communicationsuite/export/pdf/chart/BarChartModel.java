/*
 * Holds the data for one bar chart: a title, a y-axis title, category labels, named series and a
 * flag that picks stacked or side-by-side bars. Lombok generates the getters, and the constructor
 * keeps the given lists as passed, with no checks or copies.
 */
package com.evberex.communicationsuite.export.pdf.chart;

import java.util.List;

import lombok.Getter;

/**
 * Pure model for a bar chart. No JFreeChart types — see {@link PieChartModel}.
 */
@Getter
public class BarChartModel {

    @Getter
    public static final class Series {
        private final String name;
        /**
         * Matched to categories by position: JFreeChartImageService reads index i as the value for
         * category i and uses 0 when this list is null or shorter.
         */
        private final List<Double> values;

        public Series(final String name, final List<Double> values) {
            this.name = name;
            this.values = values;
        }
    }

    private final String title;
    private final String yAxisTitle;
    private final List<String> categories;
    private final List<Series> series;
    private final boolean stacked;

    public BarChartModel(final String title, final String yAxisTitle, final List<String> categories,
                         final List<Series> series, final boolean stacked) {
        this.title = title;
        this.yAxisTitle = yAxisTitle;
        this.categories = categories;
        this.series = series;
        this.stacked = stacked;
    }
}
