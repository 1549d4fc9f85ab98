/*
 * Serves the all-calls-per-number grid report under report/grid/number/all, both as JSON and as an
 * exported file. Each handler takes the current user from ContextManager and turns the
 * form-encoded body into a CallListReportRequest with the mapper. It then passes that request to
 * the organisation editor service and asks INumberAllCallService for the report. A
 * BadRequestException from mapping or export becomes a 422 response whose JSON body holds only the
 * exception message. The collaborators are set once in the constructor and never reassigned in
 * this class.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.number.INumberAllCallService;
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
public class NumberAllCallController {

    private MiscService miscService;
    private CallListReportRequestMapper mapper;
    /**
     * Typed as OrgRequestEditorService despite its name; both handlers hand the mapped request to
     * it before querying the report.
     */
    private OrgRequestEditorService reportHelperService;
    private IExportReportService exportReportService;
    private INumberAllCallService numberAllCallService;

    /**
     * Only mapping sits in the try. An exception from filterRequest or the service call propagates
     * out of this method and does not become a 422.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/all", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getCallListDetail(@RequestBody MultiValueMap<String, String> form,
                                               HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        CallListReportRequest request = null;
        try {
            // If mapping throws, the method returns before request is used, so the null it starts
            // with never reaches filterRequest.
            request = mapper.map(form);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        reportHelperService.filterRequest(request, httpRequest);
        return ok(numberAllCallService.getAllNumberCalls(request, user, false));
    }

    /**
     * Exports the same report in the format named by the type path segment. The steps run in
     * order: map, apply favourite-report parameters, prepare and filter by organisation, check
     * exportability, then render. Each step depends on the request produced by the one before.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/all/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getDetailCallAllList(@RequestBody MultiValueMap<String, String> form,
                                                  @PathVariable(name = "type") String type,
                                                  HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        // Messages, including the empty-export text, come from the messages bundle for a Locale
        // built from the user's locale string.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        JSONObject err = new JSONObject();
        CallListReportRequest request;
        try {
            request = mapper.map(form);
            // The returned request replaces the mapped one, so every later step works on the
            // version with favourite-report parameters applied.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            err.put("message", e.getMessage());
            return status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        String pageId = miscService.getPageId(httpRequest);
        // This first query passes true, and its result only feeds the exportability check below.
        // The data actually written out comes from a second query that passes false.
        ReportResponse reportMeta = numberAllCallService.getAllNumberCalls(request, user, true);
        ByteArrayOutputStream response;
        try {
            // When the check fails, the client gets 422 with the localised Export_Empty message,
            // and the second, full query never runs.
            boolean isExportable = exportReportService.isExportable(type, form, reportMeta, request, pageId);
            if (!isExportable) {
                err.put("message", bundle.getString("Export_Empty"));
                return status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            ReportResponse reportResponse = numberAllCallService.getAllNumberCalls(request, user, false);
            // The pie chart is removed and the service's column formats are attached before
            // rendering, so the exporter sees both changes.
            exportReportService.removePieChartForData(reportResponse);
            Map<Integer, Integer> cellFormats = numberAllCallService.getExcelColumnFormat(request);
            reportResponse.setExcelFormat(cellFormats);
            // The rendered bytes become the 200 body; any BadRequestException raised while
            // checking or rendering still ends as 422.
            response = exportReportService.getExportResponse(type, reportResponse, bundle, form, this.getClass());
        } catch (BadRequestException e) {
            err.put("message", e.getMessage());
            return status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        return ok(response.toByteArray());
    }

    /**
     * Spring fills the five collaborators through this single constructor.
     */
    public NumberAllCallController(final MiscService miscService,
                                   final CallListReportRequestMapper mapper,
                                   final OrgRequestEditorService reportHelperService,
                                   final IExportReportService exportReportService,
                                   final INumberAllCallService numberAllCallService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.exportReportService = exportReportService;
        this.numberAllCallService = numberAllCallService;
    }
}
