/*
 * Serves the sent-favourite site list under the "n/report/favourite/sent" path, as JSON and as a
 * downloadable export. Both handlers take the current user from ContextManager and build a
 * SentFavouriteReportRequest from the query parameters with the mapper. They then pass that
 * request through OrgRequestEditorService and fetch a GridResponse from the site-list service. The
 * export handler also hands the result to ExportDelegatorService.isExportable before turning it
 * into bytes and headers. BadRequestException and UnprocessableEntityException become a 422
 * response whose body is a JSON object with a single "message" key.
 */
package com.evberex.communicationsuite.controllers.reports.favourite.sent.list;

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
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.list.ISentFavouriteReportSiteListNuxtService;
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

@CrossOrigin
@RestController
@RequestMapping(value = "n/report/favourite/sent", produces = "application/json")
public class SentFavouriteReportSiteListNuxtController
{
    /**
     * Collaborators are assigned only by the constructor and never reassigned, so the controller
     * keeps no per-request state in its fields.
     */
    private MiscService miscService;
    private SentReportRequestMapper mapper;
    private ExportDelegatorService exportDelegatorService;
    private OrgRequestEditorService orgRequestEditorService;
    private ISentFavouriteReportSiteListNuxtService sentFavoriteReportSiteListNuxtService;

    @RateLimiter
    @Secured
    @GetMapping(value = "list/site", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> getStatusSiteList(HttpServletRequest httpRequest, @RequestParam Map<String, String> form, @RequestBody(required = false) SentFavouriteReportRequest sentFavouriteReportRequest)
    {
        // The user is resolved before the try block, so anything thrown while reading it is not
        // turned into a 422 body.
        User user = ContextManager.get().getUser();

        try{
            // The request is built only from the query-string map; the viewer id is then set from
            // the authenticated user after mapping.
            SentFavouriteReportRequest request = mapper.map(form);
            request.setViewerUserId(user.getUserId());

            // Runs after the viewer id is set, so filterRequest receives the request with that id
            // already in place.
            orgRequestEditorService.filterRequest(request, httpRequest);

            // The page id is passed exactly as getPageId returns it; the export handler below
            // passes a shortened form instead.
            return ResponseEntity.ok(sentFavoriteReportSiteListNuxtService.getSiteList(request, user, miscService.getPageId(httpRequest)));
        }catch(BadRequestException | UnprocessableEntityException e){
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());

            // Both exception types give 422, not 400; the body is the JSON text, served under the
            // class-level application/json produces setting.
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    @RateLimiter
    @Secured
    @GetMapping("list/site/export/{type}")
    public ResponseEntity<?> export(@PathVariable("type") String type, @RequestParam Map<String, String> params, HttpServletRequest httpRequest)
    {
        User user = ContextManager.get().getUser();
        // The message bundle follows the user's locale string and is later handed to the exporter
        // for localised output.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        GridResponse<ReportModel> gridResponse;
        SentFavouriteReportRequest request;
        JSONObject err = new JSONObject();

        try
        {
            // Writes the path type into the same map the mapper reads, so the mapped request
            // carries the export format; any query parameter already named exportType is
            // overwritten.
            params.put("exportType", type);
            request = mapper.map(params);

            // The export path uses prepareRequestAndFilterOrganization rather than filterRequest
            // before any data is fetched.
            orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);

            String pageId = miscService.getPageId(httpRequest);

            // Cuts the page id at its last ".export", e.g. "a.b.export.pdf" becomes "a.b".
            // getPageId must contain ".export": otherwise lastIndexOf returns -1, and substring
            // throws StringIndexOutOfBoundsException, which is not caught here.
            gridResponse = sentFavoriteReportSiteListNuxtService.getSiteList(request, user, pageId.substring(0, pageId.lastIndexOf(".export")));

            // Stays inside the try, so a PayloadTooLargeException from any call in this block is
            // answered with 413 instead of a file.
            exportDelegatorService.isExportable(request, gridResponse, httpRequest);
        }
        catch(BadRequestException | UnprocessableEntityException e)
        {
            err.put("message", e.getMessage());

            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }catch (PayloadTooLargeException e)
        {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }

        // Building the bytes and headers happens outside the try, so exceptions from here on are
        // not mapped to a JSON error body.
        ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, this.getClass());
        // The download name comes from the grid metadata name and the content type from the export
        // type, so both headers follow the requested format.
        String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);

        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                .header(HttpHeaders.CONTENT_TYPE, exportDelegatorService.getContentType(type))
                .body(response.toByteArray());
    }

    /**
     * Spring supplies all five collaborators through this single constructor.
     */
    public SentFavouriteReportSiteListNuxtController(final MiscService miscService,
                                                     final SentReportRequestMapper mapper,
                                                     final ExportDelegatorService exportDelegatorService,
                                                     final OrgRequestEditorService orgRequestEditorService,
                                                     final ISentFavouriteReportSiteListNuxtService sentFavoriteReportSiteListNuxtService)
    {
        this.miscService = miscService;
        this.mapper = mapper;
        this.exportDelegatorService = exportDelegatorService;
        this.orgRequestEditorService = orgRequestEditorService;
        this.sentFavoriteReportSiteListNuxtService = sentFavoriteReportSiteListNuxtService;
    }
}
