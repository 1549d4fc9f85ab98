/*
 * Serves the call list report through two form-encoded POST endpoints: one returns the report as
 * JSON, the other turns it into an export file. Both read the current user from ContextManager,
 * map the form into a CallListReportRequest and pass it through OrgRequestEditorService before
 * querying ISummaryAllCallService. A BadRequestException from mapping, favourite-report setup,
 * request preparation or export building becomes a 422 response whose body is a JSON string with a
 * single "message" key. The export path queries the report twice: first to decide whether anything
 * can be exported, then for the rows that are written out.
 */
package com.evberex.communicationsuite.controllers.reports.grid.summary;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.summary.ISummaryAllCallService;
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

/**
 * Shares the /report/call/list base path with SummaryCompanyCallController; the two stay apart
 * only through their /all and /company sub-paths.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "/report/call/list", produces = MediaType.APPLICATION_JSON_VALUE)
public class SummaryAllCallController {

    private MiscService miscService;
    private CallListReportRequestMapper mapper;
    private OrgRequestEditorService reportHelperService;
    private IExportReportService exportReportService;
    /**
     * Report source for both endpoints; the two boolean flags passed to getAllCalls are
     * false/false for listing, true/true for the export check and false/true for the export data.
     */
    private ISummaryAllCallService callListReportService;

    /**
     * API responsible to send Call List Content to UI
     *
     * @param form
     *            MultiValueMap Paramaters for request
     * @param httpRequest
     *            HttpServletRequest
     * @return ResponseEntity
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/all", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getCallList(@RequestBody MultiValueMap<String, String> form,
                                        HttpServletRequest httpRequest) {

        User user = ContextManager.get().getUser();
        CallListReportRequest request = null;
        try {
            // Mapping is the only step inside the try, so failures from filtering or the report
            // query are not turned into a 422 here.
            request = mapper.map(form);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        // The result of filterRequest is not kept, so whatever it changes must be made on request
        // itself before the query reads it.
        reportHelperService.filterRequest(request, httpRequest);
        return ResponseEntity.ok(callListReportService.getAllCalls(request, user, false, false));
    }

    /**
     * API responsible to request export for Call List Content
     *
     * @param form
     *            MultiValueMap Parameters for request
     * @param type
     *            String type of export
     * @param httpRequest
     *            HttpServletRequest
     * @return ResponseEntity
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/all/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getCallAllList(@RequestBody MultiValueMap<String, String> form,
                                         @PathVariable("type") String type, HttpServletRequest httpRequest) {

        User user = ContextManager.get().getUser();
        // Localised "messages" bundle for the user's locale, used for the Export_Empty text and
        // handed to the services that build parameters and the file.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        JSONObject err = new JSONObject();
        CallListReportRequest request;

        try {
            request = mapper.map(form);
            // The favourite-report step may return a different request object, so the reassignment
            // must come before preparation and filtering use it.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        String pageId = miscService.getPageId(httpRequest);
        // First query, with both flags true, whose result is used only for the exportability check
        // below.
        ReportResponse reportMeta = callListReportService.getAllCalls(request, user, true, true);
        ByteArrayOutputStream response;
        try {
            // A false result, like a BadRequestException here or in the steps below, ends in a
            // 422; false uses the localised Export_Empty message.
            boolean isExportable = exportReportService.isExportable(type, form, reportMeta, request, pageId);
            if(!isExportable) {
                err.put("message", bundle.getString("Export_Empty"));
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            // Second query, flags false and true, fetches the data that actually goes into the
            // file.
            ReportResponse reportResponse = callListReportService.getAllCalls(request, user, false, true);
            exportReportService.removePieChartForData(reportResponse);
            // Column formats keyed by integer are attached to the response so the export builder
            // receives them along with the data.
            Map<Integer , Integer> cellFormats = callListReportService.getExcelColumnFormat(request);
            reportResponse.setExcelFormat(cellFormats);
            response = exportReportService.getExportResponse(type, reportResponse, bundle, form, getClass());
        } catch(BadRequestException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        // The file bytes go out in a 200 with no Content-Disposition or Content-Type header set by
        // this method.
        return ResponseEntity.ok(response.toByteArray());
    }

    /**
     * Dependencies arrive only through this constructor and are stored in the fields above.
     */
    public SummaryAllCallController(final MiscService miscService, final CallListReportRequestMapper mapper,
                                    final OrgRequestEditorService reportHelperService, final IExportReportService exportReportService,
                                    final ISummaryAllCallService callListReportService) {
        super();
        this.miscService = miscService;
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.exportReportService = exportReportService;
        this.callListReportService = callListReportService;
    }
}
