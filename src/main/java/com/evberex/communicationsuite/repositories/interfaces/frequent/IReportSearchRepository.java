/*
 * Declares report search: a user-scoped search capped by maxResults, a default search per user and
 * header, and removal of cached frequent-search values for one id or for all users.
 */
package com.evberex.communicationsuite.repositories.interfaces.frequent;

import com.evberex.communicationsuite.models.frequent.SearchRequest;
import com.evberex.communicationsuite.models.frequent.SearchResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.List;

public interface IReportSearchRepository {

    List<SearchResponse> search(SearchRequest request, User user , Integer maxResults, Integer userRequest) ;

    List<SearchResponse> getDefaultSearch(Integer userId, Integer headerId) ;

    void deleteUserFrequentSearchCacheValues(Integer id);

    /**
     * This clears the cache for every user; deleteUserFrequentSearchCacheValues clears it for one
     * id only.
     */
    void deleteAllFrequentSearchCacheValues();

    Integer getMaxLocalTelLength() ;
}
