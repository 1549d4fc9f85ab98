/*
 * Serves the by-date call report grouped by department, either as JSON data or as an exported
 * file, through two form-encoded POST handlers. Each handler takes the user from ContextManager,
 * maps the form into a CallListReportRequest, and restricts it to organizations the user is
 * permitted to see before calling the department report service. The export handler additionally
 * applies favourite report parameters, attaches Excel column formats and strips pie-chart data
 * before the export service builds the file. Mapping and export errors surface as 422 responses
 * with a JSON "message" body.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.date.IDateDepartmentCallReportService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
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

/**
 * Mapped under the same "report/call/date" base as the company, site and person controllers, with
 * "/department" distinguishing its routes.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "report/call/date", produces = "application/json")
@AllArgsConstructor
public class DateDepartmentCallReportController {
    /**
     * Injected through the Lombok-generated constructor; the parameter order follows these
     * declarations.
     */
    private MiscService miscService;
    private CallListReportRequestMapper mapper;
    private OrgRequestEditorService reportHelperService;
    private IExportReportService exportReportService;
    private IDateDepartmentCallReportService dateDepartmentCallService;
    /**
     * JSON variant: calls getDepartmentCalls with false as the third argument, while the export
     * route passes true.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/department", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> index(@RequestBody MultiValueMap<String, String> form, HttpServletRequest httpRequest) throws ParseException {
        User user = ContextManager.get().getUser();
        // Left null before the try so it stays in scope; the catch always returns, so later lines
        // see the mapped request.
        CallListReportRequest request = null;
        try {
            // Create an instance of CallListReportRequest
            request = mapper.map(form);

        } catch (BadRequestException e) {
            // The exception text is wrapped in a JSON object so clients get the same error shape
            // as the export route.
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // The viewer id is set before permission filtering, so the filter and the report service
        // both see whose view this is.
        request.setViewerUserId(user.getUserId());

        // The page id derived from the servlet request feeds the permission filter, which edits
        // the request in place.
        String pageId = miscService.getPageId(httpRequest);
        this.reportHelperService.organizationFilterByPermission(user, request, pageId);

        // Get organization calls statistics
        return ResponseEntity.ok(dateDepartmentCallService.getDepartmentCalls(request, user, false));
    }

    /**
     * Export variant: the path segment type is forwarded unchanged to the export service and to
     * the Content-Disposition builder.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/department/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getCallDeptList(
            @RequestBody MultiValueMap<String, String> form,
            @PathVariable("type") String type,
            HttpServletRequest httpRequest) throws ParseException {
        User user = ContextManager.get().getUser();
        // Messages come from the "messages" bundle for the user's locale. getBundle throws
        // MissingResourceException if no such bundle, including the base one, can be found.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        CallListReportRequest request;
        try {
            // Create an instance of CallListReportRequest
            request = mapper.map(form);

            // Reassigns request, so the favourite-report version returned here is what gets
            // filtered and queried.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);

            // Get current selected organization and current user permissions for organizations hierarchy,
            // then filter organizations based on allowed permissions
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);

        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // Read after the try so it is obtained only once mapping and filtering have succeeded.
        String pageId = miscService.getPageId(httpRequest);
        // Passes true as the third argument, unlike the JSON handler.
        ReportResponse reportResponse = dateDepartmentCallService.getDepartmentCalls(request, user, true);

        // Created once and filled by whichever failure branch runs below.
        JSONObject err = new JSONObject();
        // No rows means 422 with the localized "Export_Empty" message; a non-empty result goes on
        // to export.
        if (reportResponse.getData().size() > 0) {
            ByteArrayOutputStream response;
            try {
                // Formats are computed per integer column index from the request and set on the
                // response so the exporter receives them alongside the data.
                Map<Integer, Integer> cellFormats = this.dateDepartmentCallService.getExcelColumnFormat(request);
                reportResponse.setExcelFormat(cellFormats);
                exportReportService.removePieChartForData(reportResponse);
                // Pie-chart data is removed first, so the export service works on the response
                // without it.
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            // The download file name header is built from the report title and the requested type.
            String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);

            // Replies 200 with the Excel content type and the complete in-memory file as the body.
            return ResponseEntity.ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                    .header(HttpHeaders.CONTENT_TYPE, exportReportService.getExcelContentType())
                    .body(response.toByteArray());
        } else {
            // bundle.getString throws MissingResourceException if "Export_Empty" is missing from
            // the chosen bundle.
            err.put("message", bundle.getString("Export_Empty"));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }
}
