/*
 * Declares listing, reading, storing, updating and deleting of favourite reports, plus search,
 * cache clearing and lookup of the schedules tied to a report. store, update and updateParameter
 * take the raw multi-valued request parameters rather than a typed request. The update variants
 * identify the report by a string id, while delete takes a Long.
 */
package com.evberex.communicationsuite.services.interfaces.reports.favourite;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.frequent.SearchResponse;
import com.evberex.communicationsuite.models.reports.FavouriteReport;
import com.evberex.communicationsuite.models.reports.responses.ScheduledReportResponse;

import java.util.List;
import java.util.Map;

import org.springframework.util.MultiValueMap;

public interface IFavouriteReportService {
    /**
     * One of two index overloads: this one filters by user id and three Integer flags, the other
     * by report type, time zone, a detail flag, a paging offset and user id.
     */
    List<FavouriteReport> index(Integer userId, Integer showArchived, Integer showVisible, Integer showPrivate);

    List<FavouriteReport> index(Integer reportType, String timeZone, Integer showArchived, Integer showDetails, Integer offset, Integer userId);

    /**
     * Takes a FavouriteReport as the lookup parameter together with a company id and an
     * excludePersonnel flag.
     */
    FavouriteReport show(Integer companyId, Boolean excludePersonnel, FavouriteReport param);

    void store(MultiValueMap<String, String> requestParams) throws BadRequestException;

    void update(MultiValueMap<String, String> requestParams, String favouriteReportId) throws BadRequestException;

    void delete(Long favouriteReportId) throws BadRequestException;

    /**
     * Returns search results grouped in a map keyed by string, for a query text within one
     * company.
     */
    Map<String, List<SearchResponse>> search(String query, Integer companyId);

    /**
     * Looks reports up by URL and report type; here showArchived is a Boolean, whereas the index
     * overloads take it as an Integer.
     */
    List<FavouriteReport> indexByUrl(Integer reportType, String url, Boolean showArchived, String timeZone);

    /**
     * deleteAllFavouriteCacheValues takes no argument, whereas deleteFavouriteCacheValues takes a
     * userId; both clear every cached list.
     */
    void deleteAllFavouriteCacheValues();

    void deleteFavouriteCacheValues(Integer userId);

    void updateParameter(MultiValueMap<String, String> requestParams, String favouriteReportId) throws BadRequestException;

    List<ScheduledReportResponse> getScheduledListByFavId(Long id);
}
