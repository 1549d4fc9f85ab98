/*
 * Bridges the generic Exporter contract to the call-analysis PDF renderer: export checks the
 * payload type, has CallAnalysisService produce the whole PDF as one byte array, and returns those
 * bytes in a ByteArrayOutputStream. The adapter keeps no state beyond the injected service, so one
 * instance can serve repeated exports.
 */
package com.evberex.communicationsuite.export.pdf;

import com.evberex.communicationsuite.models.reports.responses.ChartReportResponse;
import com.evberex.communicationsuite.models.reports.responses.ExportResponse;
import com.evberex.communicationsuite.utilities.exporters.interfaces.Exporter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exporter adapter for the call-analysis PDF export. Accepts only a
 * {@link ChartReportResponse} and delegates rendering to {@link CallAnalysisService}.
 */
public final class CallAnalysisPdfExporterAdapter implements Exporter<ExportResponse> {

    private static final Logger LOG =
            LoggerFactory.getLogger(CallAnalysisPdfExporterAdapter.class);

    private final CallAnalysisService callAnalysisService;

    public CallAnalysisPdfExporterAdapter(CallAnalysisService callAnalysisService) {
        this.callAnalysisService = callAnalysisService;
    }

    @Override
    public ByteArrayOutputStream export(ExportResponse data, ResourceBundle locale)
            throws IOException {
        // Any other subtype or null fails with an IOException naming the actual class, or "null",
        // before the service is called.
        if (!(data instanceof ChartReportResponse chart)) {
            throw new IOException("CallAnalysisPdfExporterAdapter only supports "
                    + "ChartReportResponse, got: "
                    + (Objects.nonNull(data) ? data.getClass().getName() : "null"));
        }
        byte[] pdf = callAnalysisService.renderCallAnalysisPdf(chart, locale);
        // The buffer is sized to the PDF length so writing it needs no regrowth; render failures
        // from the service propagate as IOException unchanged.
        ByteArrayOutputStream out = new ByteArrayOutputStream(pdf.length);
        out.write(pdf);
        LOG.debug("Call analysis PDF rendered {} bytes", pdf.length);
        return out;
    }
}
