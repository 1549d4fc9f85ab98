/*
 * Serves the person-type breakdown of the sent favourite report under the n/ prefix, as a JSON
 * grid or as an exported file. Each request reads the user from ContextManager and maps the query
 * parameters into a SentFavouriteReportRequest. OrgRequestEditorService then filters the request
 * by organization, and the person-type service builds a grid for a page id taken from MiscService.
 * For exports, ExportDelegatorService checks that grid, renders it and names the file. The Bad
 * Request and Unprocessable Entity exceptions become 422 JSON messages, and the export also
 * answers 413 for oversized payloads.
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
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.type.ISentFavouriteReportPersonTypeNuxtService;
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
public class SentFavouriteReportPersonTypeNuxtController {

    /**
     * Mapping, filtering and the service call share one try, so a mapping error and a service
     * error produce the same 422 reply.
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "type/person", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> getTypePersonList(HttpServletRequest httpRequest, @RequestParam Map<String, String> form, @RequestBody(required = false) SentFavouriteReportRequest sentFavouriteReportRequest) {
        User user = ContextManager.get().getUser();
        try {
            SentFavouriteReportRequest request = this.mapper.map(form);
            // Overwrites any viewer id the mapper set from the parameters with the id of the
            // logged-in user.
            request.setViewerUserId(user.getUserId());
            // ** Apply organizations, selection, name filters if any exists
            this.orgRequestEditorService.filterRequest(request, httpRequest);
            // ** Return response itself ***
            return ResponseEntity.ok(this.sentFavouriteReportPersonTypeService.getPersonList(request, user, this.miscService.getPageId(httpRequest)));
        } catch (BadRequestException | UnprocessableEntityException e) {
            // The reply body has the form {"message": "..."}; exceptions of other types are not
            // caught here.
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    /**
     * Produces the person grid with the same service as the list endpoint, then returns it as a
     * file in the format given by the path segment.
     */
    @RateLimiter
    @Secured
    @GetMapping("type/person/export/{type}")
    public ResponseEntity<?> export(@PathVariable("type") String type, @RequestParam Map<String, String> params, HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages",new Locale(user.getLocale()));
        JSONObject err = new JSONObject();
        SentFavouriteReportRequest request;
        GridResponse<ReportModel> gridResponse;

        try {
            // Writes the path format into the parameter map before mapping; put replaces any
            // exportType the client supplied.
            params.put("exportType", type);
            request = this.mapper.map(params);
            this.orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);
            String pageId = this.miscService.getPageId(httpRequest);
            // The page id is cut to the text before its last ".export", so "x.y.export.csv"
            // becomes "x.y". A page id without ".export" makes lastIndexOf return -1, and
            // substring then throws.
            gridResponse = this.sentFavouriteReportPersonTypeService.getPersonList(request, user, pageId.substring(0, pageId.lastIndexOf(".export")));
            // Needs the finished grid, so it comes after getPersonList. A PayloadTooLargeException
            // raised in this block gives 413, and the other caught types give 422.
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

        // The file name comes from the grid's meta name and the path type, and the delegator picks
        // the content type for that type.
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                .header(HttpHeaders.CONTENT_TYPE, this.exportDelegatorService.getContentType(type))
                .body(response.toByteArray());
    }

    private MiscService miscService;
    private SentReportRequestMapper mapper;
    private ExportDelegatorService exportDelegatorService;
    private OrgRequestEditorService orgRequestEditorService;
    private ISentFavouriteReportPersonTypeNuxtService sentFavouriteReportPersonTypeService;

    /**
     * The only constructor, through which Spring supplies all five collaborators.
     */
    public SentFavouriteReportPersonTypeNuxtController(final MiscService miscService, final SentReportRequestMapper mapper,
                                                           final ExportDelegatorService exportDelegatorService, final OrgRequestEditorService orgRequestEditorService,
                                                           final ISentFavouriteReportPersonTypeNuxtService sentFavouriteReportPersonTypeService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.exportDelegatorService = exportDelegatorService;
        this.orgRequestEditorService = orgRequestEditorService;
        this.sentFavouriteReportPersonTypeService = sentFavouriteReportPersonTypeService;
    }
}
