/*
 * Serves a company performance report through form-encoded POSTs, either as data or as an exported
 * file. Both endpoints map the form into a CallListReportRequest and return a 422 JSON message
 * when mapping throws BadRequestException. The list endpoint filters the request and returns the
 * service result, and the service also receives the servlet request. The export endpoint applies
 * favourite-report parameters and organization filtering, loads the report, and returns the export
 * bytes only when there is at least one data row. With no rows, it returns the localized
 * Export_Empty message as a 422.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.performance.ICompanyPerformanceReportService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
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

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

/**
 * The mapping starts with a slash, unlike the site controller's report/grid/number; Spring
 * resolves both forms to the same root-relative path.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "/report/performance", produces = APPLICATION_JSON_VALUE)
public class CompanyPerformanceReportController {
    private MiscService miscService;
    private CallListReportRequestMapper mapper;
    private OrgRequestEditorService reportHelperService;
    private IExportReportService exportReportService;
    private ICompanyPerformanceReportService companyPerformanceReportService;

    @RateLimiter
    @Secured
    @PostMapping(value = "/company",
            consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getCallList(@RequestBody MultiValueMap<String, String> form,
                                         HttpServletRequest httpRequest) {
        // The user is read before mapping so it is available for the service call. A failed
        // mapping returns before the user is used.
        User user = ContextManager.get().getUser();
        CallListReportRequest request;
        try {
            request = mapper.map(form);
        }
         catch(BadRequestException e){
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        // Runs outside the try, so exceptions thrown while filtering are not turned into a 422
        // here.
        reportHelperService.filterRequest(request, httpRequest);

        // The servlet request goes to the service along with the filtered request and the user.
        return ResponseEntity.ok(companyPerformanceReportService.getCompanyPerformance(httpRequest, request, user));
    }

    @RateLimiter
    @Secured
    @PostMapping(value = "/company/export/{type}",
            consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getPerformanceCallList(@RequestBody MultiValueMap<String, String> form,
                                                    @PathVariable("type") String type,
                                                    HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        // The bundle follows the user's locale and serves both the favourites step and the
        // empty-export message.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        CallListReportRequest request;
        try {
            request = mapper.map(form);
            // The request is replaced by the result, so the filtering on the next line works on
            // the favourites-adjusted request.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        }
        catch (BadRequestException e){
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        // The page id is passed to the queueable export along with the raw form and this
        // controller's class.
        String pageId = miscService.getPageId(httpRequest);

        // Unlike the site export, no pie-chart removal or Excel column format is applied to this
        // response before it is exported.
        ReportResponse reportResponse = companyPerformanceReportService.getCompanyPerformance(httpRequest, request, user);
        JSONObject err = new JSONObject();
        // The export proceeds only for a non-empty data list; getData() must not be null.
        if(reportResponse.getData().size() > 0) {
            ByteArrayOutputStream response;
            try {
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
            }
            catch (BadRequestException e){
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            // The bytes are returned in a plain 200 without Content-Disposition or Content-Type
            // headers.
            return ResponseEntity.ok(response.toByteArray());
        }
        // The empty case is answered as a 422 with the localized Export_Empty text.
        err.put("message", bundle.getString("Export_Empty"));
        return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
    }

    public CompanyPerformanceReportController(final MiscService miscService, final CallListReportRequestMapper mapper, final OrgRequestEditorService reportHelperService, final IExportReportService exportReportService, final ICompanyPerformanceReportService companyPerformanceReportService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.exportReportService = exportReportService;
        this.companyPerformanceReportService = companyPerformanceReportService;
    }
}
