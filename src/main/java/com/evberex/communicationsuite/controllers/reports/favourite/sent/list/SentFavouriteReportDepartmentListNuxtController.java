/*
 * Serves the department breakdown of the sent favourite report over GET, as JSON grid data or as
 * an export file. Both handlers map query parameters into a SentFavouriteReportRequest, pass it
 * through the organisation editor and ask the department list service for a GridResponse, giving
 * it a page id read from the HTTP request. The export handler then lets the export delegator check
 * the result size, render the grid and supply the file name and content type. Mapping and service
 * errors become 422 responses with a JSON "message" field, and an oversized export becomes 413.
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
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.list.ISentFavouriteReportDepartmentListNuxtService;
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

/**
 * Routes live under n/report/favourite/sent behind the rate limiting and security aspects; a
 * successful export carries the content type the delegator picks for its type.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "n/report/favourite/sent", produces = MediaType.APPLICATION_JSON_VALUE)
public class SentFavouriteReportDepartmentListNuxtController {

    /**
     * This parameter is the MiscService type member.
     */
    private MiscService miscService;

    /**
     * This parameter is the SentReportRequestMapper type member.
     */
    private SentReportRequestMapper mapper;

    /**
     * This parameter is the ExportDelegatorService type member.
     */
    private ExportDelegatorService exportDelegatorService;

    /**
     * This parameter is the OrgRequestEditorService type member.
     */
    private OrgRequestEditorService orgRequestEditorService;

    /**
     * This parameter is the ISentFavouriteReportDepartmentListNuxtService type member.
     */
    private ISentFavouriteReportDepartmentListNuxtService sentFavouriteReportDepartmentListNuxtService;

    /**
     * AutoInjected Constructor.
     *
     * @param miscService                It receives the MiscService
     * @param mapper                     It receives the SentReportRequestMapper
     * @param exportDelegatorService     It receives the ExportDelegatorService
     * @param orgRequestEditorService    It receives the OrgRequestEditorService
     * @param sentFavouriteReportDepartmentListNuxtService It receives the ISentFavouriteReportDepartmentListNuxtService
     */
    public SentFavouriteReportDepartmentListNuxtController(final MiscService miscService,
                                                           final SentReportRequestMapper mapper,
                                                           final ExportDelegatorService exportDelegatorService,
                                                           final OrgRequestEditorService orgRequestEditorService,
                                                           final ISentFavouriteReportDepartmentListNuxtService sentFavouriteReportDepartmentListNuxtService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.exportDelegatorService = exportDelegatorService;
        this.orgRequestEditorService = orgRequestEditorService;
        this.sentFavouriteReportDepartmentListNuxtService = sentFavouriteReportDepartmentListNuxtService;
    }

    /**
     * Favourite report data search.
     *
     * @param sentFavouriteReportRequest The request for favourite reports
     * @param form                       Query parameters
     * @param httpRequest                The HttpServletRequest
     * @return The favourite report response object
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "list/department", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> getStatusDepartmentList(HttpServletRequest httpRequest, @RequestParam Map<String, String> form, @RequestBody(required = false) SentFavouriteReportRequest sentFavouriteReportRequest) {
        // The whole listing runs inside one try block, so BadRequestException or
        // UnprocessableEntityException from mapping, filtering or the list service all produce a
        // 422 with the exception message.
        User user = ContextManager.get().getUser();
        SentFavouriteReportRequest request;
        try {
            request = mapper.map(form);
            // The viewer id is set before filterRequest runs, so the request given to the list
            // service carries both.
            request.setViewerUserId(user.getUserId());
            orgRequestEditorService.filterRequest(request, httpRequest);
            // The list service receives the page id exactly as read from the HTTP request, whereas
            // the export path trims it first.
            return ResponseEntity.ok(sentFavouriteReportDepartmentListNuxtService.getDepartmentList(request, user, miscService.getPageId(httpRequest)));
        } catch (BadRequestException | UnprocessableEntityException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    /**
     * Prepares a Sent Favourite Report Export.
     *
     * @param type        The export type
     * @param params      Query parameters
     * @param httpRequest HttpServletRequest
     * @return Report export in a byte array stream
     */
    @RateLimiter
    @Secured
    @GetMapping("list/department/export/{type}")
    public ResponseEntity<?> export(@PathVariable("type") String type, @RequestParam Map<String, String> params, HttpServletRequest httpRequest) {
        // Building the request, fetching the grid and the size check happen inside the try;
        // rendering and the response headers come after it, outside both catches.
        User user = ContextManager.get().getUser();
        // The user's locale string selects the message bundle that the delegator uses when
        // rendering.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        SentFavouriteReportRequest request;
        GridResponse<ReportModel> gridResponse;
        JSONObject err = new JSONObject();
        try {
            // The path type is written into the query map under exportType before mapping, so the
            // mapped request carries the format; a query parameter of that name is overwritten.
            params.put("exportType", type);
            request = mapper.map(params);
            // This form of the organisation step takes only the request and the HTTP request,
            // unlike the listing's filterRequest.
            orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);
            String pageId = miscService.getPageId(httpRequest);
            //Retrieve the index of the word ".export" from the URI
            int index = pageId.lastIndexOf(".export");
            // The page id must contain ".export": for an id such as "report.list.export.excel" the
            // index is 11 and the list service gets "report.list"; without it lastIndexOf returns
            // -1 and substring throws StringIndexOutOfBoundsException, which neither catch
            // handles.
            gridResponse = sentFavouriteReportDepartmentListNuxtService.getDepartmentList(request, user, pageId.substring(0, index));
            //Check if result size is lower than export data limit
            exportDelegatorService.isExportable(request, gridResponse, httpRequest);
        } catch (BadRequestException | UnprocessableEntityException e) {
            // Mapping, organisation or list failures return 422 with the exception message.
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (PayloadTooLargeException e) {
            // A result over the export limit makes isExportable throw PayloadTooLargeException,
            // answered with 413 instead of 422.
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }
        // Rendering receives the request, the fetched grid, the bundle and this controller's
        // class.
        ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, this.getClass());
        // The download name comes from the grid's meta name and the type, and the Content-Type
        // from the delegator for that same type.
        String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                .header(HttpHeaders.CONTENT_TYPE, exportDelegatorService.getContentType(type))
                .body(response.toByteArray());
    }
}
