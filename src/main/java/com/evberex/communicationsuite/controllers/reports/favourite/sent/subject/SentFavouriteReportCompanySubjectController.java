/*
 * Serves the sent-favourite report grouped by company as form-posted endpoints under
 * report/favourite/sent, one returning the list as JSON and one returning it as a downloadable
 * export. Both take the current user from ContextManager, map the form into a
 * CallListReportRequest and hand it to OrgRequestEditorService before a report service builds the
 * data. The export path also fills in favourite-report parameters and picks the data source by
 * export type. It attaches the column format, removes pie-chart data and refuses empty results.
 * Mapping and export failures come back as 422 with a JSON body holding a single "message" key.
 */
package com.evberex.communicationsuite.controllers.reports.favourite.sent.subject;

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
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.subject.ISentFavouriteReportCompanySubjectService;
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
public class SentFavouriteReportCompanySubjectController {
    /**
     * Turns the posted form into a CallListReportRequest and is also passed to the export service
     * when favourite-report parameters are filled in.
     */
    private CallListReportRequestMapper mapper;
    private MiscService miscService;
    /**
     * Edits the mapped request against the HTTP request: filterRequest for the list endpoint,
     * prepareRequestAndFilterOrganization for the export endpoint.
     */
    private OrgRequestEditorService reportHelperService;
    private IExportReportService exportReportService;
    private ISentFavouriteReportCompanySubjectService sentFavouriteReportCompanyService;
    private ISentFavouriteReportExportService sentFavouriteReportExportService;

    /**
     * REPORT:: Get a list of all the companies
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "subject/company", consumes = "application/x-www-form-urlencoded")
    public ResponseEntity<?> getCompanyList(final HttpServletRequest httpRequest,
                                            @RequestParam final MultiValueMap<String, String> form) {
        // The user comes from the per-request context, not from the form, so the viewer id and
        // locale cannot be chosen by the caller's parameters.
        User user = ContextManager.get().getUser();
        CallListReportRequest request;
        try {
            // Only the mapping step is inside the try, so only a BadRequestException thrown while
            // mapping becomes the 422 response below.
            request = mapper.map(form);
        } catch (BadRequestException ex) {
            JSONObject err = new JSONObject();
            err.put("message", ex.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // Set after mapping, so this replaces any viewer id the mapper may have put on the
        // request.
        request.setViewerUserId(user.getUserId());
        // Called only for its effect on the request, since its return value is ignored, and it
        // must run before the service reads the request.
        reportHelperService.filterRequest(request, httpRequest);
        return ResponseEntity.ok(sentFavouriteReportCompanyService.getCompanyList(request, user));
    }

    /**
     * REPORT:: Export the company list
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "subject/company/export/{type}", consumes = "application/x-www-form-urlencoded")
    public ResponseEntity<?> getCompanyExport(@RequestBody final MultiValueMap<String, String> form,
                                              @PathVariable("type") final String type,
                                              final HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        // user.getLocale() is used as the language of the Locale, and the bundle supplies both the
        // empty-export message and the texts handed to the export service.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Every assignment happens inside the try, and the catch returns, so past this block
        // request holds whatever the last step produced.
        CallListReportRequest request = null;
        try {
            request = mapper.map(form);
            // The request is replaced by the returned object, so later steps work on what
            // defineFavouriteReportParameters gives back rather than on the mapper's first result.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException ex) {
            JSONObject err = new JSONObject();
            err.put("message", ex.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // The page id is taken outside the try and passed on to the queueable export call together
        // with the raw form.
        String pageId = miscService.getPageId(httpRequest);

        ReportResponse reportResponse;
        Map<Integer, Integer> excelFormat;
        // The comparison is exact and case-sensitive. "excel" reads rows through the export
        // service, while any other value, including "Excel", reuses the same company list the list
        // endpoint returns.
        if (type.equals("excel")) {
            reportResponse = sentFavouriteReportExportService.getList(request, user, this.getClass());
            excelFormat = sentFavouriteReportExportService.getExcelColumnFormat(request);
        } else {
            reportResponse = sentFavouriteReportCompanyService.getCompanyList(request, user);
            excelFormat = sentFavouriteReportCompanyService.getExcelColumnFormat(request);
        }
        // The column format chosen with the data source is attached in both branches before the
        // response leaves this method.
        reportResponse.setExcelFormat(excelFormat);
        // Pie-chart data is removed before the row-count check, so only the data rows decide
        // whether the export is empty.
        exportReportService.removePieChartForData(reportResponse);

        // One error object is shared by the export-failure path and the empty-result path below.
        JSONObject err = new JSONObject();
        // With zero rows no file is built and the caller gets 422 with the localized Export_Empty
        // text. One or more rows go on to the export call.
        if (reportResponse.getData().size() > 0) {
            ByteArrayOutputStream response;
            try {
                // A BadRequestException from building the export becomes a 422 carrying its
                // message, and no headers are set.
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
            } catch (BadRequestException ex) {
                err.put("message", ex.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }

            // The download file name is derived from the report title and the requested type.
            String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);
            return ResponseEntity.ok()
                    .header("Content-Disposition", contentDisposition)
                    .header("Content-Type", exportReportService.getExcelContentType())
                    .body(response.toByteArray());
        }
        err.put("message", bundle.getString("Export_Empty"));
        return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
    }

    /**
     * The class has a single constructor, so Spring uses it to supply all six collaborators. The
     * fields are assigned only here.
     */
    public SentFavouriteReportCompanySubjectController(
            final CallListReportRequestMapper mapper,
            final MiscService miscService,
            final OrgRequestEditorService reportHelperService,
            final IExportReportService exportReportService,
            final ISentFavouriteReportCompanySubjectService sentFavouriteReportCompanyService,
            final ISentFavouriteReportExportService sentFavouriteReportExportService
    ) {
        this.mapper = mapper;
        this.miscService = miscService;
        this.reportHelperService = reportHelperService;
        this.exportReportService = exportReportService;
        this.sentFavouriteReportCompanyService = sentFavouriteReportCompanyService;
        this.sentFavouriteReportExportService = sentFavouriteReportExportService;
    }
}
