/*
 * Serves the detailed per-department call report through form-encoded POST endpoints: one returns
 * a ReportResponse as JSON, and one returns an exported file as raw bytes. Both endpoints map the
 * form with CallListReportRequestMapper and let OrgRequestEditorService adjust the request before
 * IDetailedDepartmentCallService queries the data. The export path also merges favourite-report
 * settings through IExportReportService, drops pie-chart data, and attaches Excel column formats
 * before rendering. Mapping failures and empty exports are answered with 422 and a {"message":
 * ...} JSON string.
 */
package com.evberex.communicationsuite.controllers.reports.grid.detailed;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.detailed.IDetailedDepartmentCallService;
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

@RestController
@CrossOrigin
@RequestMapping(value = "/report/call/details/", produces = MediaType.APPLICATION_JSON_VALUE)
public class DetailedDepartmentCallController {

    /**
     * Set only by the constructor; no field is written while a request is handled.
     */
    private MiscService miscService;
    private CallListReportRequestMapper mapper;
    private OrgRequestEditorService reportHelperService;
    private IExportReportService exportReportService;
    private IDetailedDepartmentCallService detailedDepartmentCallService;

    /**
     * Only the mapping step is guarded. An exception from filtering or from the service is not
     * caught here and goes to the caller.
     */
    @PostMapping(value="/department", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    @RateLimiter
    @Secured
    public ResponseEntity<?> getCallList(@RequestBody MultiValueMap<String, String> form
                                        ,HttpServletRequest httpRequest) {

        User user = ContextManager.get().getUser();
        CallListReportRequest request = null;

        try {
            request = mapper.map(form);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // Runs after the guard, so it only ever sees a successfully mapped request.
        reportHelperService.filterRequest(request, httpRequest);

        // The third argument is false here and true in the export handler.
        ReportResponse response = detailedDepartmentCallService.getDepartmentCalls(request, user, false);

        return ResponseEntity.ok(response);
    }

    /**
     * Responds with the rendered bytes, or with 422 when mapping or rendering fails or when there
     * are no data rows.
     */
    @PostMapping(value="/department/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    @RateLimiter
    @Secured
    public ResponseEntity<?> getDetailCallDepartmentList(@RequestBody MultiValueMap<String, String> form,
                                                         @PathVariable("type") String type,
                                                         HttpServletRequest httpRequest) {

        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        CallListReportRequest request;
        try {
            request = mapper.map(form);
            // The request is replaced by whatever this returns, so later steps use the
            // favourite-report version, not the plain mapped one.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            // Unlike the grid endpoint, this step also receives the raw form.
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        // The full page id is taken here, without removing any suffix, and is later passed to the
        // queueable export.
        String pageId = miscService.getPageId(httpRequest);
        ReportResponse reportResponse = detailedDepartmentCallService.getDepartmentCalls(request, user, true);
        // Applied to the response object before the row check and rendering, so the export no
        // longer includes the pie chart.
        exportReportService.removePieChartForData(reportResponse);
        JSONObject err = new JSONObject();
        // An empty result never reaches the exporter. Zero rows produce the localized
        // "Export_Empty" message with status 422.
        if (reportResponse.getData().size() > 0) {
            ByteArrayOutputStream response;
            try {
                // Column formats are computed from the request and stored on the response, where
                // the exporter can read them.
                Map<Integer, Integer> cellFormats = detailedDepartmentCallService.getExcelColumnFormat(request);
                reportResponse.setExcelFormat(cellFormats);
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }

            // Only the bytes are returned. No Content-Disposition or content-type header is set
            // here.
            return ResponseEntity.ok(response.toByteArray());
        } else {
            err.put("message", bundle.getString("Export_Empty"));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    public DetailedDepartmentCallController(final MiscService miscService,
                                            final CallListReportRequestMapper mapper,
                                            final OrgRequestEditorService reportHelperService,
                                            final IExportReportService exportReportService,
                                            final IDetailedDepartmentCallService detailedDepartmentCallService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.exportReportService = exportReportService;
        this.detailedDepartmentCallService = detailedDepartmentCallService;
    }
}
