package com.evberex.communicationsuite.export.pdf;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/**
 * View model hierarchy backing the Call Analysis PDF template. The
 * template loops over a list of {@link Section}s.
 *
 * <p>Swatch color and empty-state flags are pre-resolved in Java so the
 * template stays declarative.
 */
public final class CallAnalysisViewModel {

    /**
     * The private constructor means this class only groups the nested view types and is never
     * instantiated.
     */
    private CallAnalysisViewModel() {
        // namespace holder
    }

    @Builder
    @Getter
    public static final class Section {
        private final String title;

        /** URI of the chart image. */
        private final String chartUri;

        /** Size of the chart image. */
        private final int chartSize;

        /**
         * Set in Java so the template can choose an empty-state rendering without computing it.
         */
        private final boolean empty;
        private final List<Column> columns;
        private final List<Row> rows;
        /**
         * Kept apart from rows so the template renders it separately. Builder fields left unset
         * stay null, so the template must tolerate a missing total, columns or rows.
         */
        private final Row totalRow;
    }

    @Getter
    public static final class Column {
        private final String label;
        private final boolean numeric;

        public Column(String label, boolean numeric) {
            this.label = label;
            this.numeric = numeric;
        }
    }

    /**
     * Swatch color is resolved per row, so rows sharing a chart keep consistent colors only if the
     * caller assigns them consistently.
     */
    @Builder
    @Getter
    public static final class Row {
        /** Pre-resolved color for the chart swatch. */
        private final String swatchColor;
        private final List<Cell> cells;
    }

    @Getter
    public static final class Cell {
        private final String value;
        private final boolean numeric;

        public Cell(String value, boolean numeric) {
            this.value = value;
            this.numeric = numeric;
        }
    }

    /**
     * One chart with its section heading.
     */
    @Getter
    public static final class TimeChart {
        private final String title;
        private final String chartUri;

        public TimeChart(String title, String chartUri) {
            this.title = title;
            this.chartUri = chartUri;
        }
    }
}
