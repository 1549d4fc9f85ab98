/*
 * Serves the grid and file export for the hunt callee report over all groups under the "n/" path,
 * using GET requests whose query parameters describe the report. Both handlers take the logged-in
 * user from ContextManager, map the parameters into a CallListReportNuxtRequest, apply
 * organization filtering, and ask IHuntCalleeAllGroupNuxtService for a grid. The list handler
 * returns that grid as JSON. Export also runs an exportability check and passes the grid to
 * ExportDelegatorService, which builds the file bytes and download headers. Exceptions caught in
 * either handler become a "message" error body with a matching HTTP status.
 */
package com.evberex.communicationsuite.controllers.reports.grid.hunt.callee.group;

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
import com.evberex.communicationsuite.services.interfaces.reports.grid.hunt.callee.group.IHuntCalleeAllGroupNuxtService;
import com.evberex.communicationsuite.services.reports.ExportDelegatorService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestNUXTMapper;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * This class is controller class for Hunt Callee Report : Hunt Details tab : Group
 * type : All. It acts as a middle layer between UI views and Service layer.
 */
@CrossOrigin
@RestController
@RequestMapping(value = "n/report/hunt/callee/group/summary", produces = MediaType.APPLICATION_JSON_VALUE)
public class HuntCalleeAllGroupNuxtController {

    /**
     * Class variables
     */
    private MiscService miscService;
    /**
     * Converts the flat query-parameter map into a CallListReportNuxtRequest for both handlers.
     */
    private CallListReportRequestNUXTMapper mapper;
    private OrgRequestEditorService reportHelperService;
    /**
     * Supplies the exportability check, the file bytes, the Content-Disposition value and the
     * content type for the export handler.
     */
    private ExportDelegatorService exportDelegatorService;
    private IHuntCalleeAllGroupNuxtService huntCalleeAllGroupNuxtService;

    /**
     * Get list for Hunt Analysis : Hunt Callee
     * @param form
     * @param httpRequest
     * @return
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "", produces = "application/json")
    public ResponseEntity<?> getHuntCalleeList(@RequestParam Map<String, String> form, HttpServletRequest httpRequest,
                                               @RequestBody(required = false) CallListReportNuxtRequest callListReportNuxtRequest) {
        //	Get logged in user object from Context Holder
        final User user = ContextManager.get().getUser();
        CallListReportNuxtRequest request = null;

        // Map form data to call log report request object
        try {
            // Mapping, filtering and the service call all sit inside one try block, so an
            // exception from any of them reaches the same two catch blocks.
            request = mapper.map(form);
            // The viewer id is stored on the request before it is filtered and queried, so both
            // later steps receive a request that already carries it.
            request.setViewerUserId(user.getUserId());
            reportHelperService.filterRequest(request,httpRequest);
            // return grid response
            return ResponseEntity.ok(huntCalleeAllGroupNuxtService.getHuntCallee(request,user,miscService.getPageId(httpRequest)));
        } catch (UnprocessableEntityException e) {
            // The error body is a Map, which Spring serializes as a JSON object with a single
            // "message" key, whereas the export handler returns a prebuilt JSON string.
            final Map<String, String> error = new HashMap<>();
            error.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(error);
        } catch (BadRequestException e) {
            // Mapping or filtering problems reported as BadRequestException produce 400 here,
            // while UnprocessableEntityException produces 422.
            final Map<String, String> error = new HashMap<>();
            error.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error);
        }
    }


    /**
     * Report to be exported to a file of the given type
     * @param type
     * @param params
     * @param httpRequest
     * @return
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "/export/{type}")
    public ResponseEntity<?> export(@PathVariable("type") String type, @RequestParam Map<String,String> params, HttpServletRequest httpRequest,
                                    @RequestBody(required = false) CallListReportNuxtRequest callListReportNuxtRequest) {

        //	Get logged in user object from Context Holder
        final User user = ContextManager.get().getUser();

        //Get resource bundle from the user locale
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // One error object is shared by all three catch blocks; only the block that fires puts its
        // message into it.
        JSONObject err = new JSONObject();

        // These are declared outside the try block because the file is built after it. Every catch
        // block returns, so both are assigned whenever that later code runs.
        CallListReportNuxtRequest request;
        GridResponse<ReportModel> gridResponse;
        try {
            //export type parameter is added manually to request parameter list
            params.put("exportType", type);
            // The path segment is first copied into the parameter map as "exportType", so the
            // mapper sees the export type together with the query parameters.
            request = mapper.map(params);
            // Export prepares and filters the request through this single call instead of the
            // setViewerUserId and filterRequest pair used by the list handler.
            reportHelperService.prepareRequestAndFilterOrganization(request, httpRequest);
            String pageId = miscService.getPageId(httpRequest);
            // The page id is cut at its last ".export", so the service receives the grid's page
            // id; for example, "hunt.callee.export" becomes "hunt.callee". The page id must
            // contain ".export", otherwise lastIndexOf returns -1 and substring throws.
            gridResponse = huntCalleeAllGroupNuxtService.getHuntCallee(request, user, pageId.substring(0, pageId.lastIndexOf(".export")));
            // The return value is not kept, so this check can stop the export only by raising an
            // exception.
            exportDelegatorService.isExportable(request, gridResponse, httpRequest);

        } catch (BadRequestException e) {
            // BadRequestException maps to 400, UnprocessableEntityException to 422 and
            // PayloadTooLargeException to 413, each with a JSON string body.
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(err.toString());
        } catch (UnprocessableEntityException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (PayloadTooLargeException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }

        //Get succinctly populated report response
        final ByteArrayOutputStream response;
        // The bundle uses the user's locale for localized text, and getClass() identifies this
        // controller to the delegator.
        response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, getClass());
        // define http response headers (contentDisposition -> declares how to store file and it's name | contentType -> content type matching the export type)
        final String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);
        // The file name comes from the grid meta name, and the content type comes only from the
        // requested export type.
        final String contentType = exportDelegatorService.getContentType(type);
        return ResponseEntity
                .ok()
                .header("Content-Disposition", contentDisposition)
                .header("Content-Type", contentType)
                .body(response.toByteArray());

    }


    /**
     * Constructor for Appropriate Dependencies Injection
     *
     * @param miscService
     * @param mapper
     * @param reportHelperService
     * @param exportDelegatorService
     * @param huntCalleeAllGroupNuxtService
     */
    public HuntCalleeAllGroupNuxtController(final MiscService miscService,
                                            final CallListReportRequestNUXTMapper mapper,
                                            final OrgRequestEditorService reportHelperService,
                                            final ExportDelegatorService exportDelegatorService,
                                            final IHuntCalleeAllGroupNuxtService huntCalleeAllGroupNuxtService) {
        // All five collaborators are set only here, through constructor injection.
        this.miscService = miscService;
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.exportDelegatorService = exportDelegatorService;
        this.huntCalleeAllGroupNuxtService = huntCalleeAllGroupNuxtService;
    }

}
