/*
 * Converts a submitted form, held as a multi-valued string map, into a new AlertRequest by reading
 * only the first value of the series, level and series_filter keys. Keys that are absent, or whose
 * first value is null or empty, leave the matching field unset.
 */
package com.evberex.communicationsuite.utilities.mapper;

import com.evberex.communicationsuite.models.dashboards.AlertRequest;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.mapper.interfaces.Mapper;

import java.util.Objects;

import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;

@Component
public class AlertRequestMapper implements Mapper<AlertRequest, MultiValueMap<String, String>>, LoggerSupport {
  @Override
  public AlertRequest map(MultiValueMap<String, String> mapForm) {
    AlertRequest alertRequest = new AlertRequest();

    // Only the first value counts, so series=["cpu","mem"] sets the series to cpu and ignores mem.
    if (Objects.nonNull(mapForm.get("series")) && Objects.nonNull(mapForm.get("series").get(0))
        && Boolean.FALSE.equals(mapForm.get("series").get(0).isEmpty())) {
      alertRequest.setSeries(mapForm.get("series").get(0));
    }

    if (Objects.nonNull(mapForm.get("level")) && !StringUtils.isEmpty(mapForm.get("level").get(0))) {
      // A level of "3" sets 3, while a non-numeric value such as "high" makes Integer.parseInt
      // throw NumberFormatException out of map.
      alertRequest.setLevel(Integer.parseInt(mapForm.get("level").get(0)));
    }

    if (Objects.nonNull(mapForm.get("series_filter")) && !StringUtils.isEmpty(mapForm.get("series_filter").get(0))) {
      alertRequest.setSeriesFilter(mapForm.get("series_filter").get(0));
    }

    return alertRequest;
  }
}
