/*
 * Serves the company variant of the concurrent-usage report through two form-encoded POST
 * endpoints, one returning the grid as JSON and one building an export file from it. It follows
 * the same steps as the all-records controller, mapping the form, filtering by organization
 * permission and calling the company report service, but guards fewer of them. A
 * BadRequestException caught here becomes 422 with a JSON message body. Collaborators are set once
 * by the constructor.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.concurrentlyUsage.IConcurrentlyUsageCompanyReportService;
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

/**
 * Shares the /report/call/concurrent prefix with ConcurrentlyUsageAllController; this class owns
 * /company and /company/export/{type}.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "/report/call/concurrent", produces = "application/json")
public class ConcurrentlyUsageCompanyController {

    private CallListReportRequestMapper mapper;
    private MiscService miscService;
    private OrgRequestEditorService reportHelperService;
    private IExportReportService exportReportService;
    private IConcurrentlyUsageCompanyReportService concurrentlyUsageCompanyReportService;


    @RateLimiter
    @Secured
    @PostMapping(value = "/company", consumes = "application/x-www-form-urlencoded", produces = "application/json; charset=utf-8")
    public ResponseEntity<?> getCompanyListData(HttpServletRequest httpRequest, @RequestParam MultiValueMap<String, String> form) {

        User user = ContextManager.get().getUser();
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        CallListReportRequest request = null;

        try {

            // Only mapping sits inside the try; the viewer id, filtering and service call that
            // follow are not wrapped, so an exception from them is not turned into a 422 here.
            request = mapper.map(form);

        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // request is non-null here because a failed mapping has already returned.
        request.setViewerUserId(user.getUserId());

        String pageId = miscService.getPageId(httpRequest);
        reportHelperService.organizationFilterByPermission(user, request, pageId);
        // The id concurrent-report-company differs from concurrent-report-all, which the
        // all-records controller sets.
        request.setReportId("concurrent-report-company");

        // The ReportResponse is returned unchanged with 200, whatever its data holds.
        ReportResponse data = concurrentlyUsageCompanyReportService.getCompanyListData(request, user);

        return ResponseEntity.ok().body(data);
    }

    /**
     * Binds the form as the request body, unlike the list endpoint's request parameters.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/company/export/{type}", consumes = "application/x-www-form-urlencoded")
    public ResponseEntity<?> getExport(@RequestBody MultiValueMap<String, String> form, @PathVariable("type") String type, HttpServletRequest httpRequest) {

        User user = ContextManager.get().getUser();
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        CallListReportRequest request;

        try {

            request = mapper.map(form);

            // The returned request replaces the mapped one and is what preparation and the service
            // call see.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, messages);

            // Preparation takes the raw form and HTTP request; a BadRequestException from any of
            // these three steps gives 422.
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);

        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // The page id is needed only by the export call below.
        String pageId = miscService.getPageId(httpRequest);


        // Unlike the all-records export, this service call is not inside a try.
        ReportResponse reportResponse = concurrentlyUsageCompanyReportService.getCompanyListData(request, user);

        // Pie-chart data is removed before the emptiness check and the file build.
        exportReportService.removePieChartForData(reportResponse);

        JSONObject err = new JSONObject();

        // isEmpty treats null and empty data alike, so neither produces a file.
        if (!CollectionUtils.isEmpty(reportResponse.getData())) {

            ByteArrayOutputStream response;
            try {
                // Only a BadRequestException from building the export maps to 422; on success the
                // raw bytes go back with 200 and no file headers.
                response = exportReportService.getQueueableExportResponse(type, reportResponse, messages, form, pageId, this.getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }

            return ResponseEntity.ok(response.toByteArray());

        } else {
            // The message comes from the user's locale bundle; getString throws
            // MissingResourceException if the key is absent there and in its parents.
            err.put("message", messages.getString("Export_Empty"));

            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

    }

    public ConcurrentlyUsageCompanyController(final CallListReportRequestMapper mapper, final MiscService miscService,
                                              final OrgRequestEditorService reportHelperService, final IExportReportService exportReportService,
                                              final IConcurrentlyUsageCompanyReportService concurrentlyUsageCompanyReportService) {
        this.mapper = mapper;
        this.miscService = miscService;
        this.reportHelperService = reportHelperService;
        this.exportReportService = exportReportService;
        this.concurrentlyUsageCompanyReportService = concurrentlyUsageCompanyReportService;
    }

}
