/*
 * Returns the person-status rows of a sent-favourite report as JSON and exports them as a file.
 * Both handlers take the user from ContextManager and map query parameters into a
 * SentFavouriteReportRequest. They let the organisation request editor adjust it, then fetch a
 * grid from the person-status service under a page id read from the request. The export handler
 * has the export delegator vet that grid and builds bytes and headers only when the vetting throws
 * nothing. Validation errors give 422 and an oversized export gives 413, each with a JSON message.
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
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.status.ISentFavouriteReportPersonStatusNuxtService;
import com.evberex.communicationsuite.services.reports.ExportDelegatorService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.SentReportRequestMapper;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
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
public class SentFavouriteReportPersonStatusNuxtController {

    private MiscService miscService;
    private SentReportRequestMapper mapper;
    private ExportDelegatorService exportDelegatorService;
    private OrgRequestEditorService orgRequestEditorService;
    /**
     * Supplies the person grid to both handlers.
     */
    private ISentFavouriteReportPersonStatusNuxtService sentFavouriteReportPersonStatusService;

    @RateLimiter
    @Secured
    @GetMapping(value = "status/person", produces = "application/json")
    public ResponseEntity<?> getStatusPersonList(HttpServletRequest httpRequest, @RequestParam Map<String, String> form, @RequestBody(required = false) SentFavouriteReportRequest sentFavouriteReportRequest) {
        User user = ContextManager.get().getUser();
        SentFavouriteReportRequest request;
        try {
            request = mapper.map(form);
            // Set after mapping, so the viewer id comes from the authenticated context and
            // replaces anything the mapper derived from the query.
            request.setViewerUserId(user.getUserId());
            orgRequestEditorService.filterRequest(request, httpRequest);
            // The page id is passed as read from the request, whereas the export handler strips
            // its ".export" tail before calling the same service method.
            return ResponseEntity.ok(sentFavouriteReportPersonStatusService.getPersonList(request, user, miscService.getPageId(httpRequest)));
        } catch (BadRequestException | UnprocessableEntityException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    @RateLimiter
    @Secured
    @GetMapping(value = ("status/person/export/{type}"))
    public ResponseEntity<?> export(@PathVariable("type") String type, @RequestParam Map<String, String> params, HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        // The bundle is loaded in the user's locale up front, but only the file builder after the
        // try block reads it.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        SentFavouriteReportRequest request;
        GridResponse<ReportModel> gridResponse;
        JSONObject err = new JSONObject();
        try {
            // Writing the path type into the parameter map lets the mapper see it like any query
            // parameter, and a client-sent exportType is overwritten.
            params.put("exportType", type);
            request = mapper.map(params);
            // Unlike the list handler, export uses prepareRequestAndFilterOrganization and sets no
            // viewer id on the request.
            orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);
            // The page id must contain ".export". For "abc.export" the service gets "abc", while
            // an id without it makes lastIndexOf return -1 and substring throw
            // StringIndexOutOfBoundsException, which none of the catches handle.
            String pageId = miscService.getPageId(httpRequest);
            // the list is fetched under the page id without its ".export" suffix
            gridResponse = sentFavouriteReportPersonStatusService.getPersonList(request, user, pageId.substring(0, pageId.lastIndexOf(".export")));
            // The check communicates only by throwing, and a normal return lets the export
            // continue.
            exportDelegatorService.isExportable(request, gridResponse, httpRequest);
        } catch (BadRequestException | UnprocessableEntityException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (PayloadTooLargeException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }

        // Both request and gridResponse are assigned here because every catch returns. Failures
        // while building the bytes are outside the try and propagate.
        ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, this.getClass());
        String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);
        return ResponseEntity.ok()
                .header("Content-Disposition", contentDisposition)
                .header("Content-Type", exportDelegatorService.getContentType(type))
                .body(response.toByteArray());
    }

    public SentFavouriteReportPersonStatusNuxtController(final MiscService miscService, final SentReportRequestMapper mapper, final ExportDelegatorService exportDelegatorService, final OrgRequestEditorService orgRequestEditorService, final ISentFavouriteReportPersonStatusNuxtService sentFavouriteReportPersonStatusService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.exportDelegatorService = exportDelegatorService;
        this.orgRequestEditorService = orgRequestEditorService;
        this.sentFavouriteReportPersonStatusService = sentFavouriteReportPersonStatusService;
    }
}
