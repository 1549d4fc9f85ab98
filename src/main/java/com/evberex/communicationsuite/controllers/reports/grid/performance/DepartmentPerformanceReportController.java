/*
 * Serves a department performance report from form-encoded POST requests, as report data or as an
 * exported file. Each endpoint maps the form into a CallListReportRequest and adjusts it through
 * OrgRequestEditorService. It then calls the department report service with the HTTP request, the
 * prepared request and the current user. The export endpoint additionally applies favourite-report
 * parameters, refuses empty results, and has the export service turn the report into bytes. A
 * BadRequestException from mapping, preparation or export is reported as HTTP 422 with a JSON
 * {"message": ...} body.
 */
package com.evberex.communicationsuite.controllers.reports.grid.performance;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.performance.IDepartmentPerformanceReportService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
@RequestMapping(value = "/report/performance",
        produces = "application/json")
public class DepartmentPerformanceReportController {

    /**
     * All collaborators are set only by the constructor.
     */
    private MiscService miscService;
    private CallListReportRequestMapper mapper;
    private OrgRequestEditorService reportHelperService;
    private IExportReportService exportReportService;
    private IDepartmentPerformanceReportService departmentPerformanceReportService;

    /**
     * Returns the department report with status 200, or 422 when the form cannot be mapped. In
     * that case nothing after mapping runs.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/department",
            consumes = "application/x-www-form-urlencoded")
    public ResponseEntity<?> getCallList(@RequestBody MultiValueMap<String, String> form,
                                         HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        CallListReportRequest request = null;
        try {
            request = this.mapper.map(form);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        // The request is changed in place and then handed to the service, so the filtering here
        // decides what the service sees.
        this.reportHelperService.filterRequest(request, httpRequest);
        // The service receives the raw HTTP request as well as the mapped request and the user.
        return ResponseEntity.ok(this.departmentPerformanceReportService.getDepartmentPerformance(httpRequest, request, user));
    }

    /**
     * The {type} path variable is forwarded unchanged to the export service along with the form
     * and the page id.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/department/export/{type}",
            consumes = "application/x-www-form-urlencoded")
    public ResponseEntity<?> getPerformanceCallList(@RequestBody MultiValueMap<String, String> form,
                                                    @PathVariable("type") String type,
                                                    HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        // The locale string on the user selects the "messages" bundle. For example, "fr" loads
        // messages_fr when present, and otherwise ResourceBundle falls back in its usual order.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        CallListReportRequest request;
        try {
            request = this.mapper.map(form);
            // The returned request replaces the mapped one. The organization step that follows
            // works on this replacement, so the two calls must stay in this order.
            request = this.exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            this.reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        // The page id is taken from the HTTP request for use by the export call.
        String pageId = this.miscService.getPageId(httpRequest);
        // Unlike the customer-based export, no Excel column formats are attached to this response
        // before export.
        ReportResponse reportResponse = this.departmentPerformanceReportService.getDepartmentPerformance(httpRequest, request, user);
        JSONObject err = new JSONObject();
        ByteArrayOutputStream response;
        // Only a non-empty result is exported. With zero rows, the method skips the export service
        // entirely and returns the localized Export_Empty message.
        if (reportResponse.getData().size() > 0) {
            try {
                response = this.exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            // The whole in-memory export is returned as the 200 body.
            return ResponseEntity.ok(response.toByteArray());
        }
        // The empty-result case uses the same 422 status and JSON shape as the mapping errors,
        // with a message from the user's bundle.
        err.put("message", bundle.getString("Export_Empty"));
        return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
    }

    /**
     * Spring injects the five collaborators through this single constructor.
     */
    public DepartmentPerformanceReportController(final MiscService miscService,
                                                 final CallListReportRequestMapper mapper,
                                                 final OrgRequestEditorService reportHelperService,
                                                 final IExportReportService exportReportService,
                                                 final IDepartmentPerformanceReportService departmentPerformanceReportService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.exportReportService = exportReportService;
        this.departmentPerformanceReportService = departmentPerformanceReportService;
    }
}
