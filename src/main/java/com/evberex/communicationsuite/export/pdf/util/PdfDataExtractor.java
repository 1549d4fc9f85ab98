package com.evberex.communicationsuite.export.pdf.util;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.export.pdf.PdfExportContext;
import com.evberex.communicationsuite.export.pdf.config.PdfExportConfig;
import com.evberex.communicationsuite.export.pdf.config.PdfStyleEnums;
import com.evberex.communicationsuite.export.pdf.config.PillColumnDef;
import com.evberex.communicationsuite.export.pdf.config.PillStyleDef;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

/**
 * Static helpers that walk report rows and the visible {@link Attribute} list and
 * produce {@link PdfExportContext.RowViewModel}s / {@link PdfExportContext.CellViewModel}s
 * for the PDF export (body rows, detail rows, grand-total rows).
 *
 * <h3>Value formatting</h3>
 * Each cell's raw display string is run through {@link #formatValue(String,
 * ExportCellFormatEnums, Locale)} using the column's entry in the export's {@code styleMap}:
 * <ul>
 *   <li>{@code INTEGER} / {@code LONG} — locale-grouped integer, e.g. {@code 1,234}</li>
 *   <li>{@code FLOAT} / {@code DOUBLE} — two fraction digits, e.g. {@code 1,234.56}</li>
 *   <li>{@code PERCENTAGE} — numeric + {@code %}, e.g. {@code 45.10%}</li>
 *   <li>{@code DATE} / {@code DATE_TIME} — localized via {@link ReportHelper}</li>
 * </ul>
 * Other formats and unmapped columns pass through unchanged.
 *
 * <h3>Pill styling</h3>
 * Column and value pills are resolved from {@link PdfExportConfig#getPillColumns()} /
 * {@link PdfExportConfig#getPillStyles()} against the formatted cell value; a matching
 * value pill overrides the column pill.
 *
 * <h3>Pivot columns</h3>
 * When {@code attribute.isPivot()} is set, the lookup field is
 * {@code attribute.getValueWrapper()} and the key within is {@code attribute.getValue()}.
 */
public final class PdfDataExtractor {

    private static final Logger LOG = LoggerFactory.getLogger(PdfDataExtractor.class);

    /**
     * Empty cells render as this. formatValue returns it untouched, so it never reaches a number
     * or date parser.
     */
    public static final String EMPTY_CELL_PLACEHOLDER = "-";

    /**
     * These are pill key prefixes. matchesPillKey must test the two-character ones before the
     * single-character ones.
     */
    private static final String CONTAINS_MATCH_PREFIX = "~";
    private static final String GTE_PREFIX            = ">=";
    private static final String LTE_PREFIX            = "<=";
    private static final String GT_PREFIX             = ">";
    private static final String LT_PREFIX             = "<";
    private static final String PERCENT_SUFFIX        = "%";

    /**
     * DATE and DATE_TIME are not in this set, so date columns stay left-aligned.
     */
    private static final Set<ExportCellFormatEnums> NUMERIC_FORMATS = EnumSet.of(
            ExportCellFormatEnums.INTEGER,
            ExportCellFormatEnums.LONG,
            ExportCellFormatEnums.FLOAT,
            ExportCellFormatEnums.DOUBLE,
            ExportCellFormatEnums.PERCENTAGE
    );

    private PdfDataExtractor() {}

    /**
     * Returns {@code true} iff the given attribute's column is numeric
     * ({@code INTEGER}, {@code LONG}, {@code FLOAT}, {@code DOUBLE}, or
     * {@code PERCENTAGE}) per the export's {@code styleMap}.
     *
     * <p>Returns {@code false} for every non-numeric / un-mapped column including
     * {@code DATE}, {@code DATE_TIME}, a missing {@code styleMap} entry, or a
     * {@code null} attribute or {@code styleMap}.
     */
    public static boolean isNumericColumn(Attribute attribute, Map<String, ExportCellFormatEnums> styleMap) {
        if (Objects.isNull(attribute) || Objects.isNull(styleMap)) {
            return false;
        }
        // styleMap is keyed by attribute.getValue(), the same key used for field lookup and for
        // pill definitions.
        ExportCellFormatEnums format = styleMap.get(attribute.getValue());
        return Objects.nonNull(format) && NUMERIC_FORMATS.contains(format);
    }

    // ------------------------------------------------------------------
    // primitive level
    // ------------------------------------------------------------------

    /**
     * Resolves the raw cell value of {@code attribute} on {@code row} via reflection.
     * Returns {@link #EMPTY_CELL_PLACEHOLDER} when the value is {@code null} or empty.
     */
    public static String extractCellValue(ReportModel row, Attribute attribute) {
        if (Objects.isNull(row) || Objects.isNull(attribute)) {
            return EMPTY_CELL_PLACEHOLDER;
        }
        Object fieldValue = null;
        try {
            // Pivot columns read a Map field named by getValueWrapper() and take the entry keyed
            // by getValue(). A missing field or a non-Map holder leaves the cell as the
            // placeholder.
            if (attribute.isPivot()) {
                Field pivotField = ReflectionUtils.findField(row.getClass(), attribute.getValueWrapper());
                if (Objects.nonNull(pivotField)) {
                    // This is needed to read private fields of the row model.
                    pivotField.setAccessible(true);
                    Object mapHolder = pivotField.get(row);
                    if (mapHolder instanceof Map) {
                        fieldValue = ((Map<?, ?>) mapHolder).get(attribute.getValue());
                    }
                }
            } else {
                Field field = ReflectionUtils.findField(row.getClass(), attribute.getValue());
                if (Objects.nonNull(field)) {
                    field.setAccessible(true);
                    fieldValue = field.get(row);
                }
            }
        } catch (IllegalAccessException e) {
            // The failure is logged at debug only; the cell falls back to the placeholder instead
            // of failing the export.
            LOG.debug("Reflection access failed for column {} on {}: {}",
                    attribute.getValue(), row.getClass().getSimpleName(), e.getMessage());
        }
        // Only the text of an ActionableData is printed.
        if (fieldValue instanceof ActionableData) {
            fieldValue = ((ActionableData) fieldValue).getText();
        }
        // Only zero length counts as empty, so a whitespace-only value is returned as it is.
        if (Objects.isNull(fieldValue) || !StringUtils.hasLength(fieldValue.toString())) {
            return EMPTY_CELL_PLACEHOLDER;
        }
        return fieldValue.toString();
    }

    /**
     * Builds a {@link PdfExportContext.CellViewModel} from the given value and alignment,
     * consulting the config for column-level and value-level pill styling. A matching
     * value-level pill overrides the column-level one.
     */
    public static PdfExportContext.CellViewModel buildCell(
            Attribute attribute, String rawValue, PdfExportConfig config, String align) {

        PdfExportContext.CellViewModel.CellViewModelBuilder cell =
                PdfExportContext.CellViewModel.builder()
                        .value(rawValue)
                        .align(align);

        PdfStyleEnums style = resolveColumnPillStyle(attribute, config);
        // Value pills are matched against the formatted text, so keys must match what the PDF
        // shows, e.g. "1,234.50" rather than "1234.5".
        PdfStyleEnums valueOverride = resolveValuePillStyle(attribute, rawValue, config);
        if (Objects.nonNull(valueOverride)) {
            style = valueOverride;
        }

        // With neither a column pill nor a value pill, the cell is built without pill settings.
        if (Objects.nonNull(style)) {
            cell.pill(true)
                    .pillColor(style.getBackground())
                    .pillTextColor(style.getColor());
        }
        return cell.build();
    }

    // ------------------------------------------------------------------
    // row / section level
    // ------------------------------------------------------------------

    /**
     * Right-aligns numeric columns (per {@code styleMap}), left-aligns everything else.
     */
    public static String resolveAlign(Attribute attribute, Map<String, ExportCellFormatEnums> styleMap) {
        return isNumericColumn(attribute, styleMap) ? "right" : "left";
    }

    /**
     * Builds {@code row}'s cells under {@code visibleAttributes}, applying per-column
     * {@link ExportCellFormatEnums} (from {@code styleMap}) and the request's {@link Locale}
     * before the pill pass, which sees the formatted value.
     */
    public static List<PdfExportContext.CellViewModel> extractRow(
            ReportModel row,
            List<Attribute> visibleAttributes,
            PdfExportConfig config,
            Map<String, ExportCellFormatEnums> styleMap,
            Locale locale) {

        // Unlike isNumericColumn, this loop calls styleMap.get directly, so callers must pass a
        // non-null map.
        List<PdfExportContext.CellViewModel> cells = new ArrayList<>(visibleAttributes.size());
        for (Attribute attribute : visibleAttributes) {
            String raw = extractCellValue(row, attribute);
            // Values are formatted before buildCell so that pill thresholds and exact keys compare
            // against the rendered value.
            String formatted = formatValue(raw, styleMap.get(attribute.getValue()), locale);
            cells.add(buildCell(attribute, formatted, config, resolveAlign(attribute, styleMap)));
        }
        return cells;
    }

    /**
     * Extracts the detail rows stored at {@code details[parentIndex]}, formatted per
     * {@code styleMap} / {@code locale}, with one cell per entry of {@code sectionAttributes}.
     *
     * <p>Values are looked up by attribute key against the positional layout given by
     * {@code allAttributes}; missing, {@code null} or empty values are rendered as
     * {@link #EMPTY_CELL_PLACEHOLDER}. Entries that are not lists are skipped.
     */
    public static List<PdfExportContext.RowViewModel> extractDetailRows(
            List<?> details,
            int parentIndex,
            List<Attribute> sectionAttributes,
            List<Attribute> allAttributes,
            PdfExportConfig config,
            Map<String, ExportCellFormatEnums> styleMap,
            Locale locale) {

        // A null list or an out-of-range parent index gives an empty list, not an error.
        if (Objects.isNull(details) || parentIndex < 0 || parentIndex >= details.size()) {
            return Collections.emptyList();
        }
        Object raw = details.get(parentIndex);
        if (!(raw instanceof List)) {
            return Collections.emptyList();
        }

        // Pre-resolve attribute value → index within each detail row's positional layout
        Map<String, Integer> indexByKey = new HashMap<>();
        // If two attributes share a key, the later position wins because put overwrites the
        // earlier one.
        for (int i = 0; i < allAttributes.size(); i++) {
            Attribute a = allAttributes.get(i);
            if (Objects.nonNull(a) && Objects.nonNull(a.getValue())) {
                indexByKey.put(a.getValue(), i);
            }
        }

        List<?> detailRows = (List<?>) raw;
        List<PdfExportContext.RowViewModel> rows = new ArrayList<>(detailRows.size());
        for (Object rowObj : detailRows) {
            // Entries that are not lists are skipped, so the result can hold fewer rows than
            // detailRows.
            if (!(rowObj instanceof List<?> rawCells)) {
                continue;
            }
            List<PdfExportContext.CellViewModel> cells = new ArrayList<>(sectionAttributes.size());
            for (Attribute attribute : sectionAttributes) {
                Integer rawIndex = indexByKey.get(attribute.getValue());
                String value = EMPTY_CELL_PLACEHOLDER;
                // When a row is shorter than allAttributes, columns beyond its end get the
                // placeholder.
                if (Objects.nonNull(rawIndex) && rawIndex < rawCells.size()
                        && Objects.nonNull(rawCells.get(rawIndex))
                        && StringUtils.hasLength(rawCells.get(rawIndex).toString())) {
                    value = rawCells.get(rawIndex).toString();
                }
                String formatted = formatValue(value, styleMap.get(attribute.getValue()), locale);
                cells.add(buildCell(attribute, formatted, config, resolveAlign(attribute, styleMap)));
            }
            rows.add(PdfExportContext.RowViewModel.builder()
                    .detailRow(true)
                    .cells(cells)
                    .build());
        }
        return rows;
    }

    /**
     * Extracts the grand-total row from {@code grandTotals}, whose positions follow
     * {@code allAttributes}. Each column in {@code sectionAttributes} receives its formatted
     * total; columns without a total become {@link #EMPTY_CELL_PLACEHOLDER}.
     *
     * <p>Returns {@code null} when {@code grandTotals} is {@code null} or empty.
     */
    public static PdfExportContext.RowViewModel extractGrandTotalRow(
            List<?> grandTotals,
            List<Attribute> allAttributes,
            List<Attribute> sectionAttributes,
            Map<String, ExportCellFormatEnums> styleMap,
            Locale locale) {

        // Callers must handle null. An empty list yields no row at all rather than a row of
        // placeholders.
        if (Objects.isNull(grandTotals) || grandTotals.isEmpty()) {
            return null;
        }
        Map<String, Integer> indexByKey = new HashMap<>();
        for (int i = 0; i < allAttributes.size(); i++) {
            Attribute a = allAttributes.get(i);
            if (Objects.nonNull(a) && Objects.nonNull(a.getValue())) {
                indexByKey.put(a.getValue(), i);
            }
        }
        List<PdfExportContext.CellViewModel> cells = new ArrayList<>(sectionAttributes.size());
        for (Attribute attribute : sectionAttributes) {
            Integer idx = indexByKey.get(attribute.getValue());
            String value = EMPTY_CELL_PLACEHOLDER;
            if (Objects.nonNull(idx) && idx < grandTotals.size()) {
                Object raw = grandTotals.get(idx);
                if (Objects.nonNull(raw) && StringUtils.hasLength(raw.toString())) {
                    value = formatValue(raw.toString(),
                            styleMap.get(attribute.getValue()),
                            locale);
                }
            }
            // These cells are built without buildCell, so grand totals never get pill styling.
            cells.add(PdfExportContext.CellViewModel.builder()
                    .value(value)
                    .align(resolveAlign(attribute, styleMap))
                    .build());
        }
        return PdfExportContext.RowViewModel.builder()
                .cells(cells)
                .build();
    }

    // ------------------------------------------------------------------
    // value formatting
    // ------------------------------------------------------------------

    /**
     * Applies the numeric/date/percentage rendering rule to {@code raw} based on the
     * column's {@link ExportCellFormatEnums}. Returns the raw string unchanged when
     * the value is empty, the placeholder, or unparseable.
     */
    public static String formatValue(String raw, ExportCellFormatEnums format, Locale locale) {
        // A null format means the column has no styleMap entry, so the text is returned unchanged.
        if (Objects.isNull(raw) || raw.isEmpty() || EMPTY_CELL_PLACEHOLDER.equals(raw) || Objects.isNull(format)) {
            return raw;
        }
        // Without a locale, output follows the JVM default locale.
        Locale effectiveLocale = Objects.nonNull(locale) ? locale : Locale.getDefault();
        try {
            switch (format) {
                case INTEGER:
                case LONG: {
                    // Decimal input is not rounded: "1234.0" fails parseLong, and the raw text is
                    // returned.
                    long lv = Long.parseLong(stripGrouping(raw));
                    return NumberFormat.getIntegerInstance(effectiveLocale).format(lv);
                }
                case FLOAT:
                case DOUBLE: {
                    double dv = Double.parseDouble(stripGrouping(raw));
                    NumberFormat nf = NumberFormat.getNumberInstance(effectiveLocale);
                    // Two fraction digits are always shown: "1234.5" prints as "1,234.50" under
                    // Locale.US.
                    nf.setMinimumFractionDigits(2);
                    nf.setMaximumFractionDigits(2);
                    return nf.format(dv);
                }
                case PERCENTAGE: {
                    // The value is already a percentage, not a fraction: "45.1" and "45.1 %" both
                    // become "45.10%".
                    String stripped = raw.contains(PERCENT_SUFFIX)
                            ? raw.replace(PERCENT_SUFFIX, "").trim()
                            : raw.trim();
                    double pv = Double.parseDouble(stripGrouping(stripped));
                    NumberFormat pn = NumberFormat.getNumberInstance(effectiveLocale);
                    pn.setMinimumFractionDigits(2);
                    pn.setMaximumFractionDigits(2);
                    return pn.format(pv) + PERCENT_SUFFIX;
                }
                case DATE: {
                    String d = ReportHelper.getLocalizedDate(raw, effectiveLocale);
                    // A null from ReportHelper keeps the raw text in the cell.
                    return Objects.nonNull(d) ? d : raw;
                }
                case DATE_TIME: {
                    String dt = ReportHelper.getLocalizedDateTime(raw, effectiveLocale);
                    return Objects.nonNull(dt) ? dt : raw;
                }
                default:
                    return raw;
            }
        } catch (RuntimeException e) {
            // Any runtime failure, including NumberFormatException from the parses, shows the raw
            // text instead of aborting the row.
            LOG.debug("Failed to format value '{}' as {}: {}", raw, format, e.getMessage());
            return raw;
        }
    }

    /**
     * Normalizes Turkish (and European) number formats to a plain {@link Double#parseDouble}-friendly
     * string. Rules:
     * <ul>
     *   <li>Turkish: {@code 1.234,56} → grouping dot dropped, decimal comma becomes a dot</li>
     *   <li>US: {@code 1,234.56} → grouping comma dropped, decimal dot preserved</li>
     *   <li>Single comma, no dot: decimal comma (Turkish convention for plain decimal)</li>
     *   <li>Single comma, three trailing digits: ambiguous — treated as grouping (US grouping)</li>
     * </ul>
     * A raw value with neither dot nor comma passes through unchanged.
     */
    private static String stripGrouping(String raw) {
        // Worked examples: "1.234,56" → "1234.56", "1,234.56" → "1234.56", "12,5" → "12.5",
        // "1,234" → "1234", "1,234,567" → "1234567".
        String trimmed = raw.trim();
        boolean hasComma = trimmed.contains(",");
        boolean hasDot = trimmed.contains(".");
        // When both separators appear, whichever comes last is taken as the decimal separator.
        if (hasComma && hasDot) {
            if (trimmed.lastIndexOf(',') > trimmed.lastIndexOf('.')) {
                // Turkish: "1.234,56" — grouping dot, decimal comma
                return trimmed.replace(".", "").replace(",", ".");
            } else {
                // US: "1,234.56" — grouping comma, decimal dot
                return trimmed.replace(",", "");
            }
        } else if (hasComma && !hasDot) {
            // A single comma followed by exactly 3 digits is ambiguous — treat as
            // grouping (US thousands). Otherwise treat as decimal.
            int commaCount = (int) trimmed.chars().filter(c -> c == ',').count();
            String tail = trimmed.substring(trimmed.lastIndexOf(',') + 1);
            // More than one comma always means grouping, whatever the length of the tail.
            if (commaCount == 1 && tail.length() != 3) {
                return trimmed.replace(",", ".");
            }
            return trimmed.replace(",", "");
        }
        // Values with only a dot pass through, so "1.234" parses as 1.234, not 1234.
        return trimmed;
    }

    // ------------------------------------------------------------------
    // visibility + pill resolution
    // ------------------------------------------------------------------

    /**
     * A {@code null} attribute or visibility value hides the column; a value of
     * {@code 1} or {@code 2} shows it, and {@code 4} shows it only when an exclude
     * visibility is set. Any other value hides the column.
     */
    public static boolean isVisible(Attribute attribute) {
        if (Objects.isNull(attribute) || Objects.isNull(attribute.getVisible())) {
            return false;
        }
        int v = attribute.getVisible();
        return v == 1 || v == 2 || (v == 4 && Objects.nonNull(attribute.getExcludeVisibility()));
    }

    /**
     * Only the first column definition with a matching key is used.
     */
    private static PdfStyleEnums resolveColumnPillStyle(Attribute attribute, PdfExportConfig config) {
        if (Objects.isNull(config) || !config.isColumnPillsEnabled()
                || Objects.isNull(config.getPillColumns())) {
            return null;
        }
        for (PillColumnDef def : config.getPillColumns()) {
            if (Objects.nonNull(def) && Objects.equals(def.getColumnKey(), attribute.getValue())) {
                return def.getStyle();
            }
        }
        return null;
    }

    private static PdfStyleEnums resolveValuePillStyle(Attribute attribute, String value, PdfExportConfig config) {
        if (Objects.isNull(config) || !config.isValuePillsEnabled()
                || Objects.isNull(config.getPillStyles())) {
            return null;
        }
        // The first definition for this column with a matching key wins. Within one map, the first
        // matching entry in the map's iteration order decides.
        for (PillStyleDef def : config.getPillStyles()) {
            if (Objects.isNull(def)
                    || !Objects.equals(def.getColumnKey(), attribute.getValue())
                    || Objects.isNull(def.getValueColorMap())) {
                continue;
            }
            for (Map.Entry<String, PdfStyleEnums> entry : def.getValueColorMap().entrySet()) {
                String key = entry.getKey();
                if (Objects.isNull(key)) {
                    continue;
                }
                if (matchesPillKey(key, value)) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    private static boolean matchesPillKey(String key, String value) {
        // Order matters here. ">=" and "<=" are tested before ">" and "<"; otherwise ">=10" would
        // be read as ">" with the threshold "=10", which never parses.
        if (key.startsWith(CONTAINS_MATCH_PREFIX)) {
            // "~" is a case-sensitive substring test on the formatted value.
            return value.contains(key.substring(CONTAINS_MATCH_PREFIX.length()));
        }
        if (key.startsWith(GTE_PREFIX)) {
            return compareThreshold(value, key.substring(GTE_PREFIX.length()), 1, true);
        }
        if (key.startsWith(LTE_PREFIX)) {
            return compareThreshold(value, key.substring(LTE_PREFIX.length()), -1, true);
        }
        if (key.startsWith(GT_PREFIX)) {
            return compareThreshold(value, key.substring(GT_PREFIX.length()), 1, false);
        }
        if (key.startsWith(LT_PREFIX)) {
            return compareThreshold(value, key.substring(LT_PREFIX.length()), -1, false);
        }
        // A key without a prefix must equal the formatted value exactly.
        return Objects.equals(key, value);
    }

    /**
     * direction 1 means the cell is above the threshold and -1 means below; allowEqual also
     * accepts equality. For example, ">=50" matches "50.00%" because both parse to 50.0.
     */
    private static boolean compareThreshold(String value, String thresholdRaw, int direction, boolean allowEqual) {
        Double cell = tryParseNumber(value);
        Double threshold = tryParseNumber(thresholdRaw);
        // A non-numeric cell or threshold never matches a comparison key.
        if (Objects.isNull(cell) || Objects.isNull(threshold)) {
            return false;
        }
        int cmp = Double.compare(cell, threshold);
        if (cmp == 0) {
            return allowEqual;
        }
        return direction > 0 ? cmp > 0 : cmp < 0;
    }

    private static Double tryParseNumber(String raw) {
        if (!StringUtils.hasText(raw)) {
            return null;
        }
        String trimmed = raw.trim();
        // A trailing "%" is dropped so percentage cells compare as plain numbers.
        if (trimmed.endsWith(PERCENT_SUFFIX)) {
            trimmed = trimmed.substring(0, trimmed.length() - PERCENT_SUFFIX.length()).trim();
        }
        if (trimmed.isEmpty()) {
            return null;
        }
        try {
            // Dot-grouped integers such as "1.234" or "1.234.567" are read as whole numbers.
            String normalized = trimmed.matches("-?[1-9]\\d{0,2}(\\.\\d{3})+")
                    ? trimmed.replace(".", "")
                    : stripGrouping(trimmed);
            return Double.parseDouble(normalized);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
