/*
 * Serves the sent-favourite company list over GET as a JSON grid and as a downloaded export. Both
 * handlers take the current user from ContextManager, map query parameters into a
 * SentFavouriteReportRequest, let OrgRequestEditorService adjust it, and then load the grid from
 * ISentFavouriteReportCompanyListNuxtService under a page id taken from MiscService. For export,
 * ExportDelegatorService checks the grid, renders it to bytes and supplies the file name and
 * content type. Mapping and validation failures return a 422 JSON body with a single "message"
 * key, and an oversized export returns 413.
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
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.list.ISentFavouriteReportCompanyListNuxtService;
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
 * Lombok builds the constructor over all five fields, and Spring uses it for injection.
 */
@AllArgsConstructor
@RestController
@CrossOrigin
@RequestMapping(value = "n/report/favourite/sent", produces = "application/json")
public class SentFavouriteReportCompanyListNuxtController {

    private MiscService miscService;

    private SentReportRequestMapper mapper;

    private ExportDelegatorService exportDelegatorService;

    private OrgRequestEditorService orgRequestEditorService;

    private ISentFavouriteReportCompanyListNuxtService sentFavouriteReportCompanyListNuxtService;

    @RateLimiter
    @Secured
    @GetMapping(value = "list/company", produces = "application/json")
    public ResponseEntity<?> getStatusCompanyList(HttpServletRequest httpRequest,
                                                  @RequestParam Map<String, String> form,
                                                  @RequestBody(required = false) SentFavouriteReportRequest sentFavouriteReportRequest) {
        // The user is read outside the try, so a failure here is not mapped to 422.
        User user = ContextManager.get().getUser();

        try {
            SentFavouriteReportRequest request = mapper.map(form);
            // The authenticated user's id overrides whatever viewer id the mapping produced.
            request.setViewerUserId(user.getUserId());
            // The request is adjusted before the service call, so the grid reflects the edited
            // request.
            orgRequestEditorService.filterRequest(request, httpRequest);

            return ResponseEntity.ok(sentFavouriteReportCompanyListNuxtService.getCompanyList(request, user, miscService.getPageId(httpRequest)));

        } catch (BadRequestException | UnprocessableEntityException e) {
            // The error body serialises to {"message":"..."}, matching the export handler below.
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    @RateLimiter
    @Secured
    @GetMapping(value = "list/company/export/{type}")
    public ResponseEntity<?> export(@PathVariable("type") String type,
                                    @RequestParam Map<String, String> params,
                                    HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        // The user's locale string selects the "messages" bundle as a language code, and that
        // bundle is handed to the renderer.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        JSONObject err = new JSONObject();
        SentFavouriteReportRequest request;
        GridResponse<ReportModel> gridResponse;
        try {
            // The requested format is written into the parameters before mapping, so the request
            // carries it as exportType.
            params.put("exportType", type);
            request = mapper.map(params);
            // Export uses prepareRequestAndFilterOrganization instead of filterRequest and sets no
            // viewer id.
            orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);
            // For an id ending in ".export", the substring below yields the id without that
            // suffix. Without ".export", lastIndexOf gives -1 and substring throws an uncaught
            // StringIndexOutOfBoundsException.
            String pageId = miscService.getPageId(httpRequest);
            // the list is loaded under the page id without its export suffix
            gridResponse = sentFavouriteReportCompanyListNuxtService.getCompanyList(request, user, pageId.substring(0, pageId.lastIndexOf(".export")));
            // The return value is ignored, so a rejection surfaces only through the exceptions
            // caught below.
            exportDelegatorService.isExportable(request, gridResponse, httpRequest);

        } catch (BadRequestException | UnprocessableEntityException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (PayloadTooLargeException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }
        // Rendering happens after the try. Both variables are assigned here because each catch
        // returns, but rendering errors propagate without a JSON body.
        ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, getClass());
        // The file name is built from the grid meta name and the export type.
        String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                .header(HttpHeaders.CONTENT_TYPE, exportDelegatorService.getContentType(type))
                .body(response.toByteArray());
    }
}
