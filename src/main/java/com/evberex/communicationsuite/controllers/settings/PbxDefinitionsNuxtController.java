/*
 * Serves PBX definition lists and summaries for the current page, and exports either one as a
 * downloadable file. The list and summary handlers turn the query parameters into a
 * PbxReportNuxtRequest and pass it to the settings service with the export flag off and the
 * request's page id. The two export handlers take more steps. They add the export type to the
 * parameters and run organization filtering on the mapped request. They fetch the grid with the
 * flag on and a page id cut before ".export", check that the grid can be exported, and stream the
 * bytes back. Errors come back as a JSON object with a single "message" key and status 422 or 413.
 */
package com.evberex.communicationsuite.controllers.settings;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.PayloadTooLargeException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.PbxReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.settings.ISettingsPbxDefinitionNuxtService;
import com.evberex.communicationsuite.services.reports.ExportDelegatorService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.PbxReportNuxtRequestMapper;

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
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@CrossOrigin
@RestController
@RequestMapping(value = "n/settings/pbx", produces = MediaType.APPLICATION_JSON_VALUE)
public class PbxDefinitionsNuxtController {

    /**
     * These collaborators are all set once by the constructor at the end of the class, and no
     * handler reassigns them.
     */
    private MiscService miscService;
    private PbxReportNuxtRequestMapper mapper;
    private OrgRequestEditorService orgRequestEditorService;
    private ExportDelegatorService exportDelegatorService;
    private ISettingsPbxDefinitionNuxtService settingsPbxDefinitionNuxtService;

    /**
     * Returns the PBX list for the page that made the request. If mapping or the service call
     * throws a BadRequestException or an UnprocessableEntityException, the client gets 422 rather
     * than 400. Any other exception is not caught here.
     */
    @RateLimiter
    @Secured
    @GetMapping("/list")
    public ResponseEntity<?> getPbxList(HttpServletRequest httpRequest, @RequestParam Map<String, String> form,
            @RequestBody (required = false) PbxReportNuxtRequest pbxReportNuxtRequest) {
        try {
            // Only the query parameters feed the mapper. Unlike the export handler, this path does
            // not call prepareRequestAndFilterOrganization before the service call.
            PbxReportNuxtRequest request = mapper.map(form);
            // The false argument is the export flag. The page id goes through untrimmed, whereas
            // the export handler strips its ".export" suffix.
            return ResponseEntity.ok(settingsPbxDefinitionNuxtService.getPbxList(request, false, miscService.getPageId(httpRequest)));
        } catch (BadRequestException | UnprocessableEntityException e) {
            // UNPROCESSABLE ENTITY / 422
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    /**
     * Builds a file of the PBX list in the format named by the type path segment. The order
     * matters: the parameters are mapped, then organization filtering runs, then the grid is
     * fetched, then the size or permission check runs. The file is built only after all four steps
     * succeed. The type string is also used to choose the Content-Disposition and Content-Type
     * headers.
     */
    @RateLimiter
    @Secured
    @GetMapping("/list/export/{type}")
    public ResponseEntity<?> listExport(@PathVariable("type") String type, @RequestParam Map<String, String> params,
                                        HttpServletRequest httpRequest,
                                        @RequestBody(required = false) PbxReportNuxtRequest pbxReportNuxtRequest) {
        // The bundle is resolved before the try block. A user without a context or a locale, or a
        // missing "messages" bundle, therefore fails with an uncaught exception instead of a 422.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        JSONObject err = new JSONObject();
        PbxReportNuxtRequest request;
        GridResponse<ReportModel> gridResponse;

        try {
            // The path type is written into the parameter map before mapping, so the resulting
            // request carries it as "exportType". A query parameter with that same name is
            // overwritten.
            params.put("exportType", type);
            request = mapper.map(params);

            // Organization filtering edits the mapped request in place, using the HTTP request,
            // before the request reaches the service.
            orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);

            String pageId = miscService.getPageId(httpRequest);
            // The page id must contain ".export", otherwise lastIndexOf returns -1 and substring
            // throws StringIndexOutOfBoundsException. For example, "a.list.export" becomes
            // "a.list", so the service sees the same page id as the plain list endpoint.
            gridResponse = settingsPbxDefinitionNuxtService.getPbxList(request, true, pageId.substring(0, pageId.lastIndexOf(".export")));

            // The result of this call is ignored, so it acts only through exceptions. A
            // PayloadTooLargeException raised in the try block maps to 413.
            exportDelegatorService.isExportable(request, gridResponse, httpRequest);
        } catch (BadRequestException | UnprocessableEntityException e) {
            // UNPROCESSABLE ENTITY / 422
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (PayloadTooLargeException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }

        // The file is produced outside the try block, so failures while rendering or naming the
        // export are not turned into JSON error responses. The controller class is passed along
        // with the request, grid and bundle.
        ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, this.getClass());
        // The download file name comes from the grid's meta name together with the export type.
        String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);
        return ResponseEntity
                .ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                .header(HttpHeaders.CONTENT_TYPE, exportDelegatorService.getContentType(type))
                .body(response.toByteArray());
    }

    /**
     * Works like the list handler but calls getPbxSummary. It takes the same query mapping, uses
     * the export flag off with the full page id, and returns 422 on BadRequestException or
     * UnprocessableEntityException.
     */
    @RateLimiter
    @Secured
    @GetMapping("/summary")
    public ResponseEntity<?> getPbxSummary(HttpServletRequest httpRequest, @RequestParam Map<String, String> form,
            @RequestBody (required = false) PbxReportNuxtRequest pbxReportNuxtRequest) {
        try {
            PbxReportNuxtRequest request = mapper.map(form);
            return ResponseEntity.ok(settingsPbxDefinitionNuxtService.getPbxSummary(request, false, miscService.getPageId(httpRequest)));
        } catch (BadRequestException | UnprocessableEntityException e) {
            // UNPROCESSABLE ENTITY / 422
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    /**
     * Mirrors the list export step for step but fetches the summary grid. It has the same
     * precondition that the page id contains ".export" and the same 422 and 413 mappings.
     */
    @RateLimiter
    @Secured
    @GetMapping("/summary/export/{type}")
    public ResponseEntity<?> summaryExport(@PathVariable("type") String type, @RequestParam Map<String, String> params,
                                        HttpServletRequest httpRequest,
                                        @RequestBody(required = false) PbxReportNuxtRequest pbxReportNuxtRequest) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        JSONObject err = new JSONObject();
        PbxReportNuxtRequest request;
        GridResponse<ReportModel> gridResponse;

        try {
            params.put("exportType", type);
            request = mapper.map(params);

            orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);

            String pageId = miscService.getPageId(httpRequest);
            gridResponse = settingsPbxDefinitionNuxtService.getPbxSummary(request, true, pageId.substring(0, pageId.lastIndexOf(".export")));

            exportDelegatorService.isExportable(request, gridResponse, httpRequest);
        } catch (BadRequestException | UnprocessableEntityException e) {
            // UNPROCESSABLE ENTITY / 422
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (PayloadTooLargeException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }

        ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, this.getClass());
        String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);
        return ResponseEntity
                .ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                .header(HttpHeaders.CONTENT_TYPE, exportDelegatorService.getContentType(type))
                .body(response.toByteArray());
    }

    /**
     * This constructor is the only place the five collaborators are assigned.
     */
    public PbxDefinitionsNuxtController(final MiscService miscService,
                                        final PbxReportNuxtRequestMapper mapper,
                                        final OrgRequestEditorService orgRequestEditorService,
                                        final ExportDelegatorService exportDelegatorService,
                                        final ISettingsPbxDefinitionNuxtService settingsPbxDefinitionNuxtService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.orgRequestEditorService = orgRequestEditorService;
        this.exportDelegatorService = exportDelegatorService;
        this.settingsPbxDefinitionNuxtService = settingsPbxDefinitionNuxtService;
    }
}
