/*
 * Serves the person breakdown of the sent favourite report, either as a JSON list or as a
 * downloadable export. Both handlers read the current user from the request context, map the form
 * into a CallListReportRequest and let the organisation editor adjust it before a report service
 * produces the data. Exporting additionally loads the user's message bundle, applies favourite
 * report parameters, chooses one of two report builders by the path type and hands the response to
 * the export service to render. Failed mapping or rendering, and an empty report, all come back as
 * 422 with a JSON "message" field.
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
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.list.ISentFavouriteReportPersonListService;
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
 * Both handlers are mounted under report/favourite/sent and pass through the rate limiting and
 * security aspects; only the export success path sets its own Content-Type header.
 */
@SuppressWarnings("DefaultAnnotationParam")
@RestController
@CrossOrigin
@RequestMapping(value = "report/favourite/sent", produces = MediaType.APPLICATION_JSON_VALUE)
public class SentFavouriteReportPersonListController {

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
     * The sent favourite report person list service.
     */
    private ISentFavouriteReportPersonListService sentFavouriteReportPersonListService;

    /**
     * AutoInjected Constructor.
     *
     * @param mapper                    The request mapper.
     * @param miscService               The misc service.
     * @param reportHelperService       The report helper service, handling report's data.
     * @param exportReportService       The export report service.
     * @param sentFavouriteReportExportService The sent favourite report export service.
     * @param sentFavouriteReportPersonListService The sent favourite report person list service.
     */
    public SentFavouriteReportPersonListController(final CallListReportRequestMapper mapper, final MiscService miscService,
                                                   final OrgRequestEditorService reportHelperService,
                                                   final IExportReportService exportReportService,
                                                   final ISentFavouriteReportExportService sentFavouriteReportExportService,
                                                   final ISentFavouriteReportPersonListService sentFavouriteReportPersonListService) {
        this.mapper = mapper;
        this.miscService = miscService;
        this.reportHelperService = reportHelperService;
        this.exportReportService = exportReportService;
        this.sentFavouriteReportExportService = sentFavouriteReportExportService;
        // The person list service is stored last, after the generic export service and the
        // favourite export service it is chosen against.
        this.sentFavouriteReportPersonListService = sentFavouriteReportPersonListService;
    }

    @RateLimiter
    @Secured
    @PostMapping(value = "list/person", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getStatusPersonList(HttpServletRequest httpRequest, @RequestParam MultiValueMap<String, String> form) {
        User user = ContextManager.get().getUser();
        CallListReportRequest request;
        try {
            // Mapping errors surface as BadRequestException and are answered with 422 before the
            // viewer id is set or the request filtered.
            request = mapper.map(form);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        // Setting the viewer id first means the request reaching filterRequest and then the list
        // service already names the viewer.
        request.setViewerUserId(user.getUserId());
        reportHelperService.filterRequest(request, httpRequest);

        // The flag false marks the on-screen listing; the export path calls getPersonList with
        // true.
        return ResponseEntity.ok(sentFavouriteReportPersonListService.getPersonList(request, user, false));
    }

    @RateLimiter
    @Secured
    @PostMapping(value = "list/person/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getPersonExport(@RequestBody MultiValueMap<String, String> form, @PathVariable("type") String type, HttpServletRequest httpRequest) {
        // Produces the person export in the format named by the path; any BadRequestException
        // during preparation or rendering gives 422, and a response without data gives 422 with
        // the localised Export_Empty text.
        User user = ContextManager.get().getUser();
        // The bundle is picked from the user's locale string and is reused for the favourite
        // parameters, rendering and the empty export message.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        CallListReportRequest request = null;
        try {
            request = mapper.map(form);
            // The favourite parameter step gets the raw form, the mapper and the bundle, and what
            // it returns replaces the mapped request for all later steps.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            // The organisation step here also receives the form, unlike the listing; a failure in
            // any of these three calls ends with 422.
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        String pageId = miscService.getPageId(httpRequest);
        ReportResponse reportResponse;
        Map<Integer, Integer> excelFormat;
        // Only the exact, case-sensitive type "excel" uses the favourite export service with this
        // controller's class; every other value, "Excel" included, uses the person list service
        // with the flag true. Each branch brings its own column format map.
        if (type.equals("excel")) {
            reportResponse = sentFavouriteReportExportService.getList(request, user, this.getClass());
            excelFormat = sentFavouriteReportExportService.getExcelColumnFormat(request);
        } else {
            reportResponse = sentFavouriteReportPersonListService.getPersonList(request, user, true);
            excelFormat = sentFavouriteReportPersonListService.getExcelColumnFormat(request);
        }
        // The column format is attached before the response is passed to removePieChartForData and
        // the export call.
        reportResponse.setExcelFormat(excelFormat);

        exportReportService.removePieChartForData(reportResponse);

        JSONObject err = new JSONObject();
        // The emptiness test runs after pie chart removal, so it checks the response as left by
        // that call.
        if (!reportResponse.getData().isEmpty()) {
            ByteArrayOutputStream response;
            try {
                // Rendering also takes the form and the page id read earlier; a failure reuses err
                // and returns 422.
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId,this.getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }

            // The attachment name is built from the report title and the type, and the
            // Content-Type is what getExcelContentType returns.
            String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);
            return ResponseEntity.ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                    .header(HttpHeaders.CONTENT_TYPE, exportReportService.getExcelContentType())
                    .body(response.toByteArray());
        } else {
            // No file is produced for an empty report, only the message under the Export_Empty
            // key.
            err.put("message", bundle.getString("Export_Empty"));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }
}
