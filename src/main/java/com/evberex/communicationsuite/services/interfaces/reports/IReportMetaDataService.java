/*
 * Declares metadata lookup by report name, a converter from a JSON array of options into metadata
 * entities, and a per-report map of string default values for filter columns.
 */
package com.evberex.communicationsuite.services.interfaces.reports;

import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public interface IReportMetaDataService {

    List<ReportMetaDataEntity> getReportDefaultMetaData(String reportName);

    List<ReportMetaDataEntity> reportOptionMetaDataConverter(JSONArray options);

    Map<String, String> getDefaultValueFilterColumns(String reportName);
}
