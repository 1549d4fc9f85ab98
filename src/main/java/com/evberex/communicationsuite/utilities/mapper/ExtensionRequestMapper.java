/*
 * Reads user_id, extension, site_id and department_id from the first value of each form key into
 * an ExtensionRequest, parsing the ids as numbers.
 */
package com.evberex.communicationsuite.utilities.mapper;

import com.evberex.communicationsuite.models.settings.requests.ExtensionRequest;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.mapper.interfaces.Mapper;

import java.util.Objects;

import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;

@Component
public class ExtensionRequestMapper implements Mapper<ExtensionRequest, MultiValueMap<String, String>>, LoggerSupport{

    @Override
    public ExtensionRequest map(MultiValueMap<String, String> mapForm) {
        ExtensionRequest request = new ExtensionRequest();

        if (Objects.nonNull(mapForm.get("user_id")) &&
                !StringUtils.isEmpty(mapForm.get("user_id").get(0))) {
            request.setUserId(Long.parseLong(mapForm.get("user_id").get(0)));
        } else {
            request.setUserId(null);
        }

        if (Objects.nonNull(mapForm.get("extension")) &&
                !StringUtils.isEmpty(mapForm.get("extension").get(0))) {
            // extension stays text, so a value with leading zeros such as "0123" keeps them.
            request.setExtension(mapForm.get("extension").get(0));
        } else {
            request.setExtension(null);
        }

        if (Objects.nonNull(mapForm.get("site_id")) &&
                !StringUtils.isEmpty(mapForm.get("site_id").get(0))) {
            request.setSiteId(Integer.parseInt(mapForm.get("site_id").get(0)));
        } else {
            request.setSiteId(null);
        }

        if (Objects.nonNull(mapForm.get("department_id")) &&
                !StringUtils.isEmpty(mapForm.get("department_id").get(0))) {
            request.setDepartmentId(Integer.parseInt(mapForm.get("department_id").get(0)));
        } else {
            request.setDepartmentId(null);
        }

        return request;
    }
}
