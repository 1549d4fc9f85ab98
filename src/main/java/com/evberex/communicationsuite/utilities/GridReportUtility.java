/*
 * Spring service holding one presence check on submitted report form parameters.
 */
package com.evberex.communicationsuite.utilities;

import org.springframework.stereotype.Service;
import org.springframework.util.MultiValueMap;

@Service
public class GridReportUtility {


    /**
     * True only when show_internal_calls is present, whatever its value, together with at least
     * one of the direction, port group, port, country or city filters.
     */
    public Boolean checkInternalParameter(MultiValueMap<String, String> form) {
        return form.get("show_internal_calls") != null &&
                (form.get("call_direction[]") != null || form.get("port_group[]") != null ||
                        form.get("port[]") != null || form.get("country[]") != null ||
                        form.get("city[]") != null);
    }


}
