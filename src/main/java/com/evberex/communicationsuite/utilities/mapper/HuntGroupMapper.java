/*
 * Maps hunt-group form values into a HuntGroupRequest, taking the first value of each key named by
 * the constants below. The text fields and pbx_id are set only when present and non-empty, while
 * site_id and department_id always receive a value.
 */
package com.evberex.communicationsuite.utilities.mapper;

import com.evberex.communicationsuite.models.settings.requests.HuntGroupRequest;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.mapper.interfaces.Mapper;

import java.util.Objects;

import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;

@Component
public class HuntGroupMapper implements Mapper<HuntGroupRequest, MultiValueMap<String, String>>,
    LoggerSupport {

    /**
     * Keys are looked up exactly as written, so a field sent as "siteId" would not match SITE_ID
     * and would fall back to the default.
     */
    private static final String SEARCH = "search";

    private static final String NAME = "name";

    private static final String NUMBER = "number";

    private static final String DESCRIPTION = "description";

    private static final String PBX_ID = "pbx_id";

    private static final String SITE_ID = "site_id";

    private static final String DEPARTMENT_ID = "department_id";

    @Override
    public HuntGroupRequest map(MultiValueMap<String, String> mapForm) {
        HuntGroupRequest request = new HuntGroupRequest();

        if (Objects.nonNull(mapForm.get(SEARCH)) && !StringUtils.isEmpty(
            mapForm.getFirst(SEARCH))) {
            request.setSearch(mapForm.getFirst(SEARCH));
        }

        if (Objects.nonNull(mapForm.get(NAME)) && !StringUtils.isEmpty(mapForm.getFirst(NAME))) {
            request.setName(mapForm.getFirst(NAME));
        }

        if (Objects.nonNull(mapForm.get(NUMBER)) && !StringUtils.isEmpty(mapForm.getFirst(NUMBER))) {
            request.setNumber(mapForm.getFirst(NUMBER));
        }

        if (Objects.nonNull(mapForm.get(DESCRIPTION)) && !StringUtils.isEmpty(mapForm.getFirst(DESCRIPTION))) {
            request.setDescription(mapForm.getFirst(DESCRIPTION));
        }

        if (Objects.nonNull(mapForm.get(PBX_ID)) && !StringUtils.isEmpty(mapForm.getFirst(PBX_ID))) {
            // pbx_id becomes an int, whereas site_id and department_id below become longs. A
            // non-numeric value in any of them throws NumberFormatException from map.
            request.setPbxId(Integer.parseInt(mapForm.getFirst(PBX_ID)));
        }

        if (Objects.nonNull(mapForm.get(SITE_ID)) && !StringUtils.isEmpty(mapForm.getFirst(SITE_ID))) {
            request.setSiteId(Long.parseLong(mapForm.getFirst(SITE_ID)));
        } else {
            // A missing or empty site_id yields 0 instead of null, so later code sees 0 for a
            // value that was not supplied. department_id follows the same rule.
            request.setSiteId(0L);
        }

        if (Objects.nonNull(mapForm.get(DEPARTMENT_ID)) && !StringUtils.isEmpty(mapForm.getFirst(DEPARTMENT_ID))) {
            request.setDepartmentId(Long.parseLong(mapForm.getFirst(DEPARTMENT_ID)));
        } else {
            request.setDepartmentId(0L);
        }


        return request;
    }
}
