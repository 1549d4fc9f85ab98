/*
 * Serves the department-level call direction report through two form-encoded POST endpoints under
 * the same base path as the company report. The data endpoint maps the form into a
 * CallListReportRequest, filters it by organisation using the HTTP request and returns what
 * ICallDirectionDepartmentService produces. The export endpoint also resolves favourite-report
 * parameters and prepares the request with the raw form. It then calls the service with true and,
 * if any rows come back, applies column formats and renders the file through IExportReportService.
 * Mapping, preparation and export failures all answer 422 with a JSON "message" field.
 */
package com.evberex.communicationsuite.controllers.reports.grid.direction;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.direction.ICallDirectionDepartmentService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpHeaders;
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
@RequestMapping(value = "report/call/direction", produces = "application/json")
public class CallDirectionDepartmentController {

    /**
     * Each collaborator is assigned only in the constructor, so the controller keeps nothing
     * between requests.
     */
    private MiscService miscService;
    private CallListReportRequestMapper mapper;
    private OrgRequestEditorService reportHelperService;
    private IExportReportService exportReportService;
    private ICallDirectionDepartmentService callDirectionDepartmentService;

    /**
     * Used for getting the Call List Report data
     * @param form is the MultiValueMap of the report parameters
     * @return ResponseEntity<>('response has the report data', 'HttpStatus.OK')
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/department", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getDepartmentCallList(
            @RequestBody MultiValueMap<String, String> form,
            HttpServletRequest httpRequest) {
        // The user comes from the request context and is passed to the service alongside the
        // request.
        User user = ContextManager.get().getUser();
        CallListReportRequest request = null;

        // A mapping failure returns 422 at once, so the code after this block always works on a
        // mapped request.
        try {
            request = mapper.map(form);
        } catch(BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // Any return value is ignored, so this filtering can only take effect through the request
        // object handed to the service.
        reportHelperService.filterRequest(request, httpRequest);

        // The third argument is false here and true for export. Service exceptions are not caught
        // and propagate.
        return ResponseEntity.ok(callDirectionDepartmentService.getDepartmentCallList(request, user, false));
    }

    /**
     * Used for exporting the Call List Report data
     * @param form is the MultiValueMap of the report parameters
     * @return ResponseEntity<>('response is the exported report file', 'HttpStatus.OK')
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/department/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getCallDeptList(
            @RequestBody MultiValueMap<String, String> form,
            @PathVariable("type") String type,
            HttpServletRequest httpRequest)
            throws ParseException {
        User user = ContextManager.get().getUser();
        // The bundle for the user's locale is used for favourite parameters, the export rendering
        // and the Export_Empty message.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        CallListReportRequest request;
        JSONObject err;

        try {
            request = mapper.map(form);
            // The returned request replaces the mapped one. Organisation preparation must come
            // afterwards so that it acts on the final request.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            // This step receives the raw form as well as the request. A BadRequestException from
            // any of these three steps is answered with 422.
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // The page id from the HTTP request is forwarded to the queueable export.
        String pageId = miscService.getPageId(httpRequest);
        ReportResponse reportResponse = callDirectionDepartmentService.getDepartmentCallList(request, user, true);
        // The percentage flag is copied onto the response, which is the object the export
        // receives.
        reportResponse.setShowPercentages(request.getShowPercentages());

        ByteArrayOutputStream response;

        // A new JSON object is built for the errors that can happen after the service call.
        err = new JSONObject();
        // A result with zero rows is never exported. The client receives 422 with the localized
        // Export_Empty text.
        if (reportResponse.getData().size() > 0) {
            try {
                // The department service supplies integer-keyed column formats. They are attached
                // before any export work starts.
                Map<Integer, Integer> cellFormats = callDirectionDepartmentService.getExcelColumnFormat(request);
                reportResponse.setExcelFormat(cellFormats);
                exportReportService.removePieChartForData(reportResponse);
                // An export failure signalled by BadRequestException returns 422 instead of a
                // file.
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle,
                        form, pageId, this.getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }


            String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);

            return ResponseEntity.ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                    .header(HttpHeaders.CONTENT_TYPE, exportReportService.getExcelContentType())
                    .body(response.toByteArray());
        } else {
            err.put("message", bundle.getString("Export_Empty"));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

    }

    /**
     * Spring supplies all five collaborators through this constructor.
     */
    public CallDirectionDepartmentController(final MiscService miscService, final CallListReportRequestMapper mapper,
                                             final OrgRequestEditorService reportHelperService, final IExportReportService exportReportService,
                                             final ICallDirectionDepartmentService callDirectionDepartmentService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.exportReportService = exportReportService;
        this.callDirectionDepartmentService = callDirectionDepartmentService;
    }
}
