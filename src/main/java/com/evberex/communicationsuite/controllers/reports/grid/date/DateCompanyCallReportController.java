/*
 * Serves the by-date call report at company level over form-encoded POSTs, either as JSON data or
 * as a downloadable export file. Both handlers read the current user from ContextManager, turn the
 * form into a CallListReportRequest with the mapper, narrow it to the organizations the caller may
 * see, and then ask the company report service for results. The export path also loads messages
 * for the user's locale and hands the results to the export service. A BadRequestException from
 * mapping or export becomes a 422 response whose body is a JSON object with a single "message"
 * key.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.date.IDateCompanyCallReportService;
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
 * Shares the base path "report/call/date" with the department, site and person controllers; only
 * the sub-path after it tells them apart.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "report/call/date", produces = "application/json")
@AllArgsConstructor
public class DateCompanyCallReportController {
    /**
     * Lombok's all-args constructor takes these five fields in declaration order, so all of them
     * arrive through constructor injection.
     */
    private MiscService miscService;
    private CallListReportRequestMapper mapper;
    private OrgRequestEditorService reportHelperService;
    private IExportReportService exportReportService;
    private IDateCompanyCallReportService dateCompanyCallService;

    /**
     * Returns the company report as JSON. It passes false as the third argument to
     * getCompanyCalls, where the export handler passes true.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/company", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> index(@RequestBody MultiValueMap<String, String> form, HttpServletRequest httpRequest) throws ParseException {
        User user = ContextManager.get().getUser();
        // Starts as null only so it is visible after the try; the catch returns, so the lines
        // below run only when map finished without a BadRequestException.
        CallListReportRequest request = null;
        try {
            // Create an instance of CallListReportRequest
            request = mapper.map(form);

        } catch (BadRequestException e) {
            // Mapping errors are answered with 422 rather than propagated, and the body carries
            // the exception's own message.
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // This handler narrows the request through filterRequest with the raw servlet request. The
        // department, site and person handlers instead set the viewer user id and filter by page
        // id.
        reportHelperService.filterRequest(request, httpRequest);

        // Get organization calls statistics
        return ResponseEntity.ok(dateCompanyCallService.getCompanyCalls(request, user, false));
    }

    @RateLimiter
    @Secured
    @PostMapping(value = "/company/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getCallCompanyList(
            @RequestBody MultiValueMap<String, String> form,
            @PathVariable("type") String type,
            HttpServletRequest httpRequest) throws ParseException {
        User user = ContextManager.get().getUser();
        // The user's locale string selects the "messages" bundle. ResourceBundle throws
        // MissingResourceException when no matching or base bundle exists.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        CallListReportRequest request;
        try {
            // Create an instance of CallListReportRequest
            request = mapper.map(form);

            // The returned request replaces the mapped one, so anything
            // defineFavouriteReportParameters derives from the form overrides what map produced.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);

            // Get current selected organization and current user permissions for organizations hierarchy,
            // then filter organizations based on allowed permissions
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);

        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // The page id is read only after the request is prepared, and it is used solely by the
        // export call below.
        String pageId = miscService.getPageId(httpRequest);
        ReportResponse reportResponse = dateCompanyCallService.getCompanyCalls(request, user, true);

        // One error object serves both the export-failure branch and the empty-data branch below.
        JSONObject err = new JSONObject();
        // An empty result set yields 422 with the localized "Export_Empty" text instead of an
        // empty file; bundle.getString throws if that key is absent.
        if (reportResponse.getData().size() > 0) {
            ByteArrayOutputStream response;
            try {
                // Column formats are keyed by integer column positions and derived from the
                // request. They are stored on the response before export so the file writer
                // receives them with the data.
                Map<Integer, Integer> cellFormats = this.dateCompanyCallService.getExcelColumnFormat(request);
                reportResponse.setExcelFormat(cellFormats);
                exportReportService.removePieChartForData(reportResponse);
                // The export type from the path, the localized bundle, the original form, the page
                // id and this controller's class all go to the export service, which returns the
                // file as an in-memory stream.
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);

            // Content-Type comes from getExcelContentType whatever the type value is, and the body
            // is the whole buffered file.
            return ResponseEntity.ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                    .header(HttpHeaders.CONTENT_TYPE, exportReportService.getExcelContentType())
                    .body(response.toByteArray());
        } else {
            err.put("message", bundle.getString("Export_Empty"));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }
}
