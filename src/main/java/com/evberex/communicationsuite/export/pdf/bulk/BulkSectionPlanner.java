/*
 * Splits a table section's columns into one or more column groups that each fit a given width, and
 * gives every column in each group a drawn width and an ellipsis flag. plan measures each column's
 * natural width from its header and a sample of rows, marks numeric or narrow columns as rigid and
 * the rest as flexible, packs columns left to right into groups, and then sizes each group. A
 * group whose natural widths fit shares its leftover space among the flexible columns. A group
 * that does not fit shrinks its flexible columns toward a floor and flags the shrunk ones for
 * ellipsis. The natural and rigid arrays are computed once and shared by every later step, indexed
 * by the column's position in the section.
 */
package com.evberex.communicationsuite.export.pdf.bulk;

import com.evberex.communicationsuite.export.pdf.PdfExportContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.pdfbox.pdmodel.font.PDFont;

public final class BulkSectionPlanner {

    // Columns whose natural width is at or below this keep their natural width.
    private static final float RIGID_THRESHOLD = 90f;
    /**
     * Minimum width for a flexible column, used both as its space demand when packing groups and
     * as the floor when shrinking.
     */
    private static final float MIN_FLEX_WIDTH = 80f;
    /**
     * Only this many leading rows are measured, so a longer value in a later row does not widen
     * its column.
     */
    private static final int SAMPLE_LIMIT = 200;

    private BulkSectionPlanner() {
    }

    /**
     * One column group, whose columns, section positions, widths and ellipsis flags are parallel
     * and indexed by position within the group; originalIndices lets callers pick the matching
     * cells from each row.
     */
    public static final class PlannedSection {

        private final List<PdfExportContext.ColumnViewModel> columns;
        private final List<Integer> originalIndices;
        private final float[] widths;
        private final boolean[] allowEllipsis;

        public PlannedSection(List<PdfExportContext.ColumnViewModel> cols,
                List<Integer> srcIndices, float[] colWidths, boolean[] ellipsis) {
            this.columns = cols;
            this.originalIndices = srcIndices;
            this.widths = colWidths;
            this.allowEllipsis = ellipsis;
        }

        public List<PdfExportContext.ColumnViewModel> getColumns() {
            return columns;
        }

        public List<Integer> getOriginalIndices() {
            return originalIndices;
        }

        public float[] getWidths() {
            return widths;
        }

        public boolean[] getAllowEllipsis() {
            return allowEllipsis;
        }
    }

    /**
     * Returns an empty list when the section has no columns, otherwise one PlannedSection per
     * group in column order, with each column in exactly one group; font measuring errors surface
     * as IOException.
     */
    public static List<PlannedSection> plan(
            PdfExportContext.TableSectionViewModel section,
            PDFont headerFont, float headerFontSize,
            PDFont bodyFont, float bodyFontSize,
            PDFont monoFont, float monoFontSize,
            float availableWidth,
            float cellPaddingH) throws IOException {

        Objects.requireNonNull(section, "section");

        List<PdfExportContext.ColumnViewModel> columns = Objects.nonNull(section.getColumns()) ? section.getColumns() : Collections.emptyList();
        if (columns.isEmpty()) {
            return Collections.emptyList();
        }

        // Horizontal padding counts once on each side of a cell.
        float padding = 2f * cellPaddingH;
        float[] natural = new float[columns.size()];
        boolean[] rigid = new boolean[columns.size()];

        measureNaturalWidths(columns, section.getRows(),
                headerFont, headerFontSize, bodyFont, bodyFontSize,
                monoFont, monoFontSize, padding, natural);
        classifyColumns(columns, natural, rigid);

        List<int[]> chunks = partitionToFit(columns.size(), natural, rigid, availableWidth);

        List<PlannedSection> planned = new ArrayList<>(chunks.size());
        for (int[] chunk : chunks) {
            planned.add(buildPlannedSection(chunk, columns, natural, rigid, availableWidth));
        }
        return planned;
    }

    private static void measureNaturalWidths(
            List<PdfExportContext.ColumnViewModel> columns,
            List<PdfExportContext.RowViewModel> rows,
            PDFont headerFont, float headerFontSize,
            PDFont bodyFont, float bodyFontSize,
            PDFont monoFont, float monoFontSize,
            float padding, float[] out) throws IOException {

        int colCount = columns.size();
        for (int i = 0; i < colCount; i++) {
            PdfExportContext.ColumnViewModel col = columns.get(i);
            String header = (Objects.nonNull(col) && Objects.nonNull(col.getLabel())) ? col.getLabel() : "";
            // Each width starts at the upper-cased header label, so a column is never narrower
            // than its heading; a null column or label is measured as the empty string plus
            // padding.
            out[i] = PdfBoxDrawingUtil.textWidth(headerFont, headerFontSize, header.toUpperCase()) + padding;
        }

        if (Objects.isNull(rows) || rows.isEmpty()) {
            return;
        }

        int limit = Math.min(SAMPLE_LIMIT, rows.size());
        for (int r = 0; r < limit; r++) {
            PdfExportContext.RowViewModel row = rows.get(r);
            if (Objects.isNull(row) || Objects.isNull(row.getCells())) {
                continue;
            }
            List<PdfExportContext.CellViewModel> cells = row.getCells();
            // Cells beyond the column count are ignored, and a row with fewer cells leaves its
            // remaining columns at their current widths.
            int cellCount = Math.min(cells.size(), colCount);
            for (int c = 0; c < cellCount; c++) {
                PdfExportContext.CellViewModel cell = cells.get(c);
                if (Objects.isNull(cell) || Objects.isNull(cell.getValue())) {
                    continue;
                }
                boolean numeric = Objects.nonNull(columns.get(c)) && columns.get(c).isNumeric();
                PDFont font = numeric ? monoFont : bodyFont;
                float size = numeric ? monoFontSize : bodyFontSize;
                // Each width keeps the maximum of the header width and the sampled cell widths.
                float w = PdfBoxDrawingUtil.textWidth(font, size, cell.getValue()) + padding;
                if (w > out[c]) {
                    out[c] = w;
                }
            }
        }
    }

    /**
     * A column is rigid, keeping its natural width, when it is numeric or no wider than
     * RIGID_THRESHOLD; all other columns are flexible and may be stretched or shrunk.
     */
    private static void classifyColumns(
            List<PdfExportContext.ColumnViewModel> columns,
            float[] natural,
            boolean[] out) {
        for (int i = 0; i < columns.size(); i++) {
            PdfExportContext.ColumnViewModel col = columns.get(i);
            boolean numeric = Objects.nonNull(col) && col.isNumeric();
            out[i] = numeric || natural[i] <= RIGID_THRESHOLD;
        }
    }

    /**
     * Greedy left-to-right packing in which a column demands its natural width if rigid or
     * MIN_FLEX_WIDTH if flexible, and a new group starts when adding the demand would exceed
     * availableWidth. With width 300 and demands 100, 80, 80 and 70, the running totals are 100,
     * 180 and 260, and 330 would overflow, giving groups [0,1,2] and [3].
     */
    private static List<int[]> partitionToFit(int colCount, float[] natural,
            boolean[] rigid, float availableWidth) {
        List<int[]> chunks = new ArrayList<>();
        List<Integer> current = new ArrayList<>();
        float runningWidth = 0f;
        for (int i = 0; i < colCount; i++) {
            float demand = rigid[i] ? natural[i] : MIN_FLEX_WIDTH;
            // Capping the demand lets a column wider than the page sit alone in a group;
            // clampPathological later trims it.
            if (demand > availableWidth) {
                demand = availableWidth;
            }
            // The non-empty check means the first column of a group is always accepted, so no
            // group is ever empty.
            if (!current.isEmpty() && runningWidth + demand > availableWidth) {
                chunks.add(toIntArray(current));
                current = new ArrayList<>();
                runningWidth = 0f;
            }
            current.add(i);
            runningWidth += demand;
        }
        if (!current.isEmpty()) {
            chunks.add(toIntArray(current));
        }
        return chunks;
    }

    /**
     * Totals the group's rigid and flexible natural widths, then uses case A when everything fits
     * at natural width and case B when the flexible columns must shrink.
     */
    private static PlannedSection buildPlannedSection(int[] chunk,
            List<PdfExportContext.ColumnViewModel> columns,
            float[] natural,
            boolean[] rigid,
            float availableWidth) {

        int n = chunk.length;
        float[] widths = new float[n];
        boolean[] allowEllipsis = new boolean[n];
        List<PdfExportContext.ColumnViewModel> chunkCols = new ArrayList<>(n);
        List<Integer> originalIndices = new ArrayList<>(n);

        float rigidTotal = 0f;
        float flexNaturalTotal = 0f;
        int flexCount = 0;

        for (int i = 0; i < n; i++) {
            int src = chunk[i];
            chunkCols.add(columns.get(src));
            originalIndices.add(src);
            if (rigid[src]) {
                rigidTotal += natural[src];
            } else {
                flexNaturalTotal += natural[src];
                flexCount++;
            }
        }

        // Case A receives the leftover width as slack, while case B receives what remains after
        // the rigid columns as the flexible budget, which may be negative.
        if (rigidTotal + flexNaturalTotal <= availableWidth) {
            assignCaseA(chunk, widths, allowEllipsis, natural, rigid,
                    flexNaturalTotal, availableWidth - rigidTotal - flexNaturalTotal,
                    flexCount);
        } else {
            assignCaseB(chunk, widths, allowEllipsis, natural, rigid,
                    availableWidth - rigidTotal, flexNaturalTotal);
        }

        clampPathological(widths, availableWidth, allowEllipsis);

        return new PlannedSection(chunkCols, originalIndices, widths, allowEllipsis);
    }

    /**
     * All columns start at natural width without ellipsis, and then each flexible column gains
     * slack in proportion to its natural width. With width 500, a rigid column of 60 and flexible
     * columns of 120 and 180 leave slack 140, so the flexible columns grow by 56 and 84 to 176 and
     * 264, filling the row exactly.
     */
    private static void assignCaseA(int[] chunk, float[] widths, boolean[] allowEllipsis,
            float[] natural, boolean[] rigid,
            float flexNaturalSum, float slack, int flexCount) {

        for (int i = 0; i < chunk.length; i++) {
            widths[i] = natural[chunk[i]];
            allowEllipsis[i] = false;
        }

        // When the totals equal the width, or the group holds only rigid columns, the widths stay
        // at their natural values.
        if (slack <= 0f || flexCount == 0) {
            return;
        }

        if (flexNaturalSum > 0f) {
            for (int i = 0; i < chunk.length; i++) {
                if (!rigid[chunk[i]]) {
                    widths[i] += slack * (natural[chunk[i]] / flexNaturalSum);
                }
            }
        } else {
            float even = slack / flexCount;
            for (int i = 0; i < chunk.length; i++) {
                if (!rigid[chunk[i]]) {
                    widths[i] += even;
                }
            }
        }
    }

    /**
     * Rigid columns keep their natural width, and flexible columns are sized from the budget left
     * after them, never below MIN_FLEX_WIDTH and never above their own natural width.
     */
    private static void assignCaseB(int[] chunk, float[] widths, boolean[] allowEllipsis,
            float[] natural, boolean[] rigid,
            float flexBudget, float flexNaturalSum) {

        for (int i = 0; i < chunk.length; i++) {
            int src = chunk[i];
            if (rigid[src]) {
                widths[i] = natural[src];
                allowEllipsis[i] = false;
            }
        }

        if (flexNaturalSum <= 0f) {
            return;
        }

        // A negative budget, which occurs when the rigid columns alone exceed the width, is
        // treated as zero, and this floors every flexible column.
        float effectiveBudget = Math.max(flexBudget, 0f);
        // A column whose proportional share would fall below MIN_FLEX_WIDTH is held at it, and the
        // other flex columns split what is left, so the row stays within availableWidth
        // (partitionToFit leaves MIN_FLEX_WIDTH for each flex column). With budget 200 and flex
        // naturals 300 and 100, the 100 column gets 80 and the 300 column gets 120.
        boolean[] floored = new boolean[chunk.length];
        float splitBudget = effectiveBudget;
        float splitNatural = flexNaturalSum;
        // Flooring a column shrinks the budget and the natural total left for the others, which
        // can push another share below the floor, so passes repeat until one pass floors nothing.
        boolean again = true;
        while (again) {
            again = false;
            for (int i = 0; i < chunk.length; i++) {
                int src = chunk[i];
                if (!rigid[src] && !floored[i] && splitBudget * (natural[src] / splitNatural) < MIN_FLEX_WIDTH) {
                    floored[i] = true;
                    splitBudget -= MIN_FLEX_WIDTH;
                    splitNatural -= natural[src];
                    again = true;
                }
            }
        }
        for (int i = 0; i < chunk.length; i++) {
            int src = chunk[i];
            if (!rigid[src]) {
                float share = floored[i] ? MIN_FLEX_WIDTH : splitBudget * (natural[src] / splitNatural);
                if (share < MIN_FLEX_WIDTH) {
                    share = MIN_FLEX_WIDTH;
                }
                // Capping at the natural width keeps a column from being drawn wider than its
                // measured content.
                if (share > natural[src]) {
                    share = natural[src];
                }
                widths[i] = share;
                // The half-point tolerance keeps float rounding from flagging a column that lost
                // almost nothing.
                allowEllipsis[i] = share < natural[src] - 0.5f;
            }
        }
    }

    /**
     * A width over availableWidth, such as a single rigid column wider than the page, is cut to
     * the page width and flagged for ellipsis, and any width under 1 is raised to 1 so no column
     * is drawn with zero or negative width.
     */
    private static void clampPathological(float[] widths, float availableWidth, boolean[] allowEllipsis) {
        for (int i = 0; i < widths.length; i++) {
            if (widths[i] > availableWidth) {
                widths[i] = availableWidth;
                allowEllipsis[i] = true;
            }
            if (widths[i] < 1f) {
                widths[i] = 1f;
            }
        }
    }

    /**
     * Unboxes the collected column positions into the int arrays that the planner passes between
     * its steps.
     */
    private static int[] toIntArray(List<Integer> list) {
        int[] out = new int[list.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = list.get(i);
        }
        return out;
    }
}
