/*
 * Serves the sent-favourite report grouped by sub-organization through two form-posted endpoints
 * under report/favourite/sent. One returns the department list as JSON and the other turns it into
 * a downloadable file. Each call takes the user from ContextManager and maps the form to a
 * CallListReportRequest. OrgRequestEditorService then adjusts the request before the department or
 * export service reads it. Exports get favourite-report parameters, a data source chosen by type,
 * a column format and pie-chart removal. Empty data, mapping errors and export-building errors all
 * answer 422 with a JSON "message".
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
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.subject.ISentFavouriteReportDepartmentSubjectService;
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
public class SentFavouriteReportDepartmentSubjectController {
    /**
     * Builds the CallListReportRequest from the form and is passed to
     * defineFavouriteReportParameters during exports.
     */
    private CallListReportRequestMapper mapper;
    private MiscService miscService;
    private OrgRequestEditorService reportHelperService;
    private IExportReportService exportReportService;
    /**
     * Produces the department rows and their column format. The list endpoint always uses it, and
     * the export endpoint uses it for every type except "excel".
     */
    private ISentFavouriteReportDepartmentSubjectService sentFavouriteReportDepartmentService;
    private ISentFavouriteReportExportService sentFavouriteReportExportService;

    /**
     * REPORT:: Get a list of all the sub-organizations
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "subject/department", consumes = "application/x-www-form-urlencoded")
    public ResponseEntity<?> getDepartmentList(final HttpServletRequest httpRequest,
                                               @RequestParam final MultiValueMap<String, String> form) {
        // Taken from the request context, this user supplies both the viewer id and, on export,
        // the locale.
        User user = ContextManager.get().getUser();
        CallListReportRequest request;
        try {
            // A BadRequestException from mapping ends the request here with 422, before any
            // filtering or service call.
            request = mapper.map(form);
        } catch (BadRequestException ex) {
            JSONObject err = new JSONObject();
            err.put("message", ex.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // Placed after mapping so the context user's id overrides any viewer id that came in with
        // the form.
        request.setViewerUserId(user.getUserId());
        // Its result is not used, so it works by changing the request in place before
        // getDepartmentList reads it.
        reportHelperService.filterRequest(request, httpRequest);
        return ResponseEntity.ok(sentFavouriteReportDepartmentService.getDepartmentList(request, user));
    }

    /**
     * REPORT:: Export the sub-organizations list
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "subject/department/export/{type}", consumes = "application/x-www-form-urlencoded")
    public ResponseEntity<?> getDepartmentExport(@RequestBody final MultiValueMap<String, String> form,
                                                 @PathVariable("type") final String type,
                                                 final HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        // The bundle is built from the user's locale string and used for the empty-export text and
        // the export service's texts.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        CallListReportRequest request = null;
        try {
            request = mapper.map(form);
            // Reassigns request to the object returned for favourite reports. Any
            // BadRequestException from these three steps returns 422.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException ex) {
            JSONObject err = new JSONObject();
            err.put("message", ex.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // Computed once here and handed to the queueable export call along with the form.
        String pageId = miscService.getPageId(httpRequest);

        ReportResponse reportResponse;
        Map<Integer, Integer> excelFormat;
        // An exact, case-sensitive match. Only "excel" takes rows from the favourite export
        // service, and every other type reuses the department list.
        if (type.equals("excel")) {
            reportResponse = sentFavouriteReportExportService.getList(request, user, this.getClass());
            excelFormat = sentFavouriteReportExportService.getExcelColumnFormat(request);
        } else {
            reportResponse = sentFavouriteReportDepartmentService.getDepartmentList(request, user);
            excelFormat = sentFavouriteReportDepartmentService.getExcelColumnFormat(request);
        }
        // Whichever branch ran, its column format is stored on the response before the export is
        // built.
        reportResponse.setExcelFormat(excelFormat);
        // The pie chart is removed ahead of the row check, so it never counts as data.
        exportReportService.removePieChartForData(reportResponse);

        // Both error exits below fill this same object.
        JSONObject err = new JSONObject();
        // A result of zero rows skips file building and answers 422 with the bundle's Export_Empty
        // message.
        if (reportResponse.getData().size() > 0) {
            ByteArrayOutputStream response;
            try {
                // Receives the type, the response, the bundle, the raw form, the page id and this
                // class. A BadRequestException from it becomes 422 with its message.
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
            } catch (BadRequestException ex) {
                err.put("message", ex.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }

            // The attachment name comes from the report title combined with the export type.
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
     * The class has a single constructor, so Spring injects all six dependencies through it, and
     * they are assigned only here.
     */
    public SentFavouriteReportDepartmentSubjectController(
            final CallListReportRequestMapper mapper,
            final MiscService miscService,
            final OrgRequestEditorService reportHelperService,
            final IExportReportService exportReportService,
            final ISentFavouriteReportDepartmentSubjectService sentFavouriteReportDepartmentService,
            final ISentFavouriteReportExportService sentFavouriteReportExportService
    ) {
        this.mapper = mapper;
        this.miscService = miscService;
        this.reportHelperService = reportHelperService;
        this.exportReportService = exportReportService;
        this.sentFavouriteReportDepartmentService = sentFavouriteReportDepartmentService;
        this.sentFavouriteReportExportService = sentFavouriteReportExportService;
    }
}
