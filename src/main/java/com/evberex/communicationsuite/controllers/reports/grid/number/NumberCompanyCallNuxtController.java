/*
 * Serves the company-level calls-per-number report at n/report/grid/number/company through GET
 * endpoints driven by query parameters. Both handlers map the parameters to a
 * CallListReportNuxtRequest and let the organisation editor service adjust it. They then query
 * INumberCompanyCallNuxtService with a page id from MiscService. The export handler adds the
 * requested type to the parameters, trims the page id, and lets ExportDelegatorService vet the
 * grid, render it and choose the headers. Mapping and query errors give 422, and an oversized
 * export gives 413, each with the message in a JSON body.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.number.INumberCompanyCallNuxtService;
import com.evberex.communicationsuite.services.reports.ExportDelegatorService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestNUXTMapper;

import java.io.ByteArrayOutputStream;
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

import static org.springframework.http.ResponseEntity.ok;
import static org.springframework.http.ResponseEntity.status;

@RestController
@CrossOrigin
@RequestMapping(value = "n/report/grid/number/company", produces = MediaType.APPLICATION_JSON_VALUE)
public class NumberCompanyCallNuxtController {
    private MiscService miscService;
    private CallListReportRequestNUXTMapper mapper;
    /**
     * Typed as OrgRequestEditorService: filterRequest runs for the grid and
     * prepareRequestAndFilterOrganization for export.
     */
    private OrgRequestEditorService reportHelperService;
    private ExportDelegatorService exportDelegatorService;
    private INumberCompanyCallNuxtService numberCompanyCallService;

    /**
     * Filtering and the service call sit inside the try with mapping, so an
     * UnprocessableEntityException from any of them becomes 422.
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> getCallListDetail(@RequestParam Map<String, String> form, HttpServletRequest httpRequest,
                                               @RequestBody(required = false) CallListReportNuxtRequest callListReportNuxtRequest) {
        User user = ContextManager.get().getUser();
        CallListReportNuxtRequest request = null;
        try {
            request = mapper.map(form);
            reportHelperService.filterRequest(request, httpRequest);
            // The untrimmed page id from MiscService is passed to the company query.
            return ok(numberCompanyCallService.getCompanyNumberCalls(request, user, miscService.getPageId(httpRequest)));
        } catch (BadRequestException | UnprocessableEntityException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    @RateLimiter
    @Secured
    @GetMapping(value = "/export/{type}")
    public ResponseEntity<?> export(@PathVariable(name = "type") String type, @RequestParam Map<String, String> params, HttpServletRequest httpRequest,
                                    @RequestBody(required = false) CallListReportNuxtRequest callListReportNuxtRequest) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        JSONObject err = new JSONObject();
        CallListReportNuxtRequest request;
        GridResponse<ReportModel> gridResponse;
        try {
            // The type is placed in the map before mapping so the request carries it as
            // exportType, replacing any exportType given in the query string.
            params.put("exportType", type);
            request = mapper.map(params);
            reportHelperService.prepareRequestAndFilterOrganization(request, httpRequest);
            String pageId = miscService.getPageId(httpRequest);
            // The page id must contain ".export", and the text before its last occurrence is used.
            // For example, "grid.company.export" gives "grid.company".
            gridResponse = numberCompanyCallService.getCompanyNumberCalls(request, user, pageId.substring(0, pageId.lastIndexOf(".export")));
            // Only exceptions carry a rejection: PayloadTooLargeException maps to 413, and
            // BadRequestException or UnprocessableEntityException to 422.
            exportDelegatorService.isExportable(request, gridResponse, httpRequest);

        } catch (BadRequestException | UnprocessableEntityException e) {
            err.put("message", e.getMessage());
            return status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (PayloadTooLargeException e) {
            err.put("message", e.getMessage());
            return status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }

        // Runs only after the grid passed the check. Exceptions from here on are not caught by
        // this method.
        ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, this.getClass());
        // The filename is built from the grid meta's name and the type. The content type is then
        // looked up by type as well.
        String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);

        return ok().header("Content-Disposition", contentDisposition)
                .header("Content-Type", exportDelegatorService.getContentType(type))
                .body(response.toByteArray());
    }

    /**
     * Spring injects the collaborators through this sole constructor; the fields are not
     * reassigned afterwards.
     */
    public NumberCompanyCallNuxtController(final MiscService miscService,
                                           final CallListReportRequestNUXTMapper mapper,
                                           final OrgRequestEditorService reportHelperService,
                                           final ExportDelegatorService exportDelegatorService,
                                           final INumberCompanyCallNuxtService numberCompanyCallService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.exportDelegatorService = exportDelegatorService;
        this.numberCompanyCallService = numberCompanyCallService;
    }
}
