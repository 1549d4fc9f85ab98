/*
 * Serves the country report grid from form-encoded POSTs, both as JSON and as an export file.
 * Every handler maps the form into a CallListReportRequest, runs an organization filter on it, and
 * gets a ReportResponse from ICountryAllService. The JSON handlers attach a localized warning when
 * GridReportUtility flags an internal parameter in the form. The export handler also applies
 * favourite report parameters, removes pie chart data, attaches Excel column formats and returns
 * the bytes built by IExportReportService, or a 422 when there are no rows.
 */
package com.evberex.communicationsuite.controllers.reports.grid.country;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.country.ICountryAllService;
import com.evberex.communicationsuite.utilities.GridReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller class is used for Country All Screen in Reports Module
 */
@RestController
@CrossOrigin
@RequestMapping(value = "/report/grid/country", produces = "application/json")
@AllArgsConstructor
public class CountryAllController {

    /**
     * Injected through the Lombok all-args constructor, and reportHelperService holds an
     * OrgRequestEditorService.
     */
    private MiscService miscService;
    private GridReportUtility gridReportUtility;
    private ICountryAllService countryAllService;
    private OrgRequestEditorService reportHelperService;
    private IExportReportService exportReportService;
    private CallListReportRequestMapper mapper;

    /**
     * POST /report/grid/country/list returns the country grid as JSON.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/list", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE, produces = "application/json; charset=UTF-8")
    public ResponseEntity<?> getCountryListData(@RequestBody MultiValueMap<String, String> form,
                                                   HttpServletRequest httpRequest) {

        CallListReportRequest request = null;
        try {
            // Only BadRequestException from mapping is caught, and it becomes 422 with {"message":
            // text} before any user context is read.
            request = mapper.map(form);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // The current user supplies both the bundle locale and the identity for the permission
        // filter below.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        String pageId = miscService.getPageId(httpRequest);
        // The filter edits request using this request's page id, so it must run before the service
        // reads the request.
        reportHelperService.organizationFilterByPermission(user, request, pageId);

        ReportResponse data = countryAllService.getCountryListData(request);

        // The data is returned either way, and the check only adds the bundle's Warning_message
        // text.
        if (gridReportUtility.checkInternalParameter(form)) {
            data.setWarning(bundle.getString("Warning_message"));
        }

        // Responds 200 with the ReportResponse as JSON, including any warning set above.
        return ResponseEntity.ok().body(data);
    }

    /**
     * Same steps as /list, served under /list/all, and both call getCountryListData.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/list/all", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE, produces = "application/json; charset=UTF-8")
    public ResponseEntity<?> getCountryAllListData(@RequestBody MultiValueMap<String, String> form,
                                                HttpServletRequest httpRequest) {

        CallListReportRequest request = null;
        try {
            request = mapper.map(form);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        String pageId = miscService.getPageId(httpRequest);
        reportHelperService.organizationFilterByPermission(user, request, pageId);

        ReportResponse data = countryAllService.getCountryListData(request);

        if (gridReportUtility.checkInternalParameter(form)) {
            data.setWarning(bundle.getString("Warning_message"));
        }

        return ResponseEntity.ok().body(data);
    }

    /**
     * Exports the country report in the format named by type, and may throw ParseException to the
     * caller.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/list/all/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getCallAllList(@RequestBody MultiValueMap<String, String> form,
                                             @PathVariable("type") String type,
                                             HttpServletRequest httpRequest) throws ParseException {
        CallListReportRequest request;

        // The bundle is loaded before mapping because defineFavouriteReportParameters takes it.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        try {
            request = mapper.map(form);
            // The result replaces request, since the service may return a different request object
            // than the one passed in.
            request = exportReportService.defineFavouriteReportParameters(form,request,mapper,bundle);
            // This variant takes the raw form as well as the request, and a BadRequestException
            // from any of these three calls gives 422.
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // The unmodified page id is passed on to getQueueableExportResponse together with the
        // form.
        String pageId = miscService.getPageId(httpRequest);
        ReportResponse reportResponse = countryAllService.getCountryListData(request);
        // Pie chart data is removed before the row count is checked and the export is built.
        exportReportService.removePieChartForData(reportResponse);

        JSONObject err = new JSONObject();
        // No rows means no file: the response is 422 with the localized Export_Empty message.
        if (reportResponse.getData().size() > 0) {
            ByteArrayOutputStream response;
            try {
                // Integer-keyed column formats are computed from the request and stored on the
                // response so the export can apply them.
                Map<Integer,Integer> cellFormats = countryAllService.getExcelColumnFormat(request);
                reportResponse.setExcelFormat(cellFormats);
                // A BadRequestException while building the export also gives 422.
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, getClass());
            }
            catch (BadRequestException e){
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }

            // The file name comes from the report title and the export type.
            String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);

            // Content-Type is taken from getExcelContentType, whatever value type has.
            return ResponseEntity.ok().header("Content-Disposition", contentDisposition)
                    .header("Content-Type", exportReportService.getExcelContentType())
                    .body(response.toByteArray());
        } else {
            err.put("message", bundle.getString("Export_Empty"));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

}
