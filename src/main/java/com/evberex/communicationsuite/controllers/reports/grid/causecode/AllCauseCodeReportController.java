/*
 * Serves the full cause-code call list over form-encoded POST requests, either as JSON or as an
 * exported file. Both endpoints map the form into a CallListReportRequest and validate the raw
 * form through CauseCodeReportUtility with the user's locale bundle before
 * IAllCauseCodeReportService fetches the calls. The export route also folds in favourite-report
 * parameters, applies the organisation filter with the form, sets paging for UI requests and
 * attaches Excel column formats. It then asks IExportReportService to produce the file. Validation
 * failures and an empty result are reported as 422 with a JSON message.
 */
package com.evberex.communicationsuite.controllers.reports.grid.causecode;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.cousecode.IAllCauseCodeReportService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;
import com.evberex.communicationsuite.utilities.reports.CauseCodeReportUtility;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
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
@RequestMapping(value = "report/grid/ccodes", produces = MediaType.APPLICATION_JSON_VALUE)

@AllArgsConstructor
public class AllCauseCodeReportController {


    private MiscService miscService;
    private CallListReportRequestMapper mapper;
    private IAllCauseCodeReportService allService;
    private OrgRequestEditorService reportHelperService;
    private IExportReportService exportReportService;
    private CauseCodeReportUtility causeCodeReportUtility;

    @RateLimiter
    @Secured
    @PostMapping(value = "/list/all", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getListDetail(@RequestBody MultiValueMap<String, String> form, HttpServletRequest httpRequest) {

        // The locale bundle is passed to controlRequestParams together with the raw form.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        CallListReportRequest request = null;
        // Only mapping and parameter validation are guarded, and a BadRequestException from either
        // becomes 422.
        try {
            request = mapper.map(form);
            causeCodeReportUtility.controlRequestParams(form, bundle);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        // Organisation filtering runs after the catch, so exceptions it throws are not turned into
        // a JSON error.
        reportHelperService.filterRequest(request, httpRequest);
        // The third argument is false for this list call and true in the export endpoint.
        return ResponseEntity.ok(allService.getAllCalls(request, user, false));
    }

    @RateLimiter
    @Secured
    @PostMapping(value = "list/all/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getCallAllList(@RequestBody MultiValueMap<String, String> form, @PathVariable(value = "type") String type, HttpServletRequest httpRequest) {

        User user = ContextManager.get().getUser();

        CallListReportRequest request = null;

        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        try {

            request = mapper.map(form);
            causeCodeReportUtility.controlRequestParams(form, bundle);
            // The result is reassigned because defineFavouriteReportParameters returns the request
            // to use from here on, which need not be the object passed in.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            // Unlike the list endpoint, organisation filtering here also receives the raw form.
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }


        // The viewer id is set after the favourite step, which may replace the request object, so
        // that the id lands on the request actually sent to the service.
        request.setViewerUserId(user.getUserId());

        // For exports that come from the UI, paging is reset so the export starts at row 0 and
        // covers top rows. For example, top=500 gives length 500, while a null top gives
        // Integer.MAX_VALUE, so there is no practical row cap.
        if (exportReportService.isFromUI(form)) {
            request.setStart(0);
            request.setLength(request.getTop() == null ? Integer.MAX_VALUE : request.getTop());
        }

        // The page id is passed to the queueable export unchanged, with no suffix trimming.
        String pageId = miscService.getPageId(httpRequest);


        ReportResponse reportResponse = allService.getAllCalls(request, user, true);

        JSONObject err = new JSONObject();
        // An empty data list never reaches the exporter; instead the user gets the localized
        // Export_Empty text with 422.
        if (reportResponse.getData().size() > 0) {
            ByteArrayOutputStream response;
            try {
                // Column formats are computed from the request and stored on the response before
                // the export call, which receives that response.
                Map<Integer, Integer> cellFormats = allService.getExcelColumnFormat(request);
                reportResponse.setExcelFormat(cellFormats);

                // The exporter also receives the form and the page id; a BadRequestException from
                // the format or export call becomes 422.
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);
            // The Content-Type always comes from getExcelContentType whatever the type path value,
            // while the filename uses the report title and the type.
            return ResponseEntity.ok().header("Content-Disposition", contentDisposition).header("Content-Type", exportReportService.getExcelContentType()).body(response.toByteArray());
        } else {
            err.put("message", bundle.getString("Export_Empty"));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }
}
