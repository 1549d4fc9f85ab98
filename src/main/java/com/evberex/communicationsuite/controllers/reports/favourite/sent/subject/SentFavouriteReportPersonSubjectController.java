/*
 * Handles the form-posted person breakdown of the sent favourite subject report, as a JSON list
 * and as an exported file. Form fields are bound as a MultiValueMap, mapped by
 * CallListReportRequestMapper into a CallListReportRequest, and edited by OrgRequestEditorService
 * before any data is read. For export, the request is first rebuilt for queued export by
 * IExportReportService. The data source then depends on whether the type is excel, and the bytes
 * come from getQueueableExportResponse. Mapping and export-building failures become 422 replies
 * with a JSON message, and an export with no rows gets a localised 422 as well.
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
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.subject.ISentFavouriteReportPersonSubjectService;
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
 * Sent favourite report API.
 * Person Report endpoint
 *
 */
@RestController
@CrossOrigin
@RequestMapping(value = "report/favourite/sent", produces = MediaType.APPLICATION_JSON_VALUE)
public class SentFavouriteReportPersonSubjectController {

    /**
     * Field names differ from their types: reportHelperService holds the OrgRequestEditorService.
     * Two report services are kept because export picks between them by type.
     */
    private CallListReportRequestMapper mapper;
    private MiscService miscService;
    private OrgRequestEditorService reportHelperService;
    private IExportReportService exportReportService;
    private ISentFavouriteReportPersonSubjectService sentFavouriteReportPersonService;
    private ISentFavouriteReportExportService sentFavouriteReportExportService;

    /**
     * Get sent favourite person list
     *
     * @param httpRequest http servlet request
     * @param form        request params
     * @return {@link org.springframework.http.ResponseEntity}
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "subject/person", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getPersonList(HttpServletRequest httpRequest, @RequestParam MultiValueMap<String, String> form) {
        User user = ContextManager.get().getUser();
        CallListReportRequest request;
        try {
            // Only mapping is guarded here; the viewer id and organisation filter below run
            // outside the try, so their exceptions are not turned into 422 replies.
            request = mapper.map(form);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        request.setViewerUserId(user.getUserId());
        // Runs after the viewer id is set, so the filter edits a request that already names the
        // viewer.
        reportHelperService.filterRequest(request, httpRequest);
        /* get report data */
        return ResponseEntity.ok(sentFavouriteReportPersonService.getPersonList(request, user, false));
    }

    /**
     * Export sent favourite report person list
     *
     * @param form        request params
     * @param type        export file type
     * @param httpRequest http servlet request
     * @return {@link org.springframework.http.ResponseEntity}
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "subject/person/export/{type}"
            , consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE
    )
    public ResponseEntity<?> getPersonExport(@RequestBody MultiValueMap<String, String> form,
                                             @PathVariable("type") String type,
                                             HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        CallListReportRequest request = null;
        try {
            // The mapped request is only a starting point: defineFavouriteReportParameters
            // receives it with the raw form, mapper and bundle. The request it returns is the one
            // used from then on.
            request = mapper.map(form);
            /* prepare request params for queueable export */
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            /* FILTER ORG */
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        // Unlike the Nuxt controllers, the page id is used as returned, with no ".export" suffix
        // trimmed.
        String pageId = miscService.getPageId(httpRequest);
        ReportResponse reportResponse;
        Map<Integer, Integer> excelFormat;

        // The comparison is exact and case-sensitive, so only the literal path segment "excel"
        // uses the export service's list and column formats. "Excel" or any other type falls
        // through to the person service.
        if (type.equals("excel")) {
            reportResponse = sentFavouriteReportExportService.getList(request, user, this.getClass());
            excelFormat = sentFavouriteReportExportService.getExcelColumnFormat(request);
        } else {
            reportResponse = sentFavouriteReportPersonService.getPersonList(request, user, true);
            excelFormat = sentFavouriteReportPersonService.getExcelColumnFormat(request);
        }
        // Column formats are attached whichever branch produced the response, before the pie chart
        // removal and the row count check.
        reportResponse.setExcelFormat(excelFormat);
        exportReportService.removePieChartForData(reportResponse);
        JSONObject err = new JSONObject();
        // With zero rows no file is rendered; the reply is 422 carrying the Export_Empty text from
        // the user's bundle.
        if (reportResponse.getData().size() > 0) {
            /* get queueable export response */
            ByteArrayOutputStream response;
            try {
                // The raw form and page id go in along with the prepared response; a
                // BadRequestException here is answered with 422, like a mapping error.
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            // The download name is derived from the report title and the requested type.
            String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);

            /* get instant file response for export */
            return ResponseEntity.ok().header("Content-Disposition", contentDisposition)
                    .header("Content-Type", exportReportService.getExcelContentType())
                    .body(response.toByteArray());
        } else {
            err.put("message", bundle.getString("Export_Empty"));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    /**
     * Spring injects the six collaborators through this single constructor, in the order the
     * fields are declared.
     */
    public SentFavouriteReportPersonSubjectController(
            final CallListReportRequestMapper mapper,
            final MiscService miscService,
            final OrgRequestEditorService reportHelperService,
            final IExportReportService exportReportService,
            final ISentFavouriteReportPersonSubjectService sentFavouriteReportPersonService,
            final ISentFavouriteReportExportService sentFavouriteReportExportService) {

        //DEPENDENCY INJECTION
        this.mapper = mapper;
        this.miscService = miscService;
        this.reportHelperService = reportHelperService;
        this.exportReportService = exportReportService;
        this.sentFavouriteReportPersonService = sentFavouriteReportPersonService;
        this.sentFavouriteReportExportService = sentFavouriteReportExportService;
    }
}
