/*
 * Serves the meeting detail grid under report/grid/meetings/details with two form-encoded POST
 * handlers. One returns the report as JSON; the other builds a downloadable file for the type
 * named in the path. Both map the form with CallListReportRequestMapper and let
 * OrgRequestEditorService narrow the request before IMeetingListReportAllService runs it. The
 * export path also merges favourite-report parameters through IExportReportService and asks that
 * service whether the result may be exported. It then queries again and hands the result back to
 * the service for the file bytes, name and content type. Error text for an empty export comes from
 * the messages resource bundle in the user's locale.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.meetings.IMeetingListReportAllService;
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
        value = "report/grid/meetings/details",
        produces = MediaType.APPLICATION_JSON_VALUE
)
public class MeetingListReportAllController {

    private MiscService miscService;

    private CallListReportRequestMapper mapper;

    private OrgRequestEditorService reportHelperService;

    /**
     * Used only by the export handler: for favourite parameters, the exportability check, the file
     * bytes, the Content-Disposition value and the content type.
     */
    private IExportReportService exportReportService;

    /**
     * Answers both handlers through getMeetingList with two boolean flags, and supplies the column
     * formats for export.
     */
    private IMeetingListReportAllService meetingListReportService;

    @RateLimiter
    @Secured
    @PostMapping(
            value = "/all",
            consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE
    )
    public ResponseEntity<?> indexAll(@RequestBody MultiValueMap<String, String> form, HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        // Only a successful map call assigns it; the catch returns, so the null start value never
        // reaches filterRequest.
        CallListReportRequest request = null;
        try {
            request = mapper.map(form);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        // The grid path uses filterRequest with the servlet request alone. The export path instead
        // uses prepareRequestAndFilterOrganization, which also receives the form.
        reportHelperService.filterRequest(request, httpRequest);
        // Both flags are false for the grid view; the export handler calls the same method with
        // true/true and then false/true.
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
        // The user's locale string is passed as the Locale language. The bundle supplies the
        // localised Export_Empty text used below.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        CallListReportRequest request;
        try {
            request = mapper.map(form);
            // The returned request replaces the mapped one, and organization filtering on the next
            // line applies to whichever object came back.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        // Read here but used only by the exportability check.
        String pageId = miscService.getPageId(httpRequest);
        // This first query, with both flags true, only feeds isExportable; the file contents come
        // from the second query below.
        ReportResponse reportMeta = meetingListReportService.getMeetingList(request, user, true, true);
        // A single JSON object is shared by both error returns that follow.
        JSONObject err = new JSONObject();
        ReportResponse reportResponse;
        ByteArrayOutputStream response = null;
        try {
            // A false result, or a BadRequestException from this or the later export calls, ends
            // the request with 422 and no file.
            boolean isExportable = exportReportService.isExportable(type, form, reportMeta, request, pageId);
            if(!isExportable) {
                err.put("message", bundle.getString("Export_Empty"));
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            // Differs from the first query only in the first flag. Its response gets the service's
            // column formats before it is serialised.
            reportResponse = meetingListReportService.getMeetingList(request,user,false, true);
            reportResponse.setExcelFormat(meetingListReportService.getExcelColumnFormat(request));
            // The type, bundle and form travel with the report, and getClass() passes this
            // controller's class to the export service.
            response = exportReportService.getExportResponse(type, reportResponse, bundle, form, getClass());
        } catch (BadRequestException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // hasLength treats null and empty alike, so a title that is missing or empty becomes ""
        // before the Content-Disposition value is built.
        String contentDisposition = exportReportService.getContentDisposition(StringUtils.hasLength(reportResponse.getReportTitle()) ? reportResponse.getReportTitle() : "", type);

        // Returns the stream's bytes with the disposition built above and the content type that
        // the export service reports.
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                .header(HttpHeaders.CONTENT_TYPE, exportReportService.getExcelContentType())
                .body(response.toByteArray());
    }

    /**
     * Spring passes in all five collaborators through this single constructor.
     */
    public MeetingListReportAllController(final MiscService miscService, final CallListReportRequestMapper mapper, final OrgRequestEditorService reportHelperService, final IExportReportService exportReportService, final IMeetingListReportAllService meetingListReportService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.exportReportService = exportReportService;
        this.meetingListReportService = meetingListReportService;
    }

}
