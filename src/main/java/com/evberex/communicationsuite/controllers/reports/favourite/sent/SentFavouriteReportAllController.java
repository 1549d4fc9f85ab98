/*
 * Serves the sent-favourite "all" report, either as JSON rows or as a downloadable export. Both
 * endpoints take the user from ContextManager, map the form into a CallListReportRequest and
 * narrow it through OrgRequestEditorService before ISentFavouriteReportAllService builds the
 * report. The export path also adds favourite-report parameters, reads a page id, attaches an
 * Excel column format, drops pie-chart data and lets IExportReportService render the bytes. Any
 * BadRequestException raised while mapping or rendering, and any export with no rows, ends in a
 * 422 response whose JSON body holds one "message" field.
 */
package com.evberex.communicationsuite.controllers.reports.favourite.sent;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.ISentFavouriteReportAllService;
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

@RestController
@CrossOrigin
@RequestMapping(value = "/report/favourite/sent", produces = MediaType.APPLICATION_JSON_VALUE)
public class SentFavouriteReportAllController {
    private MiscService miscService;
    private CallListReportRequestMapper mapper;
    private IExportReportService exportReportService;
    private OrgRequestEditorService orgRequestEditorService;
    private ISentFavouriteReportAllService sentFavouriteReportAllService;

    /**
     * The rate-limit and security annotations are applied before the body runs; the form is bound
     * from request parameters as a multi-valued map.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "list/all", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getAllList(HttpServletRequest httpRequest, @RequestParam MultiValueMap<String, String> form) {
        // The viewer id set below comes from this per-request context user, not from any form
        // field.
        User user = ContextManager.get().getUser();
        CallListReportRequest request;
        try {
            // A mapping failure returns early: the exception text goes under "message" with status
            // 422, and neither the filter nor the report service is called.
            request = mapper.map(form);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        // The viewer id is stamped on the request before it is filtered, so both the filter and
        // the report service receive it.
        request.setViewerUserId(user.getUserId());
        orgRequestEditorService.filterRequest(request, httpRequest);
        return ResponseEntity.ok(sentFavouriteReportAllService.getAllList(request, user));
    }

    /**
     * The {type} path segment is passed unchanged to the export renderer and to the
     * Content-Disposition builder; the form arrives as a body read by Spring's form converter.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "list/all/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getDetailCallAllList(@RequestBody MultiValueMap<String, String> form, @PathVariable(value = "type") String type, HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        // The user's locale string becomes the Locale for the "messages" bundle; with "fr",
        // ResourceBundle looks for messages_fr and falls back to the base bundle.
        ResourceBundle bundle = ResourceBundle.getBundle("messages" , new Locale(user.getLocale()));
        CallListReportRequest request = null;
        try {
            request = mapper.map(form);
            // The request returned here replaces the mapped one, and all three steps share the
            // single 422 handler below.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            orgRequestEditorService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        String pageId = miscService.getPageId(httpRequest);

        // The same service method as the list endpoint builds the rows; its column format map is
        // attached before rendering.
        ReportResponse reportResponse = sentFavouriteReportAllService.getAllList(request, user);
        Map<Integer, Integer> excelFormat = sentFavouriteReportAllService.getExcelColumnFormat(request);
        reportResponse.setExcelFormat(excelFormat);

        // Pie-chart data is stripped before the row count is checked and before rendering.
        exportReportService.removePieChartForData(reportResponse);

        JSONObject err = new JSONObject();
        // An empty data list yields no file: the else branch answers 422 with the localized
        // "Export_Empty" text.
        if (reportResponse.getData().size() > 0) {
            ByteArrayOutputStream response;
            try {
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            // The Content-Type header comes from getExcelContentType for whatever type the path
            // names.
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
     * Spring injects the five collaborators through this only constructor; the fields are set here
     * and never reassigned.
     */
    public SentFavouriteReportAllController(
            final MiscService miscService,
            final CallListReportRequestMapper mapper,
            final IExportReportService exportReportService,
            final OrgRequestEditorService orgRequestEditorService,
            final ISentFavouriteReportAllService sentFavouriteReportAllService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.exportReportService = exportReportService;
        this.orgRequestEditorService = orgRequestEditorService;
        this.sentFavouriteReportAllService = sentFavouriteReportAllService;
    }
}
