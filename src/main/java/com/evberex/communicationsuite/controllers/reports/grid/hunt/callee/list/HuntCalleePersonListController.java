/*
 * Serves the per-person hunt-group callee report through two form-encoded POST endpoints: /person
 * returns the report as JSON, and /person/export/{type} returns it as a downloadable file. Both
 * read the current User from ContextManager, turn the form into a CallListReportRequest with the
 * mapper, let OrgRequestEditorService narrow it, and ask IHuntCalleePersonListService.getCallList
 * for the rows. A BadRequestException from these steps becomes a 422 response whose body is a JSON
 * object with a single message key. The export path adds saved-report parameters, Excel column
 * formats and the IExportReportService steps that produce the bytes and headers.
 */
package com.evberex.communicationsuite.controllers.reports.grid.hunt.callee.list;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.hunt.callee.list.IHuntCalleePersonListService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.CollectionUtils;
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
@RequestMapping(value = "report/hunt/callee/list", produces = MediaType.APPLICATION_JSON_VALUE)
public class HuntCalleePersonListController {
    /**
     * Converts the raw form into a CallListReportRequest; both handlers call it first, and the
     * BadRequestException it can throw triggers the first 422 branch in each.
     */
    private CallListReportRequestMapper mapper;
    /**
     * Adjusts the mapped request using the HTTP request: filterRequest for the JSON endpoint,
     * prepareRequestAndFilterOrganization for export.
     */
    private OrgRequestEditorService reportHelperService;
    private IHuntCalleePersonListService huntCalleePersonListService;
    private MiscService miscService;
    /**
     * Used only by export, for saved-report parameters, chart removal, file bytes and download
     * headers.
     */
    private IExportReportService exportReportService;

    /**
     * Every collaborator is supplied through this constructor and never reassigned, so both
     * handlers share them without holding per-request state.
     */
    public HuntCalleePersonListController(
            final CallListReportRequestMapper mapper,
            final OrgRequestEditorService reportHelperService,
            final IHuntCalleePersonListService huntCalleePersonListService,
            final MiscService miscService,
            final IExportReportService exportReportService) {
        this.mapper=mapper;
        this.reportHelperService = reportHelperService;
        this.huntCalleePersonListService = huntCalleePersonListService;
        this.miscService = miscService;
        this.exportReportService = exportReportService;
    }

    /**
     * Get All Hunting Group Person
     *
     * @param httpRequest
     * @param form
     * @return ResponseEntity TOPList
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/person", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getList(HttpServletRequest httpRequest, @RequestParam MultiValueMap<String, String> form) {
        // The user comes from the request context, not from the form; its id becomes the viewer id
        // set below.
        User user = ContextManager.get().getUser();

        CallListReportRequest request;
        try {
            // If the form cannot be mapped, no report is run: the catch returns 422 with a JSON
            // message built from the exception text.
            request = this.mapper.map(form);
        } catch (BadRequestException e) {
            // Build the error response structure here
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity
                    .status(HttpStatus.UNPROCESSABLE_ENTITY)
                    .body(err.toString());
        }

        // Add the viewer ID to the request
        request.setViewerUserId(user.getUserId());
        // The viewer id is set before this call so the filter can see it; the filter's return
        // value is not used, so it must edit the request in place.
        this.reportHelperService.filterRequest(request, httpRequest);

        // The service's ReportResponse is returned with status 200 and serialised as JSON, the
        // media type the class mapping produces.
        return ResponseEntity.ok(huntCalleePersonListService.getCallList(request,user));
    }

    /**
     * Export URL for the queueable report
     *
     * @param httpRequest
     * @param form
     * @param type
     * @return Response entity
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/person/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> export(@RequestBody MultiValueMap<String, String> form, @PathVariable("type") String type, HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        // Messages are looked up in the user's locale; the same bundle supplies the empty-export
        // text and is passed to the export service.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        CallListReportRequest request;

        try {
        	// Mapping, saved-report parameters and organisation filtering share one try, so a
        	// BadRequestException from any of them ends the export with 422; the request returned
        	// by defineFavouriteReportParameters replaces the one just mapped and is used from
        	// then on.
        	request = this.mapper.map(form);
            request = this.exportReportService.defineFavouriteReportParameters( form,  request, this.mapper, bundle);
            this.reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity
                    .status(HttpStatus.UNPROCESSABLE_ENTITY)
                    .body(err.toString());
        }

        // The page id read from the HTTP request is passed to the export service together with the
        // form.
        String pageId = this.miscService.getPageId(httpRequest);
        ReportResponse reportResponse = huntCalleePersonListService.getCallList(request,user);

        ByteArrayOutputStream response;
        JSONObject err = new JSONObject();
        // isEmpty is true for a null or zero-size data collection, so a report with no rows yields
        // 422 with the localised Export_Empty text instead of an empty file.
        if(CollectionUtils.isEmpty(reportResponse.getData())) {
            err.put("message", bundle.getString("Export_Empty"));
            return ResponseEntity
                    .status(HttpStatus.UNPROCESSABLE_ENTITY)
                    .body(err.toString());
        }

        try {
        		// Get the report's formatting for individual data rows
        		Map<Integer, Integer> cellFormats = this.huntCalleePersonListService.getExcelColumnFormat(request);
        		reportResponse.setExcelFormat(cellFormats);
        		
			// Pie-chart content is removed from the response before the file is built.
			this.exportReportService.removePieChartForData(reportResponse);
            // The type path segment and this controller's class go to the export service; a
            // BadRequestException here reuses err for a 422 reply.
            response = this.exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
        } catch(BadRequestException e) {
            err.put("message", e.getMessage());
            return ResponseEntity
                    .status(HttpStatus.UNPROCESSABLE_ENTITY)
                    .body(err.toString());
        }

        // The download header is derived from the report title and the requested type.
        String contentDisposition = this.exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);

        // On success the generated bytes are returned with 200; the content type comes from
        // getExcelContentType, which does not receive the type.
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                .header(HttpHeaders.CONTENT_TYPE, this.exportReportService.getExcelContentType())
                .body(response.toByteArray());
    }
}
