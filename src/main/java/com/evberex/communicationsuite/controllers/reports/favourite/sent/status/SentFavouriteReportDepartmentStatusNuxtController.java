/*
 * Serves the department status view of the sent-favourite report for the "/n" routes as GET
 * endpoints driven by query parameters. Both endpoints map the parameters into a
 * SentFavouriteReportRequest with SentReportRequestMapper, narrow it by organization, then load a
 * GridResponse from the Nuxt department status service with a page id. The export endpoint loads
 * that same list under the list view's page id, lets ExportDelegatorService check that it may be
 * exported, and renders it to bytes. BadRequestException and UnprocessableEntityException become
 * 422 responses, and PayloadTooLargeException becomes 413, each with a JSON "message" body.
 */
package com.evberex.communicationsuite.controllers.reports.favourite.sent.status;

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
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.status.ISentFavouriteReportDepartmentStatusNuxtService;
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
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Routes sit under "/n/report/favourite/sent"; all warnings are suppressed for the class.
 */
@SuppressWarnings("ALL")
@RestController
@CrossOrigin
@RequestMapping(value = "/n/report/favourite/sent", produces = MediaType.APPLICATION_JSON_VALUE)
public class SentFavouriteReportDepartmentStatusNuxtController {

    /**
     * Supplies the page id that scopes each list load.
     */
    private MiscService miscService;
    private SentReportRequestMapper mapper;
    /**
     * Checks whether an export is allowed, renders it, and supplies its file name and content
     * type.
     */
    private ExportDelegatorService exportDelegatorService;
    private OrgRequestEditorService orgRequestEditorService;
    private ISentFavouriteReportDepartmentStatusNuxtService sentFavouriteReportDepartmentStatusService;

    /**
     * Returns the department status grid for the query parameters; the list itself is built from
     * the query map alone.
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "status/department", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> getStatusDepartmentList(HttpServletRequest httpRequest, @RequestParam Map<String, String> form, @RequestBody(required = false) SentFavouriteReportRequest sentFavouriteReportRequest) {
        final User user = ContextManager.get().getUser();
        try {
            // Mapping, viewer id, filtering and loading all sit inside the try, so any of them
            // failing with either caught exception yields 422.
            final SentFavouriteReportRequest request = mapper.map(form);
            request.setViewerUserId(user.getUserId());
            orgRequestEditorService.filterRequest(request, httpRequest);
            return ResponseEntity
                    .ok(sentFavouriteReportDepartmentStatusService.getDepartmentList(request, user, miscService.getPageId(httpRequest)));
        } catch (BadRequestException | UnprocessableEntityException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    @RateLimiter
    @Secured
    @GetMapping(value = "status/department/export/{type}")
    public ResponseEntity<?> export(@PathVariable(value = "type") String type, @RequestParam Map<String, String> params, HttpServletRequest httpRequest) {
        final User user = ContextManager.get().getUser();
        // The bundle is used only when the export is rendered after the try block.
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        final JSONObject err = new JSONObject();
        final SentFavouriteReportRequest request;
        final GridResponse<ReportModel> gridResponse;
        try {
            // The path type is written into the query map before mapping, so the mapper receives
            // it with the other parameters.
            params.put("exportType", type);
            request = mapper.map(params);
            orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);

            // the list is loaded under the page id of the list view, without the ".export" suffix
            String pageId = miscService.getPageId(httpRequest);
            // For a page id such as "status.department.export" this keeps "status.department"; if
            // ".export" is absent, lastIndexOf returns -1 and substring throws
            // StringIndexOutOfBoundsException, which neither catch handles.
            pageId = pageId.substring(0, pageId.lastIndexOf(".export"));

            gridResponse = sentFavouriteReportDepartmentStatusService.getDepartmentList(request, user, pageId);
            // Acts as a guard: its result is not read, and it takes effect through the exceptions
            // mapped below, including PayloadTooLargeException.
            exportDelegatorService.isExportable(request, gridResponse, httpRequest);
        } catch (BadRequestException | UnprocessableEntityException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (PayloadTooLargeException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }

        // Rendering runs outside the try, so it happens only after every check above has passed.
        final ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, this.getClass());

        // The file name comes from the grid's meta name, and the content type below is chosen from
        // the requested type.
        final String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);
        return ResponseEntity
                .ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                .header(HttpHeaders.CONTENT_TYPE, exportDelegatorService.getContentType(type))
                .body(response.toByteArray());
    }

    /**
     * Single constructor, so Spring injects every collaborator through it.
     */
    public SentFavouriteReportDepartmentStatusNuxtController(final MiscService miscService,
                                                             final SentReportRequestMapper mapper,
                                                             final ExportDelegatorService exportDelegatorService,
                                                             final OrgRequestEditorService orgRequestEditorService,
                                                             final ISentFavouriteReportDepartmentStatusNuxtService sentFavouriteReportDepartmentStatusService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.exportDelegatorService = exportDelegatorService;
        this.orgRequestEditorService = orgRequestEditorService;
        this.sentFavouriteReportDepartmentStatusService = sentFavouriteReportDepartmentStatusService;
    }
}
