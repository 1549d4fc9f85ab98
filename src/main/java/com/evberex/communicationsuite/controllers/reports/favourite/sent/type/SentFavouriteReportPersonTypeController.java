/*
 * Serves the person-type breakdown of the sent favourite report under report/favourite/sent,
 * taking form-encoded POST data. The list endpoint maps the form into a CallListReportRequest,
 * stamps it with the viewer id, applies organization filters and returns the person list as JSON.
 * The export endpoint maps the same form and lets IExportReportService fill in report-specific
 * parameters and filters. It then picks its data source by type: the favourite export service for
 * "excel", the person-type service for anything else. The result loses its pie chart and goes
 * through the queueable export path to become a file, or is refused with 422 when the input is
 * invalid or the data is empty.
 */
package com.evberex.communicationsuite.controllers.reports.favourite.sent.type;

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
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.type.ISentFavouriteReportPersonTypeService;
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

@RestController
@CrossOrigin
@RequestMapping(value = "report/favourite/sent", produces = MediaType.APPLICATION_JSON_VALUE) // Sent Favourite Reports Controller
public class SentFavouriteReportPersonTypeController {

    private CallListReportRequestMapper mapper;
    private MiscService miscService;
    private OrgRequestEditorService reportHelperService;
    private IExportReportService exportReportService;
    private ISentFavouriteReportExportService sentFavouriteReportExportService;
    private ISentFavouriteReportPersonTypeService sentFavouriteReportPersonTypeService;

    /**
     * Spring supplies all six collaborators through this only constructor; reportHelperService
     * holds the OrgRequestEditorService.
     */
    public SentFavouriteReportPersonTypeController(final CallListReportRequestMapper mapper, final MiscService miscService,
                                                   final OrgRequestEditorService reportHelperService, final IExportReportService exportReportService,
                                                   final ISentFavouriteReportExportService sentFavouriteReportExportService, final ISentFavouriteReportPersonTypeService sentFavouriteReportPersonTypeService) {
        this.mapper = mapper;
        this.miscService = miscService;
        this.reportHelperService = reportHelperService;
        this.exportReportService = exportReportService;
        this.sentFavouriteReportExportService = sentFavouriteReportExportService;
        this.sentFavouriteReportPersonTypeService = sentFavouriteReportPersonTypeService;
    }

    /**
     * Only mapping errors are caught and turned into 422. filterRequest and getPersonList run
     * outside the try, so their exceptions propagate to the framework.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "type/person", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getTypePersonList(HttpServletRequest httpRequest, @RequestParam MultiValueMap<String, String> form) {
        User user = ContextManager.get().getUser();
        CallListReportRequest request;
        try {
            request = this.mapper.map(form);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        // Set after mapping, so the logged-in user's id overrides any value the form carried.
        request.setViewerUserId(user.getUserId());
        // ** Apply organizations filter if any exists
        this.reportHelperService.filterRequest(request, httpRequest);
        // ** Return response itself ***
        return ResponseEntity.ok(this.sentFavouriteReportPersonTypeService.getPersonList(request, user, false));
    }

    /**
     * Reads the form from the request body. request starts as null, but every failure in the try
     * block returns, so past that block request always holds a mapped value.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "type/person/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getPersonExport(@RequestBody MultiValueMap<String, String> form, @PathVariable("type") String type, HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages",new Locale(user.getLocale()));
        CallListReportRequest request = null;

        try {
            request = this.mapper.map(form);
            // *** Determine parameters according to report
            request = this.exportReportService.defineFavouriteReportParameters(form, request, this.mapper, bundle);
            // *** Determine filters
            this.reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message",e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        // Read once and passed unchanged to the queueable export call below.
        String pageId = this.miscService.getPageId(httpRequest);
        ReportResponse reportResponse;
        Map<Integer, Integer> excelFormat;
        // *** For excel format special export source
        if (type.equals("excel")) {
            // *** For excel format all data exported
            reportResponse = this.sentFavouriteReportExportService.getList(request, user, this.getClass());
            // Both branches leave an Integer-to-Integer column format map beside the data; it is
            // taken from the same service that produced the data.
            excelFormat = this.sentFavouriteReportExportService.getExcelColumnFormat(request);
        } else {
            // Passes true, where the list endpoint passes false for the same argument.
            reportResponse = this.sentFavouriteReportPersonTypeService.getPersonList(request, user, true);
            excelFormat = this.sentFavouriteReportPersonTypeService.getExcelColumnFormat(request);
        }
        // Stores the format map on the response before the chart is removed and the response is
        // exported, so the exporter receives data and format together.
        reportResponse.setExcelFormat(excelFormat);
        // *** Export response does not include chart for data ***
        this.exportReportService.removePieChartForData(reportResponse);

        // *** Prepare export response
        ByteArrayOutputStream response;

        JSONObject err = new JSONObject();
        // An empty data list gives 422 with the localized Export_Empty text instead of an empty
        // file. The chart is removed before this check and does not affect it.
        if (!reportResponse.getData().isEmpty()) {
            try {
                // Also receives the raw form, the page id and this class. Its BadRequestException
                // gives 422, like the mapping errors above.
                response = this.exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
            } catch (BadRequestException e) {
                err.put("message",e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }

            // filename = reportname.ext
            String contentDisposition = this.exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);

            // The content type always comes from getExcelContentType, whatever the path type.
            return ResponseEntity.ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                    .header(HttpHeaders.CONTENT_TYPE, this.exportReportService.getExcelContentType())
                    .body(response.toByteArray());
        } else {
            err.put("message",bundle.getString("Export_Empty"));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }
}
