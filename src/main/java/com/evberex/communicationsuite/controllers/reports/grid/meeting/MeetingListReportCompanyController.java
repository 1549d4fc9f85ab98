/*
 * Serves the company meeting list under report/grid/meetings/list/company; this shares its base
 * path with the summary controller, which uses /all. The grid handler maps and filters the form
 * and returns IMeetingListReportCompanyService's result as JSON. The export handler prepares the
 * request in the same way as the other meeting exports, but queries the report only once. It then
 * attaches the column formats, decides exportability itself from whether the data list is empty,
 * and builds the file with getQueueableExportResponse, which also receives the page id.
 */
package com.evberex.communicationsuite.controllers.reports.grid.meeting;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.meetings.IMeetingListReportCompanyService;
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
@RequestMapping(
        value = "report/grid/meetings/list",
        produces = MediaType.APPLICATION_JSON_VALUE
)
public class MeetingListReportCompanyController {

    private MiscService miscService;

    private CallListReportRequestMapper mapper;

    private OrgRequestEditorService reportHelperService;

    private IExportReportService exportReportService;

    /**
     * Its getMeetingList takes only the request and the user, with no flags.
     */
    private IMeetingListReportCompanyService meetingListReportService;

    @RateLimiter
    @Secured
    @PostMapping(
            value = "/company",
            consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE
    )
    public ResponseEntity<?> indexCompany(@RequestBody MultiValueMap<String, String> form, HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        CallListReportRequest request = null;
        try {
            request = mapper.map(form);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        // The grid path filters with the servlet request only; the export path also passes the
        // form.
        reportHelperService.filterRequest(request, httpRequest);
        return ResponseEntity.ok(meetingListReportService.getMeetingList(request, user));
    }

    @RateLimiter
    @Secured
    @PostMapping(
            value = "/company/export/{type}",
            consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE
    )
    public ResponseEntity<?> getMeetingListCompany(@RequestBody MultiValueMap<String, String> form, @PathVariable("type") String type, HttpServletRequest httpRequest) throws ParseException {
        User user = ContextManager.get().getUser();
        // The user's locale string becomes the Locale language; the bundle provides the
        // Export_Empty text.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        CallListReportRequest request;
        try {
            request = mapper.map(form);
            // The returned request replaces the mapped one before organization filtering.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        ReportResponse reportResponse;
        ByteArrayOutputStream response = null;
        // Used only by the queueable export call below, unlike the other meeting exports, which
        // use it for the exportability check.
        String pageId = miscService.getPageId(httpRequest);
        // A single query serves both the emptiness check and the file contents.
        reportResponse = meetingListReportService.getMeetingList(request, user);
        Map<Integer, Integer> cellFormats = meetingListReportService.getExcelColumnFormat(request);
        reportResponse.setExcelFormat(cellFormats);
        JSONObject err = new JSONObject();
        // A local check stands in for isExportable: for example, a response whose data list has 0
        // entries returns 422 with the localised Export_Empty message.
        boolean isExportable = reportResponse.getData().size() > 0;
        if(!isExportable){
            err.put("message", bundle.getString("Export_Empty"));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        try {
            // The page id goes to the queueable export variant, together with this controller's
            // class.
            response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, getClass());
        } catch (BadRequestException e) {
            // Reuses the err object created before the emptiness check.
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        // The title goes through unchanged here, without the empty-string fallback the other
        // meeting exports apply.
        String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);
        // Sends the file bytes with the disposition and the content type from the export service.
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                .header(HttpHeaders.CONTENT_TYPE, exportReportService.getExcelContentType())
                .body(response.toByteArray());
    }

    /**
     * Spring passes in all five collaborators through this single constructor.
     */
    public MeetingListReportCompanyController(final MiscService miscService, final CallListReportRequestMapper mapper, final OrgRequestEditorService reportHelperService, final IExportReportService exportReportService, final IMeetingListReportCompanyService meetingListReportService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.exportReportService = exportReportService;
        this.meetingListReportService = meetingListReportService;
    }

}
