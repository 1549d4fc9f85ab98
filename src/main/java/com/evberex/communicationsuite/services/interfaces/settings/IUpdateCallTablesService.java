/*
 * Declares call table updates: two daily variants, one for the classic request model and one for
 * the Nuxt request model, and a monthly run with no arguments.
 */
package com.evberex.communicationsuite.services.interfaces.settings;

import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.ArrayList;
import java.util.ResourceBundle;

import org.json.JSONObject;

public interface IUpdateCallTablesService {
    void runCallTableUpdateDaily(boolean isUpdate, CallListReportRequest request, JSONObject selectedOrganizationData, ArrayList<String> headerList, boolean isSpecifics, ResourceBundle messages);
    /**
     * The Nuxt variant takes report metadata and a language string in place of the JSON
     * organization data and header list of runCallTableUpdateDaily.
     */
    void runCallTableUpdateDailyNuxt(boolean isUpdated,CallListReportNuxtRequest request,ReportMetaDataEntity reportMetaDataEntity,boolean isSpecifics,ResourceBundle messages,String language);
    /**
     * Takes no arguments, so it needs no request context to run.
     */
    void runCallTableUpdateMonthly();
}
