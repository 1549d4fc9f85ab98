/*
 * Turns a report grid response into PDF bytes. export resolves defaults for missing meta, config,
 * bundle and locale, then keeps only the visible attributes. buildSections splits those columns
 * into table sections, either from declared page sections, by fixed-size chunks, or as one
 * section, and buildSection fills each with columns, rows and a grand-total row. Summary cards
 * come from the grand totals, and the widest section picks the orientation. All of this goes into
 * a PdfExportContext that PdfRenderService renders; the handler keeps no per-request state, so
 * every helper gets its inputs as parameters.
 */
package com.evberex.communicationsuite.export.pdf;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.export.pdf.config.PageSectionDef;
import com.evberex.communicationsuite.export.pdf.config.PdfExportConfig;
import com.evberex.communicationsuite.export.pdf.config.SummaryCardDef;
import com.evberex.communicationsuite.export.pdf.util.PdfApplicationFooter;
import com.evberex.communicationsuite.export.pdf.util.PdfDataExtractor;
import com.evberex.communicationsuite.export.pdf.util.PdfHtmlSanitizer;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Top-level facade for the HTML &rarr; PDF export pipeline. Orchestrates
 * three internal concerns:
 *
 * <ol>
 *   <li><strong>Section splitting</strong> &mdash; build one
 *       {@link PdfExportContext.TableSectionViewModel} per page section.
 *       Grand Total rows are built per section covering only the
 *       columns of that section.</li>
 *   <li><strong>Summary card building</strong> &mdash; assemble
 *       {@link PdfExportContext.SummaryCardViewModel}s from the report's
 *       {@link PdfExportConfig#getSummaryCards()} declaration plus
 *       the {@link GridResponse#getGrandTotals()} list.</li>
 *   <li><strong>Orientation decision</strong> &mdash; choose between
 *       portrait and landscape based on the widest section's column
 *       count.</li>
 * </ol>
 */
@Component
public class HtmlPdfExportHandler {

    /**
     * Used only for debug messages about i18n keys missing from a bundle.
     */
    private static final Logger LOG = LoggerFactory.getLogger(HtmlPdfExportHandler.class);

    /**
     * Maximum number of columns rendered in portrait orientation.
     * Reports with more columns switch to landscape.
     */
    private static final int PORTRAIT_COLUMN_THRESHOLD = 7;

    /**
     * i18n key used to label auto-split sections.
     */
    private static final String AUTO_SECTION_LABEL_KEY = "Pdf_Section_AutoLabel";

    /** Fallback label used when the bundle is absent or lacks the key. */
    private static final String AUTO_SECTION_LABEL_FALLBACK = "Bölüm";

    /**
     * The only field besides constants, set once by the constructor; the handler can be shared
     * because request data never lands in fields.
     */
    private final PdfRenderService pdfRenderService;

    @Autowired
    public HtmlPdfExportHandler(final PdfRenderService pdfRenderService) {
        this.pdfRenderService = pdfRenderService;
    }

    /**
     * Renders the supplied grid response as a binary PDF document.
     *
     * @param gridResponse the success response from the facade; must
     *     not be {@code null}.
     * @param pdfExportConfig the per-report section/summary-card config;
     *     may be {@code null} (treated as an empty default config).
     * @param requestLocaleBundle locale-aware resource bundle for header
     *     translations; may be {@code null} (raw keys are shown).
     * @return PDF byte array.
     * @throws IOException rethrown from
     *     {@link PdfRenderService#render(PdfExportContext)}.
     */
    public byte[] export(final GridResponse<? extends ReportModel> gridResponse,
                         final PdfExportConfig pdfExportConfig,
                         final ResourceBundle requestLocaleBundle) throws IOException {
        // The response is read straight away, so a null fails here with the message "response"
        // rather than deeper in the pipeline.
        Objects.requireNonNull(gridResponse, "response");
        // A fresh config stands in for a null one so later calls such as getPageSections and
        // getMaxColumnsPerPage need no null checks.
        final PdfExportConfig effectiveConfig = Objects.nonNull(pdfExportConfig) ? pdfExportConfig : new PdfExportConfig();

        final Meta meta = gridResponse.getMeta();
        // A missing meta yields no attributes, no styles, and null report name, date range and
        // description, rather than an exception.
        final ReportMetaDataEntity metaDataEntity = Objects.nonNull(meta)
                ? meta.getReportMetaDataEntity()
                : null;
        // The full list, hidden columns included, is kept apart from the visible list because
        // grand totals and summary-card positions are indexed against it.
        final List<Attribute> allAttributes = (Objects.nonNull(metaDataEntity) && Objects.nonNull(metaDataEntity.getAttributes()))
                ? metaDataEntity.getAttributes()
                : Collections.emptyList();
        // An empty style map keeps numeric detection working when meta supplies no styles.
        final Map<String, ExportCellFormatEnums> styleMap = (Objects.nonNull(meta) && Objects.nonNull(meta.getStyleMap()))
                ? meta.getStyleMap()
                : Collections.emptyMap();

        // Filtering keeps the attribute order, so section columns appear in report order unless
        // explicit sections reorder them.
        final List<Attribute> visibleAttributes = new ArrayList<>();
        for (Attribute a : allAttributes) {
            if (PdfDataExtractor.isVisible(a)) {
                visibleAttributes.add(a);
            }
        }

        // The locale goes to the data extractor for value formatting; without a bundle, or a
        // bundle with no locale, the JVM default locale is used.
        final Locale locale = (Objects.nonNull(requestLocaleBundle) && Objects.nonNull(requestLocaleBundle.getLocale()))
                ? requestLocaleBundle.getLocale()
                : Locale.getDefault();

        // Sections are built before the orientation is chosen because the orientation depends on
        // their column counts.
        final List<PdfExportContext.TableSectionViewModel> tableSections =
                buildSections(visibleAttributes, gridResponse, effectiveConfig,
                        requestLocaleBundle, styleMap, allAttributes, locale);

        // Orientation decision: widest section wins.
        final int maxSectionColumns = tableSections.stream()
                .mapToInt(s -> Objects.nonNull(s.getColumns()) ? s.getColumns().size() : 0)
                .max()
                .orElse(visibleAttributes.size());
        // With the threshold of 7, a widest section of 7 columns stays portrait and one of 8 goes
        // landscape; for example, 17 columns auto-split by 7 give a widest section of 7, so
        // portrait.
        final String orientation = maxSectionColumns <= PORTRAIT_COLUMN_THRESHOLD ? "portrait" : "landscape";

        // Cards use the full attribute list because card positions index into grand totals, which
        // are laid out by all attributes.
        final List<PdfExportContext.SummaryCardViewModel> summaryCards =
                buildSummaryCards(effectiveConfig.getSummaryCards(), allAttributes, gridResponse.getGrandTotals(),
                        requestLocaleBundle);

        // The report name and page badge are looked up as bundle keys; the description passes
        // through the HTML sanitizer before it reaches the template.
        final PdfExportContext context = PdfExportContext.builder()
                .reportName(resolveText(Objects.nonNull(meta) ? meta.getName() : null, requestLocaleBundle))
                .dateRange(Objects.nonNull(meta) ? meta.getDateRange() : null)
                .description(PdfHtmlSanitizer.sanitize(Objects.nonNull(meta) ? meta.getFDescription() : null))
                .pageOrientation(orientation)
                .pageBadgeLabel(resolveText(effectiveConfig.getPageBadgeLabel(), requestLocaleBundle))
                .summaryCards(summaryCards)
                .tableSections(tableSections)
                .applicationName(PdfApplicationFooter.resolve())
                .build();

        // Any IOException from rendering propagates unchanged to the caller.
        return pdfRenderService.render(context);
    }

    /**
     * Dispatches to either explicit declared sections or auto-detected
     * sections depending on whether the report config provided explicit
     * {@link PageSectionDef}s.
     */
    private List<PdfExportContext.TableSectionViewModel> buildSections(final List<Attribute> visibleAttributes,
                                                                       final GridResponse<? extends ReportModel> gridResponse,
                                                                       final PdfExportConfig pdfExportConfig,
                                                                       final ResourceBundle requestLocaleBundle,
                                                                       final Map<String, ExportCellFormatEnums> styleMap,
                                                                       final List<Attribute> allAttributes,
                                                                       final Locale locale) {
        // Declared page sections take priority; the column limit is not checked against them, so a
        // declared section can exceed it.
        if (Objects.nonNull(pdfExportConfig.getPageSections()) && !pdfExportConfig.getPageSections().isEmpty()) {
            return buildExplicitSections(pdfExportConfig.getPageSections(), visibleAttributes, gridResponse,
                    pdfExportConfig, requestLocaleBundle, styleMap, allAttributes, locale);
        }

        // The split only happens when the count is strictly greater, so exactly maxColumnsPerPage
        // columns still fit in one section.
        if (visibleAttributes.size() > pdfExportConfig.getMaxColumnsPerPage()) {
            return buildAutoSections(visibleAttributes, pdfExportConfig.getMaxColumnsPerPage(),
                    gridResponse, pdfExportConfig, requestLocaleBundle, styleMap, allAttributes, locale);
        }

        // The single section has no label, which keeps the template from showing a heading for an
        // unsplit table.
        return Collections.singletonList(buildSection(null, 1, true,
                visibleAttributes, gridResponse, pdfExportConfig, requestLocaleBundle, styleMap, allAttributes, locale));
    }

    /**
     * Builds explicit per-section view-models. Columns whose key is not
     * found in the visible-attribute set are silently skipped.
     */
    private List<PdfExportContext.TableSectionViewModel> buildExplicitSections(final List<PageSectionDef> declared,
                                                                               final List<Attribute> visibleAttributes,
                                                                               final GridResponse<? extends ReportModel> gridResponse,
                                                                               final PdfExportConfig pdfExportConfig,
                                                                               final ResourceBundle requestLocaleBundle,
                                                                               final Map<String, ExportCellFormatEnums> styleMap,
                                                                               final List<Attribute> allAttributes,
                                                                               final Locale locale) {
        // Keyed by column key for constant-time lookups; a duplicate key among visible attributes
        // keeps the later attribute.
        final Map<String, Attribute> attributeByKey = new LinkedHashMap<>();
        for (Attribute a : visibleAttributes) {
            attributeByKey.put(a.getValue(), a);
        }

        // Sized for the declared count, though skipped definitions can leave fewer entries.
        final List<PdfExportContext.TableSectionViewModel> result = new ArrayList<>(declared.size());
        int sectionNumber = 1;

        for (PageSectionDef def : declared) {
            // Null definitions or definitions without column keys are skipped without consuming a
            // section number.
            if (Objects.isNull(def) || Objects.isNull(def.getColumnKeys())) {
                continue;
            }

            // Columns follow the order of the declared keys, not the report order, and a key
            // listed twice gives a repeated column.
            final List<Attribute> sectionAttrs = new ArrayList<>(def.getColumnKeys().size());
            for (String key : def.getColumnKeys()) {
                final Attribute attribute = attributeByKey.get(key);
                if (Objects.nonNull(attribute)) {
                    sectionAttrs.add(attribute);
                }
            }

            // A definition whose keys all refer to hidden or unknown columns yields no section.
            if (sectionAttrs.isEmpty()) {
                continue;
            }

            // The counter only advances for sections actually added, so numbering has no gaps and
            // firstSection is true only for the first added section.
            result.add(buildSection(def.getLabel(), sectionNumber, sectionNumber == 1,
                    sectionAttrs, gridResponse, pdfExportConfig, requestLocaleBundle, styleMap, allAttributes, locale));
            sectionNumber++;
        }

        // This keeps the result non-empty whenever declarations exist, so the PDF still shows the
        // table.
        if (result.isEmpty()) {
            // All declared columns failed to resolve — fall back to a
            // single section containing every visible column.
            result.add(buildSection(null, 1, true, visibleAttributes, gridResponse, pdfExportConfig, requestLocaleBundle,
                    styleMap, allAttributes, locale));
        }

        return result;
    }

    /**
     * Splits visible attributes into chunks of at most {@code maxPerPage}
     * columns. The first chunk is flagged {@code firstSection = true}.
     */
    private List<PdfExportContext.TableSectionViewModel> buildAutoSections(final List<Attribute> visibleAttributes,
                                                                           final int maxPerPage,
                                                                           final GridResponse<? extends ReportModel> gridResponse,
                                                                           final PdfExportConfig pdfExportConfig,
                                                                           final ResourceBundle requestLocaleBundle,
                                                                           final Map<String, ExportCellFormatEnums> styleMap,
                                                                           final List<Attribute> allAttributes,
                                                                           final Locale locale) {
        // Every chunk is built with the same data rows and grand totals, so rows repeat across
        // sections and only their columns differ.
        final List<PdfExportContext.TableSectionViewModel> result = new ArrayList<>();
        final int totalColumns = visibleAttributes.size();
        int sectionNumber = 1;
        // The prefix is resolved once per export; the trailing space separates it from the number,
        // as in "Bölüm 2" when the fallback is used.
        final String sectionLabelPrefix = resolveAutoSectionPrefix(requestLocaleBundle) + " ";

        // For 17 columns and maxPerPage 7, start takes 0, 7 and 14, giving chunks [0,7), [7,14)
        // and [14,17) labelled with numbers 1, 2 and 3.
        for (int start = 0; start < totalColumns; start += maxPerPage) {
            final int end = Math.min(start + maxPerPage, totalColumns);
            // subList returns a view of the visible list, which is not modified while sections are
            // built.
            final List<Attribute> chunk = visibleAttributes.subList(start, end);
            final String label = sectionLabelPrefix + sectionNumber;
            // Only chunk number 1 is flagged as the first section.
            result.add(buildSection(label, sectionNumber, sectionNumber == 1,
                    chunk, gridResponse, pdfExportConfig, requestLocaleBundle, styleMap, allAttributes, locale));
            sectionNumber++;
        }

        return result;
    }

    /**
     * Builds a single table-section view-model from a list of
     * visible-column attributes plus the data extraction pipeline.
     */
    private PdfExportContext.TableSectionViewModel buildSection(final String sectionLabel,
                                                                final int sectionNumber,
                                                                final boolean firstSection,
                                                                final List<Attribute> sectionAttrs,
                                                                final GridResponse<? extends ReportModel> gridResponse,
                                                                final PdfExportConfig pdfExportConfig,
                                                                final ResourceBundle requestLocaleBundle,
                                                                final Map<String, ExportCellFormatEnums> styleMap,
                                                                final List<Attribute> allAttributes,
                                                                final Locale locale) {
        // Column order here matches the attribute order passed to extractRow, so header and cells
        // line up.
        final List<PdfExportContext.ColumnViewModel> columns = new ArrayList<>(sectionAttrs.size());
        for (Attribute attribute : sectionAttrs) {
            // The same numeric test drives both the numeric flag and right alignment.
            final boolean numeric = PdfDataExtractor.isNumericColumn(attribute, styleMap);
            columns.add(PdfExportContext.ColumnViewModel.builder()
                    .key(attribute.getValue())
                    .label(resolveText(attribute.getText(), requestLocaleBundle))
                    .align(numeric ? "right" : "left")
                    .numeric(numeric)
                    .build());
        }

        // Rows are rebuilt for every section from the full data list, limited to this section's
        // attributes.
        final List<PdfExportContext.RowViewModel> rows = new ArrayList<>();
        final List<? extends ReportModel> data = gridResponse.getData();
        final List<?> details = gridResponse.getDetails();

        // A null data list produces a section with headers and a grand total but no body rows.
        if (Objects.nonNull(data)) {
            for (int i = 0; i < data.size(); i++) {
                final ReportModel reportModel = data.get(i);
                final List<PdfExportContext.CellViewModel> parentCells =
                        PdfDataExtractor.extractRow(reportModel, sectionAttrs, pdfExportConfig, styleMap, locale);
                rows.add(PdfExportContext.RowViewModel.builder()
                        .parentRow(true)
                        .cells(parentCells)
                        .build());

                // The child rows for data row i go directly after their parent, and the extractor
                // is given the whole details list plus index i to find them.
                if (Objects.nonNull(details)) {
                    final List<PdfExportContext.RowViewModel> childRows =
                            PdfDataExtractor.extractDetailRows(details, i, sectionAttrs, allAttributes, pdfExportConfig, styleMap, locale);
                    rows.addAll(childRows);
                }
            }
        }

        // The grand total is computed per section: all attributes locate values in the totals
        // list, while the section attributes pick which appear.
        final PdfExportContext.RowViewModel grandTotalRow =
                PdfDataExtractor.extractGrandTotalRow(gridResponse.getGrandTotals(), allAttributes, sectionAttrs, styleMap, locale);

        return PdfExportContext.TableSectionViewModel.builder()
                .sectionLabel(sectionLabel)
                .sectionNumber(sectionNumber)
                .firstSection(firstSection)
                .columns(columns)
                .rows(rows)
                .grandTotalRow(grandTotalRow)
                .build();
    }

    /**
     * Assembles summary-card view-models from the report's declared
     * card specifications and the grand-totals list. Cards whose
     * {@code columnKey} cannot be resolved to a position in the
     * declared column list are silently skipped.
     */
    private List<PdfExportContext.SummaryCardViewModel> buildSummaryCards(final List<SummaryCardDef> declared,
                                                                          final List<Attribute> allAttributes,
                                                                          final List<?> grandTotals,
                                                                          final ResourceBundle requestLocaleBundle) {
        // No declarations or no grand totals means no cards; either list being empty
        // short-circuits before any lookup.
        if (Objects.isNull(declared) || declared.isEmpty() || Objects.isNull(grandTotals) || grandTotals.isEmpty()) {
            return Collections.emptyList();
        }

        // Positions come from the full attribute list, hidden columns included, because they index
        // directly into the grand-totals list; null attributes or keys are skipped but still take
        // up their index.
        final Map<String, Integer> positionByKey = new LinkedHashMap<>();
        for (int i = 0; i < allAttributes.size(); i++) {
            final Attribute attribute = allAttributes.get(i);
            if (Objects.nonNull(attribute) && Objects.nonNull(attribute.getValue())) {
                positionByKey.put(attribute.getValue(), i);
            }
        }

        final List<PdfExportContext.SummaryCardViewModel> result = new ArrayList<>(declared.size());
        for (SummaryCardDef cardDef : declared) {
            if (Objects.isNull(cardDef) || Objects.isNull(cardDef.getColumnKey())) {
                continue;
            }
            final Integer valuePosition = positionByKey.get(cardDef.getColumnKey());
            // A key that is unknown, or whose position is past the end of the totals, drops the
            // card; for example, position 3 with three totals is skipped.
            if (Objects.isNull(valuePosition) || valuePosition >= grandTotals.size()) {
                continue;
            }
            // The value is stringified as is, with no locale formatting, unlike the table cells.
            final String formattedValue = formatGrandTotalValue(grandTotals.get(valuePosition));
            // The title is the column's translated header, not a label from the card definition.
            final String titleLabel = resolveAttributeText(cardDef.getColumnKey(), allAttributes, requestLocaleBundle);

            String footerLabel = null;
            String footerValue = null;
            // A footer is optional; when its key cannot be placed, the card still appears with
            // null footer text and value.
            if (StringUtils.hasLength(cardDef.getFooterColumnKey())) {
                final Integer footerPosition = positionByKey.get(cardDef.getFooterColumnKey());
                if (Objects.nonNull(footerPosition) && footerPosition < grandTotals.size()) {
                    footerLabel = resolveAttributeText(cardDef.getFooterColumnKey(), allAttributes, requestLocaleBundle);
                    footerValue = formatGrandTotalValue(grandTotals.get(footerPosition));
                }
            }

            // Unit and accent come straight from the definition; only title, value and footer are
            // derived from attributes and totals.
            result.add(PdfExportContext.SummaryCardViewModel.builder()
                    .title(titleLabel)
                    .value(formattedValue)
                    .unit(cardDef.getUnit())
                    .primaryAccent(cardDef.isPrimaryAccent())
                    .footerText(footerLabel)
                    .footerValue(footerValue)
                    .build());
        }
        return result;
    }

    /**
     * Stringifies a grand-total value; {@code null} or empty values
     * become {@code "-"}.
     */
    private String formatGrandTotalValue(final Object raw) {
        // A null total is shown as a dash so the card never renders an empty value.
        if (Objects.isNull(raw)) {
            return "-";
        }
        // toString is used as is, so a zero renders as "0", while an empty string becomes "-".
        final String stringified = raw.toString();
        return StringUtils.hasLength(stringified) ? stringified : "-";
    }

    /**
     * Finds the first attribute with the matching key and translates its text; an unmatched key is
     * returned unchanged as the label.
     */
    private String resolveAttributeText(final String columnKey,
                                        final List<Attribute> allAttributes,
                                        final ResourceBundle requestLocaleBundle) {
        for (Attribute attribute : allAttributes) {
            if (Objects.equals(attribute.getValue(), columnKey)) {
                return resolveText(attribute.getText(), requestLocaleBundle);
            }
        }
        return columnKey;
    }

    /**
     * Falls back to the built-in label when there is no bundle, when the key is missing, or when
     * its value is empty.
     */
    private String resolveAutoSectionPrefix(final ResourceBundle requestLocaleBundle) {
        if (Objects.isNull(requestLocaleBundle)) {
            return AUTO_SECTION_LABEL_FALLBACK;
        }
        // A missing key raises MissingResourceException from ResourceBundle.getString, handled
        // below instead of failing the export.
        try {
            final String value = requestLocaleBundle.getString(AUTO_SECTION_LABEL_KEY);
            return StringUtils.hasLength(value) ? value : AUTO_SECTION_LABEL_FALLBACK;
        } catch (MissingResourceException ex) {
            LOG.debug("Missing i18n key '{}' in bundle {}", AUTO_SECTION_LABEL_KEY,
                    requestLocaleBundle.getBaseBundleName());
            return AUTO_SECTION_LABEL_FALLBACK;
        }
    }

    /**
     * Resolves an arbitrary i18n key against the supplied bundle, with a
     * graceful fallback to the raw key. Returns {@code null} when the
     * key itself is null / empty.
     */
    private String resolveText(final String key, final ResourceBundle requestLocaleBundle) {
        // Returning null here, rather than the empty key, lets callers pass a null report name or
        // badge straight into the context.
        if (!StringUtils.hasLength(key)) {
            return null;
        }
        // With no bundle the raw key is shown, matching the export contract for a null bundle.
        if (Objects.isNull(requestLocaleBundle)) {
            return key;
        }
        // A missing key is logged at debug level and the key itself is used as the text, so
        // untranslated headers still render.
        try {
            return requestLocaleBundle.getString(key);
        } catch (MissingResourceException ex) {
            LOG.debug("Missing i18n key '{}' in bundle {}", key, requestLocaleBundle.getBaseBundleName());
            return key;
        }
    }
}
