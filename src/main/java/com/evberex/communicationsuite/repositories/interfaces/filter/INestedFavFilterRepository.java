package com.evberex.communicationsuite.repositories.interfaces.filter;

import com.evberex.communicationsuite.models.entities.filters.NestedFavFilterEntity;
import com.evberex.communicationsuite.models.reports.requests.ReportRequest;

/**
 * this interface generates nested list of filtering for reports.
 */
public interface INestedFavFilterRepository<R extends ReportRequest> {

    /**
     * Builds the nested favourite filter list for one user, and R fixes the report request type.
     */
    NestedFavFilterEntity getList(R request , String filtersFrom , Integer userID);
}
