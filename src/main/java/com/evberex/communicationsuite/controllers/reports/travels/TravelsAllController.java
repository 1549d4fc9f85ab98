/*
 * Exposes travel report endpoints for adding travel records, listing and exporting them, updating
 * or deleting one record or every record matched by a filter, and reading travel info. Each
 * handler maps request parameters or a JSON body into an OrganizationGsm. Most handlers then let
 * OrgRequestEditorService apply the organization filter that the user's permissions allow, and
 * call the travels service with the request and a page id, usually taken from the servlet request.
 * Service exceptions become status codes with the message in a one-key body. Success messages are
 * localized through the "messages" bundle for the current user's locale.
 */
package com.evberex.communicationsuite.controllers.reports.travels;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.PayloadTooLargeException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.settings.OrganizationGsm;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.travels.ITravelsAllService;
import com.evberex.communicationsuite.services.reports.ExportDelegatorService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.OrganizationGsmRequestMapper;
import com.evberex.communicationsuite.utilities.mapper.TravelsReportRequestMapper;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("")
@CrossOrigin
public class TravelsAllController {

    /**
     * All six collaborators come in through the constructor at the end of the class, and no other
     * code in the class assigns them.
     */
    private MiscService miscService;

    private ITravelsAllService travelsAllService;

    private ExportDelegatorService exportDelegatorService;

    private OrgRequestEditorService orgRequestEditorService;

    private TravelsReportRequestMapper travelsReportRequestMapper;

    private OrganizationGsmRequestMapper organizationGsmRequestMapper;

    @RateLimiter
    @Secured
    @PostMapping(value = "/report/travels/all", produces = "application/json")
    public ResponseEntity<?> addTravels(@RequestBody Map<String,Object> params, HttpServletRequest httpRequest) {
        // The request is declared outside the try so the BadRequestException handler can pass the
        // mapped record to the error mail. It is still null if the mapper itself threw.
        OrganizationGsm request = null;
        try {
            request = organizationGsmRequestMapper.map(params);
            // No permission filter or page id is applied here: the mapped record goes straight to
            // the service, and its result is the 200 body.
            return ResponseEntity.ok(travelsAllService.addTravels(request));
        }catch (AuthorizedException e){
            Map<String, String> error = new HashMap<>();
            error.put("message", e.getMessage());
            // AuthorizedException becomes 401, with the message in a map body rather than a JSON
            // string.
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(error);
        }catch (BadRequestException e){
            Map<String, String> error = new HashMap<>();
            error.put("message", e.getMessage());
            // By Java precedence this reads as (user name contains "Admin" and there is no
            // Authorization header) or (the header does not start with "Bearer " and a request was
            // mapped). For example, a "Basic abc" header with a mapped record sends the mail, and
            // so does an absent header, because startsWith on null is false.
            if(ContextManager.get().getUser().getUserName().contains("Admin") && StringUtils.isBlank(httpRequest.getHeader("Authorization")) || !StringUtils.startsWith(httpRequest.getHeader("Authorization"), "Bearer ") && Objects.nonNull(request)){
                travelsAllService.sendTravelsErrorMail(e.getMessage(), request);
            }
            // The 400 reply is sent whether or not the mail branch ran.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error);
        }
    }
    @RateLimiter
    @Secured
    @GetMapping( value = "n/report/travels/all", produces = "application/json")
    public ResponseEntity<?> getTravelsAll(@RequestParam Map<String,String> params, HttpServletRequest httpRequest, @RequestBody(required = false) OrganizationGsm organizationGsm) {
        User user = ContextManager.get().getUser();
        String pageId = miscService.getPageId(httpRequest);
        try {
            OrganizationGsm request = travelsReportRequestMapper.map(params);
            // The current user's id is set as the viewer id on the mapped request before the
            // permission filter and the service call.
            request.setViewerUserId(user.getUserId());
            orgRequestEditorService.organizationFilterByPermission(user, request, pageId);
            // Each service exception maps to its own status: AuthorizedException to 401,
            // BadRequestException to 400 and UnprocessableEntityException to 422. Each reply
            // carries a JSON string body.
            return ResponseEntity.ok(travelsAllService.getTravelsAll(request, user, pageId));
        }catch (AuthorizedException e){
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(err.toString());
        }catch (BadRequestException e){
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(err.toString());
        }catch (UnprocessableEntityException e){
            JSONObject err  = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    @RateLimiter
    @Secured
    @GetMapping(value = "n/report/travels/all/export/{type}")
    public ResponseEntity<?> export(@PathVariable("type") String type,@RequestParam Map<String,String> params, HttpServletRequest httpRequest, @RequestBody(required = false) OrganizationGsm organizationGsm) {

        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        OrganizationGsm request;
        GridResponse<ReportModel> gridResponse;
        JSONObject err = new JSONObject();
        try {
            // The path's export type is written into the bound parameter map before mapping, so
            // the mapper receives it like any other query parameter.
            params.put("exportType", type);
            request = travelsReportRequestMapper.map(params);
            // Unlike the listing endpoint, the request is prepared and filtered from the servlet
            // request directly, not from the user and page id.
            orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);
            // The page id must contain ".export": "a.b.export" becomes "a.b". Without the suffix,
            // lastIndexOf returns -1 and substring throws StringIndexOutOfBoundsException.
            String pageId = miscService.getPageId(httpRequest);
            // the report data is fetched under the page id without its ".export" suffix
            gridResponse = travelsAllService.getTravelsAll(request, user, pageId.substring(0, pageId.lastIndexOf(".export")));
            // isExportable is the last step in the try, so any of the three caught exceptions it
            // throws ends the request before a file is built. PayloadTooLargeException maps to
            // 413.
            exportDelegatorService.isExportable(request, gridResponse, httpRequest);
        }catch (BadRequestException e){
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(err.toString());
        }catch (UnprocessableEntityException e){
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }catch (PayloadTooLargeException e){
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }

        // Building the file happens outside the try, so exceptions raised from here on are not
        // turned into error replies by this method.
        ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, this.getClass());
        // Content-Disposition comes from the report name in the grid meta and the export type.
        // Content-Type comes from the type alone.
        String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);

        return ResponseEntity.ok()
                .header("Content-Disposition", contentDisposition)
                .header("Content-Type", exportDelegatorService.getContentType(type))
                .body(response.toByteArray());
    }


    @RateLimiter
    @Secured
    @PutMapping(value = "/report/travels/all/{id}", consumes = "application/json")
    public ResponseEntity<?> updateTravelRecord(@RequestBody Map<String, Object> form,
                                    @PathVariable Integer id,
                                    HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        String pageId = miscService.getPageId(httpRequest);
        try {
            // The JSON body is mapped and filtered with the flag set to true before either branch
            // runs, so the single update and the bulk update get the same permission filter.
            OrganizationGsm request = organizationGsmRequestMapper.map(form);
            orgRequestEditorService.organizationFilterByPermission(request, pageId, true);
            // id 0 updates all records matched by the request
            if(id.equals(0)){
                travelsAllService.updateTravelRecords(request, pageId);
            }else{
                travelsAllService.updateTravelRecord(request, id, pageId);
            }
            JSONObject message = new JSONObject();
            // Only BadRequestException is caught. On success, the localized "travel_record_update"
            // text is returned as a JSON string.
            message.put("message", bundle.getString("travel_record_update"));
            return ResponseEntity.ok().body(message.toString());
        }catch (BadRequestException e){
            JSONObject error = new JSONObject();
            error.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error.toString());
        }
    }

    @RateLimiter
    @Secured
    @DeleteMapping(value = "/report/travels/all/{id}", consumes = "application/json")
    public ResponseEntity<?> deleteTravelRecord(@RequestBody(required = false) Map<String, Object> form,
                                                @PathVariable Integer id,
                                                HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        String pageId = miscService.getPageId(httpRequest);
        try {
            // id 0 deletes all records matched by the request body
            if(id.equals(0)){
                // The body is optional, so the form may be null here when a bulk delete is sent
                // without one.
                OrganizationGsm request = organizationGsmRequestMapper.map(form);
                orgRequestEditorService.organizationFilterByPermission(request, pageId,true);
                travelsAllService.deleteTravelRecords(request, pageId);
            }else{
                // For a single record the body is not read. A fresh OrganizationGsm receives only
                // the permission filter and goes to the service with the id.
                OrganizationGsm request = new OrganizationGsm();
                orgRequestEditorService.organizationFilterByPermission(request, pageId,true);
                travelsAllService.deleteTravelRecord(request, id, pageId);
            }
            JSONObject message = new JSONObject();
            // Both branches reply with the same localized "succesfully_canceled_trip" message.
            message.put("message", bundle.getString("succesfully_canceled_trip"));
            return ResponseEntity.ok().body(message.toString());
        }catch (BadRequestException e){
            JSONObject error = new JSONObject();
            error.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error.toString());
        }
    }
    @RateLimiter
    @Secured
    @GetMapping( value = "settings/travel-info/get", produces = "application/json")
    public ResponseEntity<?> getTravelsInfo(@RequestParam Map<String,String> params, HttpServletRequest httpRequest, @RequestBody(required = false) OrganizationGsm organizationGsm) {
        User user = ContextManager.get().getUser();
        // The page id is fixed rather than read from the request, so filtering always uses this
        // page. The filter flag is false here, unlike in the update and delete handlers.
        String pageId = "report.travels.all";
        try {
            OrganizationGsm request = travelsReportRequestMapper.map(params);
            orgRequestEditorService.organizationFilterByPermission(request, pageId, false);
            // Errors come back as map bodies with 401 or 400, as in addTravels.
            return ResponseEntity.ok(travelsAllService.getTravelsInfo(request, user, pageId));
        }catch (AuthorizedException e){
            Map<String, String> error = new HashMap<>();
            error.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(error);
        }catch (BadRequestException e){
            Map<String, String> error = new HashMap<>();
            error.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error);
        }
    }

    /**
     * Spring passes every collaborator to this single constructor of the controller.
     */
    public TravelsAllController(final MiscService miscService,
                                final ITravelsAllService travelsAllService,
                                final ExportDelegatorService exportDelegatorService,
                                final OrgRequestEditorService orgRequestEditorService,
                                final TravelsReportRequestMapper travelsReportRequestMapper,
                                final OrganizationGsmRequestMapper organizationGsmRequestMapper) {
        this.miscService = miscService;
        this.travelsAllService = travelsAllService;
        this.exportDelegatorService = exportDelegatorService;
        this.orgRequestEditorService = orgRequestEditorService;
        this.travelsReportRequestMapper = travelsReportRequestMapper;
        this.organizationGsmRequestMapper = organizationGsmRequestMapper;
    }
}
