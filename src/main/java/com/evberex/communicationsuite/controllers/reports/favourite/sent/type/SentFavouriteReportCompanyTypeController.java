/*
 * Serves the sent-favourite report broken down by company over form-encoded POST requests: one
 * endpoint returns the breakdown as JSON and the other renders it as a downloadable file. Both
 * endpoints take the current user from ContextManager, turn the form into a CallListReportRequest
 * through CallListReportRequestMapper, and answer 422 with a JSON message when mapping throws
 * BadRequestException. The list endpoint stamps the viewer id and applies organization filtering
 * before calling the company-type service. The export endpoint also fills in favourite-report
 * parameters, picks its data source from the export type, attaches column formats and refuses
 * empty results.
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
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.type.ISentFavouriteReportCompanyTypeService;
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
public class SentFavouriteReportCompanyTypeController {
    private CallListReportRequestMapper mapper;
    private MiscService miscService;

    /**
     * Organization filtering helper; both endpoints call it after mapping, the list endpoint
     * through filterRequest and the export endpoint through prepareRequestAndFilterOrganization.
     */
    private OrgRequestEditorService reportHelperService;
    private IExportReportService exportReportService;
    private ISentFavouriteReportExportService sentFavouriteReportExportService;
    private ISentFavouriteReportCompanyTypeService sentFavouriteReportCompanyTypeService;

    public SentFavouriteReportCompanyTypeController(final CallListReportRequestMapper mapper,
                                                         final MiscService miscService,
                                                         final OrgRequestEditorService reportHelperService,
                                                         final IExportReportService exportReportService,
                                                         final ISentFavouriteReportExportService sentFavouriteReportExportService,
                                                         final ISentFavouriteReportCompanyTypeService sentFavouriteReportCompanyTypeService) {
        this.mapper = mapper;
        this.miscService = miscService;
        this.reportHelperService = reportHelperService;
        this.exportReportService = exportReportService;
        this.sentFavouriteReportExportService = sentFavouriteReportExportService;
        this.sentFavouriteReportCompanyTypeService = sentFavouriteReportCompanyTypeService;
    }

    /**
     * Returns the company breakdown as JSON; it passes false as the last getCompanyList argument,
     * while the export endpoint passes true for its non-excel path.
     */
    @PostMapping(value = "type/company", consumes = "application/x-www-form-urlencoded")
    @RateLimiter
    @Secured
    public ResponseEntity<?> getTypeCompanyList(HttpServletRequest httpRequest, @RequestParam MultiValueMap<String, String> form) {
        User user = ContextManager.get().getUser();

        CallListReportRequest request;
        // Only mapping is guarded here, so it is the only step on this path that turns a
        // BadRequestException into a 422 response with a body such as {"message": "..."}.
        try {
            request = mapper.map(form);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY)
                    .body(err.toString());
        }

        // Set after mapping, so the authenticated user's id replaces anything the mapper placed in
        // this field.
        request.setViewerUserId(user.getUserId());

        // The return value is not read, so the filtering takes effect only through changes made to
        // the request object itself.
        reportHelperService.filterRequest(request, httpRequest);

        return ResponseEntity.ok(sentFavouriteReportCompanyTypeService.getCompanyList(request, user, false));
    }

    /**
     * Renders the breakdown as a file whose format comes from the {type} path segment; the same
     * form is bound from the request body.
     */
    @PostMapping(value = "type/company/export/{type}", consumes = "application/x-www-form-urlencoded")
    @RateLimiter
    @Secured
    public ResponseEntity<?> getCompanyExport(@RequestBody MultiValueMap<String, String> form, @PathVariable("type") String type, HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        // Messages are resolved for the user's locale; the bundle feeds parameter definition, the
        // export renderer and the Export_Empty text.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        CallListReportRequest request = null;
        try {
            request = mapper.map(form);
            // The request returned here replaces the mapped one, and all three steps share one
            // try, so a BadRequestException from any of them yields 422.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY)
                    .body(err.toString());
        }

        // Read outside the try and handed to the export renderer together with the form.
        String pageId = miscService.getPageId(httpRequest);

        ReportResponse reportResponse;
        Map<Integer, Integer> excelFormat;
        // The check is an exact, case-sensitive match: "excel" uses the shared sent-favourite
        // export service keyed by this controller's class, while any other value, "Excel"
        // included, uses the company service with true.
        if (type.equals("excel")) {
            reportResponse = sentFavouriteReportExportService.getList(request, user, this.getClass());
            excelFormat = sentFavouriteReportExportService.getExcelColumnFormat(request);
        } else {
            reportResponse = sentFavouriteReportCompanyTypeService.getCompanyList(request, user, true);
            excelFormat = sentFavouriteReportCompanyTypeService.getExcelColumnFormat(request);
        }

        // Column formats are attached whichever branch built the response.
        reportResponse.setExcelFormat(excelFormat);

        // Applied before the emptiness check below, on every non-error path.
        exportReportService.removePieChartForData(reportResponse);

        ByteArrayOutputStream response;
        // One error object serves both failure branches below; only one of them runs per request.
        JSONObject err = new JSONObject();

        // An empty data set produces no file; the client gets 422 with the localized Export_Empty
        // message.
        if (!reportResponse.getData().isEmpty()) {
            try {
                // A BadRequestException raised while rendering also maps to 422 rather than
                // failing the request.
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY)
                        .body(err.toString());
            }

            // The download name comes from the report title plus the type, and Content-Type comes
            // from getExcelContentType for every type value.
            String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);
            return ResponseEntity.ok()
                    .header("Content-Disposition", contentDisposition)
                    .header("Content-Type", exportReportService.getExcelContentType())
                    .body(response.toByteArray());
        } else {
            err.put("message", bundle.getString("Export_Empty"));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY)
                    .body(err.toString());
        }
    }
}
