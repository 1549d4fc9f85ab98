/*
 * Serves the sent-favourite company status report under "n/report/favourite/sent" as JSON and as a
 * downloadable export. Each handler reads the current user from ContextManager and maps the query
 * parameters into a SentFavouriteReportRequest. It passes that request through
 * OrgRequestEditorService and then asks the company status service for a GridResponse. The export
 * handler also runs ExportDelegatorService.isExportable on the result, then builds the file bytes,
 * name and content type. BadRequestException and UnprocessableEntityException give 422, and
 * PayloadTooLargeException during export gives 413, each with a JSON "message" body.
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
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.status.ISentFavouriteReportCompanyStatusNuxtService;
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
public class SentFavouriteReportCompanyStatusNuxtController
{
    /**
     * Set only by the constructor; no request data is kept in these fields between calls.
     */
    private MiscService miscService;
    private SentReportRequestMapper mapper;
    private ExportDelegatorService exportDelegatorService;
    private OrgRequestEditorService orgRequestEditorService;
    private ISentFavouriteReportCompanyStatusNuxtService sentFavouriteReportCompanyStatusService;

    @RateLimiter
    @Secured
    @GetMapping(value = "status/company", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> getStatusCompanyList(HttpServletRequest httpRequest, @RequestParam Map<String, String> form, @RequestBody(required = false) SentFavouriteReportRequest sentFavouriteReportRequest)
    {
        User user = ContextManager.get().getUser();

        try{
            SentFavouriteReportRequest request = mapper.map(form);
            // The viewer id comes from the authenticated user and is set after mapping, before
            // filtering sees the request.
            request.setViewerUserId(user.getUserId());

            orgRequestEditorService.filterRequest(request, httpRequest);

            // The page id goes to the service exactly as getPageId returns it.
            return ResponseEntity.ok(sentFavouriteReportCompanyStatusService.getCompanyList(request, user, miscService.getPageId(httpRequest)));
        }catch(BadRequestException | UnprocessableEntityException e){
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());

            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    @RateLimiter
    @Secured
    @GetMapping("status/company/export/{type}")
    public ResponseEntity<?> export(@PathVariable("type") String type, @RequestParam Map<String, String> params, HttpServletRequest httpRequest)
    {
        User user = ContextManager.get().getUser();
        // The user's locale string picks the message bundle passed to the exporter.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        GridResponse<ReportModel> gridResponse;
        SentFavouriteReportRequest request;
        JSONObject err = new JSONObject();

        try
        {
            // Adds the path type to the parameter map before mapping, so the request carries the
            // export format; an incoming exportType parameter is replaced.
            params.put("exportType", type);
            request = mapper.map(params);

            // The export path prepares the request with prepareRequestAndFilterOrganization
            // instead of filterRequest.
            orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);

            String pageId = miscService.getPageId(httpRequest);

            // Drops everything from the last ".export" onward, e.g. "x.y.export.csv" becomes
            // "x.y". If the page id lacks ".export", lastIndexOf gives -1 and substring throws
            // StringIndexOutOfBoundsException, which no catch below handles.
            gridResponse = sentFavouriteReportCompanyStatusService.getCompanyList(request, user, pageId.substring(0, pageId.lastIndexOf(".export")));

            // Inside the try, so a PayloadTooLargeException from any step of this block becomes a
            // 413 instead of a file.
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

        // Runs only when every step above succeeded; exceptions from here on leave the method
        // without a JSON error body.
        ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, this.getClass());
        String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);

        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                .header(HttpHeaders.CONTENT_TYPE, exportDelegatorService.getContentType(type))
                .body(response.toByteArray());
    }

    /**
     * Spring supplies the five collaborators through this constructor.
     */
    public SentFavouriteReportCompanyStatusNuxtController(final MiscService miscService,
                                                          final SentReportRequestMapper mapper,
                                                          final ExportDelegatorService exportDelegatorService,
                                                          final OrgRequestEditorService orgRequestEditorService,
                                                          final ISentFavouriteReportCompanyStatusNuxtService sentFavouriteReportCompanyStatusService)
    {
        this.miscService = miscService;
        this.mapper = mapper;
        this.exportDelegatorService = exportDelegatorService;
        this.orgRequestEditorService = orgRequestEditorService;
        this.sentFavouriteReportCompanyStatusService = sentFavouriteReportCompanyStatusService;
    }
}
