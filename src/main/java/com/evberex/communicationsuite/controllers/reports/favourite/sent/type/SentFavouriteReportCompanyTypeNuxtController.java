/*
 * Serves the sent-favourite company breakdown under the "n/" route prefix over GET, binding query
 * parameters into a SentFavouriteReportRequest through SentReportRequestMapper and returning a
 * GridResponse. The list endpoint stamps the viewer id, filters by organization and passes the
 * request's page id to the service. The export endpoint records the export type in the parameters,
 * prepares the request, loads the grid under the page id without its ".export" suffix, checks
 * exportability and then renders bytes through ExportDelegatorService. BadRequestException and
 * UnprocessableEntityException become 422 responses; PayloadTooLargeException becomes 413.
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
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.type.ISentFavouriteReportCompanyTypeNuxtService;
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
public class SentFavouriteReportCompanyTypeNuxtController {
    private MiscService miscService;
    private SentReportRequestMapper mapper;
    private ExportDelegatorService exportDelegatorService;
    private OrgRequestEditorService orgRequestEditorService;
    private ISentFavouriteReportCompanyTypeNuxtService sentFavouriteReportCompanyTypeService;

    public SentFavouriteReportCompanyTypeNuxtController(final MiscService miscService,
                                                        final SentReportRequestMapper mapper,
                                                        final ExportDelegatorService exportDelegatorService,
                                                        final OrgRequestEditorService orgRequestEditorService,
                                                        final ISentFavouriteReportCompanyTypeNuxtService sentFavouriteReportCompanyTypeService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.exportDelegatorService = exportDelegatorService;
        this.orgRequestEditorService = orgRequestEditorService;
        this.sentFavouriteReportCompanyTypeService = sentFavouriteReportCompanyTypeService;
    }

    /**
     * Returns the company grid as JSON for the query parameters in form.
     */
    @GetMapping(value = "type/company", produces = "application/json")
    @RateLimiter
    @Secured
    public ResponseEntity<?> getTypeCompanyList(HttpServletRequest httpRequest,
                                                @RequestParam Map<String, String> form,
                                                @RequestBody(required = false) SentFavouriteReportRequest sentFavouriteReportRequest) {
        User user = ContextManager.get().getUser();

        try {
            // Mapping, stamping, filtering and the service call share one try, so an
            // UnprocessableEntityException thrown by the service also comes back as 422 with a
            // JSON message.
            SentFavouriteReportRequest request = mapper.map(form);
            // Set after mapping, so the authenticated user's id replaces any value the mapper
            // produced.
            request.setViewerUserId(user.getUserId());

            orgRequestEditorService.filterRequest(request, httpRequest);

            // Unlike the export endpoint, the page id is passed exactly as read from the request.
            return ResponseEntity.ok(sentFavouriteReportCompanyTypeService.getCompanyList(request, user, miscService.getPageId(httpRequest)));
        } catch (BadRequestException | UnprocessableEntityException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY)
                    .body(err.toString());
        }
    }

    @GetMapping("type/company/export/{type}")
    @RateLimiter
    @Secured
    public ResponseEntity<?> export(@PathVariable("type") String type, @RequestParam Map<String, String> params, HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        SentFavouriteReportRequest request;
        GridResponse<ReportModel> gridResponse;

        try {
            // Writes into the map Spring bound from the query string, replacing any exportType
            // parameter the client sent, so the mapper sees the path's type.
            params.put("exportType", type);
            request = mapper.map(params);
            orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);

            String pageId = miscService.getPageId(httpRequest);
            // Cuts the page id at its last ".export": "abc.export" and "abc.export.csv" both
            // become "abc", so the grid is loaded as for the list page. With no ".export" present,
            // lastIndexOf gives -1 and substring throws StringIndexOutOfBoundsException, which
            // these catch clauses do not handle.
            gridResponse = sentFavouriteReportCompanyTypeService.getCompanyList(request, user, pageId.substring(0, pageId.lastIndexOf(".export")));
            // The result is not read, so this check can only change the outcome by throwing one of
            // the exceptions caught below.
            exportDelegatorService.isExportable(request, gridResponse, httpRequest);

        } catch (BadRequestException | UnprocessableEntityException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());

            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY)
                    .body(err.toString());
        } catch (PayloadTooLargeException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());

            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE)
                    .body(err.toString());
        }

        // Rendering runs outside the try, so exceptions from it are not turned into JSON error
        // bodies.
        ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, this.getClass());

        // The download name comes from the grid's meta name, and Content-Type is chosen per export
        // type.
        String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);
        return ResponseEntity.ok()
                .header("Content-Disposition", contentDisposition)
                .header("Content-Type", exportDelegatorService.getContentType(type))
                .body(response.toByteArray());
    }
}
