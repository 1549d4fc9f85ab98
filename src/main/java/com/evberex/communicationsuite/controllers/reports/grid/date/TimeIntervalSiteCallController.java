/*
 * Serves a call list per site over a time interval, either as JSON or as a downloadable file. Both
 * endpoints map the posted URL-encoded form into a CallListReportRequest, let
 * OrgRequestEditorService adjust it from the HTTP request, and then ask
 * ITimeIntervalSiteCallService for the report for the user held by ContextManager. The export path
 * also merges favourite report parameters, loads a message bundle for the user's locale, attaches
 * Excel column formats and hands the report to IExportReportService. Each BadRequestException
 * caught here becomes a 422 response whose JSON body has one "message" key.
 */
package com.evberex.communicationsuite.controllers.reports.grid.date;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.date.ITimeIntervalSiteCallService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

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
 * With this base path the endpoints answer at report/grid/date/list/site and
 * report/grid/date/list/site/export/{type}.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "report/grid/date/list", produces = MediaType.APPLICATION_JSON_VALUE)
public class TimeIntervalSiteCallController {

    /**
     * The five collaborators are set only by the constructor at the end of the class and are never
     * reassigned.
     */
    private MiscService miscService;
    private CallListReportRequestMapper mapper;
    private OrgRequestEditorService reportHelperService;
    private IExportReportService exportReportService;
    private ITimeIntervalSiteCallService timeIntervalSiteCallService;

    /**
     * Returns the report as JSON; only form mapping failures become 422, while a ParseException or
     * any other exception from the later calls leaves the method.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/site", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getSiteCallList(
            @RequestBody MultiValueMap<String, String> form, HttpServletRequest httpRequest)
            throws ParseException {

        User user = ContextManager.get().getUser();
        CallListReportRequest request = null;
        try {
            // If the mapper throws, the method returns before filterRequest, so the null request
            // is never passed on.
            request = mapper.map(form);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            // For example, a mapper message "bad date" yields status 422 with body {"message":"bad
            // date"}.
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // The request is edited here and only then given to the service, so changes made to it
        // shape the report.
        reportHelperService.filterRequest(request, httpRequest);
        return ResponseEntity.ok(timeIntervalSiteCallService.getSiteCallList(request, user));
    }

    /**
     * Exports the same site report as a file of the given type; an empty report or a
     * BadRequestException gives 422 with a JSON message.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/site/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getCallSiteList(
            @RequestBody MultiValueMap<String, String> form,
            @PathVariable("type") String type,
            HttpServletRequest httpRequest) throws ParseException {

        User user = ContextManager.get().getUser();
        // The user's locale string picks the "messages" bundle used for favourite parameters,
        // export labels and the Export_Empty text at the end.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        CallListReportRequest request;
        try {
            request = mapper.map(form);
            // The favourite step may return a different request object, so the reassigned value is
            // the one used from here on.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            // All three preparation steps share one try, so a BadRequestException from any of them
            // ends the call before a report is fetched.
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        String pageId = miscService.getPageId(httpRequest);

        // The full report is fetched first, and its row count then decides whether anything is
        // exported.
        ReportResponse reportResponse = timeIntervalSiteCallService.getSiteCallList(request, user);
        JSONObject err = new JSONObject();
        // With zero rows this branch is skipped and the method falls through to the localized
        // Export_Empty error.
        if (reportResponse.getData().size() > 0) {
            ByteArrayOutputStream response;
            try {
                Map<Integer, Integer> cellFormats = timeIntervalSiteCallService.getExcelColumnFormat(request);
                reportResponse.setExcelFormat(cellFormats);
                // The queueable export receives the page id and this controller's class along with
                // the form and bundle.
                response = exportReportService.getQueueableExportResponse(type, reportResponse,
                        bundle, form, pageId, getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            // The download file name comes from the report title and the export type.
            String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);

            // The body is the raw bytes of the export stream, with Content-Type taken from
            // getExcelContentType.
            return ResponseEntity
                    .ok()
                    .header("Content-Disposition", contentDisposition)
                    .header("Content-Type", exportReportService.getExcelContentType())
                    .body(response.toByteArray());
        }
    	err.put("message", bundle.getString("Export_Empty"));
        return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
    }

    /**
     * Spring injects the collaborators through this single constructor.
     */
    public TimeIntervalSiteCallController(final MiscService miscService,
                                          final CallListReportRequestMapper mapper,
                                          final OrgRequestEditorService reportHelperService,
                                          final IExportReportService exportReportService,
                                          final ITimeIntervalSiteCallService timeIntervalSiteCallService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.exportReportService = exportReportService;
        this.timeIntervalSiteCallService = timeIntervalSiteCallService;
    }
}
