/*
 * Serves the by-date call report for individual persons through two form-encoded POST routes, one
 * returning JSON and one returning an exported file. Both routes read the user from
 * ContextManager, map the form into a CallListReportRequest and limit it to permitted
 * organizations before querying the person report service. Only here is the third service argument
 * of the export route computed from the path, being true just when the type is "excel". Failures
 * in mapping or export become 422 responses with a JSON "message" body, and an empty result set is
 * refused the same way.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.date.IDatePersonCallReportService;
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
 * Routes sit under "report/call/date" next to the company, department and site controllers,
 * separated by the "/person" sub-path.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "report/call/date", produces = "application/json")
@AllArgsConstructor
public class DatePersonCallReportController {
    /**
     * All five dependencies arrive through the Lombok all-args constructor in this declaration
     * order.
     */
    private MiscService miscService;
    private CallListReportRequestMapper mapper;
    private OrgRequestEditorService reportHelperService;
    private IExportReportService exportReportService;
    private IDatePersonCallReportService datePersonCallReportService;

    /**
     * JSON route: passes false as the third argument to getPersonCalls.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/person", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> index(@RequestBody MultiValueMap<String, String> form, HttpServletRequest httpRequest) throws ParseException {
        User user = ContextManager.get().getUser();
        // Null only until mapping; the catch returns early, so the request is assigned on every
        // path that continues.
        CallListReportRequest request = null;
        try {
            // Create an instance of CallListReportRequest
            request = mapper.map(form);
        } catch (BadRequestException e) {
            // The BadRequestException message is returned to the client as JSON with status 422.
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // Sets the viewer to the current user id before the permission filter runs on the same
        // request.
        request.setViewerUserId(user.getUserId());

        String pageId = miscService.getPageId(httpRequest);
        // Narrows the request in place to organizations the user may access for this page.
        this.reportHelperService.organizationFilterByPermission(user, request, pageId);

        // Get organization calls statistics
        return ResponseEntity.ok(datePersonCallReportService.getPersonCalls(request, user, false));
    }

    /**
     * Export route; type comes from the URL and steers both the service call flag and the export
     * format.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/person/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getCallPersonList(
            @RequestBody MultiValueMap<String, String> form,
            @PathVariable("type") String type,
            HttpServletRequest httpRequest) throws ParseException {

        User user = ContextManager.get().getUser();
        // Case-sensitive: "Excel" or "xlsx" gives false here, and the value is passed straight to
        // getPersonCalls below.
        Boolean isExport = type.equals("excel");
        // The user's locale string picks the "messages" bundle. A missing bundle raises
        // MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        CallListReportRequest request;
        try {
            // Create an instance of CallListReportRequest
            request = mapper.map(form);

            // The returned request replaces the mapped one before organization filtering, so
            // favourite parameters are in effect for the query.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);

            // Get current selected organization and current user permissions for organizations hierarchy,
            // then filter organizations based on allowed permissions
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);

        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // Page id is taken from the servlet request and used only for the export call.
        String pageId = miscService.getPageId(httpRequest);

        ReportResponse reportResponse;
        // Uses isExport rather than a fixed true, so a non-"excel" type queries as the JSON route
        // does.
        reportResponse = datePersonCallReportService.getPersonCalls(request, user, isExport);

        // Shared by the export-failure and empty-result branches.
        JSONObject err = new JSONObject();
        // Zero rows returns 422 with the localized "Export_Empty" text instead of building a file.
        if (reportResponse.getData().size() > 0) {
            ByteArrayOutputStream response;
            try {
                // Integer-keyed column formats are derived from the request and stored on the
                // response before export.
                Map<Integer, Integer> cellFormats = this.datePersonCallReportService.getExcelColumnFormat(request);
                reportResponse.setExcelFormat(cellFormats);
                exportReportService.removePieChartForData(reportResponse);
                // The stream returned holds the whole export in memory; a BadRequestException here
                // is turned into 422 below.
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            // The file name header is derived from the report title and the requested type.
            String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);

            // The Content-Type is always the Excel type from the export service, and the body is
            // the full byte array.
            return ResponseEntity.ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                    .header(HttpHeaders.CONTENT_TYPE, exportReportService.getExcelContentType())
                    .body(response.toByteArray());
        } else {
            // bundle.getString throws if "Export_Empty" is absent from the bundle.
            err.put("message", bundle.getString("Export_Empty"));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }
}
