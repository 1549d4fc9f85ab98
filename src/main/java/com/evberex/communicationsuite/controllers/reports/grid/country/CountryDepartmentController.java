/*
 * Serves department-level rows of the country grid report through two form-encoded POST endpoints.
 * One endpoint returns the rows as JSON for display. The other turns the same rows into a
 * downloadable file of the type named in the path. Both endpoints map the form into a
 * CallListReportRequest, apply organization filtering for the current user, and then query the
 * department service. A BadRequestException raised while building the request or the export
 * becomes a 422 response whose body is a JSON object with a single "message" key, and user-facing
 * text comes from the "messages" bundle in the user's locale.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.country.ICountryDepertmentService;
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
public class CountryDepartmentController {

    /**
     * The six collaborators are assigned only in the constructor and never reassigned, so the
     * controller keeps no per-request state in fields.
     */
    private MiscService miscService;
    private GridReportUtility gridReportUtility;
    private OrgRequestEditorService reportHelperService;
    private IExportReportService exportReportService;
    private ICountryDepertmentService countryDepartmentService;
    private CallListReportRequestMapper mapper;

    @RateLimiter
    @Secured
    @PostMapping(value = "/list/department", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE, produces = "application/json; charset=UTF-8")
    public ResponseEntity<?> getCountryDepartmentList(@RequestBody MultiValueMap<String, String> form, HttpServletRequest httpRequest) {

        // The null start only satisfies definite assignment; because the catch returns, the code
        // below runs only after map has returned.
        CallListReportRequest request = null;
        try {
            request = mapper.map(form);
        } catch (BadRequestException e) {
            // Mapping happens before the user or bundle is looked up, so this message is the
            // exception's own text, not one read from the bundle.
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        User user = ContextManager.get().getUser();
        // The user's locale string becomes a Locale, and ResourceBundle falls back through its
        // usual candidate chain when no matching messages file exists.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        String pageId = miscService.getPageId(httpRequest);
        // This runs before the data call because it works on the same request object that the
        // query then receives.
        reportHelperService.organizationFilterByPermission(user, request, pageId);

        ReportResponse data = countryDepartmentService.getDepartmentListData(request);
        // If the form carries the internal parameter this check looks for, the rows are still
        // returned, but a localized warning is attached to them.
        if (gridReportUtility.checkInternalParameter(form)) {
            data.setWarning(bundle.getString("Warning_message"));
        }
        return ResponseEntity.ok().body(data);
    }

    @RateLimiter
    @Secured
    @PostMapping(value = "/list/department/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getCallDepartmentList(@RequestBody MultiValueMap<String, String> form,
                                                   @PathVariable("type") String type, HttpServletRequest httpRequest) throws ParseException {
        // Unlike the list endpoint, this one resolves the user and bundle before mapping, because
        // the favourite-report step needs the bundle.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        CallListReportRequest request;
        try {
            request = mapper.map(form);
            // The returned request replaces the mapped one, so every later step works on the
            // result of this call.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            // Organization filtering sits in the same try block, so a BadRequestException from it
            // also ends as a 422 instead of leaving the handler.
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        String pageId = miscService.getPageId(httpRequest);
        ReportResponse reportResponse = countryDepartmentService.getDepartmentListData(request);
        exportReportService.removePieChartForData(reportResponse);
        ByteArrayOutputStream response;
        // One error object serves both failure branches below; each branch sets its message and
        // returns at once.
        JSONObject err = new JSONObject();

        // An empty result is refused: zero rows produce a 422 with the localized Export_Empty
        // text, so a filter that matches no department yields that error and no file.
        if (reportResponse.getData().size() > 0) {
            try {
                // Column formats are computed from the request, not from the rows, and are
                // attached to the response for the export service to read along with the data.
                Map<Integer, Integer> cellFormats = countryDepartmentService.getExcelColumnFormat(request);
                reportResponse.setExcelFormat(cellFormats);
                // The export service receives this controller's class, the page id and the raw
                // form in addition to the report and the requested type.
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            // The attachment header comes from the report title and the requested type, while the
            // content type always comes from getExcelContentType whatever the type value is.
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
     * Spring can inject every collaborator through this sole constructor; no argument is checked
     * for null here.
     */
    public CountryDepartmentController(final MiscService miscService,
                                       final GridReportUtility gridReportUtility,
                                       final OrgRequestEditorService reportHelperService,
                                       final IExportReportService exportReportService,
                                       final ICountryDepertmentService countryDepartmentService,
                                       final CallListReportRequestMapper mapper) {
        this.miscService = miscService;
        this.gridReportUtility = gridReportUtility;
        this.reportHelperService = reportHelperService;
        this.exportReportService = exportReportService;
        this.countryDepartmentService = countryDepartmentService;
        this.mapper = mapper;
    }
}
