package com.evberex.communicationsuite.export.pdf;

import com.evberex.communicationsuite.export.pdf.config.PdfExportConfig;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.responses.ExportResponse;
import com.evberex.communicationsuite.utilities.exporters.interfaces.Exporter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link Exporter} adapter for the HTML &rarr; PDF engine. The adapter:
 *
 * <ol>
 *   <li>Narrows the runtime type, throwing {@link IOException} for
 *       any non-{@code GridResponse} input.</li>
 *   <li>Resolves the per-report {@link PdfExportConfig} from the
 *       response meta; when none is set this falls back to the
 *       default config.</li>
 *   <li>Delegates rendering to {@link HtmlPdfExportHandler#export}
 *       and copies the resulting bytes into a fresh stream.</li>
 * </ol>
 */
public final class HtmlPdfExporterAdapter implements Exporter<ExportResponse> {

    private static final Logger LOG = LoggerFactory.getLogger(HtmlPdfExporterAdapter.class);

    private final HtmlPdfExportHandler handler;

    /**
     * Config used when the report does not declare its own.
     */
    private final PdfExportConfig defaultConfig;

    /**
     * @param handler               the orchestration layer.
     * @param defaultExportConfig   the {@link PdfExportConfig}
     *     used when no per-report config is available; {@code null}
     *     is treated as an empty default.
     */
    public HtmlPdfExporterAdapter(final HtmlPdfExportHandler handler,
                                  final PdfExportConfig defaultExportConfig) {
        this.handler = handler;
        this.defaultConfig = defaultExportConfig;
    }

    @Override
    public ByteArrayOutputStream export(final ExportResponse exportResponse,
                                        final ResourceBundle requestLocaleBundle) throws IOException {
        // instanceof is false for null, so a null response also raises IOException rather than
        // NullPointerException.
        if (!(exportResponse instanceof GridResponse)) {
            throw new IOException("HtmlPdfExporterAdapter only supports GridResponse, got: " + (Objects.nonNull(exportResponse) ? exportResponse.getClass().getName() : "null"));
        }

        // The cast is unchecked, and element types inside the response are not verified here.
        @SuppressWarnings("unchecked")
        final GridResponse<? extends ReportModel> gridResponse = (GridResponse<? extends ReportModel>) exportResponse;

        // The report's own config wins over defaultConfig. defaultConfig may be null, in which
        // case the handler substitutes an empty config.
        PdfExportConfig resolvedConfig = null;
        final Meta meta = gridResponse.getMeta();
        if (Objects.nonNull(meta)) {
            resolvedConfig = meta.getPdfExportConfig();
        }
        if (Objects.isNull(resolvedConfig)) {
            resolvedConfig = defaultConfig;
        }

        final byte[] pdfBytes = handler.export(gridResponse, resolvedConfig, requestLocaleBundle);
        // The stream is presized to the PDF length, so write copies without growing the buffer.
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream(pdfBytes.length);
        outputStream.write(pdfBytes);
        // A null meta logs "<unknown>" in place of the report name.
        LOG.debug("HTML PDF export rendered {} bytes for report {}", pdfBytes.length,
                Objects.nonNull(meta) ? meta.getName() : "<unknown>");
        return outputStream;
    }
}
