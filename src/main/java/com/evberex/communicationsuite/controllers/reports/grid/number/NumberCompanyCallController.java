/*
 * Serves the company-level calls-per-number report under report/grid/number/company, sharing its
 * base path with the all-calls controller. The JSON handler maps the form body, runs it through
 * the organisation editor service and returns INumberCompanyCallService's report. The export
 * handler builds the request the same way as the all-calls export but queries only once. It strips
 * the pie chart and judges emptiness itself from the data size before rendering a queueable export
 * with download headers. Mapping and rendering errors give 422 with the message in a JSON body.
 */
package com.evberex.communicationsuite.controllers.reports.grid.number;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.number.INumberCompanyCallService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;

import java.io.ByteArrayOutputStream;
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

import static org.springframework.http.ResponseEntity.ok;
import static org.springframework.http.ResponseEntity.status;

@RestController
@CrossOrigin
@RequestMapping(value = "report/grid/number", produces = MediaType.APPLICATION_JSON_VALUE)
public class NumberCompanyCallController {
    private MiscService miscService;
    private CallListReportRequestMapper mapper;
    /**
     * Typed as OrgRequestEditorService; the grid handler calls filterRequest on it and the export
     * handler calls prepareRequestAndFilterOrganization.
     */
    private OrgRequestEditorService reportHelperService;
    private IExportReportService exportReportService;
    private INumberCompanyCallService numberCompanyCallService;


    /**
     * Only mapping is guarded. An exception from filterRequest or the company query propagates
     * instead of becoming a 422.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/company", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getCallListDetail(@RequestBody MultiValueMap<String, String> form,
                                               HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        CallListReportRequest request = null;
        try {
            request = mapper.map(form);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        reportHelperService.filterRequest(request, httpRequest);
        // The company service takes just the request and user, with no flag or page id.
        return ok(numberCompanyCallService.getCompanyNumberCalls(request, user));
    }

    @RateLimiter
    @Secured
    @PostMapping(value = "/company/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getDetailCallAllList(@RequestBody MultiValueMap<String, String> form,
                                                  @PathVariable(name = "type") String type,
                                                  HttpServletRequest httpRequest) {

        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        CallListReportRequest request;
        try {
            request = mapper.map(form);
            // The favourite-report step returns the request used from here on, and organisation
            // preparation then works on that result.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        // This page id is only forwarded to the queueable export call below.
        String pageId = miscService.getPageId(httpRequest);
        // A single query serves both the emptiness check and the export itself.
        ReportResponse reportResponse = numberCompanyCallService.getCompanyNumberCalls(request, user);
        exportReportService.removePieChartForData(reportResponse);
        JSONObject err = new JSONObject();
        // With zero rows, rendering is skipped and the flow falls through to 422 with the
        // localised Export_Empty text. With one or more rows, a file is rendered.
        if (reportResponse.getData().size() > 0) {
            ByteArrayOutputStream response;
            try {
                Map<Integer, Integer> cellFormats = numberCompanyCallService.getExcelColumnFormat(request);
                reportResponse.setExcelFormat(cellFormats);
                // Receives the page id and the controller class along with the type, data, bundle
                // and form. A BadRequestException it raises becomes 422.
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            // The filename comes from the report title and the type. The Content-Type is the
            // export service's Excel type whatever type was requested.
            String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);
            return ok().header("Content-Disposition", contentDisposition)
                    .header("Content-Type", exportReportService.getExcelContentType())
                    .body(response.toByteArray());
        }
        err.put("message", bundle.getString("Export_Empty"));
        return status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
    }

    /**
     * Spring injects all five collaborators through this constructor.
     */
    public NumberCompanyCallController(final MiscService miscService,
                                       final CallListReportRequestMapper mapper,
                                       final OrgRequestEditorService reportHelperService,
                                       final IExportReportService exportReportService,
                                       final INumberCompanyCallService numberCompanyCallService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.exportReportService = exportReportService;
        this.numberCompanyCallService = numberCompanyCallService;
    }
}
