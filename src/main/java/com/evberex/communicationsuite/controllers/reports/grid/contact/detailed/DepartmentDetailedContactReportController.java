package com.evberex.communicationsuite.controllers.reports.grid.contact.detailed;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.contact.detailed.IDepartmentDetailedContactReportService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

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

/**
 * Shares the /report/contact/details base path with CompanyDetailedContactReportController. The
 * /department sub-paths here must not clash with the /company ones there.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "/report/contact/details",
        produces = MediaType.APPLICATION_JSON_VALUE)
public class DepartmentDetailedContactReportController {

    private MiscService miscService;
    private CallListReportRequestMapper mapper;
    private IExportReportService exportReportService;
    private OrgRequestEditorService orgRequestEditorService;
    private IDepartmentDetailedContactReportService departmentDetailedContactReportService;

    /**
     * The method returns department contacts call list.
     *
     * @param form     Request parameters;
     * @param httpRequest THe HTTP request.
     *
     * @return Http response entity with object in application/json format.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/department",
            consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE
    )
    public ResponseEntity<?> getCallList(@RequestBody MultiValueMap<String, String> form, HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        // Stays null only until mapping succeeds; a mapping failure returns 422 before the request
        // is used.
        CallListReportRequest request = null;
        try {
            request = mapper.map(form);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // Edits the request for the caller's organization access before the query, so the service
        // only sees the filtered request.
        orgRequestEditorService.filterRequest(request, httpRequest);
        return ResponseEntity.ok(departmentDetailedContactReportService.getDepartmentContacts(request, user));
    }

    /**
     * The method exports department detailed contact data.
     * <p>
     * When the request comes from the UI form, rows are exported from the
     * start up to the requested top, or all rows when no top is given.
     *
     * @param form        Request parameters;
     * @param type        Export format type;
     * @param httpRequest The HTTP request.
     *
     * @return Http response entity with the exported file, or 422 with an
     *         error message when the request is invalid or there is no data.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/department/export/{type}",
            consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE
    )
    public ResponseEntity<?> getDepartmentCallList(@RequestBody MultiValueMap<String, String> form, @PathVariable("type") String type, HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        // The bundle uses the user's locale. It is shared by favourite-report parameters, the
        // export output and the empty-export message.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        CallListReportRequest request = null;
        try {
            request = mapper.map(form);
            // The returned request replaces the mapped one. Organization preparation comes after
            // it so the filter applies to the final parameters. A BadRequestException from any
            // step gives 422.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            orgRequestEditorService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // Set after the favourite-report and organization steps, so the authenticated user is the
        // viewer whatever those steps or the form supplied.
        request.setViewerUserId(user.getUserId());

        // A UI export ignores paging and always starts at row 0.
        if (exportReportService.isFromUI(form)) {
            request.setStart(0);
            // With top = 50, rows 0 to 49 are exported. With no top, Integer.MAX_VALUE is the
            // length, which in effect means every row.
            request.setLength(request.getTop() == null ? Integer.MAX_VALUE : request.getTop());
        }

        String pageId = miscService.getPageId(httpRequest);

        ReportResponse reportResponse = departmentDetailedContactReportService.getDepartmentContacts(request, user);
        JSONObject err = new JSONObject();
        ByteArrayOutputStream response;
        // An empty result gives 422 with the localized Export_Empty text, so no empty file is
        // produced.
        if (reportResponse.getData().size() > 0) {
            try {
                // The page id and this controller's class go to the export service. Export
                // failures reported as BadRequestException become 422.
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            return ResponseEntity.ok(response.toByteArray());
        } else {
            err.put("message", bundle.getString("Export_Empty"));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

    }

    /**
     * @param miscService service with collection of miscellaneous methods.
     *
     * @param mapper The call list request mapper.
     *
     * @param exportReportService Export report service.
     *
     * @param orgRequestEditorService Organization request editor service.
     *
     * @param departmentDetailedContactReportService Department detailed contact report service.
     */
    public DepartmentDetailedContactReportController(
            final MiscService miscService,
            final CallListReportRequestMapper mapper,
            final IExportReportService exportReportService,
            final OrgRequestEditorService orgRequestEditorService,
            final IDepartmentDetailedContactReportService departmentDetailedContactReportService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.exportReportService = exportReportService;
        this.orgRequestEditorService = orgRequestEditorService;
        this.departmentDetailedContactReportService = departmentDetailedContactReportService;
    }
}
