/*
 * Holds the data for one PDF report as a tree of serializable beans: report-level text fields, a
 * list of summary cards, and a list of table sections, each with columns, rows of cells and a
 * grand-total row. Lombok generates getters, setters, both constructors and a builder for every
 * class here, so instances can be filled field by field or built in one chain. The only logic is
 * getTotalRowCount, which PdfRenderService reads before choosing a rendering path.
 */
package com.evberex.communicationsuite.export.pdf;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Setter
/**
 * Data-only PDF generation context for the Thymeleaf/openhtmltopdf renderer.
 * This has no Jasper dependencies.
 */
public class PdfExportContext implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Nothing in this class checks pageOrientation against these two constants, so any string set
     * by a caller is passed through unchanged.
     */
    public static final String ORIENTATION_PORTRAIT = "portrait";
    public static final String ORIENTATION_LANDSCAPE = "landscape";

    private String reportName;
    private String dateRange;
    private String description;
    /** One of {@link #ORIENTATION_PORTRAIT} or {@link #ORIENTATION_LANDSCAPE}. */
    private String pageOrientation;
    /** Label for the page badge. */
    private String pageBadgeLabel;
    private List<SummaryCardViewModel> summaryCards;
    private List<TableSectionViewModel> tableSections;
    private String applicationName;

    /**
     * Returns the total number of data rows across all sections. Used by
     * {@link PdfRenderService} to decide between the Thymeleaf+openhtmltopdf
     * path and the PDFBox bulk renderer.
     *
     * @return the sum of row counts across all table sections, or 0 if no
     *         sections were supplied.
     */
    public int getTotalRowCount() {
        // A missing section list counts as zero rows rather than throwing, which sends an empty
        // report down the styled path.
        if (Objects.isNull(tableSections)) {
            return 0;
        }
        int total = 0;
        for (TableSectionViewModel section : tableSections) {
            // Null sections and sections with null rows add nothing; for example, sections holding
            // 3 rows, null, and a null row list give a total of 3.
            if (Objects.nonNull(section) && Objects.nonNull(section.getRows())) {
                total += section.getRows().size();
            }
        }
        return total;
    }

    @Getter
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    @Setter
    public static class SummaryCardViewModel implements Serializable {
        private static final long serialVersionUID = 1L;

        private String title;
        private String value;
        private String unit;
        private boolean primaryAccent;
        private String footerText;
        private String footerValue;
    }

    @Getter
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    @Setter
    public static class TableSectionViewModel implements Serializable {
        private static final long serialVersionUID = 1L;

        private String sectionLabel;
        private int sectionNumber;
        /**
         * firstSection is stored apart from sectionNumber, and nothing here keeps the two
         * consistent, so builders must set both.
         */
        private boolean firstSection;
        private List<ColumnViewModel> columns;
        private List<RowViewModel> rows;
        /**
         * This row is kept outside rows, so getTotalRowCount does not count it.
         */
        private RowViewModel grandTotalRow;
    }

    @Getter
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    @Setter
    public static class ColumnViewModel implements Serializable {
        private static final long serialVersionUID = 1L;

        private String key;
        private String label;
        private String align;
        private boolean numeric;
    }

    @Getter
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    @Setter
    public static class RowViewModel implements Serializable {
        private static final long serialVersionUID = 1L;

        private boolean parentRow;
        private boolean detailRow;
        private List<CellViewModel> cells;
    }

    @Getter
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    @Setter
    public static class CellViewModel implements Serializable {
        private static final long serialVersionUID = 1L;

        private String value;
        private String pillColor;
        private String pillTextColor;
        private boolean pill;
        private String align;
    }
}
