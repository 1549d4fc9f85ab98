/*
 * Serves the sent-favourite site/subject report to GET callers under "n/report/favourite/sent",
 * reading query parameters into a SentFavouriteReportRequest. The list handler sets the viewer,
 * filters by organisation and returns the grid for the current page id. The export handler records
 * the type in the parameters, maps and filters them, fetches the grid under the page id with its
 * ".export" suffix removed, and checks exportability before the delegator renders the bytes. Bad
 * or unprocessable input gives 422, and a PayloadTooLargeException gives 413, each with a JSON
 * "message".
 */
package com.evberex.communicationsuite.controllers.reports.favourite.sent.subject;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.PayloadTooLargeException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.SentFavouriteReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.subject.ISentFavouriteReportSiteSubjectNuxtService;
import com.evberex.communicationsuite.services.reports.ExportDelegatorService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.SentReportRequestMapper;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
@RequestMapping(value = "n/report/favourite/sent", produces = "application/json")
public class SentFavouriteReportSiteSubjectNuxtController {
    private MiscService miscService;
    private SentReportRequestMapper mapper;
    private ExportDelegatorService exportDelegatorService;
    private OrgRequestEditorService orgRequestEditorService;
    private ISentFavouriteReportSiteSubjectNuxtService subjectNuxtService;

    @RateLimiter
    @Secured
    @GetMapping(value = "subject/site", produces = "application/json")
    public ResponseEntity<?> getSiteList(HttpServletRequest httpRequest, @RequestParam Map<String, String> form, @RequestBody(required = false) SentFavouriteReportRequest sentFavouriteReportRequest) {
        User user = ContextManager.get().getUser();
        SentFavouriteReportRequest request;
        try {
            // Mapping, filtering and the service call share one try, so a BadRequestException or
            // UnprocessableEntityException from any of them becomes a 422.
            request = this.mapper.map(form);

            // Permissions
            request.setViewerUserId(user.getUserId());
            this.orgRequestEditorService.filterRequest(request, httpRequest);
            // The page id from the HTTP request is passed to the service alongside the request and
            // the user.
            return ResponseEntity.ok(this.subjectNuxtService.getSiteList(request, user, this.miscService.getPageId(httpRequest)));
        } catch ( BadRequestException | UnprocessableEntityException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    @RateLimiter
    @Secured
    @GetMapping("subject/site/export/{type}")
    public ResponseEntity<?> export(@PathVariable("type") String type, @RequestParam Map<String, String> params, HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        JSONObject err = new JSONObject();

        SentFavouriteReportRequest request;
        GridResponse<ReportModel> gridResponse;
        try {
            // The type is written into the query map before mapping, so the mapper sees it as the
            // "exportType" parameter.
            params.put("exportType", type);

            // Map parameters
            request = this.mapper.map(params);

            // Permissions
            this.orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);

            // Get page id
            String pageId = this.miscService.getPageId(httpRequest);

            // The grid is looked up under the list's page id: for example, "report.site.export"
            // becomes "report.site". The page id must contain ".export", otherwise lastIndexOf
            // gives -1 and substring throws StringIndexOutOfBoundsException, which neither catch
            // below handles.
            gridResponse = this.subjectNuxtService.getSiteList(request, user, pageId.substring(0, pageId.lastIndexOf(".export")));

            // Check that the data can be exported
            this.exportDelegatorService.isExportable(request, gridResponse, httpRequest);
        } catch (BadRequestException | UnprocessableEntityException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (PayloadTooLargeException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }

        // Get response according to type
        ByteArrayOutputStream response = this.exportDelegatorService.getExportResponse(request, gridResponse, bundle, this.getClass());

        // Build response
        String contentDisposition = this.exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);
        // Unlike the form-based export, the content type here depends on the requested type, and
        // the file name comes from the grid's meta name.
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                .header(HttpHeaders.CONTENT_TYPE, this.exportDelegatorService.getContentType(type))
                .body(response.toByteArray());
    }

    /**
     * Collaborators are injected once through the constructor and shared by both handlers.
     */
    public SentFavouriteReportSiteSubjectNuxtController(final MiscService miscService,
                                                  final SentReportRequestMapper mapper,
                                                  final ExportDelegatorService exportDelegatorService,
                                                  final OrgRequestEditorService orgRequestEditorService,
                                                  final ISentFavouriteReportSiteSubjectNuxtService subjectNuxtService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.exportDelegatorService = exportDelegatorService;
        this.orgRequestEditorService = orgRequestEditorService;
        this.subjectNuxtService = subjectNuxtService;
    }
}
