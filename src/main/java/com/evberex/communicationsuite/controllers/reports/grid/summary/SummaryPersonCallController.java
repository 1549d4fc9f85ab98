/*
 * Serves a per-person call summary through form-encoded POST endpoints, using the
 * CallListReportRequest mapper and IExportReportService rather than the Nuxt delegator. The grid
 * endpoint maps the form, filters it by the HTTP request and returns the service's ReportResponse.
 * The export endpoint queries the service twice: first for metadata that decides whether anything
 * can be exported, then for the data actually rendered. Only BadRequestException is translated,
 * and always to 422 with a JSON message.
 */
package com.evberex.communicationsuite.controllers.reports.grid.summary;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.summary.ISummaryPersonCallService;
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
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
@RequestMapping(value = "/report/call/list", produces = MediaType.APPLICATION_JSON_VALUE )
public class SummaryPersonCallController {

    /**
     * The collaborators are set once by the constructor and shared by both endpoints.
     */
    private MiscService miscService;

    private CallListReportRequestMapper mapper;

    private IExportReportService exportReportService;

    private ISummaryPersonCallService summaryPersonCallService;

    private OrgRequestEditorService reportHelperService;

    public SummaryPersonCallController(final MiscService miscService, final CallListReportRequestMapper mapper, final IExportReportService exportReportService, final ISummaryPersonCallService summaryPersonCallService, final OrgRequestEditorService reportHelperService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.exportReportService = exportReportService;
        this.summaryPersonCallService = summaryPersonCallService;
        this.reportHelperService = reportHelperService;
    }

    /**
     * Only mapper failures are caught here and answered with 422.
     */
    @RateLimiter
    @Secured
    @PostMapping(value="/person", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getCallList (@RequestBody MultiValueMap<String, String> form,
                                          HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        CallListReportRequest request = null;
        try {
            request = mapper.map(form);
        }catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message",e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        // Filtering and the service call run after the try block, so exceptions from them are not
        // converted into a message response.
        reportHelperService.filterRequest(request, httpRequest);
        return ResponseEntity.ok(summaryPersonCallService.getPersonCalls(request, user, false, false));
    }

    /**
     * The form body carries both the report filters and export options. The raw form is passed to
     * later steps alongside the mapped request.
     */
    @RateLimiter
    @Secured
    @PostMapping(value="/person/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getPersonCallList (@RequestBody MultiValueMap<String, String> form,
                                                @PathVariable("type") String type,
                                                HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        JSONObject err = new JSONObject();
        CallListReportRequest request;
        try {
            request = mapper.map(form);
            // The request is replaced by what defineFavouriteReportParameters returns. That call
            // gets the raw form, the mapper and the bundle, so later steps use its result and not
            // the first mapping.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            // This filtering variant also receives the form, unlike the grid endpoint's
            // filterRequest.
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            err.put("message",e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        // The full page id is passed to isExportable untruncated, unlike the Nuxt controllers,
        // which strip ".export".
        String pageId = miscService.getPageId(httpRequest);
        // The first call, with the first flag true, yields reportMeta, which is used only to
        // decide exportability. It sits outside both try blocks, so its exceptions are not
        // translated.
        ReportResponse reportMeta = summaryPersonCallService.getPersonCalls(request, user, true, true);
        ByteArrayOutputStream response;
        try {
            boolean isExportable = exportReportService.isExportable(type, form, reportMeta, request, pageId);
            // A false result returns 422 with the localized Export_Empty text instead of a file.
            if(!isExportable) {
                err.put("message",bundle.getString("Export_Empty"));
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            // The second call, with the first flag false, produces the data that is rendered, so
            // each successful export queries the service twice.
            ReportResponse reportResponse = summaryPersonCallService.getPersonCalls(request, user, false, true);
            // Pie chart data is removed from the response before rendering.
            exportReportService.removePieChartForData(reportResponse);

            // The Integer-to-Integer column format map is attached to the response so the renderer
            // can read it from there.
            Map<Integer, Integer> cellFormats = summaryPersonCallService.getExcelColumnFormat(request);
            reportResponse.setExcelFormat(cellFormats);

            response = exportReportService.getExportResponse(type, reportResponse, bundle, form, getClass());
        } catch (BadRequestException e) {
            err.put("message",e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // Only the bytes are returned; no Content-Disposition or Content-Type header is set here,
        // unlike the Nuxt exports.
        return ResponseEntity.ok(response.toByteArray());
    }
}
