/*
 * Serves the meeting summary list under report/grid/meetings/list/all with two form-encoded POST
 * handlers. One returns JSON for the grid; the other builds an export file for the type given in
 * the path. Both map the form with CallListReportRequestMapper, let OrgRequestEditorService narrow
 * the request, and run it through IMeetingListReportAllSummaryService. The export handler follows
 * a fixed order: merge favourite parameters, filter, fetch metadata, check exportability, fetch
 * again for the file, then serialise through IExportReportService. Messages for the user come from
 * the messages bundle in the user's locale.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.meetings.IMeetingListReportAllSummaryService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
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
public class MeetingListReportAllSummaryController {

    private MiscService miscService;

    private CallListReportRequestMapper mapper;

    /**
     * Holds OrgRequestEditorService under the name reportHelperService; the grid path calls its
     * filterRequest, and the export path calls prepareRequestAndFilterOrganization.
     */
    private OrgRequestEditorService reportHelperService;

    /**
     * Only the export handler needs this service, for favourite parameters, the export gate and
     * the file output.
     */
    private IExportReportService exportReportService;

    private IMeetingListReportAllSummaryService meetingListReportService;

    @RateLimiter
    @Secured
    @PostMapping(
            value = "/all",
            consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE
    )
    public ResponseEntity<?> indexAll(@RequestBody MultiValueMap<String, String> form, HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        // Left null only until the try assigns it; a mapping failure returns before filterRequest
        // could see null.
        CallListReportRequest request = null;
        try {
            request = mapper.map(form);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            // A mapping failure returns 422 with a JSON message field, not a 400.
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        reportHelperService.filterRequest(request, httpRequest);
        // Both flags false here, unlike the two export queries, which pass true/true and then
        // false/true.
        return ResponseEntity.ok(meetingListReportService.getMeetingList(request, user,false, false));
    }

    @RateLimiter
    @Secured
    @PostMapping(
            value = "/all/export/{type}",
            consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE
    )
    public ResponseEntity<?> getMeetingListAll(@RequestBody MultiValueMap<String, String> form, @PathVariable("type") String type, HttpServletRequest httpRequest) throws ParseException {
        User user = ContextManager.get().getUser();
        // Built from the user's locale string used as the language; it later supplies the
        // Export_Empty message.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        CallListReportRequest request;
        try {
            request = mapper.map(form);
            // Reassigning request means the favourite-report result is the object that gets
            // filtered and queried from here on.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            // Takes the form as well as the servlet request, unlike filterRequest in the grid
            // handler.
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        // Needed only by isExportable below.
        String pageId = miscService.getPageId(httpRequest);
        // The metadata query, with both flags true, exists only to let the export service decide
        // whether exporting is allowed.
        ReportResponse reportMeta = meetingListReportService.getMeetingList(request, user, true, true);
        JSONObject err = new JSONObject();
        ReportResponse reportResponse;
        ByteArrayOutputStream response = null;
        try {
            // A false answer yields 422 with the localised Export_Empty text, and no second query
            // runs.
            boolean isExportable = exportReportService.isExportable(type, form, reportMeta, request, pageId);
            if(!isExportable) {
                err.put("message", bundle.getString("Export_Empty"));
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            // The report that is actually written out comes from this second query, with the first
            // flag false, plus the service's column formats.
            reportResponse = meetingListReportService.getMeetingList(request,user,false, true);
            reportResponse.setExcelFormat(meetingListReportService.getExcelColumnFormat(request));
            // Any BadRequestException from the exportability check through file generation is
            // answered with 422 using the shared err object.
            response = exportReportService.getExportResponse(type, reportResponse, bundle, form, getClass());
        } catch (BadRequestException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // StringUtils.hasLength is false for null or "", so either becomes an empty title before
        // the disposition value is made.
        String contentDisposition = exportReportService.getContentDisposition(StringUtils.hasLength(reportResponse.getReportTitle()) ? reportResponse.getReportTitle() : "", type);

        // The file bytes go out with the disposition header and the content type that the export
        // service supplies.
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                .header(HttpHeaders.CONTENT_TYPE, exportReportService.getExcelContentType())
                .body(response.toByteArray());
    }

    /**
     * Spring passes in all five collaborators through this single constructor.
     */
    public MeetingListReportAllSummaryController(final MiscService miscService, final CallListReportRequestMapper mapper, final OrgRequestEditorService reportHelperService, final IExportReportService exportReportService, final IMeetingListReportAllSummaryService meetingListReportService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.exportReportService = exportReportService;
        this.meetingListReportService = meetingListReportService;
    }

}
