/*
 * Serves the department-type breakdown of the sent favourite report under the n/ prefix, either as
 * a JSON grid or as a downloadable file. Both endpoints take the current user from ContextManager,
 * map the query parameters into a SentFavouriteReportRequest, and let OrgRequestEditorService
 * narrow the request by organization. They then ask the department-type service for a grid tied to
 * a page id from MiscService. The export endpoint hands that grid to ExportDelegatorService, which
 * checks it, renders it to bytes and supplies the file name and content type. Validation
 * exceptions become JSON bodies with one message field rather than propagating.
 */
package com.evberex.communicationsuite.controllers.reports.favourite.sent.type;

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
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.type.ISentFavouriteReportDepartmentTypeNuxtService;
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

@RestController
@CrossOrigin
@RequestMapping(value = "n/report/favourite/sent", produces = MediaType.APPLICATION_JSON_VALUE) // Sent Favourite Reports Controller
public class SentFavouriteReportDepartmentTypeNuxtController {

    /**
     * Returns the grid for the on-screen table, with mapping, filtering and the service call all
     * inside one try. A BadRequestException or UnprocessableEntityException from any of these
     * steps ends in the same 422 reply.
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "type/department", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> getTypeDepartmentList(HttpServletRequest httpRequest, @RequestParam Map<String, String> form, @RequestBody(required = false) SentFavouriteReportRequest sentFavouriteReportRequest) {
        User user = ContextManager.get().getUser();
        try {
            SentFavouriteReportRequest request = this.mapper.map(form);
            // Runs after mapping, so the logged-in user's id replaces any viewer id the mapper may
            // have taken from the parameters.
            request.setViewerUserId(user.getUserId());
            // ** Apply organizations, selection, name filters if any exists
            this.orgRequestEditorService.filterRequest(request, httpRequest);
            // ** Return response itself ***
            return ResponseEntity.ok(this.sentFavouriteReportDepartmentTypeService.getDepartmentList(request, user, this.miscService.getPageId(httpRequest)));
        } catch (BadRequestException | UnprocessableEntityException e) {
            // Produces a body such as {"message": "..."} with status 422 for both exception types;
            // any other exception is not caught here and propagates.
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    /**
     * Builds the same kind of grid as the list endpoint and returns it as a file in the format
     * named by the path segment.
     */
    @RateLimiter
    @Secured
    @GetMapping("type/department/export/{type}")
    public ResponseEntity<?> export(@PathVariable("type") String type, @RequestParam Map<String, String> params, HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        // Messages bundle in the user's locale, handed to the exporter for its localized text.
        ResourceBundle bundle = ResourceBundle.getBundle("messages",new Locale(user.getLocale()));
        JSONObject err = new JSONObject();
        SentFavouriteReportRequest request;
        GridResponse<ReportModel> gridResponse;

        try {
            // Puts the path format into the parameter map before mapping, so the mapper sees it;
            // Map.put replaces any exportType the client sent.
            params.put("exportType", type);
            request = this.mapper.map(params);
            this.orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);
            String pageId = this.miscService.getPageId(httpRequest);
            // Cuts the page id back to the text before its last ".export", so "a.b.export.pdf"
            // becomes "a.b". The page id must contain ".export": otherwise lastIndexOf returns -1
            // and substring throws.
            gridResponse = this.sentFavouriteReportDepartmentTypeService.getDepartmentList(request, user, pageId.substring(0, pageId.lastIndexOf(".export")));
            // Takes the built grid, so it must run after getDepartmentList. A
            // PayloadTooLargeException from this block gives 413, and the other two exception
            // types give 422.
            this.exportDelegatorService.isExportable(request, gridResponse, httpRequest);
        } catch (BadRequestException | UnprocessableEntityException e) {
            err.put("message",e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (PayloadTooLargeException e) {
            err.put("message",e.getMessage());
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }

        // *** Prepare export response
        ByteArrayOutputStream response = this.exportDelegatorService.getExportResponse(request, gridResponse, bundle, getClass());

        // filename = reportname.ext
        String contentDisposition = this.exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);

        // The content type is chosen by the delegator from the same path type that named the file,
        // and the body is the rendered byte array.
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                .header(HttpHeaders.CONTENT_TYPE, this.exportDelegatorService.getContentType(type))
                .body(response.toByteArray());
    }

    private MiscService miscService;
    private SentReportRequestMapper mapper;
    private ExportDelegatorService exportDelegatorService;
    private OrgRequestEditorService orgRequestEditorService;
    private ISentFavouriteReportDepartmentTypeNuxtService sentFavouriteReportDepartmentTypeService;

    /**
     * Spring supplies all five collaborators through this only constructor, and each field is
     * assigned once here.
     */
    public SentFavouriteReportDepartmentTypeNuxtController(final MiscService miscService, final SentReportRequestMapper mapper,
                                                           final ExportDelegatorService exportDelegatorService, final OrgRequestEditorService orgRequestEditorService,
                                                           final ISentFavouriteReportDepartmentTypeNuxtService sentFavouriteReportDepartmentTypeService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.exportDelegatorService = exportDelegatorService;
        this.orgRequestEditorService = orgRequestEditorService;
        this.sentFavouriteReportDepartmentTypeService = sentFavouriteReportDepartmentTypeService;
    }
}
