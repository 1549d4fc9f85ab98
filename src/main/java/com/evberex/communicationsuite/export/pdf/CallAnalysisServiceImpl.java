/*
 * Builds the call-analysis PDF in one pass: renderCallAnalysisPdf turns each pie report into a
 * section through buildSection, which converts raw table data into string rows, picks the value
 * column, renders a pie PNG through ChartImageService and encodes it as a data URI. The
 * organization section leads, the others are chunked into rows of two, and the bar report becomes
 * an optional time chart; all of it goes into one context map for PdfRenderService. The class
 * holds only its two injected services and constants, so calls share no mutable state.
 */
package com.evberex.communicationsuite.export.pdf;

import com.evberex.communicationsuite.export.pdf.chart.BarChartModel;
import com.evberex.communicationsuite.export.pdf.chart.ChartImageService;
import com.evberex.communicationsuite.export.pdf.chart.ChartTheme;
import com.evberex.communicationsuite.export.pdf.chart.PieChartModel;
import com.evberex.communicationsuite.export.pdf.util.PdfApplicationFooter;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.reports.responses.ChartReportResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Maps {@link ChartReportResponse} onto {@link CallAnalysisViewModel}, renders
 * every chart to a PNG (organization pie, 2-per-row pie grid, time-interval
 * bar chart), then renders the {@code call-analysis} template
 * through the shared {@link PdfRenderService}.
 */
@Service
public final class CallAnalysisServiceImpl implements CallAnalysisService {

    private static final Logger LOG = LoggerFactory.getLogger(CallAnalysisServiceImpl.class);

    /**
     * Template name handed to PdfRenderService together with the context map built in
     * renderCallAnalysisPdf.
     */
    private static final String TEMPLATE = "call-analysis";

    /**
     * Report type of the lead pie; compared with equals, so the match is exact and a pie with a
     * null type goes to the grid.
     */
    private static final String COMPANY_TYPE = "organization";
    /**
     * Report type whose sort column is shifted down one in resolveValueColumn and which
     * resolveBadge skips.
     */
    private static final String DURATION_TYPE = "duration";

    /**
     * Width and height passed to renderPie for the organization pie, whatever its column count.
     */
    private static final int COMPANY_PIE = 170;
    private static final int GRID_PIE = 96;          // up to 3 columns
    private static final int GRID_PIE_MEDIUM = 88;   // 4 columns
    private static final int GRID_PIE_SMALL = 80;    // 5+ columns
    /**
     * Width and height passed to renderBar for the time-interval chart.
     */
    private static final int BAR_WIDTH = 700;
    private static final int BAR_HEIGHT = 230;

    /** Table column count at which grid pies use the medium size. */
    private static final int GRID_COLUMNS_MEDIUM = 4;
    /** Table column count from which grid pies use the small size. */
    private static final int GRID_COLUMNS_TIGHT = 5;
    /**
     * Sections per grid row used by chunk; five grid sections become rows of 2, 2 and 1.
     */
    private static final int GRID_COLUMNS = 2;

    /**
     * Bundle key for the template's emptyMessage; the fallback text is used when the bundle is
     * null or lacks the key.
     */
    private static final String NO_DATA_KEY = "No_data";
    private static final String NO_DATA_FALLBACK = "No data to display";

    /**
     * Prefix that turns Base64-encoded PNG bytes into an inline data URI.
     */
    private static final String DATA_URI_PREFIX = "data:image/png;base64,";

    private final ChartImageService chartImageService;
    private final PdfRenderService pdfRenderService;

    public CallAnalysisServiceImpl(ChartImageService chartImageService,
            PdfRenderService pdfRenderService) {
        this.chartImageService = chartImageService;
        this.pdfRenderService = pdfRenderService;
    }

    @Override
    public byte[] renderCallAnalysisPdf(ChartReportResponse data, ResourceBundle locale)
            throws IOException {
        // A null report fails fast with a NullPointerException naming data, before any chart is
        // rendered.
        Objects.requireNonNull(data, "data");

        // A null pie list is treated as empty, so the PDF still renders, just with no sections.
        List<CostReportResponse> pies = Objects.nonNull(data.getPieChartReports())
                ? data.getPieChartReports() : List.of();

        // Partition: the organization pie is the lead section; every other
        // pie goes into the grid, two sections per row.
        CallAnalysisViewModel.Section companySection = null;
        List<CallAnalysisViewModel.Section> gridSections = new ArrayList<>();
        // Every pie is built, the organization one included; if more than one pie has that type,
        // the last one wins and earlier ones are dropped.
        for (CostReportResponse pie : pies) {
            CallAnalysisViewModel.Section section = buildSection(pie, data,
                    locale);
            if (COMPANY_TYPE.equals(pie.getReportType())) {
                companySection = section;
            } else {
                gridSections.add(section);
            }
        }

        Map<String, Object> context = new HashMap<>();
        context.put("reportName", resolveReportName(data, locale));
        // The badge may be null when neither the bar y-axis title nor any pie header qualifies.
        context.put("pageBadgeLabel", resolveBadge(data, pies));
        context.put("emptyMessage", resolve(locale, NO_DATA_KEY, NO_DATA_FALLBACK));
        // The key is present but null, so the template receives no date range.
        context.put("dateRange", null);
        context.put("applicationName", PdfApplicationFooter.resolve());
        context.put("companySection", companySection);
        // Rows of 2.
        context.put("gridRows", chunk(gridSections));
        // Null when the bar report is missing, has no categories or has only total series.
        context.put("timeChart", buildTimeChart(data.getBarChartReport(), locale));

        return pdfRenderService.renderTemplate(TEMPLATE, context);
    }

    /**
     * Builds one section: rows come from tableData plus the optional other row, the title loses
     * its direction suffix, and empty data gives a section flagged empty with no chart or table.
     */
    private CallAnalysisViewModel.Section buildSection(CostReportResponse pie,
            ChartReportResponse report, ResourceBundle locale) {
        List<String> headers = Objects.nonNull(pie.getTableHeaders())
                ? pie.getTableHeaders() : List.of();
        // toRows returns a mutable list, which the other row below is appended to.
        List<ArrayList<String>> rows = toRows(pie.getTableData());
        ArrayList<String> other = toRow(pie.getOtherTable());
        // The other row goes last, so it becomes the final pie slice and takes the next swatch
        // colour.
        if (!other.isEmpty()) {
            rows.add(other);
        }

        boolean company = COMPANY_TYPE.equals(pie.getReportType());
        // The organization pie has a fixed size; the other pies shrink with
        // the column count.
        int chartSize = company ? COMPANY_PIE : gridPieSize(headers.size());
        // Only the displayed title is stripped; the pie model below still gets the raw page title.
        String title = stripDirectionSuffix(pie.getPageTitle(), locale);

        // Empty data ignores the headers and yields no columns, rows or chart, but keeps the chart
        // size.
        if (rows.isEmpty()) {
            return CallAnalysisViewModel.Section.builder()
                    .title(title).chartSize(chartSize).empty(true)
                    .columns(List.of()).rows(List.of()).build();
        }

        String chartDataUri = null;
        // A pie needs a label column plus at least one value column; with a single header chartUri
        // stays null but the table is still built.
        if (headers.size() > 1) {
            int valueColumn = resolveValueColumn(pie, report, headers.size());
            byte[] png = chartImageService.renderPie(
                    toPieModel(pie.getPageTitle(), rows, valueColumn),
                    chartSize, chartSize);
            chartDataUri = toDataUri(png);
        }

        List<CallAnalysisViewModel.Column> columns = new ArrayList<>();
        for (int i = 0; i < headers.size(); i++) {
            // The flag is false only for the first column, which toPieModel reads as the slice
            // label.
            columns.add(new CallAnalysisViewModel.Column(headers.get(i), i > 0));
        }

        List<CallAnalysisViewModel.Row> rowVms = new ArrayList<>();
        for (int r = 0; r < rows.size(); r++) {
            // Swatch colours match the chart slice colours by index.
            rowVms.add(CallAnalysisViewModel.Row.builder()
                    .swatchColor(ChartTheme.colorHex(r))
                    .cells(toCells(rows.get(r), headers.size()))
                    .build());
        }

        CallAnalysisViewModel.Row totalRow = null;
        // The total row has no swatch and is padded or cut to the header count like the data rows.
        if (Objects.nonNull(pie.getTableTotal()) && !pie.getTableTotal().isEmpty()) {
            totalRow = CallAnalysisViewModel.Row.builder()
                    .swatchColor(null)
                    .cells(toCells(toRow(pie.getTableTotal()), headers.size()))
                    .build();
        }

        return CallAnalysisViewModel.Section.builder()
                .title(title)
                .chartSize(chartSize)
                .empty(false)
                .chartUri(chartDataUri)
                .columns(columns)
                .rows(rowVms)
                .totalRow(totalRow)
                .build();
    }

    /** Grid pie sizing: smaller pies for tables with more columns. */
    private int gridPieSize(int columnCount) {
        // E.g. 6 columns give 80, exactly 4 give 88, and 3 or fewer give 96.
        if (columnCount >= GRID_COLUMNS_TIGHT) {
            return GRID_PIE_SMALL;
        }
        if (columnCount == GRID_COLUMNS_MEDIUM) {
            return GRID_PIE_MEDIUM;
        }
        return GRID_PIE;
    }

    private CallAnalysisViewModel.TimeChart buildTimeChart(BarReportResponse bar,
            ResourceBundle locale) {
        // Without categories there is no x axis, so no chart is produced.
        if (Objects.isNull(bar) || Objects.isNull(bar.getCategories())
                || bar.getCategories().isEmpty()) {
            return null;
        }
        List<BarChartModel.Series> series = new ArrayList<>();
        if (Objects.nonNull(bar.getSeries())) {
            for (BarChartSeriesEntity raw : bar.getSeries()) {
                if (raw.isTotal()) {
                    // Total series are left out of the chart.
                    continue;
                }
                // Each series is aligned to the category count: extra values are dropped and
                // missing ones become 0.0.
                series.add(new BarChartModel.Series(raw.getName(),
                        toDoubles(raw.getData(), bar.getCategories().size())));
            }
        }
        if (series.isEmpty()) {
            return null;
        }
        // The model gets no chart title; the section title is resolved from the bundle below.
        BarChartModel model = new BarChartModel(null, bar.getYAxisTitle(),
                bar.getCategories(), series, true);
        byte[] png = chartImageService.renderBar(model, BAR_WIDTH, BAR_HEIGHT);
        // Title from the bundle key, falling back to the report's own title when the bundle or key
        // is missing.
        String title = resolve(locale, "Time_Interval_All_call",
                bar.getReportTitle());
        return new CallAnalysisViewModel.TimeChart(title, toDataUri(png));
    }

    /** Column the pie values are taken from, based on the report's sort column. */
    private int resolveValueColumn(CostReportResponse pie,
            ChartReportResponse report, int columnCount) {
        // Traced: sort column 3 on a duration pie becomes 2; 0 with four columns becomes 1; 7 with
        // three columns is capped at 2. Both callers pass at least two columns, so the result
        // stays between 1 and columnCount - 1.
        int valueColumn = report.getSortColumn();
        // Duration pies are offset by one column.
        if (DURATION_TYPE.equals(pie.getReportType()) && valueColumn > 1) {
            valueColumn = valueColumn - 1;
        }
        int max = columnCount - 1;
        if (valueColumn < 1) {
            valueColumn = Math.min(1, max);
        }
        if (valueColumn > max) {
            valueColumn = max;
        }
        return valueColumn;
    }

    private PieChartModel toPieModel(String title, List<ArrayList<String>> rows,
            int valueColumn) {
        // Empty rows are skipped, a row too short for the value column gives a zero slice, and
        // values go through parseValue, so duration cells count as seconds.
        List<PieChartModel.Slice> slices = new ArrayList<>();
        for (ArrayList<String> row : rows) {
            if (row.isEmpty()) {
                continue;
            }
            String label = row.get(0);
            String raw = valueColumn < row.size() ? row.get(valueColumn) : "0";
            slices.add(new PieChartModel.Slice(label, parseValue(raw)));
        }
        return new PieChartModel(title, slices);
    }

    private List<CallAnalysisViewModel.Cell> toCells(List<String> raw, int columnCount) {
        // Cells are padded with empty strings or truncated to columnCount so every row matches the
        // header count; the flag is false only at index 0, as for columns.
        List<CallAnalysisViewModel.Cell> cells = new ArrayList<>();
        for (int c = 0; c < columnCount; c++) {
            String value = c < raw.size() ? raw.get(c) : "";
            cells.add(new CallAnalysisViewModel.Cell(value, c > 0));
        }
        return cells;
    }

    private List<List<CallAnalysisViewModel.Section>> chunk(
            List<CallAnalysisViewModel.Section> sections) {
        List<List<CallAnalysisViewModel.Section>> grid = new ArrayList<>();
        for (int i = 0; i < sections.size(); i += GRID_COLUMNS) {
            // subList is copied so each grid row is its own list rather than a view of
            // gridSections.
            grid.add(new ArrayList<>(sections.subList(i,
                    Math.min(i + GRID_COLUMNS, sections.size()))));
        }
        return grid;
    }

    private List<ArrayList<String>> toRows(List<Object> tableData) {
        List<ArrayList<String>> rows = new ArrayList<>();
        // A null table gives an empty mutable list; each element becomes one row through toRow.
        if (Objects.isNull(tableData)) {
            return rows;
        }
        for (Object element : tableData) {
            rows.add(toRow(element));
        }
        return rows;
    }

    private ArrayList<String> toRow(Object raw) {
        ArrayList<String> cells = new ArrayList<>();
        // Elements that are not lists become empty rows; null cells become the text "null" through
        // String.valueOf.
        if (raw instanceof List<?> list) {
            for (Object cell : list) {
                cells.add(String.valueOf(cell));
            }
        }
        return cells;
    }

    private List<Double> toDoubles(List<Object> data, int size) {
        List<Double> values = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            // E.g. data [5, "00:01:30"] with size 3 gives [5.0, 90.0, 0.0].
            Object value = Objects.nonNull(data) && i < data.size()
                    ? data.get(i) : null;
            if (value instanceof Number number) {
                values.add(number.doubleValue());
            } else if (Objects.nonNull(value)) {
                values.add(parseValue(String.valueOf(value)));
            } else {
                values.add(0.0);
            }
        }
        return values;
    }

    /**
     * Numeric value of a pie cell: plain numbers parse directly; duration
     * cells (HH:mm:ss) are summed to seconds; anything else is treated as zero.
     */
    private double parseValue(String raw) {
        try {
            // E.g. "12.5" gives 12.5, "01:02:03" falls through to 3723 seconds, and "n/a" gives
            // 0.0.
            return Double.parseDouble(raw);
        } catch (NumberFormatException ignored) {
        }
        try {
            return durationToSeconds(raw);
        } catch (RuntimeException ignored) {
            return 0.0;
        }
    }

    private int durationToSeconds(String duration) {
        // Exactly three colon-separated parts are required, e.g. "1:2:3" gives 3723; non-numeric
        // parts throw NumberFormatException, which parseValue turns into zero.
        String[] parts = duration.split(":");
        if (parts.length != 3) {
            throw new NumberFormatException("Not a duration: " + duration);
        }
        int hours = Integer.parseInt(parts[0].trim());
        int minutes = Integer.parseInt(parts[1].trim());
        int seconds = Integer.parseInt(parts[2].trim());
        return hours * 3600 + minutes * 60 + seconds;
    }

    /**
     * Removes the " - Outgoing" / " - Incoming" suffix (translated) from a
     * pie title.
     */
    private String stripDirectionSuffix(String title, ResourceBundle locale) {
        // A null title becomes empty; every occurrence of " - " plus the translated word is
        // removed, so with Outgoing mapped to "Outgoing", "Calls - Outgoing" becomes "Calls", and
        // a null bundle leaves the title unchanged.
        if (Objects.isNull(title)) {
            return "";
        }
        String cleaned = title;
        String outgoing = resolve(locale, "Outgoing", null);
        String incoming = resolve(locale, "Incoming", null);
        if (Objects.nonNull(outgoing)) {
            cleaned = cleaned.replace(" - " + outgoing, "");
        }
        if (Objects.nonNull(incoming)) {
            cleaned = cleaned.replace(" - " + incoming, "");
        }
        return cleaned;
    }

    private String resolveReportName(ChartReportResponse data, ResourceBundle locale) {
        // A non-blank favourite report name overrides the translated default.
        if (Objects.nonNull(data.getFavReportName())
                && !data.getFavReportName().isBlank()) {
            return data.getFavReportName();
        }
        // direction 1 = outgoing; anything else = incoming.
        String key = data.getDirection() == 1
                ? "Outgoing_call_analysis" : "Incoming_call_analysis";
        // The key doubles as fallback, so a missing translation shows the raw key.
        return resolve(locale, key, key);
    }

    private String resolveBadge(ChartReportResponse data, List<CostReportResponse> pies) {
        // The bar y-axis title is preferred; otherwise the header at the value column of the first
        // non-duration pie with two or more headers is used.
        BarReportResponse bar = data.getBarChartReport();
        if (Objects.nonNull(bar) && Objects.nonNull(bar.getYAxisTitle())
                && !bar.getYAxisTitle().isBlank()) {
            return bar.getYAxisTitle();
        }
        for (CostReportResponse pie : pies) {
            if (DURATION_TYPE.equals(pie.getReportType())) {
                continue;
            }
            List<String> headers = pie.getTableHeaders();
            if (Objects.nonNull(headers) && headers.size() > 1) {
                return headers.get(resolveValueColumn(pie, data, headers.size()));
            }
        }
        return null;
    }

    private static String resolve(ResourceBundle locale, String key, String fallback) {
        // A null bundle or a missing key returns the fallback, which may itself be null.
        if (Objects.isNull(locale)) {
            return fallback;
        }
        try {
            return locale.getString(key);
        } catch (MissingResourceException ignored) {
            return fallback;
        }
    }

    private String toDataUri(byte[] png) {
        // Null or empty images log a warning and return null, leaving the chart URI unset.
        if (Objects.isNull(png) || png.length == 0) {
            LOG.warn("Empty chart image; skipping data URI");
            return null;
        }
        return DATA_URI_PREFIX + Base64.getEncoder().encodeToString(png);
    }
}
