/*
 * Serves the all-records concurrent-usage report through two form-encoded POST endpoints: one
 * returns the grid as JSON, and the other builds an export file from the same data. Each handler
 * takes the current user from ContextManager, maps the form into a CallListReportRequest, narrows
 * it by organization permissions and asks the report service for a ReportResponse. A
 * BadRequestException from any guarded step ends the call with 422 and a JSON body whose only key
 * is message. The five collaborators are set once by the constructor and shared by both handlers.
 */
package com.evberex.communicationsuite.controllers.reports.grid.concurrentlyUsage;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.concurrentlyUsage.IConcurrentlyUsageAllReportService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.CollectionUtils;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
@RequestMapping(value = "/report/call/concurrent", produces = "application/json")
public class ConcurrentlyUsageAllController {

    private CallListReportRequestMapper mapper;
    private MiscService miscService;
    private OrgRequestEditorService reportHelperService;
    private IConcurrentlyUsageAllReportService concurrentlyUsageAllReportService;
    private IExportReportService exportReportService;


    @RateLimiter
    @Secured
    @PostMapping(value = "/all", consumes = "application/x-www-form-urlencoded", produces = "application/json; charset=utf-8")
    public ResponseEntity<?> getAllListData(HttpServletRequest httpRequest, @RequestParam MultiValueMap<String, String> form) {


        // The user must already be present in the context; its locale string selects the language
        // of the messages bundle.
        User user = ContextManager.get().getUser();
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        CallListReportRequest request = null;
        ReportResponse data = new ReportResponse();

        try {

            // Mapping can reject the form with BadRequestException, which skips every later step
            // and lands in the catch below.
            request = mapper.map(form);

            request.setViewerUserId(user.getUserId());
            String pageId = miscService.getPageId(httpRequest);
            // Filtering receives the user and the page id derived from the HTTP request; it runs
            // after the viewer id is stamped and before the report id is fixed.
            reportHelperService.organizationFilterByPermission(user, request, pageId);
            // This fixed id differs from concurrent-report-company, which the company controller
            // sets on the same request type.
            request.setReportId("concurrent-report-all");
            data = concurrentlyUsageAllReportService.getAllListData(request, user);

        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        return ResponseEntity.ok().body(data);
    }

    /**
     * Export binds the form as the request body, passes it through defineFavouriteReportParameters
     * and prepares the request in one call rather than stamping ids as the list endpoint does.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/all/export/{type}", consumes = "application/x-www-form-urlencoded")
    public ResponseEntity<?> getExport(@RequestBody MultiValueMap<String, String> form, @PathVariable("type") String type, HttpServletRequest httpRequest) {

        User user = ContextManager.get().getUser();
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        CallListReportRequest request;

        try {

            request = mapper.map(form);
            // The returned request replaces the mapped one, so preparation and the service call
            // see this version.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, messages);
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);

        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // Read only after validation succeeds; it is forwarded to the export service with the form
        // and this controller's class.
        String pageId = miscService.getPageId(httpRequest);


        ReportResponse reportResponse = new ReportResponse();

        try {
            reportResponse = concurrentlyUsageAllReportService.getAllListData(request, user);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // Pie-chart data is stripped before the emptiness check and the file build.
        exportReportService.removePieChartForData(reportResponse);

        JSONObject err = new JSONObject();

        // CollectionUtils.isEmpty is true for null and for an empty collection, so both give the
        // localized Export_Empty message with 422 instead of a file.
        if (!CollectionUtils.isEmpty(reportResponse.getData())) {

            ByteArrayOutputStream response;
            try {
                response = exportReportService.getQueueableExportResponse(type, reportResponse, messages, form, pageId, this.getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }

            // Sends only the raw bytes with status 200; no file name or content type header is
            // added here.
            return ResponseEntity.ok(response.toByteArray());

        } else {
            // ResourceBundle.getString throws MissingResourceException if neither the locale's
            // bundle nor its parents hold Export_Empty.
            err.put("message", messages.getString("Export_Empty"));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

    }

    public ConcurrentlyUsageAllController(final CallListReportRequestMapper mapper, final MiscService miscService,
                                          final OrgRequestEditorService reportHelperService, final IConcurrentlyUsageAllReportService concurrentlyUsageAllReportService,
                                          final IExportReportService exportReportService) {
        this.mapper = mapper;
        this.miscService = miscService;
        this.reportHelperService = reportHelperService;
        this.concurrentlyUsageAllReportService = concurrentlyUsageAllReportService;
        this.exportReportService = exportReportService;
    }

}
