/*
 * Provides site-level rows of the country grid report through two form-encoded POST endpoints: one
 * returns them as JSON, and one exports them as a file of the requested type. Both endpoints
 * convert the form with the mapper, filter the request by the current user's organization
 * permissions, and then load rows from the site service. In the export endpoint, favourite-report
 * parameters can replace the mapped request, and the column formats travel on the response into
 * the export service. Errors while building the request or the export become 422 responses with a
 * JSON "message", and user-visible text comes from the "messages" bundle for the user's locale.
 */
package com.evberex.communicationsuite.controllers.reports.grid.country;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.country.ICountrySiteService;
import com.evberex.communicationsuite.utilities.GridReportUtility;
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
@RequestMapping(value = "/report/grid/country", produces = "application/json")
public class CountrySiteController {
    /**
     * The constructor is the only place these fields are assigned, so the instance carries no
     * per-request state between calls.
     */
    private MiscService miscService;
    private GridReportUtility gridReportUtility;
    private ICountrySiteService countrySiteService;
    private OrgRequestEditorService reportHelperService;
    private IExportReportService exportReportService;
    private CallListReportRequestMapper mapper;

    @RateLimiter
    @Secured
    @PostMapping(value = "/list/site", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE, produces = "application/json; charset=UTF-8")
    public ResponseEntity<?> getCountrySiteList(@RequestBody MultiValueMap<String,String> form, HttpServletRequest httpRequest) {

        // Null here only satisfies definite assignment; the catch returns early, so code after the
        // try sees the mapper's return value.
        CallListReportRequest request = null;
        try {
            request = mapper.map(form);
        } catch(BadRequestException e) {
            // The bundle has not been loaded yet at this point, so the client gets the exception's
            // message rather than a bundle entry.
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        User user = ContextManager.get().getUser();
        // The locale string stored on the user selects the messages bundle, with ResourceBundle's
        // normal fallback when that locale has no file.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        String pageId = miscService.getPageId(httpRequest);
        // Called before the site query because both use the same request object, which the query
        // reads only after this filtering step.
        reportHelperService.organizationFilterByPermission(user, request, pageId);
        ReportResponse data = countrySiteService.getSiteListData(request);
        // A positive internal-parameter check on the form adds a localized warning to the response
        // without changing the returned rows.
        if (gridReportUtility.checkInternalParameter(form)) {
            data.setWarning(bundle.getString("Warning_message"));
        }
        return ResponseEntity.ok().body(data);
    }

    @RateLimiter
    @Secured
    @PostMapping(value = "/list/site/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getCallSiteList(@RequestBody MultiValueMap<String,String> form,
                                             @PathVariable("type") String type, HttpServletRequest httpRequest) throws ParseException {

        // The user and bundle are loaded first here because the favourite-report step below takes
        // the bundle.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        CallListReportRequest request;
        try {
            request = mapper.map(form);
            // The request returned here replaces the mapped one and is the one filtered, queried
            // and exported afterwards.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            // Sharing the try block means a BadRequestException from preparing or filtering the
            // request also ends in a 422.
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch(BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        String pageId = miscService.getPageId(httpRequest);
        ReportResponse reportResponse = countrySiteService.getSiteListData(request);
        exportReportService.removePieChartForData(reportResponse);
        ByteArrayOutputStream response;
        // A single error object is reused by the export-failure branch and the empty-result
        // branch, and each branch returns right after filling it.
        JSONObject err = new JSONObject();

        // With zero site rows the handler returns 422 with the Export_Empty text, so an empty
        // export file is never produced.
        if (reportResponse.getData().size() > 0) {
            try {
                // Formats are derived from the request and stored on the response, because the
                // export call takes the response and not the request.
                Map<Integer, Integer> cellFormats = countrySiteService.getExcelColumnFormat(request);
                reportResponse.setExcelFormat(cellFormats);
                // This controller's class, the page id and the raw form are handed to the export
                // service along with the type and the bundle.
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            // The disposition header depends on the report title and the type, while the content
            // type comes from getExcelContentType for any type.
            String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);
            return ResponseEntity.ok().header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                    .header(HttpHeaders.CONTENT_TYPE, exportReportService.getExcelContentType())
                    .body(response.toByteArray());
        } else {
            err.put("message", bundle.getString("Export_Empty"));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    /**
     * Spring can inject through this only constructor; its parameter order differs from the field
     * order, but each argument is stored in its matching field.
     */
    public CountrySiteController(final MiscService miscService,
                                 final GridReportUtility gridReportUtility,
                                 final ICountrySiteService countrySiteService,
                                 final OrgRequestEditorService reportHelperService,
                                 final IExportReportService exportReportService,
                                 final CallListReportRequestMapper mapper) {
        this.miscService = miscService;
        this.gridReportUtility = gridReportUtility;
        this.countrySiteService = countrySiteService;
        this.reportHelperService = reportHelperService;
        this.exportReportService = exportReportService;
        this.mapper = mapper;
    }
}
