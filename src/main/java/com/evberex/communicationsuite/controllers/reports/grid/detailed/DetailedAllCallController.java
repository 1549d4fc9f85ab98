/*
 * Serves the detailed list of all calls as JSON and exports it as a file. Both endpoints map a
 * URL-encoded form into a CallListReportRequest and adjust it through OrgRequestEditorService
 * before IDetailedAllCallService builds the report for the current user from ContextManager. The
 * export path first asks for a count and lets IExportReportService decide whether the export may
 * proceed, and fetches the full data only after that check passes. It then applies Excel column
 * formats, removes pie chart data and returns the exported bytes. Each BadRequestException caught
 * here ends the request with 422 and a JSON "message" body.
 */
package com.evberex.communicationsuite.controllers.reports.grid.detailed;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.IFavouriteReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.detailed.IDetailedAllCallService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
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
import org.springframework.web.bind.annotation.RestController;

/**
 * The endpoints resolve to /report/call/details/all and /report/call/details/all/export/{type}.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "/report/call/details", produces = MediaType.APPLICATION_JSON_VALUE)
public class DetailedAllCallController {

    private MiscService miscService;
    private CallListReportRequestMapper mapper;
    private OrgRequestEditorService reportHelperService;
    private IExportReportService exportReportService;
    private IDetailedAllCallService callDetailListReportService;
    private IFavouriteReportService favouriteReportService;

    /**
     * Returns the detail call report as JSON, passing false as the service's third argument,
     * whereas the export passes true.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/all", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getCallListDetail(
            @RequestBody MultiValueMap<String, String> form, HttpServletRequest httpRequest)
            throws ParseException {

        User user = ContextManager.get().getUser();
        CallListReportRequest request = null;
        try {
            // A mapping failure returns 422 at once, so filterRequest never receives a null
            // request.
            request = mapper.map(form);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // The request is edited before the service call, so changes made here take effect in the
        // report.
        reportHelperService.filterRequest(request, httpRequest);
        return ResponseEntity.ok(callDetailListReportService.getAllDetailCalls(request, user, false));
    }
    
    /**
     * Builds an export file of the given type; a failed exportability check or a
     * BadRequestException gives 422.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/all/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?>  getDetailCallAllList(
            @RequestBody MultiValueMap<String, String> form,
            @PathVariable("type") String type,
            HttpServletRequest httpRequest) throws ParseException {
        User user = ContextManager.get().getUser();
        // The bundle for the user's locale feeds the favourite parameters, the export and the
        // Export_Empty message.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        CallListReportRequest request;
        try {
            request = mapper.map(form);
            // The favourite step may replace the mapped request, so the returned object is used
            // from here on.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            // Any BadRequestException from mapping, favourite parameters or organisation filtering
            // stops here with 422, before any data is read.
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        String pageId = miscService.getPageId(httpRequest);

        // Only the count is loaded at this point; the full data is fetched later, and only if the
        // export is allowed.
        ReportResponse responseCount = callDetailListReportService.getCount(request,user);
        JSONObject err = new JSONObject();
        ByteArrayOutputStream response;
        try {
            // The decision uses the type, form, count, request and page id; false leads to the
            // localized Export_Empty error, and a BadRequestException thrown here is caught below.
            boolean isExportable = exportReportService.isExportable(type, form, responseCount, request, pageId);
            if (!isExportable) {
                err.put("message", bundle.getString("Export_Empty"));
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            // The full data is fetched with true as the third argument, unlike the JSON endpoint
            // above.
            ReportResponse reportResponse = callDetailListReportService.getAllDetailCalls(request, user, true);
            Map<Integer, Integer> excelFormat = callDetailListReportService.getExcelColumnFormat(request);
            reportResponse.setExcelFormat(excelFormat);
            // Pie chart data is removed from the response before the file is generated.
            exportReportService.removePieChartForData(reportResponse);
            // This export uses getExportResponse, which takes no page id, unlike the queueable
            // variant.
            response = exportReportService.getExportResponse(type, reportResponse, bundle, form, getClass());
        } catch (BadRequestException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        // Only the exported bytes are returned; no Content-Disposition or Content-Type header is
        // added here.
        return ResponseEntity.ok(response.toByteArray());
    }

    /**
     * Spring supplies all six collaborators through this constructor.
     */
    public DetailedAllCallController(final MiscService miscService,
                                     final CallListReportRequestMapper mapper,
                                     final OrgRequestEditorService reportHelperService,
                                     final IExportReportService exportReportService,
                                     final IDetailedAllCallService callDetailListReportService,
                                     final IFavouriteReportService favouriteReportService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.exportReportService = exportReportService;
        this.callDetailListReportService = callDetailListReportService;
        this.favouriteReportService = favouriteReportService;
    }
}
