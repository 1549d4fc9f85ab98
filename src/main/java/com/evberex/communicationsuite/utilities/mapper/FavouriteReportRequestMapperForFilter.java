/*
 * Builds a FavouriteReportRequest filter from the first value of four form keys, leaving any field
 * whose key is missing or empty untouched.
 */
package com.evberex.communicationsuite.utilities.mapper;

import com.evberex.communicationsuite.models.reports.FavouriteReportRequest;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.mapper.interfaces.Mapper;

import java.util.Objects;

import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;

@Component
public class FavouriteReportRequestMapperForFilter implements Mapper<FavouriteReportRequest, MultiValueMap<String, String>>, LoggerSupport {
    @Override
    public FavouriteReportRequest map(MultiValueMap<String, String> mapForm) {
        FavouriteReportRequest report = new FavouriteReportRequest();

        // name and description are each copied only when non-empty.
        if (Objects.nonNull(mapForm.get("description")) &&
            !StringUtils.isEmpty(mapForm.get("description").get(0))) {
            // The emptiness test reads the list's first element, and getFirst returns that same
            // element as the copied value.
            report.setDescription(mapForm.getFirst("description"));
        }

        if (Objects.nonNull(mapForm.get("name")) &&
            !StringUtils.isEmpty(mapForm.get("name").get(0))) {
            report.setName(mapForm.getFirst("name"));
        }

        if (Objects.nonNull(mapForm.get("isPublic")) &&
            !StringUtils.isEmpty(mapForm.get("isPublic").get(0))) {
            // isPublic and isScheduled are parsed as integers, so they must arrive as numeric text
            // such as "1"; "true" throws NumberFormatException, which map does not catch. isPublic
            // feeds globalReport and isScheduled feeds scheduledReport.
            report.setGlobalReport(Integer.parseInt(mapForm.getFirst("isPublic")));
        }

        if (Objects.nonNull(mapForm.get("isScheduled")) &&
            !StringUtils.isEmpty(mapForm.get("isScheduled").get(0))) {
            report.setScheduledReport(Integer.parseInt(mapForm.getFirst("isScheduled")));
        }

        return report;
    }
}
