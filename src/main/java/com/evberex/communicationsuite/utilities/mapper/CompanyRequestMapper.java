/*
 * Builds a CompanyRequest from form data, reading only the first value of page_id, hide_deleted,
 * search_text and row_count and leaving unset any field whose key is absent or whose first value
 * is empty.
 */
package com.evberex.communicationsuite.utilities.mapper;

import com.evberex.communicationsuite.models.settings.requests.CompanyRequest;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.mapper.interfaces.Mapper;

import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;

@Component
public class CompanyRequestMapper implements Mapper<CompanyRequest, MultiValueMap<String, String>>, LoggerSupport {

    @Override
    public CompanyRequest map(MultiValueMap<String, String> mapForm) {
        CompanyRequest request = new CompanyRequest();

        // A key present with an empty value list makes get(0) throw IndexOutOfBoundsException.
        if (Objects.nonNull(mapForm.get("page_id")) && !StringUtils.isEmpty(((List) mapForm.get("page_id")).get(0))) {
            request.setPageId((String) ((List) mapForm.get("page_id")).get(0));
        }

        if (Objects.nonNull(mapForm.get("hide_deleted")) && !StringUtils.isEmpty(((List) mapForm.get("hide_deleted")).get(0))) {
            // hide_deleted is stored through setHideSelected; Boolean.parseBoolean yields true
            // only for "true" in any letter case.
            request.setHideSelected(Boolean.parseBoolean((String) ((List) mapForm.get("hide_deleted")).get(0)));
        }

        if (Objects.nonNull(mapForm.get("search_text")) && !StringUtils.isEmpty(((List) mapForm.get("search_text")).get(0))) {
            request.setSearchText((String) ((List) mapForm.get("search_text")).get(0));
        }

        if (Objects.nonNull(mapForm.get("row_count")) && !StringUtils.isEmpty(((List) mapForm.get("row_count")).get(0))) {
            // A non-numeric row_count throws NumberFormatException to the caller, since nothing
            // here catches it.
            request.setRowCount(Integer.parseInt((String) ((List) mapForm.get("row_count")).get(0)));
        }

        return request;
    }
}
