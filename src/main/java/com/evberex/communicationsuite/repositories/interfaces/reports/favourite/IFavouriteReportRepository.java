/*
 * Declares persistence for saved favourite reports: paged and filtered listing, lookup by id,
 * writes, deletion scoped by company id, search, and queries linking a report to scheduled
 * reports. Writes are split across save, insert and update, plus separate executive and comparison
 * update methods that also take a company id. Most lookups take Integer ids, while the
 * scheduled-report methods mix Integer and Long ids, so callers may need to convert between the
 * two.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.favourite;

import com.evberex.communicationsuite.models.entities.schedulars.reportServices.ScheduledFavouriteReportEntity;
import com.evberex.communicationsuite.models.frequent.SearchResponse;
import com.evberex.communicationsuite.models.reports.FavouriteReport;
import com.evberex.communicationsuite.models.reports.ScheduledReport;
import com.evberex.communicationsuite.models.users.User;

import java.util.List;

public interface IFavouriteReportRepository {
   List<FavouriteReport> getFavouriteReportList(Integer userId, Integer companyId, Integer favouriteType, Integer page);
   List<FavouriteReport> getFavouriteReportListByFilter(Integer page, String search, Integer favouriteType, Integer status, Integer order, Integer sortColumn, Integer sortDirection);
   FavouriteReport getFavouriteById(User user, Integer favouriteReportId, Boolean fetchAccessUrl, FavouriteReport favouriteReport);
   /**
    * save returns a boxed Long while insert and update return a primitive long, so only save's
    * result can be null.
    */
   Long save(FavouriteReport favouriteReport);
   long insert(FavouriteReport favouriteReport);
   long update(FavouriteReport favouriteReport);
   void updateExecutiveReport(FavouriteReport favouriteReport, Integer companyId);
   void updateComparisonReport(FavouriteReport favouriteReport, Integer companyId);
   void delete(long id, Integer companyId);
   List<SearchResponse> search(String term, Integer companyId, Integer userId);
   /**
    * Request parameters arrive here as a String array, whereas getFavouriteReportListByUrlAndName
    * takes a List plus a separate list of filter ids.
    */
   List<FavouriteReport> getFavouriteReportListByUrl(Integer companyId, String[] requestParams, Boolean isExecutive, String accessUrl);
   List<FavouriteReport> getFavouriteReportListByUrlAndName(Integer companyId, List<String> requestParams, List<String> filterId, String accessUrl);
   boolean hasAuthToView(Integer id, Integer reportListId);
   List<ScheduledReport> getLinkedScheduledReports(Integer reportListId);
   List<ScheduledFavouriteReportEntity> getRelatedSReports(Integer reportListId);
   /**
    * Takes both ids as Long, though the related delete methods below take Integer ids.
    */
   Integer getRelatedFavCount(Long scheduledReportId, Long userId);
   void deleteScheduledReportByFRID(Integer scheduleId,Integer companyId);
   void deleteScheduleFavouriteReportByFRID(Integer scheduleFavouriteReportId);
   void updateParameter(String reportParam, Integer savedReportId);
   void updateNameDescription(String name, String description, Integer savedReportId);
   List<ScheduledReport> getScheduledListByFavId(Long favouriteReportId);
   List<SearchResponse> getFavouriteReportsWithFavouriteReportFilterById(Long savedReportGroupId);
   Boolean isFavouriteReportUsedByComparisonReport(Long favouriteReportId);
}
