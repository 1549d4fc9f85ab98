/*
 * Serves the department breakdown of the sent favourite report as a JSON list and as a
 * downloadable export. Each handler takes the current user from the request context, maps the form
 * fields into a CallListReportRequest and narrows it through the organisation editor before a
 * report service builds the result. The export path also loads the user's message bundle, applies
 * favourite report parameters and picks one of two report builders by type, then passes the
 * response to the export service for rendering. Mapping and export failures return 422 with a JSON
 * body holding one "message" field.
 */
package com.evberex.communicationsuite.controllers.reports.favourite.sent.list;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.export.ISentFavouriteReportExportService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.list.ISentFavouriteReportDepartmentListService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;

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
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Both handlers sit under report/favourite/sent behind the rate limiting and security aspects; a
 * successful export sets its own Content-Type header rather than returning JSON.
 */
@SuppressWarnings("DefaultAnnotationParam")
@RestController
@CrossOrigin
@RequestMapping(value = "report/favourite/sent", produces = MediaType.APPLICATION_JSON_VALUE)
public class SentFavouriteReportDepartmentListController {

    /**
     * The mapper building {@link CallListReportRequest} from form data.
     */
    private CallListReportRequestMapper mapper;

    /**
     * The misc service to deal with request parameters.
     */
    private MiscService miscService;

    /**
     * The report helper service, handling report's data.
     */
    private OrgRequestEditorService reportHelperService;

    /**
     * The export report service.
     */
    private IExportReportService exportReportService;

    /**
     * The sent favourite report export service.
     */
    private ISentFavouriteReportExportService sentFavouriteReportExportService;

    /**
     * The sent favourite report department list service.
     */
    private ISentFavouriteReportDepartmentListService sentFavouriteReportDepartmentListService;

    /**
     * AutoInjected Constructor.
     *
     * @param mapper                             The request mapper.
     * @param miscService                        The misc service.
     * @param reportHelperService                The report helper service, handling report's data.
     * @param exportReportService                The export report service.
     * @param sentFavouriteReportExportService   The sent favourite report export service.
     * @param departmentListSentFavouriteService The department list sent favourite service.
     */
    public SentFavouriteReportDepartmentListController(final CallListReportRequestMapper mapper,
                                                       final MiscService miscService,
                                                       final OrgRequestEditorService reportHelperService,
                                                       final IExportReportService exportReportService,
                                                       final ISentFavouriteReportExportService sentFavouriteReportExportService,
                                                       final ISentFavouriteReportDepartmentListService departmentListSentFavouriteService) {
        this.mapper = mapper;
        this.miscService = miscService;
        this.reportHelperService = reportHelperService;
        this.exportReportService = exportReportService;
        this.sentFavouriteReportExportService = sentFavouriteReportExportService;
        // The argument named departmentListSentFavouriteService is the one kept here as the
        // department list service.
        this.sentFavouriteReportDepartmentListService = departmentListSentFavouriteService;
    }

    @RateLimiter
    @Secured
    @PostMapping(value = "list/department", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getStatusDepartmentList(HttpServletRequest httpRequest, @RequestParam MultiValueMap<String, String> form) {
        User user = ContextManager.get().getUser();
        CallListReportRequest request;
        try {
            // A form the mapper rejects raises BadRequestException, answered with 422 rather than
            // 400, so the viewer id and filtering below are never applied.
            request = mapper.map(form);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        // The viewer id is written before filterRequest runs, so the request handed to the list
        // service carries both the viewer and the filtering.
        request.setViewerUserId(user.getUserId());
        reportHelperService.filterRequest(request, httpRequest);

        // The flag false marks the on-screen listing; the export path calls the same method with
        // true.
        return ResponseEntity.ok(sentFavouriteReportDepartmentListService.getDepartmentList(request, user, false));
    }

    @RateLimiter
    @Secured
    @PostMapping(value = "list/department/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getDepartmentExport(@RequestBody MultiValueMap<String, String> form, @PathVariable("type") String type, HttpServletRequest httpRequest) {
        // Builds the department export in the format named by the path; a BadRequestException
        // while preparing or rendering becomes 422, and a report without data becomes 422 with the
        // localised Export_Empty text.
        User user = ContextManager.get().getUser();
        // The bundle follows the user's locale string and is reused for the favourite parameters,
        // the rendering and the empty export message.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        CallListReportRequest request = null;
        try {
            request = mapper.map(form);
            // The favourite parameter step receives the raw form, the mapper and the bundle, and
            // its return value replaces the freshly mapped request for every later step.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            // Unlike the listing, the organisation step here also gets the form; any of these
            // three calls failing ends with 422.
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        String pageId = miscService.getPageId(httpRequest);
        ReportResponse reportResponse;
        Map<Integer, Integer> excelFormat;
        // Only the exact, case-sensitive type "excel" goes to the export service, which also gets
        // this controller's class; any other value, "Excel" included, goes to the department list
        // service with the flag true. Each branch supplies its own column format map.
        if (type.equals("excel")) {
            reportResponse = sentFavouriteReportExportService.getList(request, user, this.getClass());
            excelFormat = sentFavouriteReportExportService.getExcelColumnFormat(request);
        } else {
            reportResponse = sentFavouriteReportDepartmentListService.getDepartmentList(request, user, true);
            excelFormat = sentFavouriteReportDepartmentListService.getExcelColumnFormat(request);
        }
        reportResponse.setExcelFormat(excelFormat);

        // Pie chart data is removed before the emptiness check below, so that check sees the
        // response after this call.
        exportReportService.removePieChartForData(reportResponse);

        JSONObject err = new JSONObject();
        if (!reportResponse.getData().isEmpty()) {
            ByteArrayOutputStream response;
            try {
                // Rendering also needs the form and the page id; its failures reuse err and return
                // 422.
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }

            // The attachment name derives from the report title and the type, and the Content-Type
            // is what getExcelContentType returns.
            String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);
            return ResponseEntity.ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                    .header(HttpHeaders.CONTENT_TYPE, exportReportService.getExcelContentType())
                    .body(response.toByteArray());
        } else {
            // An empty report produces no file, only the message under the Export_Empty key.
            err.put("message", bundle.getString("Export_Empty"));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }
}
