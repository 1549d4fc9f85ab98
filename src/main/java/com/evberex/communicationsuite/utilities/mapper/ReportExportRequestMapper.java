/*
 * Copies the url, parameters, export_options and report_type fields of a submitted export form
 * into a new ReportExport, taking each field's first value only when it is present and non-empty;
 * any other field stays at the object's default. Only report_type is converted, and the other
 * three are kept as raw strings.
 */
package com.evberex.communicationsuite.utilities.mapper;

import com.evberex.communicationsuite.models.reports.ReportExport;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.mapper.interfaces.Mapper;

import java.util.Objects;

import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;

@Component
public class ReportExportRequestMapper implements Mapper<ReportExport, MultiValueMap<String, String>>, LoggerSupport {

    @Override
    public ReportExport map(MultiValueMap<String, String> mapForm) {
        ReportExport reportExport = new ReportExport();
        if (Objects.nonNull(mapForm.get("url")) && !StringUtils.isEmpty(mapForm.get("url").get(0))) {
            reportExport.setUrl(mapForm.get("url").get(0));
        }
        if (Objects.nonNull(mapForm.get("parameters")) && !StringUtils.isEmpty(mapForm.get("parameters").get(0))) {
            reportExport.setParameters(mapForm.get("parameters").get(0));
        }
        if (Objects.nonNull(mapForm.get("export_options")) && !StringUtils.isEmpty(mapForm.get("export_options").get(0))) {
            reportExport.setExportOptions(mapForm.get("export_options").get(0));
        }
        if (Objects.nonNull(mapForm.get("report_type")) && !StringUtils.isEmpty(mapForm.get("report_type").get(0))) {
            // A non-numeric report_type throws NumberFormatException from parseInt, which this
            // method lets propagate.
            reportExport.setReportType(Integer.parseInt(mapForm.get("report_type").get(0)));
        }

        return reportExport;
    }
}
