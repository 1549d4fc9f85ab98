/*
 * Declares a search whose filters come as a multi-valued map, so one key can carry several values,
 * and which returns SearchResponse items.
 */
package com.evberex.communicationsuite.services.interfaces.frequent;

import com.evberex.communicationsuite.models.frequent.SearchResponse;

import java.util.List;

import org.springframework.util.MultiValueMap;

public interface IReportSearchService {

    List<SearchResponse> search(MultiValueMap<String, String> filters);
}
