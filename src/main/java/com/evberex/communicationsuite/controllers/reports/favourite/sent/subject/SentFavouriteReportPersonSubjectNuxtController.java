/*
 * Serves the Nuxt person breakdown of the sent favourite subject report, as a JSON grid and as a
 * downloadable file. Query parameters are mapped by SentReportRequestMapper, and
 * OrgRequestEditorService narrows the request by organisation. The person service then returns a
 * GridResponse of ReportModel rows. On export, ExportDelegatorService first checks the grid can be
 * exported, then supplies the bytes, the Content-Disposition value and the content type. Request
 * problems become 422 replies with a JSON message, and PayloadTooLargeException becomes 413.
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
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.subject.ISentFavouriteReportPersonSubjectNuxtService;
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
 * Sent favourite report API.
 * Person Report endpoint
 *
 */
@RestController
@CrossOrigin
@RequestMapping(value = "n/report/favourite/sent", produces = MediaType.APPLICATION_JSON_VALUE)
public class SentFavouriteReportPersonSubjectNuxtController {

    private MiscService miscService;
    private SentReportRequestMapper mapper;
    private ExportDelegatorService exportDelegatorService;
    private OrgRequestEditorService orgRequestEditorService;
    private ISentFavouriteReportPersonSubjectNuxtService sentFavouriteReportPersonService;

    /**
     * Get sent favourite person list
     * @param httpRequest http servlet request
     * @param form request params
     * @param sentFavouriteReportRequest request body..not used
     * @return {@link org.springframework.http.ResponseEntity}
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "subject/person", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> getPersonList(HttpServletRequest httpRequest,
                                           @RequestParam Map<String, String> form,
                                           @RequestBody(required = false) SentFavouriteReportRequest sentFavouriteReportRequest) {
        User user = ContextManager.get().getUser();
        try {
            // For a repeated query parameter, Spring gives this Map<String, String> only the first
            // value.
            SentFavouriteReportRequest request = mapper.map(form);
            /*FILTER ORG*/
            request.setViewerUserId(user.getUserId());
            // The viewer id is set just before, so the request this filter edits, and the person
            // service then receives, already carries it.
            orgRequestEditorService.filterRequest(request, httpRequest);
            /* get report data */
            return ResponseEntity.ok(sentFavouriteReportPersonService.getPersonList(request, user, miscService.getPageId(httpRequest)));
        } catch (BadRequestException | UnprocessableEntityException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            // Either caught type yields 422 with the message as {"message": ...}; other exceptions
            // propagate out of the method.
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    /**
     * Mirrors the list endpoint, but takes the format from the path and ends with a binary body
     * instead of JSON.
     */
    @RateLimiter
    @Secured
    @GetMapping("subject/person/export/{type}")
    public ResponseEntity<?> export(@PathVariable("type") String type,
                                    @RequestParam Map<String, String> params,
                                    HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        // The bundle is loaded before the try, so a missing messages bundle fails outside the
        // error handling below.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        JSONObject err = new JSONObject();
        SentFavouriteReportRequest request;
        GridResponse<ReportModel> gridResponse;
        try {
            // The path type overrides any exportType the client sent, and the mapper reads it from
            // the same map.
            params.put("exportType", type);
            request = mapper.map(params);

            // No viewer id is set on this path; this preparing and filtering call is the only
            // change made to the mapped request.
            orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);
            // The page id is cut at its last ".export", so "people.export.excel" becomes "people".
            // An id without it makes substring(0, -1) throw StringIndexOutOfBoundsException, which
            // is not among the caught types.
            String pageId = miscService.getPageId(httpRequest);
            /* get report data */
            gridResponse = sentFavouriteReportPersonService.getPersonList(request, user, pageId.substring(0, pageId.lastIndexOf(".export")));
            /* check the data can be exported */
            exportDelegatorService.isExportable(request, gridResponse, httpRequest);

        } catch (BadRequestException | UnprocessableEntityException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (PayloadTooLargeException e) {
            err.put("message", e.getMessage());
            // PayloadTooLargeException from any step in the try is answered with 413 Payload Too
            // Large, kept apart from the 422 cases.
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }
        // Reached only after the exportability check passed; exceptions from here on are not
        // caught by this method.
        ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, this.getClass());
        // The file name is derived from the grid's meta name together with the requested type.
        String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);
        return ResponseEntity.ok().header("Content-Disposition", contentDisposition)
                .header("Content-Type", exportDelegatorService.getContentType(type))
                .body(response.toByteArray());
    }

    public SentFavouriteReportPersonSubjectNuxtController(
            final MiscService miscService,
            final SentReportRequestMapper mapper,
            final ExportDelegatorService exportDelegatorService,
            final OrgRequestEditorService orgRequestEditorService,
            final ISentFavouriteReportPersonSubjectNuxtService sentFavouriteReportPersonService) {

        //DEPENDENCY INJECTION
        this.miscService = miscService;
        this.mapper = mapper;
        this.exportDelegatorService = exportDelegatorService;
        this.orgRequestEditorService = orgRequestEditorService;
        this.sentFavouriteReportPersonService = sentFavouriteReportPersonService;
    }
}
