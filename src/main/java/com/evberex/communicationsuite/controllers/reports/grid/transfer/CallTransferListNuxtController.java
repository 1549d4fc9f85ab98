/*
 * Serves a call transfer report over GET, either as JSON rows or as a downloadable export file.
 * Both handlers map the query parameters into a CallTransferReportNuxtRequest and let
 * OrgRequestEditorService narrow it by organization. They then pass it, with a page id from
 * MiscService, to ICallTransferNuxtService, giving false as the third argument for the list and
 * true for the export. Known service exceptions become a JSON body holding one message field, sent
 * with the matching HTTP status. The export path also runs an exportability check in
 * ExportDelegatorService before it renders bytes and headers.
 */
package com.evberex.communicationsuite.controllers.reports.grid.transfer;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.PayloadTooLargeException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.CallTransferReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.transfer.ICallTransferNuxtService;
import com.evberex.communicationsuite.services.reports.ExportDelegatorService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallTransferNuxtMapper;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Routes sit under n/report/call/transfer/list, and the handlers keep no per-request state in
 * fields.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "n/report/call/transfer/list", produces = "application/json")
public class CallTransferListNuxtController {
    /* ----- SERVICES ---- */
    private MiscService miscService;
    /**
     * Turns the flat query map into the typed request; the export handler adds an exportType entry
     * to the map before calling it.
     */
    private CallTransferNuxtMapper mapper;
    private ICallTransferNuxtService callTransferService;
    private OrgRequestEditorService orgRequestEditorService;
    private final ExportDelegatorService exportDelegatorService;

    /**
     * Returns 200 with the service result. A BadRequestException gives 400 and an
     * UnprocessableEntityException gives 422, each with a body like {"message": "..."}; other
     * exceptions are not caught here.
     */
    @RateLimiter
    @Secured
    @GetMapping("")
    public ResponseEntity<?> getPersonTransferCallList(@RequestParam Map<String, String> form, HttpServletRequest httpRequest) {
        try {
            CallTransferReportNuxtRequest callTransferRequest = mapper.map(form);
            // Its result is not used, so the call relies on changes it makes to the request
            // object, and it must run after mapping and before the service call.
            orgRequestEditorService.filterRequest(callTransferRequest, httpRequest);
            // The page id goes to the service unchanged, while the export handler trims it first.
            return ResponseEntity.ok()
                    .body(callTransferService.getCallTransferForPerson(callTransferRequest, miscService.getPageId(httpRequest), false));
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(err.toString());
        } catch (UnprocessableEntityException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }


    /**
     * Same flow as the list handler, but it also maps PayloadTooLargeException to 413.
     */
    @RateLimiter
    @Secured
    @GetMapping("/export/{type}")
    public ResponseEntity<?> export(@PathVariable("type") String type, @RequestParam Map<String, String> params, HttpServletRequest httpRequest, @RequestBody(required = false) CallTransferReportNuxtRequest callTransferReportRequest) {
        final User user = ContextManager.get().getUser();
        // Loads the messages bundle for the user's locale string, falling back by the usual
        // ResourceBundle rules; the exporter receives it.
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        JSONObject err = new JSONObject();
        CallTransferReportNuxtRequest request;
        GridResponse<ReportModel> gridResponse;

        try {
            // Puts the path's type into the bound query map so the mapper sees it as exportType.
            params.put("exportType", type);
            request = mapper.map(params);
            // The export uses prepareRequestAndFilterOrganization, whereas the list handler uses
            // filterRequest.
            orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);
            String pageId = miscService.getPageId(httpRequest);
            // The page id is cut at its last ".export", so "a.b.export" becomes "a.b", the list's
            // id. If ".export" is absent, lastIndexOf returns -1 and substring throws
            // StringIndexOutOfBoundsException.
            gridResponse =
                    callTransferService.getCallTransferForPerson(request,
                            pageId.substring(0, pageId.lastIndexOf(".export")), true);
            // Called for the exceptions it throws, such as PayloadTooLargeException, which becomes
            // 413 below; any result it returns is not used.
            exportDelegatorService.isExportable(request, gridResponse, httpRequest);
        } catch (UnprocessableEntityException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (BadRequestException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(err.toString());
        } catch (PayloadTooLargeException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }

        // Runs outside the try, so it only sees a request and grid that passed every check, and
        // its exceptions are not turned into responses here.
        ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, this.getClass());

        // The file header is built from the grid's meta name and the requested type, and the
        // content type also depends on type.
        String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);
        return ResponseEntity.ok()
                .header("Content-Disposition", contentDisposition)
                .header("Content-Type", exportDelegatorService.getContentType(type))
                .body(response.toByteArray());

    }

    /**
     * Spring injects all five collaborators through this single constructor.
     */
    public CallTransferListNuxtController(MiscService miscService, CallTransferNuxtMapper mapper, ICallTransferNuxtService callTransferService, OrgRequestEditorService orgRequestEditorService, ExportDelegatorService exportDelegatorService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.callTransferService = callTransferService;
        this.orgRequestEditorService = orgRequestEditorService;
        this.exportDelegatorService = exportDelegatorService;
    }
}
