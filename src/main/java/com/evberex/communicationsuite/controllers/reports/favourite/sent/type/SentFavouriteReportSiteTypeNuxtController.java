/*
 * Serves the same site-type report under "n/report/favourite/sent" using GET query parameters
 * instead of form posts. Parameters are mapped into a SentFavouriteReportRequest, adjusted by
 * OrgRequestEditorService from the HTTP request, and passed with the user and a page id to the
 * Nuxt site-type service. That service returns a GridResponse, which the export path hands to
 * ExportDelegatorService to check, render and label. BadRequestException and
 * UnprocessableEntityException become 422 and PayloadTooLargeException becomes 413, each with a
 * JSON "message" body.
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
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.type.ISentFavouriteReportSiteTypeNuxtService;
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
@RequestMapping(value = "n/report/favourite/sent", produces = MediaType.APPLICATION_JSON_VALUE)
public class SentFavouriteReportSiteTypeNuxtController {

    private MiscService miscService;
    private SentReportRequestMapper mapper;
    private ExportDelegatorService exportDelegatorService;
    private OrgRequestEditorService orgRequestEditorService;
    private ISentFavouriteReportSiteTypeNuxtService sentFavouriteReportSiteTypeService;

    /* API */
    @Secured
    @RateLimiter
    @GetMapping(value = "type/site", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> getTypeSiteList(HttpServletRequest httpRequest,
                                             @RequestParam Map<String, String> form,
                                             @RequestBody(required = false) SentFavouriteReportRequest sentFavouriteReportRequest) {
        User user = ContextManager.get().getUser();
        try {
            // Mapping sits inside the try, so a mapper exception and a service exception both end
            // in the same 422 response.
            SentFavouriteReportRequest request = mapper.map(form);
            // The viewer id always comes from the authenticated user, replacing any value mapped
            // from the query.
            request.setViewerUserId(user.getUserId());
            orgRequestEditorService.filterRequest(request, httpRequest);
            // The page id is passed through unchanged here, unlike the export path, which strips
            // its ".export" suffix.
            return ResponseEntity.ok(sentFavouriteReportSiteTypeService.getSiteList(request, user, miscService.getPageId(httpRequest)));
        } catch (BadRequestException | UnprocessableEntityException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    /* Export API */
    @Secured
    @RateLimiter
    @GetMapping("type/site/export/{type}")
    public ResponseEntity<?> export(@PathVariable("type") String type, @RequestParam Map<String, String> params,
                                    HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        SentFavouriteReportRequest request;
        GridResponse<ReportModel> gridResponse;
        JSONObject err = new JSONObject();
        try {
            // Adds the path type to the parameter map under "exportType" before mapping,
            // overwriting any query parameter of that name, so the mapped request carries the
            // export type.
            params.put("exportType", type);
            request = mapper.map(params);
            // This variant of prepareRequestAndFilterOrganization takes only the mapped request
            // and the HTTP request, with no form map.
            orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);
            String pageId = miscService.getPageId(httpRequest);
            // The page id must contain ".export", and only the part before its last occurrence is
            // kept, so "a.b.export.c" becomes "a.b". Without it, lastIndexOf returns -1 and
            // substring(0, -1) throws StringIndexOutOfBoundsException, which none of the catch
            // blocks here handle.
            gridResponse = sentFavouriteReportSiteTypeService.getSiteList(request, user, pageId.substring(0,pageId.lastIndexOf(".export")));
            // isExportable runs after the grid is built and signals refusal only by throwing.
            // PayloadTooLargeException leads to 413, and the other two exception types lead to
            // 422.
            exportDelegatorService.isExportable(request, gridResponse, httpRequest);
        } catch (BadRequestException | UnprocessableEntityException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (PayloadTooLargeException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }

        // Rendering runs only after every check above has passed. request and gridResponse are
        // definitely assigned here because each catch block returns.
        ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, getClass());
        // The download name comes from the grid's meta name, and the Content-Type varies with the
        // type through getContentType.
        String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);

        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                .header(HttpHeaders.CONTENT_TYPE, exportDelegatorService.getContentType(type))
                .body(response.toByteArray());
    }

    /* END API */
    // Constructor
    public SentFavouriteReportSiteTypeNuxtController(final MiscService miscService,
                                                     final SentReportRequestMapper mapper,
                                                     final ExportDelegatorService exportDelegatorService,
                                                     final OrgRequestEditorService orgRequestEditorService,
                                                     final ISentFavouriteReportSiteTypeNuxtService sentFavouriteReportSiteTypeService) {
        // Spring can inject all five collaborators through this constructor, and they are assigned
        // once and shared by both endpoints.
        this.miscService = miscService;
        this.mapper = mapper;
        this.exportDelegatorService = exportDelegatorService;
        this.orgRequestEditorService = orgRequestEditorService;
        this.sentFavouriteReportSiteTypeService = sentFavouriteReportSiteTypeService;
    }
}
