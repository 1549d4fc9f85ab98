/*
 * Converts a multi-valued table-query form into a UsersLeavesReportRequest. The first value of
 * each key fills paging, ordering and the subscriber field, and the whole value list fills the
 * user notes. Parse failures are not caught and leave through the throws clause.
 */
package com.evberex.communicationsuite.utilities.mapper;

import com.evberex.communicationsuite.models.reports.requests.UsersLeavesReportRequest;
import com.evberex.communicationsuite.utilities.mapper.interfaces.Mapper;

import java.util.ArrayList;
import java.util.Objects;

import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;

@Component
public class UsersLeavesRequestMapper implements Mapper<UsersLeavesReportRequest,MultiValueMap<String,String>> {
    @Override
    public UsersLeavesReportRequest map(MultiValueMap<String, String> mapForm) throws Exception {
        UsersLeavesReportRequest request = new UsersLeavesReportRequest();

        // A missing or empty start defaults to 0.
        if(Objects.nonNull(mapForm.get("start")) && StringUtils.hasLength(mapForm.get("start").get(0)))
            request.setStart(Integer.parseInt(mapForm.get("start").get(0)));
        else
            request.setStart(0);

        // Without a length, the request's top value is used; when that is null the length becomes
        // Integer.MAX_VALUE, which effectively removes the page limit.
        if(Objects.nonNull(mapForm.get("length")) && StringUtils.hasLength(mapForm.get("length").get(0)))
            request.setLength(Integer.parseInt(mapForm.get("length").get(0)));
        else
            request.setLength(request.getTop()==null ? Integer.MAX_VALUE : request.getTop());

        // Only the first sort column is read, from the bracketed keys order[0][column] and
        // order[0][dir].
        if(Objects.nonNull(mapForm.get("order[0][column]")) && StringUtils.hasLength(mapForm.get("order[0][column]").get(0)))
            request.setOrderColumnIndex(Integer.parseInt(mapForm.get("order[0][column]").get(0)));

        if(Objects.nonNull(mapForm.get("order[0][dir]")) && StringUtils.hasLength(mapForm.get("order[0][dir]").get(0)))
            request.setOrderSortKeyword(mapForm.get("order[0][dir]").get(0));

        if(Objects.nonNull(mapForm.get("subscribers")) && StringUtils.hasLength(mapForm.get("subscribers").get(0)))
            request.setSubscribers(Short.parseShort(mapForm.get("subscribers").get(0)));

        // Notes are copied as the whole value list, but only when its first entry is non-empty.
        if(Objects.nonNull(mapForm.get("user_notes[]")) && !StringUtils.isEmpty(mapForm.get("user_notes[]").get(0))){
            request.setUserNotes(new ArrayList<>(mapForm.get("user_notes[]")));

        }
        return request;
    }
}
