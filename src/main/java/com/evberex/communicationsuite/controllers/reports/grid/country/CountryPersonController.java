/*
 * Exposes person-level rows of the country grid report as JSON and as an exported file, both
 * through form-encoded POST endpoints. Each request passes through the same stages: the mapper
 * builds a CallListReportRequest, organization filtering is applied for the current user, and the
 * person service loads the data. The export path also folds in favourite-report parameters, strips
 * pie-chart data, attaches column formats and hands the result to the export service.
 * Request-building and export failures are turned into 422 responses that carry a JSON "message"
 * field, and localized text is read from the "messages" bundle for the user's locale.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.country.ICountryPersonService;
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
public class CountryPersonController {

    /**
     * All collaborators are set once in the constructor, so handler methods share only these
     * references and no mutable request data.
     */
    private MiscService miscService;
    private GridReportUtility gridReportUtility;
    private OrgRequestEditorService reportHelperService;
    private IExportReportService exportReportService;
    private ICountryPersonService countryPersonService;
    private CallListReportRequestMapper mapper;

    @RateLimiter
    @Secured
    @PostMapping(value = "/list/person", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE, produces = "application/json; charset=UTF-8")
    public ResponseEntity<?> getCountryPersonList( @RequestBody MultiValueMap<String,String> form, HttpServletRequest httpRequest) {

        // Starting at null is only for the compiler; the catch always returns, so past the try the
        // handler holds the mapper's result.
        CallListReportRequest request = null;
        try {
            request = mapper.map(form);
        } catch(BadRequestException e) {
            // Because this failure occurs before the user's bundle is loaded, the body carries the
            // exception message as is.
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        User user = ContextManager.get().getUser();
        // The bundle is chosen by the user's locale string; if no messages file matches it, the
        // standard ResourceBundle fallback applies.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        String pageId = miscService.getPageId(httpRequest);
        // Filtering must precede the person query, since both receive the same request object and
        // the query reads it after this call.
        reportHelperService.organizationFilterByPermission(user, request, pageId);
        ReportResponse data = countryPersonService.getPersonListData(request);
        // When the internal parameter check on the raw form succeeds, the data is returned
        // unchanged apart from a localized warning.
        if (gridReportUtility.checkInternalParameter(form)) {
            data.setWarning(bundle.getString("Warning_message"));
        }
        return ResponseEntity.ok().body(data);
    }

    @RateLimiter
    @Secured
    @PostMapping(value = "/list/person/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getCallPersonList(@RequestBody MultiValueMap<String,String> form,
                                               @PathVariable("type") String type, HttpServletRequest httpRequest) throws ParseException {
        // The bundle is needed earlier here than in the list endpoint, because
        // defineFavouriteReportParameters takes it as an argument.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        CallListReportRequest request;
        try {
            request = mapper.map(form);
            // The reassignment means the favourite-report result, not the plain mapped form, is
            // what gets filtered and queried.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            // Kept inside the try block so that a BadRequestException thrown while preparing and
            // filtering is reported as a 422 like a mapping error.
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch(BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        String pageId = miscService.getPageId(httpRequest);
        ReportResponse reportResponse = countryPersonService.getPersonListData(request);
        exportReportService.removePieChartForData(reportResponse);
        ByteArrayOutputStream response;
        // This error object is shared by the export-failure branch and the empty-data branch, and
        // each branch returns right after filling it.
        JSONObject err = new JSONObject();

        // A report with no rows is never exported; for example, zero matching persons return 422
        // with the Export_Empty text.
        if(reportResponse.getData().size() > 0) {
            try {
                // Formats depend on the request and are stored on the response before the export
                // call, which receives only the response and not the request.
                Map<Integer, Integer> cellFormats = countryPersonService.getExcelColumnFormat(request);
                reportResponse.setExcelFormat(cellFormats);
                // Passing getClass() tells the export service which controller made the call; the
                // form and page id go along as well.
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, getClass());
            } catch(BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            // The file name header is built from the report title and type, and the content type
            // is taken from getExcelContentType for every type.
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
     * This is the only constructor, so Spring can use it to supply every dependency; none of them
     * is null-checked.
     */
    public CountryPersonController(final MiscService miscService,
                                   final GridReportUtility gridReportUtility,
                                   final OrgRequestEditorService reportHelperService,
                                   final IExportReportService exportReportService,
                                   final ICountryPersonService countryPersonService,
                                   final CallListReportRequestMapper mapper) {
        this.miscService = miscService;
        this.gridReportUtility = gridReportUtility;
        this.reportHelperService = reportHelperService;
        this.exportReportService = exportReportService;
        this.countryPersonService = countryPersonService;
        this.mapper = mapper;
    }
}
