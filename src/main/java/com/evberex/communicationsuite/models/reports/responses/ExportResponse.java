package com.evberex.communicationsuite.models.reports.responses;

// Marker for response types that can be exported.
public interface ExportResponse {
}
