package com.evberex.communicationsuite.export.pdf;

import com.evberex.communicationsuite.export.pdf.bulk.PdfBoxBulkRenderer;
import com.evberex.communicationsuite.export.pdf.util.FontExtractionUtil;
import com.openhtmltopdf.outputdevice.helper.BaseRendererBuilder;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.thymeleaf.TemplateEngine;
import org.thymeleaf.context.Context;
import org.thymeleaf.templatemode.TemplateMode;
import org.thymeleaf.templateresolver.ClassLoaderTemplateResolver;

/**
 * Renders export content to PDF through a hybrid pipeline:
 *
 * <ol>
 *   <li>Small/medium result sets ({@link #render(PdfExportContext)} and
 *       {@link #renderTemplate(String, Map)}) go through
 *       <strong>Thymeleaf templates + openhtmltopdf</strong>, using the
 *       {@code report-base.html} template.</li>
 *   <li>Large data exports ({@code totalRowCount > styled-threshold}) are
 *       delegated to {@link PdfBoxBulkRenderer}.</li>
 * </ol>
 *
 * <p>Fonts are resolved from classpath resources
 * ({@code fonts/IBMPlex/*.ttf}), extracted once to temp files and registered
 * as "IBMPlexSans" at weights 400/500/600/700 and "IBMPlexMono" at weights
 * 400/600.
 */
@Service
public class PdfRenderService {

    private static final Logger LOG = LoggerFactory.getLogger(PdfRenderService.class);

    private static final String TEMPLATE_PREFIX = "templates/pdf/";
    private static final String TEMPLATE_SUFFIX = ".html";
    private static final String BASE_TEMPLATE = "report-base";
    private static final String CHARSET = "UTF-8";

    private static final String FAMILY_SANS = "IBMPlexSans";
    private static final String FAMILY_MONO = "IBMPlexMono";

    /**
     * The order here fixes the order of fontFiles and of registration. Each family and weight pair
     * must match what the templates request.
     */
    private static final FontSpec[] FONT_SPECS = {
            new FontSpec("fonts/IBMPlex/IBMPlexSans-Regular.ttf", FAMILY_SANS, 400),
            new FontSpec("fonts/IBMPlex/IBMPlexSans-Medium.ttf", FAMILY_SANS, 500),
            new FontSpec("fonts/IBMPlex/IBMPlexSans-SemiBold.ttf", FAMILY_SANS, 600),
            new FontSpec("fonts/IBMPlex/IBMPlexSans-Bold.ttf", FAMILY_SANS, 700),
            new FontSpec("fonts/IBMPlex/IBMPlexMono-Regular.ttf", FAMILY_MONO, 400),
            new FontSpec("fonts/IBMPlex/IBMPlexMono-SemiBold.ttf", FAMILY_MONO, 600)
    };

    private final TemplateEngine templateEngine;
    private final FontFile[] fontFiles;
    private final PdfBoxBulkRenderer pdfBoxBulkRenderer;

    /**
     * Row-count above which {@link #render(PdfExportContext)} delegates to the
     * {@link PdfBoxBulkRenderer} instead of the styled
     * Thymeleaf+openhtmltopdf path. Default 1000.
     */
    @Value("${pdf.export.styled-threshold:1000}")
    private int styledRenderThreshold;

    /**
     * Configures the Thymeleaf engine and the font files used by the styled
     * path.
     *
     * @param pdfBoxBulkRenderer the large-volume fallback renderer.
     */
    public PdfRenderService(PdfBoxBulkRenderer pdfBoxBulkRenderer) {
        this.pdfBoxBulkRenderer = pdfBoxBulkRenderer;

        ClassLoaderTemplateResolver resolver = new ClassLoaderTemplateResolver();
        resolver.setPrefix(TEMPLATE_PREFIX);
        resolver.setSuffix(TEMPLATE_SUFFIX);
        resolver.setTemplateMode(TemplateMode.HTML);
        resolver.setCharacterEncoding(CHARSET);
        // Parsed templates are cached by the engine, so edits to a template resource are not
        // picked up while the engine keeps it cached.
        resolver.setCacheable(true);

        this.templateEngine = new TemplateEngine();
        this.templateEngine.setTemplateResolver(resolver);
        // Fonts are extracted once per service instance. A failed extraction leaves a null slot in
        // the array and does not stop construction.
        this.fontFiles = extractFonts();
    }

    /**
     * Renders the provided view model to a PDF document. Small result sets
     * (totalRowCount <= {@link #styledRenderThreshold}) use the styled
     * Thymeleaf+openhtmltopdf path; larger exports are delegated to the
     * PDFBox bulk renderer.
     *
     * @param context the export data model; must not be {@code null}.
     * @return the generated PDF as a byte array.
     * @throws IOException if PDF generation fails.
     */
    public byte[] render(PdfExportContext context) throws IOException {
        Objects.requireNonNull(context, "context");
        // The comparison is strict. With the default of 1000, a 1000-row export stays on the
        // styled path and a 1001-row export goes to the bulk renderer, which never uses the
        // Thymeleaf template.
        if (context.getTotalRowCount() > styledRenderThreshold) {
            return pdfBoxBulkRenderer.render(context);
        }

        // Both render methods use a Turkish locale for any locale-sensitive formatting in the
        // templates.
        Context thymeleafContext = new Context(new Locale("tr"));
        thymeleafContext.setVariable("reportName", context.getReportName());
        thymeleafContext.setVariable("dateRange", context.getDateRange());
        thymeleafContext.setVariable("description", context.getDescription());
        thymeleafContext.setVariable("pageOrientation", context.getPageOrientation());
        thymeleafContext.setVariable("pageBadgeLabel", context.getPageBadgeLabel());
        thymeleafContext.setVariable("summaryCards", context.getSummaryCards());
        thymeleafContext.setVariable("tableSections", context.getTableSections());
        thymeleafContext.setVariable("applicationName", context.getApplicationName());

        String html = templateEngine.process(BASE_TEMPLATE, thymeleafContext);
        return htmlToPdf(html);
    }

    /**
     * Renders a named Thymeleaf template from {@code templates/pdf/} with the
     * supplied variables as the Thymeleaf context.
     *
     * @param templateName the template name without prefix or ".html"
     *                     suffix (e.g. "report-base").
     * @param variables    variables exposed to the Thymeleaf template.
     * @return the generated PDF as a byte array.
     * @throws IOException if PDF generation fails.
     */
    public byte[] renderTemplate(String templateName, Map<String, Object> variables) throws IOException {
        // The template name is required, but variables may be null, in which case the template
        // sees an empty context.
        Objects.requireNonNull(templateName, "templateName");

        Context thymeleafContext = new Context(new Locale("tr"));
        if (Objects.nonNull(variables)) {
            variables.forEach(thymeleafContext::setVariable);
        }

        String html = templateEngine.process(templateName, thymeleafContext);
        return htmlToPdf(html);
    }

    /**
     * Converts processed HTML to PDF bytes using openhtmltopdf, with the
     * extracted IBM Plex fonts registered.
     *
     * @param html the fully processed HTML document.
     * @return generated PDF bytes.
     * @throws IOException if PDF generation fails.
     */
    private byte[] htmlToPdf(String html) throws IOException {
        try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            PdfRendererBuilder builder = new PdfRendererBuilder();

            // Selects openhtmltopdf's fast renderer.
            builder.useFastMode();

            registerFonts(builder);

            // The base URI "/" is what relative resource references in the HTML resolve against.
            builder.withHtmlContent(html, "/");
            builder.toStream(os);
            builder.run();

            return os.toByteArray();
        } catch (Exception e) {
            throw new IOException("Failed to render PDF from HTML content", e);
        }
    }

    private void registerFonts(PdfRendererBuilder builder) {
        for (FontFile fontFile : fontFiles) {
            // Skips fonts whose extraction failed. Text asking for that family or weight then
            // falls back to whatever other font the renderer can match.
            if (Objects.isNull(fontFile)) {
                continue;
            }
            // The final true lets openhtmltopdf subset the font, embedding only the glyphs the
            // document uses.
            builder.useFont(fontFile.file, fontFile.family, fontFile.weight, BaseRendererBuilder.FontStyle.NORMAL,
                    true);
        }
    }

    private FontFile[] extractFonts() {
        // Indexes line up with FONT_SPECS, so a failed entry stays null at the same position.
        FontFile[] result = new FontFile[FONT_SPECS.length];
        for (int i = 0; i < FONT_SPECS.length; i++) {
            FontSpec spec = FONT_SPECS[i];
            try {
                File file = FontExtractionUtil.extractToTempFile(spec.resource);
                result[i] = new FontFile(file, spec.family, spec.weight);
            } catch (IOException e) {
                // The failure is only logged, so the service still starts and renders without that
                // font.
                LOG.warn("Failed to extract PDF font {}: {}", spec.resource, e.getMessage());
            }
        }
        return result;
    }

    private static final class FontSpec {
        private final String resource;
        private final String family;
        private final int weight;

        private FontSpec(String resource, String family, int weight) {
            this.resource = resource;
            this.family = family;
            this.weight = weight;
        }
    }

    private static final class FontFile {
        private final File file;
        private final String family;
        private final int weight;

        private FontFile(File file, String family, int weight) {
            this.file = file;
            this.family = family;
            this.weight = weight;
        }
    }
}
