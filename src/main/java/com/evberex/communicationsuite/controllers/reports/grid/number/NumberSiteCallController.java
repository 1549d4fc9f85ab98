/*
 * Serves a site-level number call report through form-encoded POSTs, either as data or as an
 * exported file. Both endpoints read the user from ContextManager and map the form into a
 * CallListReportRequest. A BadRequestException from mapping is returned as a 422 with a JSON
 * message. The list endpoint filters the request and returns the service result. The export
 * endpoint also applies favourite-report parameters and organization filtering, then loads the
 * same report, removes its pie chart, sets Excel column formats and returns the file bytes. If the
 * report has no data rows, it returns a localized 422 message instead of a file.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.number.INumberSiteCallService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;

import java.io.ByteArrayOutputStream;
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

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

/**
 * Declared to produce JSON, yet the export endpoint sets its own Content-Type header on the file
 * response.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "report/grid/number", produces = APPLICATION_JSON_VALUE)
public class NumberSiteCallController {

    /**
     * All five collaborators are assigned only by the constructor.
     */
    private MiscService miscService;
    private CallListReportRequestMapper mapper;
    private OrgRequestEditorService reportHelperService;
    private IExportReportService exportReportService;
    private INumberSiteCallService numberSiteCallService;

    /**
     * Only mapping failures are caught here. Exceptions from the filter or from the report service
     * escape this method.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/site", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getCallListDetail(@RequestBody MultiValueMap<String, String> form,
                                               HttpServletRequest httpRequest){
        // The user comes from the per-request context, not from the form, and is passed to the
        // service with the request.
        User user = ContextManager.get().getUser();
        CallListReportRequest request = null;
        try {
            request = mapper.map(form);
        }
        catch(BadRequestException e){
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // The request is filtered only after mapping succeeds. The same object then goes to the
        // service, so any in-place edits made here affect the report.
        reportHelperService.filterRequest(request, httpRequest);

        return ResponseEntity.ok(numberSiteCallService.getSiteNumberCalls(request, user));
    }

    @RateLimiter
    @Secured
    @PostMapping(value = "/site/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getDetailCallAllList(@RequestBody MultiValueMap<String, String> form,
                                                  @PathVariable("type") String type,
                                                  HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        // The bundle's locale comes from the user's locale string. The Export_Empty text and
        // everything the export service renders with the bundle therefore follow the user's
        // language.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        CallListReportRequest request;
        try {
            request = mapper.map(form);
            // The returned request replaces the mapped one, so organization filtering and the
            // report query see the favourite-report parameters.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            // Runs after the favourites step and still inside the try, so its BadRequestException
            // also becomes a 422.
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        }
        catch(BadRequestException e){
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // The page id is handed to the queueable export together with the form.
        String pageId = miscService.getPageId(httpRequest);

        ReportResponse reportResponse = numberSiteCallService.getSiteNumberCalls(request, user);
        // Acts on the same response object that is size-checked and exported below.
        exportReportService.removePieChartForData(reportResponse);
        JSONObject err = new JSONObject();
        // Exports only when the data list has at least one row; getData() must not be null here.
        if(reportResponse.getData().size() > 0) {
            ByteArrayOutputStream response;
            try {
                // Integer-keyed column formats are derived from the request and attached to the
                // response before it is rendered.
                Map<Integer,Integer> cellFormats = numberSiteCallService.getExcelColumnFormat(request);
                reportResponse.setExcelFormat(cellFormats);
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
            }
            catch(BadRequestException e){
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            // The download name is built from the report title and the requested export type.
            String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);
            return ResponseEntity
                    .ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                    .header(HttpHeaders.CONTENT_TYPE, exportReportService.getExcelContentType())
                    .body(response.toByteArray());
        }
        // Reached only when the report has no rows, so the client gets a localized message rather
        // than an empty file.
        err.put("message", bundle.getString("Export_Empty"));
        return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
    }

    public NumberSiteCallController(final MiscService miscService, final CallListReportRequestMapper mapper, final OrgRequestEditorService reportHelperService, final IExportReportService exportReportService, final INumberSiteCallService numberSiteCallService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.exportReportService = exportReportService;
        this.numberSiteCallService = numberSiteCallService;
    }
}
