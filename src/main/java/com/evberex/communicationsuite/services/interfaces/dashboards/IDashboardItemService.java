/*
 * Declares dashboard item operations: lookups return a DashboardItemsResponse, while saving and
 * updating take raw MultiValueMap form data instead of a typed model and report results as Boolean
 * values.
 */
package com.evberex.communicationsuite.services.interfaces.dashboards;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dashboards.DashboardItemsResponse;

import java.util.Map;

import org.springframework.util.MultiValueMap;

public interface IDashboardItemService {
	DashboardItemsResponse getItems(Integer id);
	DashboardItemsResponse getItem(Integer dashId, Integer itemId, String url);
	Map<String, Boolean> saveItemList(MultiValueMap<String, String> data);
    /**
     * Returns nothing, so a caller learns of a rejected query only through BadRequestException or
     * UnprocessableEntityException.
     */
    void validateSQLQuery(MultiValueMap<String,String> query) throws BadRequestException, UnprocessableEntityException;
    Boolean updateDashboardItem(MultiValueMap<String,String> data,Long itemId);
    Boolean deleteDashboardItem(Long id);
    Boolean deleteDashboardItemSeriesData(Long id);
}
