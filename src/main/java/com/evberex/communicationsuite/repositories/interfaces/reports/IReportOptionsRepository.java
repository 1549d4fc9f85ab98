/*
 * Declares storage for report settings, mostly keyed by an Integer id plus a String table name.
 * Some methods read and write whole ReportOptionEntity records, including a separate set of new
 * report options looked up by user, company or profile id. Others store page options for a
 * ReportColumnPropertyEntity and User, expose column visibility as org.json structures and column
 * attributes as metadata rows, and read or set a show-graph value.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports;

import com.evberex.communicationsuite.models.entities.reports.PageOptions;
import com.evberex.communicationsuite.models.entities.reports.ReportColumnPropertyEntity;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.entities.reports.ReportOptionEntity;
import com.evberex.communicationsuite.models.users.User;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/****************************************************************************
 * Interface for performing CRUD operations on REPORT_OPTION table
 *****************************************************************************/

public interface IReportOptionsRepository {

    ReportOptionEntity getByUserId(Integer userId, String tableName);

    boolean saveNewReportOptions(ReportOptionEntity reportOptionEntity);

    boolean update(ReportOptionEntity reportOptionEntity);

    boolean updateNewReportOptions(ReportOptionEntity reportOptionEntity);

    boolean saveHeaders(ReportOptionEntity reportOptionEntity);

    boolean updateHeaders(ReportOptionEntity reportOptionEntity);

    boolean save(ReportOptionEntity reportOptionEntity);

    ReportOptionEntity getByUserIdNewReportOptions (Integer id);

    PageOptions getPageOptions(ReportColumnPropertyEntity reportColumnPropertyEntity, User user);

    /**
     * Has the same parameters and return type as getPageOptions, so callers choose between them by
     * name alone.
     */
    PageOptions getPageOptionsOrDefault(ReportColumnPropertyEntity reportColumnPropertyEntity, User user);

    void savePageOptions(ReportColumnPropertyEntity reportColumnPropertyEntity, User user);

    void updatePageOptions(ReportColumnPropertyEntity reportColumnPropertyEntity, User user);

    ReportOptionEntity getByCompanyIdNewReportOptions (Integer id);

    ReportOptionEntity getByProfileIdNewReportOptions (Integer id);

    /**
     * Uses the same id and table name key as the visibility and attribute lookups, plus an int
     * showGraph value for the record it may create.
     */
    void createIfNotExist(Integer id, String tableName, int showGraph);

    /**
     * The same id and table name key yields a JSONObject here and a JSONArray from
     * getNuxtColumnVisibility.
     */
    JSONObject getColumnVisibility(Integer id, String tableName);

    JSONArray getNuxtColumnVisibility(Integer id, String tableName);

    List<ReportMetaDataEntity> getColumnAttribute(Integer id, String tableName);

    /**
     * Both show-graph methods take an Integer id alone, without a table name, and return an
     * Integer.
     */
    Integer updateShowGraph(Integer id, Integer showGraph);

    Integer getShowGraph(Integer id);

}
