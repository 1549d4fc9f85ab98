/*
 * Declares the contract for report column options: visibility, width, fixed-left columns,
 * ordering, page options and headers, held as ReportOptionEntity records that can be fetched by
 * user, company or profile id. Visibility comes in two shapes, a JSONObject and a JSONArray for
 * the Nuxt variants, each with a default counterpart. The save, update, delete and header methods
 * report their outcome as a boolean rather than through a checked exception.
 */
package com.evberex.communicationsuite.services.interfaces.reports;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.PageOptions;
import com.evberex.communicationsuite.models.entities.reports.ReportColumnPropertyEntity;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.entities.reports.ReportOptionEntity;
import com.evberex.communicationsuite.models.users.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public interface IReportOptionsService {

    void processVisibilityWidth(ReportColumnPropertyEntity newCol, User user) throws JsonProcessingException;

    void processFixLeft(ReportColumnPropertyEntity newCol, User user);

    PageOptions getPageOptions(ReportColumnPropertyEntity newColumns, User user);

    boolean save(ReportOptionEntity reportOption);

    boolean update(ReportOptionEntity reportOption);

    boolean delete(ReportOptionEntity reportOption);

    boolean saveHeaders(ReportOptionEntity reportOption);

    boolean updateHeaders(ReportOptionEntity reportOption);

    ReportOptionEntity getByUserId(Integer user_id, String reportName);

    ReportOptionEntity getByUserIdNewReportOptions(Integer user_id);

    ReportOptionEntity getByCompanyIdNewReportOptions(Integer company_id);

    ReportOptionEntity getByProfileIdNewReportOptions(Integer profile_id);

    /**
     * Takes the profile id as a primitive int while the user id is a boxed Integer, so a null
     * profile id cannot reach the implementation.
     */
    void createIfNotExist(Integer userId, String reportName, int profileId);

    int getOrderColumn(User user, String reportName, int normalIndex);

    ArrayList<String> getColumnOrderedJSONHeader(List<String> headerList, User user, String reportName);

    ArrayList<Boolean> getColumnOrderedVisibility(User user, String reportName);

    JSONObject getColumnVisibility(Integer userId, String reportName);

    JSONArray getNuxtColumnVisibility(Integer userId, String reportName);

    List<ReportMetaDataEntity> getColumnAttribute(Integer userId, String reportName);

    /**
     * Builds a default from a column count alone, whereas getNuxtDefaultVisibility takes a report
     * name; getVisibilityAsJSONObject turns a list of flags into a JSONObject.
     */
    JSONObject getDefaultVisibility(int size);
    JSONObject getVisibilityAsJSONObject(ArrayList<Boolean> bArray);

    JSONArray getNuxtDefaultVisibility(String reportName);

    void setTooltipByBundle(JSONArray header, String bundlePrefix);

    /**
     * Takes the flag as a boxed Integer, returns a map from strings to integers, and declares
     * BadRequestException.
     */
    Map<String, Integer> updateShowGraph(User user, Integer showGraph) throws BadRequestException;

    /**
     * Takes the selected and hidden column lists separately with the report name, and declares
     * JsonProcessingException just as processVisibilityWidth does.
     */
    void handleHiddenColumns(List<Attribute> selectedCols,List<Attribute> hiddenCols, String reportName) throws JsonProcessingException;

}
