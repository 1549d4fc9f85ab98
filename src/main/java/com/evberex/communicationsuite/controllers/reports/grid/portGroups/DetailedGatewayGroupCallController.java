/*
 * Serves the detailed trunk report under settings/trunks/report/details, both as a JSON grid and
 * as a downloadable export. Both handlers take the user from ContextManager and turn the query
 * parameters into a CallListReportNuxtRequest with the mapper. OrgRequestEditorService then
 * adjusts that request against the incoming HTTP request, and IDetailedGatewayGroupCallService
 * runs the query with a page id from MiscService. The export handler passes the grid result to
 * ExportDelegatorService, which checks it, renders the bytes and supplies the download headers.
 * Listed exceptions are returned as JSON error bodies rather than thrown.
 */
package com.evberex.communicationsuite.controllers.reports.grid.portGroups;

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
import com.evberex.communicationsuite.services.interfaces.reports.grid.portGroups.IDetailedGatewayGroupCallService;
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

@RestController
@CrossOrigin
@RequestMapping(value = "settings/trunks/report/details", produces = APPLICATION_JSON_VALUE)
public class DetailedGatewayGroupCallController {
    private CallListReportRequestNUXTMapper mapper;
    private OrgRequestEditorService orgRequestEditorService;
    private MiscService miscService;
    private ExportDelegatorService exportDelegatorService;
    private IDetailedGatewayGroupCallService detailedGatewayGroupCallService;

    /**
     * Returns the grid rows for the filters in the query string. It relies on ContextManager.get()
     * returning a context whose user is set.
     */
    @Secured
    @RateLimiter
    @GetMapping("")
    public ResponseEntity<?> getTrunkList(
            @RequestParam Map<String, String> form, HttpServletRequest httpRequest,
            @RequestBody(required = false) CallListReportNuxtRequest callListReportNuxtRequest
                                        ) {
        User user = ContextManager.get().getUser();

        CallListReportNuxtRequest request;
        try {
            request = mapper.map(form);
            // Filtering runs after mapping and before the query, so the service receives the
            // request only after OrgRequestEditorService has adjusted it for this HTTP request.
            orgRequestEditorService.filterRequest(request, httpRequest);
            // The page id from MiscService is passed on unchanged here, while the export handler
            // trims it first.
            return ResponseEntity.ok(
                    this.detailedGatewayGroupCallService.getTrunkList(request, user, this.miscService.getPageId(httpRequest))
            );
        } catch (BadRequestException | UnprocessableEntityException e) {
            JSONObject err = new JSONObject();
            err.put("messages", e.getMessage());
            return new ResponseEntity<>(err.toString(), HttpStatus.UNPROCESSABLE_ENTITY);
        }
    }

    /**
     * Builds a file export of the same trunk grid. {type} feeds the exportType parameter, the
     * Content-Disposition value and the Content-Type header.
     */
    @RateLimiter
    @Secured
    @GetMapping("/export/{type}")
    public ResponseEntity<?> export(
            @PathVariable("type") String type,
            @RequestParam Map<String, String> params, HttpServletRequest httpRequest,
            @RequestBody(required = false) CallListReportNuxtRequest callListReportNuxtRequest
    ) {
        User user = ContextManager.get().getUser();
        // Message bundle in the user's locale, handed to the export renderer. It is created before
        // the try so it stays in scope after it.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        CallListReportNuxtRequest request;
        GridResponse<ReportModel> gridResponse;
        // One error object serves both catch branches, which write their text under "message".
        JSONObject err = new JSONObject();
        try {
            // Putting the path type into the parameter map before mapping lets the mapper read it
            // like any other query parameter, so the mapped request carries the export format.
            params.put("exportType", type);
            request = mapper.map(params);
            // The export calls prepareRequestAndFilterOrganization, where the grid handler calls
            // filterRequest.
            orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);
            var pageId = miscService.getPageId(httpRequest);
            // Cuts the page id at its last ".export", so "trunks.export" (suffix at index 6)
            // becomes "trunks". The id must contain ".export": otherwise lastIndexOf gives -1,
            // substring(0, -1) throws StringIndexOutOfBoundsException, and neither catch handles
            // it.
            gridResponse = this.detailedGatewayGroupCallService.getTrunkList(request, user, pageId.substring(0, pageId.lastIndexOf(".export")));
            // Nothing is read back from this call, so here it matters only for the exceptions it
            // may throw. A PayloadTooLargeException from anywhere in the try becomes HTTP 413, and
            // the other two listed types become 422.
            exportDelegatorService.isExportable(request, gridResponse, httpRequest);
        } catch (BadRequestException | UnprocessableEntityException e) {
            err.put("message", e.getMessage());
            return new ResponseEntity<>(err.toString(), HttpStatus.UNPROCESSABLE_ENTITY);
        } catch (PayloadTooLargeException e) {
            err.put("message", e.getMessage());
            return new ResponseEntity<>(err.toString(), HttpStatus.PAYLOAD_TOO_LARGE);
        }

        // Rendering runs outside the try, so exceptions from it or from the header helpers are not
        // turned into error bodies. The controller class is passed along with the request, the
        // grid data and the bundle.
        ByteArrayOutputStream response = exportDelegatorService.getExportResponse(
                request,
                gridResponse,
                bundle,
                this.getClass()
        );

        // The download name is built from the grid metadata's name and the requested type.
        String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);

        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                .header(HttpHeaders.CONTENT_TYPE, exportDelegatorService.getContentType(type))
                .body(response.toByteArray());
    }
    
    public DetailedGatewayGroupCallController(final CallListReportRequestNUXTMapper mapper, final OrgRequestEditorService orgRequestEditorService, final MiscService miscService, final ExportDelegatorService exportDelegatorService, final IDetailedGatewayGroupCallService detailedGatewayGroupCallService) {
        this.mapper = mapper;
        this.orgRequestEditorService = orgRequestEditorService;
        this.miscService = miscService;
        this.exportDelegatorService = exportDelegatorService;
        this.detailedGatewayGroupCallService = detailedGatewayGroupCallService;
    }
}
