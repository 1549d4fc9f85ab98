/*
 * Serves the site-status list of a sent-favourite report and its export, both posted as
 * form-encoded data and mapped into a CallListReportRequest. The list handler stamps the viewer
 * id, filters the request by organisation and returns the site-status service's list with its flag
 * set to false. The export handler also lets the export report service redefine the
 * favourite-report parameters. It then takes its rows from the favourite export service when the
 * type is "excel", and otherwise from the site-status service with the flag set to true. It
 * attaches an Excel column format, drops pie-chart data and returns file bytes only when rows
 * remain, else 422 with a localized message.
 */
package com.evberex.communicationsuite.controllers.reports.favourite.sent.status;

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
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.status.ISentFavouriteReportSiteStatusService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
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

@RestController
@CrossOrigin
@RequestMapping(value = "report/favourite/sent", produces = "application/json")
public class SentFavouriteReportSiteStatusController {

    private CallListReportRequestMapper mapper;
    private MiscService miscService;
    /**
     * Organisation request editor; it filters the list request and prepares the export request.
     */
    private OrgRequestEditorService reportHelperService;
    private IExportReportService exportReportService;
    private ISentFavouriteReportExportService sentFavouriteReportExportService;
    private ISentFavouriteReportSiteStatusService sentFavouriteReportSiteStatusService;

    @RateLimiter
    @Secured
    @PostMapping(value = "status/site", consumes = "application/x-www-form-urlencoded")
    public ResponseEntity<?> getStatusSiteList(HttpServletRequest httpRequest, @RequestParam MultiValueMap<String, String> form) {
        User user = ContextManager.get().getUser();
        CallListReportRequest request;
        try {
            // Only mapping is guarded, so exceptions from filterRequest or getSiteList below are
            // not caught here and propagate.
            request = mapper.map(form);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        // The viewer id is set only after mapping succeeds, and it comes from the authenticated
        // context.
        request.setViewerUserId(user.getUserId());
        reportHelperService.filterRequest(request, httpRequest);
        return ResponseEntity.ok(sentFavouriteReportSiteStatusService.getSiteList(request, user, false));
    }

    @RateLimiter
    @Secured
    @PostMapping(value = ("status/site/export/{type}"), consumes = "application/x-www-form-urlencoded")
    public ResponseEntity<?> getSiteExport(
            @RequestBody MultiValueMap<String, String> form,
            @PathVariable("type") String type,
            HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        CallListReportRequest request = null;
        try {
            request = mapper.map(form);
            // The returned request replaces the freshly mapped one, so later steps work on
            // whatever defineFavouriteReportParameters built from the form, mapper and bundle.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        // The page id is used as read, with no suffix stripped, and it goes to the export builder
        // rather than to the list lookup.
        String pageId = miscService.getPageId(httpRequest);

        ReportResponse reportResponse;
        Map<Integer, Integer> excelFormat;
        // The match is exact and case-sensitive, so "Excel" or any other value takes the
        // site-status branch with its flag set to true.
        if (type.equals("excel")) {
            reportResponse = sentFavouriteReportExportService.getList(request, user, this.getClass());
            excelFormat = sentFavouriteReportExportService.getExcelColumnFormat(request);
        } else {
            reportResponse = sentFavouriteReportSiteStatusService.getSiteList(request, user, true);
            excelFormat = sentFavouriteReportSiteStatusService.getExcelColumnFormat(request);
        }
        // The column format is attached whatever the type, and it comes from the same service that
        // produced the rows.
        reportResponse.setExcelFormat(excelFormat);
        exportReportService.removePieChartForData(reportResponse);

        JSONObject err = new JSONObject();
        // getData() must not be null. An empty list skips the file and falls through to the
        // Export_Empty reply.
        if (!reportResponse.getData().isEmpty()) {
            ByteArrayOutputStream response;
            try {
                // The type, the raw form and the unstripped page id all go to the builder. A
                // BadRequestException it throws becomes 422, like the mapping errors.
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);
            return ResponseEntity.ok()
                    .header("Content-Disposition", contentDisposition)
                    .header("Content-Type", exportReportService.getExcelContentType())
                    .body(response.toByteArray());
        }
        // The message is looked up under the "Export_Empty" key in the user's locale, and
        // ResourceBundle.getString throws MissingResourceException if that key is absent.
        err.put("message", bundle.getString("Export_Empty"));
        return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());


    }

    /**
     * Spring passes all six collaborators through this constructor.
     */
    public SentFavouriteReportSiteStatusController(final CallListReportRequestMapper mapper, final MiscService miscService, final OrgRequestEditorService reportHelperService, final IExportReportService exportReportService, final ISentFavouriteReportExportService sentFavouriteReportExportService, final ISentFavouriteReportSiteStatusService sentFavouriteReportSiteStatusService) {
        this.mapper = mapper;
        this.miscService = miscService;
        this.reportHelperService = reportHelperService;
        this.exportReportService = exportReportService;
        this.sentFavouriteReportExportService = sentFavouriteReportExportService;
        this.sentFavouriteReportSiteStatusService = sentFavouriteReportSiteStatusService;
    }
}
