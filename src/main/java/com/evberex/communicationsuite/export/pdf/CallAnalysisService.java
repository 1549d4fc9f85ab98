package com.evberex.communicationsuite.export.pdf;

import com.evberex.communicationsuite.models.reports.responses.ChartReportResponse;

import java.io.IOException;
import java.util.ResourceBundle;

/**
 * Adapts a {@link ChartReportResponse} into a call-analysis
 * PDF — all charts as images.
 */
public interface CallAnalysisService {

    /**
     * @param data      call-analysis report payload (pie charts + time chart)
     * @param resourceBundle locale bundle used for translated strings
     * @return the rendered PDF bytes
     * @throws IOException if any chart-image or template render step fails
     */
    byte[] renderCallAnalysisPdf(ChartReportResponse data, ResourceBundle resourceBundle)
            throws IOException;
}
