/*
 * Serves the sent-favourite company report for GET requests under n/report/favourite/sent, one
 * endpoint returning the grid and one returning an exported file. Both map query parameters into a
 * SentFavouriteReportRequest with SentReportRequestMapper, let OrgRequestEditorService adjust it,
 * and ask the subject service for the company list with a page id. The export endpoint first
 * records the path type in the parameters and strips the ".export" suffix from the page id. It
 * then lets ExportDelegatorService check the result, build the bytes, and choose the file name and
 * content type. Mapping and validation failures become 422, and an over-large result becomes 413,
 * each with a JSON "message".
 */
package com.evberex.communicationsuite.controllers.reports.favourite.sent.subject;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.PayloadTooLargeException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.SentFavouriteReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.subject.ISentFavouriteReportCompanySubjectNuxtService;
import com.evberex.communicationsuite.services.reports.ExportDelegatorService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.SentReportRequestMapper;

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

@RestController
@CrossOrigin
@RequestMapping(value = "n/report/favourite/sent", produces = "application/json")
public class SentFavouriteReportCompanySubjectNuxtController {
    /**
     * Supplies the page id derived from the HTTP request, which the subject service receives with
     * each list call.
     */
    private MiscService miscService;
    private SentReportRequestMapper mapper;
    /**
     * Handles the export side: the exportability check, building the file bytes, the file name and
     * the content type per export type.
     */
    private ExportDelegatorService exportDelegatorService;
    private OrgRequestEditorService orgRequestEditorService;
    private ISentFavouriteReportCompanySubjectNuxtService subjectNuxtService;

    /**
     * REPORT:: Get a list of all the companies
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "subject/company", produces = "application/json")
    public ResponseEntity<?> getCompanyList(
            final HttpServletRequest httpRequest,
            @RequestParam final Map<String, String> form,
            @RequestBody(required = false) final SentFavouriteReportRequest sentFavouriteReportRequest
    ) {
        // The viewer comes from the request context, so the viewer id below never depends on the
        // query string.
        User user = ContextManager.get().getUser();
        try {
            // Mapping, filtering and the service call all sit inside the try, so a
            // BadRequestException or UnprocessableEntityException from any of them becomes a 422
            // with its message.
            SentFavouriteReportRequest request = mapper.map(form);

            // Applied after mapping, so it replaces any viewer id the mapper might have set.
            request.setViewerUserId(user.getUserId());
            orgRequestEditorService.filterRequest(request, httpRequest);
            return ResponseEntity.ok(
                    subjectNuxtService.getCompanyList(request, user, miscService.getPageId(httpRequest))
            );
        }
        catch (BadRequestException | UnprocessableEntityException ex) {
            JSONObject err = new JSONObject();
            err.put("message", ex.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    /**
     * This method will give the exportable response.
     */
    @RateLimiter
    @Secured
    @GetMapping("subject/company/export/{type}")
    public ResponseEntity<?> export(
            @PathVariable("type") final String type,
            @RequestParam final Map<String, String> params,
            final HttpServletRequest httpRequest
    ) {
        // The user's locale string selects the "messages" bundle that the export builder receives.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        JSONObject err = new JSONObject();
        SentFavouriteReportRequest request;
        GridResponse<ReportModel> gridResponse;

        try {
            // The path type is written into the parameter map before mapping, so the mapper sees
            // it as exportType and a client-supplied exportType is replaced.
            params.put("exportType", type);
            request = mapper.map(params);
            orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);
            String pageId = miscService.getPageId(httpRequest);

            // The page id must contain ".export". For "list.export" the service receives "list".
            // Without it, lastIndexOf returns -1 and substring throws
            // StringIndexOutOfBoundsException, which none of the catches below handle.
            gridResponse = subjectNuxtService.getCompanyList(request, user, pageId.substring(0, pageId.lastIndexOf(".export")));

            // Any return value is ignored. A PayloadTooLargeException thrown here becomes 413, and
            // the two other exception types become 422.
            exportDelegatorService.isExportable(request, gridResponse, httpRequest);
        }
        catch (BadRequestException | UnprocessableEntityException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        catch (PayloadTooLargeException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }

        // Runs only after the grid has been built and the exportability check has passed, and it
        // sits outside any try.
        ByteArrayOutputStream response = exportDelegatorService.getExportResponse(
                request,
                gridResponse,
                bundle,
                this.getClass()
        );
        // The file name is taken from the grid's meta name and the export type.
        String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);
        return ResponseEntity.ok()
                .header("Content-Disposition", contentDisposition)
                .header("Content-Type", exportDelegatorService.getContentType(type))
                .body(response.toByteArray());
    }

    /**
     * The class has a single constructor, so Spring supplies all five collaborators through it.
     */
    public SentFavouriteReportCompanySubjectNuxtController(
            final MiscService miscService,
            final SentReportRequestMapper mapper,
            final ExportDelegatorService exportDelegatorService,
            final OrgRequestEditorService orgRequestEditorService,
            final ISentFavouriteReportCompanySubjectNuxtService subjectNuxtService
    ) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.exportDelegatorService = exportDelegatorService;
        this.orgRequestEditorService = orgRequestEditorService;
        this.subjectNuxtService = subjectNuxtService;
    }
}
