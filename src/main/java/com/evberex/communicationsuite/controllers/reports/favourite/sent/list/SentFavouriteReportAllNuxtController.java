/*
 * Serves the sent-favourite "all" report over GET as a JSON grid and as a downloaded export. Both
 * handlers take the current user from ContextManager, map query parameters into a
 * SentFavouriteReportRequest, let OrgRequestEditorService adjust it, and then load the grid from
 * ISentFavouriteReportAllNuxtService under a page id taken from MiscService. The export handler
 * also hands the grid to ExportDelegatorService, which checks it, renders it to bytes and supplies
 * the file name and content type. Mapping and validation failures come back as a 422 JSON body
 * with a single "message" key, and an oversized export comes back as 413.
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
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.list.ISentFavouriteReportAllNuxtService;
import com.evberex.communicationsuite.services.reports.ExportDelegatorService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.SentReportRequestMapper;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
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

/**
 * Lombok generates a constructor over all five fields, and Spring injects the collaborators
 * through it.
 */
@AllArgsConstructor
@RestController
@CrossOrigin
@RequestMapping(value = "n/report/favourite/sent", produces = "application/json")
public class SentFavouriteReportAllNuxtController {

    private MiscService miscService;

    private SentReportRequestMapper mapper;

    private ExportDelegatorService exportDelegatorService;

    private OrgRequestEditorService orgRequestEditorService;

    private ISentFavouriteReportAllNuxtService sentFavouriteReportAllNuxtService;

    @RateLimiter
    @Secured
    @GetMapping(value = "list/all", produces = "application/json")
    public ResponseEntity<?> getAllList(HttpServletRequest httpRequest,
                                        @RequestParam Map<String, String> form,
                                        @RequestBody(required = false) SentFavouriteReportRequest sentFavouriteReportRequest) {
        // The user is read before the try, so a failure here is not turned into a 422 response.
        User user = ContextManager.get().getUser();

        try {
            // Only the query parameters feed the request.
            SentFavouriteReportRequest request = mapper.map(form);
            // The viewer id is set after mapping, so the authenticated user's id replaces any
            // value the mapper produced.
            request.setViewerUserId(user.getUserId());
            // Filtering runs before the list is loaded, so the service receives the adjusted
            // request.
            orgRequestEditorService.filterRequest(request, httpRequest);

            return ResponseEntity.ok(sentFavouriteReportAllNuxtService.getAllList(request, user, miscService.getPageId(httpRequest)));

        } catch (BadRequestException | UnprocessableEntityException e) {
            // org.json serialises this as {"message":"..."}, which is the error shape every
            // handler here returns.
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    @RateLimiter
    @Secured
    @GetMapping(value = "list/all/export/{type}")
    public ResponseEntity<?> export(@PathVariable("type") String type,
                                    @RequestParam Map<String, String> params,
                                    HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        // The user's locale string is used as a language code to pick the "messages" bundle that
        // the renderer uses for localised text.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        JSONObject err = new JSONObject();
        SentFavouriteReportRequest request;
        GridResponse<ReportModel> gridResponse;
        try {
            // exportType is added to the parameters before mapping, so the mapped request records
            // the requested format.
            params.put("exportType", type);
            request = mapper.map(params);
            // The export path calls prepareRequestAndFilterOrganization rather than filterRequest
            // and sets no viewer id of its own.
            orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);
            // For a page id ending in ".export", the substring below drops that suffix. If
            // ".export" is absent, lastIndexOf returns -1 and substring throws
            // StringIndexOutOfBoundsException, which neither catch handles.
            String pageId = miscService.getPageId(httpRequest);
            // the list is loaded under the page id without its export suffix
            gridResponse = sentFavouriteReportAllNuxtService.getAllList(request, user, pageId.substring(0, pageId.lastIndexOf(".export")));
            // The result is not used, so a rejection can only arrive as one of the exceptions
            // caught below.
            exportDelegatorService.isExportable(request, gridResponse, httpRequest);

        } catch (BadRequestException | UnprocessableEntityException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (PayloadTooLargeException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }
        // Rendering runs after the try. Request and gridResponse are definitely set here because
        // every catch returns, but any rendering failure escapes without a JSON body.
        ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, getClass());
        // The download file name comes from the grid's meta name together with the export type.
        String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                .header(HttpHeaders.CONTENT_TYPE, exportDelegatorService.getContentType(type))
                .body(response.toByteArray());
    }
}
