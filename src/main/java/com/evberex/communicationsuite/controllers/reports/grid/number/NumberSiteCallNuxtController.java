/*
 * Serves the site-level number call report for GET requests, mapping query parameters into a
 * CallListReportNuxtRequest and returning either a grid response or an exported file. Mapping,
 * filtering and the service call share one try, so a BadRequestException or
 * UnprocessableEntityException from any of them becomes a 422 JSON message. The export endpoint
 * first puts the type into the parameters, then prepares and organization-filters the request. It
 * loads the grid under the page id with its export suffix removed, and lets the export delegator
 * decide whether the result may be exported. A PayloadTooLargeException becomes a 413; otherwise
 * the endpoint builds the file, a Content-Disposition header and a content type chosen by the
 * export type.
 */
package com.evberex.communicationsuite.controllers.reports.grid.number;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.PayloadTooLargeException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.number.INumberSiteCallNuxtService;
import com.evberex.communicationsuite.services.reports.ExportDelegatorService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestNUXTMapper;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

/**
 * Shares the site report with the form-based controller but lives under its own n/ path and uses
 * the NUXT mapper and the export delegator.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "n/report/grid/number/site", produces = APPLICATION_JSON_VALUE)
public class NumberSiteCallNuxtController {
    private MiscService miscService;

    private CallListReportRequestNUXTMapper mapper;

    private OrgRequestEditorService reportHelperService;

    private ExportDelegatorService exportDelegatorService;

    private INumberSiteCallNuxtService numberSiteCallNuxtService;

    @RateLimiter
    @Secured
    @GetMapping(value = "", produces = APPLICATION_JSON_VALUE)
    public ResponseEntity<?> getCallListDetail(@RequestParam Map<String, String> form, HttpServletRequest httpRequest, @RequestBody(required = false) CallListReportNuxtRequest callListReportNuxtRequest) {
        User user = ContextManager.get().getUser();
        CallListReportNuxtRequest request = null;
        try {
            request = mapper.map(form);
            // Filtering sits inside the try, so its declared exceptions produce the same 422 as a
            // mapping failure.
            reportHelperService.filterRequest(request, httpRequest);
            return ResponseEntity
                    .ok(numberSiteCallNuxtService
                            .getSiteNumberCalls(request, user, miscService.getPageId(httpRequest)));
        } catch (BadRequestException | UnprocessableEntityException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY)
                    .body(err.toString());
        }
    }

    @RateLimiter
    @Secured
    @GetMapping(value = "/export/{type}")
    public ResponseEntity<?> export(@PathVariable("type") String type, @RequestParam Map<String, String> params, HttpServletRequest httpRequest, @RequestBody(required = false) CallListReportNuxtRequest callListReportNuxtRequest) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        JSONObject err = new JSONObject();
        CallListReportNuxtRequest request;
        GridResponse<ReportModel> gridResponse;
        try {
            // params is the map Spring bound from the query string. Adding the export type lets
            // the mapper see it as an ordinary parameter, and it overwrites any exportType the
            // client sent.
            params.put("exportType", type);
            request = mapper.map(params);
            // The mapped request is prepared and organization-filtered in place before the grid is
            // loaded.
            reportHelperService.prepareRequestAndFilterOrganization(request, httpRequest);
            String pageId = miscService.getPageId(httpRequest);
            // The text from the last ".export" onward is cut off, so a page id of site.export
            // becomes site and the grid is loaded under the list page's id. If ".export" is
            // absent, lastIndexOf returns -1 and substring throws StringIndexOutOfBoundsException,
            // which none of the catches below handle.
            gridResponse = numberSiteCallNuxtService.getSiteNumberCalls(request, user, pageId.substring(0, pageId.lastIndexOf(".export")));
            // The return value is ignored, so a refusal stops the export only when it is thrown as
            // one of the exceptions caught below.
            exportDelegatorService.isExportable(request, gridResponse, httpRequest);
        } catch (BadRequestException | UnprocessableEntityException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (PayloadTooLargeException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }
        // Runs outside the try, so any exception from rendering propagates instead of becoming a
        // JSON error.
        ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, this.getClass());
        // The file name comes from the grid's meta name, and the content type below is chosen by
        // the requested export type.
        String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);
        return ResponseEntity
                .ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                .header(HttpHeaders.CONTENT_TYPE, exportDelegatorService.getContentType(type))
                .body(response.toByteArray());
    }

    public NumberSiteCallNuxtController(final MiscService miscService, final CallListReportRequestNUXTMapper mapper, final OrgRequestEditorService reportHelperService, final ExportDelegatorService exportDelegatorService, final INumberSiteCallNuxtService numberSiteCallNuxtService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.exportDelegatorService = exportDelegatorService;
        this.numberSiteCallNuxtService = numberSiteCallNuxtService;
    }
}
