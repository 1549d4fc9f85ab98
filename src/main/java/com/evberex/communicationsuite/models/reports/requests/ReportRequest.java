package com.evberex.communicationsuite.models.reports.requests;

/**
 * Marker for every report request. It lets code that only routes a request, such as the nested
 * favourite filter repositories, take any of them and cast to the concrete type it expects.
 */
public interface ReportRequest {
}
