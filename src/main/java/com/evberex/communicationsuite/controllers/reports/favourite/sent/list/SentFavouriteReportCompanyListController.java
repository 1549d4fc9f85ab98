/*
 * Serves the sent-favourite company list through form-encoded POSTs under "report/favourite/sent",
 * once as JSON and once as an export file. Both handlers map the form into a CallListReportRequest
 * and run it through OrgRequestEditorService before a report service builds a ReportResponse. The
 * export handler picks ISentFavouriteReportExportService when the type is "excel" and the
 * company-list service for any other type, strips pie-chart data, and streams the bytes rendered
 * by IExportReportService. Mapping errors and empty results come back as a 422 JSON body with a
 * single "message" key.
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
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.list.ISentFavouriteReportCompanyListService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;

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
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Spring injects the six collaborators through the constructor that Lombok generates.
 */
@AllArgsConstructor
@RestController
@CrossOrigin
@RequestMapping(value = "report/favourite/sent", produces = "application/json")
public class SentFavouriteReportCompanyListController {
    private CallListReportRequestMapper mapper;
    private MiscService miscService;
    /**
     * This field holds the organisation request editor, here under the name reportHelperService.
     */
    private OrgRequestEditorService reportHelperService;
    private IExportReportService exportReportService;
    private ISentFavouriteReportExportService sentFavouriteReportExportService;
    private ISentFavouriteReportCompanyListService sentFavouriteReportCompanyListService;

    @RateLimiter
    @Secured
    @PostMapping(value = "list/company", consumes = "application/x-www-form-urlencoded")
    public ResponseEntity<?> getStatusCompanyList(HttpServletRequest httpRequest,
                                                  @RequestParam MultiValueMap<String, String> form) {
        CallListReportRequest request;
        User user = ContextManager.get().getUser();
        try {
            // Only the mapping step is guarded, so a BadRequestException thrown later in this
            // handler is not turned into a 422.
            request = mapper.map(form);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        // Setting the viewer id after mapping means the authenticated user's id wins over any
        // mapped value.
        request.setViewerUserId(user.getUserId());
        reportHelperService.filterRequest(request, httpRequest);
        // The list endpoint passes false as the third argument, while the non-excel export path
        // passes true.
        return ResponseEntity.ok(sentFavouriteReportCompanyListService.getCompanyList(request, user, false));
    }

    @RateLimiter
    @Secured
    @PostMapping(value = "list/company/export/{type}", consumes = "application/x-www-form-urlencoded")
    public ResponseEntity<?> getCompanyExport(@RequestBody MultiValueMap<String, String> form,
                                              @PathVariable("type") String type,
                                              HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // The variable is initialised to null because it is only assigned inside the try, and the
        // catch returns.
        CallListReportRequest request = null;

        try {
            request = mapper.map(form);
            // The parameter step returns the request used from here on, which may be a different
            // object from the one mapped just above.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            // The export path uses the form-aware prepare-and-filter overload instead of
            // filterRequest and sets no viewer id.
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // The page id is passed on to the queueable export call.
        String pageId = miscService.getPageId(httpRequest);
        ReportResponse reportResponse;
        Map<Integer, Integer> excelFormat;
        // The comparison is exact and case-sensitive: "excel" uses the export service, and any
        // other value, including "Excel", uses the company-list service.
        if (type.equals("excel")) {
            reportResponse = sentFavouriteReportExportService.getList(request, user, getClass());
            excelFormat = sentFavouriteReportExportService.getExcelColumnFormat(request);
        } else {
            reportResponse = sentFavouriteReportCompanyListService.getCompanyList(request, user, true);
            excelFormat = sentFavouriteReportCompanyListService.getExcelColumnFormat(request);
        }
        // The column format is set on both branches, so the renderer always receives one.
        reportResponse.setExcelFormat(excelFormat);
        // Pie-chart data is removed before the empty check and the rendering below.
        exportReportService.removePieChartForData(reportResponse);
        JSONObject err = new JSONObject();
        // Export only proceeds when rows exist; an empty result returns 422 with the localised
        // "Export_Empty" text.
        if (!reportResponse.getData().isEmpty()) {
            ByteArrayOutputStream response;
            try {
                // The page id and raw form go along with the response, so the export service can
                // decide to queue the work.
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);
            return ResponseEntity.ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                    .header(HttpHeaders.CONTENT_TYPE, exportReportService.getExcelContentType())
                    .body(response.toByteArray());
        } else {
            // ResourceBundle.getString throws MissingResourceException if the key is absent from
            // the user's bundle.
            err.put("message", bundle.getString("Export_Empty"));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }
}
