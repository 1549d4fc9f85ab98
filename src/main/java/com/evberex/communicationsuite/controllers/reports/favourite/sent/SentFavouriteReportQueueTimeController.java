/*
 * Serves the sent-favourite queue-time report under list/date, as JSON rows or as an export file.
 * The list endpoint maps the form, stamps the viewer id, filters by organization and asks
 * ISentFavouriteReportQueueTimeService for rows with its flag false. The export endpoint prepares
 * the request the same way as the other favourite exports, then picks its data source by type:
 * "excel" goes to ISentFavouriteReportExportService, every other type to the queue-time service
 * with the flag true. Pie-chart data is then removed and IExportReportService renders the bytes,
 * with mapping, rendering and empty-result failures all answered as 422 JSON messages.
 */
package com.evberex.communicationsuite.controllers.reports.favourite.sent;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.ISentFavouriteReportQueueTimeService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.export.ISentFavouriteReportExportService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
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
 * Shares the report/favourite/sent prefix with the other sent-favourite controllers; its own paths
 * are list/date and list/date/export/{type}.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "report/favourite/sent", produces = MediaType.APPLICATION_JSON_VALUE)
public class SentFavouriteReportQueueTimeController {
    private CallListReportRequestMapper mapper;
    private MiscService miscService;
    /**
     * Holds the organization request editor; both endpoints use it to filter or prepare the
     * request before any report is built.
     */
    private OrgRequestEditorService reportHelperService;
    private IExportReportService exportReportService;
    private ISentFavouriteReportQueueTimeService sentFavouriteReportQueueTimeService;
    private ISentFavouriteReportExportService sentFavouriteReportExportService;

    @RateLimiter
    @Secured
    @PostMapping(value = "list/date", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getQueueTimeList(HttpServletRequest httpRequest, @RequestParam MultiValueMap<String, String> form) {
        // The user drives both the viewer id and, in the export, the message bundle locale.
        User user = ContextManager.get().getUser();
        CallListReportRequest request;
        try {
            // A BadRequestException from the mapper becomes a 422 with the exception text, before
            // any filtering happens.
            request = mapper.map(form);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        request.setViewerUserId(user.getUserId());
        reportHelperService.filterRequest(request, httpRequest);
        // The false flag is the list call; the export below passes true to the same method.
        return ResponseEntity.ok(sentFavouriteReportQueueTimeService.getQueueTimeList(request, user, false));
    }

    @RateLimiter
    @Secured
    @PostMapping(value = "list/date/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getQueueTimeExport(@RequestBody MultiValueMap<String, String> form, @PathVariable(value = "type") String type, HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        // The bundle is loaded before mapping, so its localized texts are ready for the favourite
        // parameters and the empty-export message.
        ResourceBundle bundle = ResourceBundle.getBundle("messages" , new Locale(user.getLocale()));
        CallListReportRequest request = null;
        try {
            request = mapper.map(form);
            // The returned request replaces the mapped one; if this or the organization step
            // throws, the handler below answers 422.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // The page id is taken from the HTTP request and later handed to the renderer along with
        // the form and controller class.
        String pageId = miscService.getPageId(httpRequest);

        ReportResponse reportResponse;
        Map<Integer, Integer> excelFormat;
        // The comparison is case-sensitive: "excel" takes the export-service branch, while "Excel"
        // or any other value falls to the queue-time service.
        if (type.equals("excel")) {
            // The controller class is passed in, so the export service can tell which report is
            // asking for the shared list.
            reportResponse = sentFavouriteReportExportService.getList(request, user, this.getClass());
            excelFormat = sentFavouriteReportExportService.getExcelColumnFormat(request);
            // Key 3 in the returned format map is set to the DATE_TIME format value, replacing
            // whatever the export service put there; this needs the returned map to be modifiable,
            // or put throws UnsupportedOperationException.
            excelFormat.put(3, ExportCellFormatEnums.DATE_TIME.getValue());
        } else {
            reportResponse = sentFavouriteReportQueueTimeService.getQueueTimeList(request, user, true);
            excelFormat = sentFavouriteReportQueueTimeService.getExcelColumnFormat(request);
        }
        // Whichever branch ran, its format map travels on the report into rendering.
        reportResponse.setExcelFormat(excelFormat);

        exportReportService.removePieChartForData(reportResponse);

        JSONObject err = new JSONObject();
        // Zero rows after pie-chart removal means no file, and the else branch returns the
        // localized "Export_Empty" message with 422.
        if (reportResponse.getData().size() > 0) {
            ByteArrayOutputStream response;
            try {
                // A BadRequestException from rendering reuses the err object and returns 422
                // before any headers are built.
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            // The file name header is built from the report title and type; the content type comes
            // from getExcelContentType for every type.
            String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);
            return ResponseEntity.ok()
                    .header("Content-Disposition", contentDisposition)
                    .header("Content-Type", exportReportService.getExcelContentType())
                    .body(response.toByteArray());
        } else {
            err.put("message", bundle.getString("Export_Empty"));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    /**
     * All six collaborators arrive through this constructor and stay fixed for the controller's
     * life.
     */
    public SentFavouriteReportQueueTimeController(
            final CallListReportRequestMapper mapper,
            final MiscService miscService,
            final OrgRequestEditorService reportHelperService,
            final IExportReportService exportReportService,
            final ISentFavouriteReportQueueTimeService sentFavouriteReportQueueTimeService,
            final ISentFavouriteReportExportService sentFavouriteReportExportService) {
        this.mapper = mapper;
        this.miscService = miscService;
        this.reportHelperService = reportHelperService;
        this.exportReportService = exportReportService;
        this.sentFavouriteReportQueueTimeService = sentFavouriteReportQueueTimeService;
        this.sentFavouriteReportExportService = sentFavouriteReportExportService;
    }
}
