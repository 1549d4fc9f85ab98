/*
 * Builds an OrganizationRequest for organization list queries from a multi-value form map. Each
 * key is read from its first value, except company, where every value is parsed. A key is skipped
 * when its value list is missing or its first value is empty.
 */
package com.evberex.communicationsuite.utilities.mapper;

import com.evberex.communicationsuite.models.settings.requests.OrganizationRequest;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.mapper.interfaces.Mapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;

@Component
public class SiteRequestMapper implements Mapper<OrganizationRequest, MultiValueMap<String, String>>, LoggerSupport {

    @Override
    public OrganizationRequest map(MultiValueMap<String, String> mapForm) {
        OrganizationRequest request = new OrganizationRequest();
        if (Objects.nonNull(mapForm.get("page_id")) && !StringUtils.isEmpty(mapForm.get("page_id").get(0))) {
            request.setPageId(mapForm.get("page_id").get(0).trim());
        }
        if (Objects.nonNull(mapForm.get("hide_deleted")) && !StringUtils.isEmpty(mapForm.get("hide_deleted").get(0))) {
            // Boolean.parseBoolean returns true only for "true" in any letter case, so any other
            // non-empty text sets hideSelected to false.
            request.setHideSelected(Boolean.parseBoolean(mapForm.get("hide_deleted").get(0)));
        }
        if (Objects.nonNull(mapForm.get("search_text")) && !StringUtils.isEmpty(mapForm.get("search_text").get(0))) {
            request.setSearchText(mapForm.get("search_text").get(0).trim());
        }

        if (Objects.nonNull(mapForm.get("row_count")) && !StringUtils.isEmpty(mapForm.get("row_count").get(0))) {
            // The row count is trimmed before parsing; a non-numeric value throws
            // NumberFormatException to the caller.
            request.setRowCount(Integer.parseInt(mapForm.get("row_count").get(0).trim()));
        }

        // Only the first company value is checked for emptiness, but all values are parsed
        // untrimmed, so company=3&company=8 gives [3, 8].
        if (Objects.nonNull(mapForm.get("company")) && !StringUtils.isEmpty(mapForm.get("company").get(0))) {
            List<Integer> companyIdList = new ArrayList<>();
            for(int i = 0; i < mapForm.get("company").size(); i++) {
                companyIdList.add(Integer.parseInt(mapForm.get("company").get(i)));
            }
            request.setCompanyIds(companyIdList);
        }
        return request;
    }
}
