/*
 * Serves two form-encoded POST endpoints under /company: one returns company contacts as JSON and
 * the other builds an export file from the same data. Both read the user from ContextManager and
 * map the form into a CallListReportRequest. Both answer 422 with a JSON {"message": ...} when a
 * BadRequestException occurs. Before fetching data, the export path also applies favourite report
 * parameters and a form-aware organization filter. It exports only when the service returned at
 * least one row, and otherwise reports the localized Export_Empty text.
 */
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.contact.detailed.ICompanyDetailedContactReportService;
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

@RestController
@CrossOrigin
@RequestMapping(value = "/report/contact/details",
        produces = MediaType.APPLICATION_JSON_VALUE)
public class CompanyDetailedContactReportController {

    /**
     * Each collaborator is assigned once in the constructor and shared by both endpoints.
     */
    private MiscService miscService;
    private CallListReportRequestMapper mapper;
    private IExportReportService exportReportService;
    private OrgRequestEditorService orgRequestEditorService;
    private ICompanyDetailedContactReportService companyDetailedContactReportService;

    /**
     * The method returns contacts call list.
     *
     * @param form     Request parameters;
     * @param httpRequest The HTTP request.
     *
     * @return Http response entity with object in application/json format.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/company",
            consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE
    )
    public ResponseEntity<?> getCallList(@RequestBody MultiValueMap<String, String> form, HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        CallListReportRequest request = null;
        try {
            // Mapping is the only step inside the try, so only mapping errors produce the 422
            // here.
            request = mapper.map(form);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // filterRequest edits the mapped request in place using the raw HTTP request; its return
        // value, if any, is not used.
        orgRequestEditorService.filterRequest(request, httpRequest);
        // The same service method feeds the export endpoint below, so both endpoints share one
        // data source.
        return ResponseEntity.ok(companyDetailedContactReportService.getCompanyContacts(request, user));
    }

    /**
     * The method exports company detailed contact data.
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
    @PostMapping(value = "/company/export/{type}",
            consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE
    )
    public ResponseEntity<?> getCompanyCallList(@RequestBody MultiValueMap<String, String> form,
                                                @PathVariable("type") String type,
                                                HttpServletRequest httpRequest) {

        User user = ContextManager.get().getUser();
        // Messages come from the "messages" bundle in the user's locale; getBundle throws
        // MissingResourceException if no such bundle is found, before any mapping takes place.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        CallListReportRequest request = null;
        try {
            request = mapper.map(form);
            // The favourite step returns the request used from here on and replaces the one just
            // mapped; a BadRequestException from any of these three steps yields the same 422.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            // This runs after the favourite step, so it prepares and filters the replaced request,
            // and it also receives the raw form.
            orgRequestEditorService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // The page id is read here only to pass to the queueable export call.
        String pageId = miscService.getPageId(httpRequest);
        ReportResponse reportResponse = companyDetailedContactReportService.getCompanyContacts(request, user);
        // One error object serves both failure branches below, since only one of them can run.
        JSONObject err = new JSONObject();
        ByteArrayOutputStream response;
        // Empty data is never exported: zero rows give a 422 with the localized Export_Empty
        // message instead of an empty file.
        if (reportResponse.getData().size() > 0) {
            try {
                // The export receives the path type, the report, the bundle, the original form,
                // the page id and this controller's class; a BadRequestException from it also
                // yields 422.
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            // The whole export is buffered in memory and sent as a byte-array body with status
            // 200.
            return ResponseEntity.ok(response.toByteArray());
        } else {
            // getString throws MissingResourceException if the bundle lacks the Export_Empty key.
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
     * @param companyDetailedContactReportService Company detailed contact report service.
     */
    public CompanyDetailedContactReportController(
            final MiscService miscService,
            final CallListReportRequestMapper mapper,
            final IExportReportService exportReportService,
            final OrgRequestEditorService orgRequestEditorService,
            final ICompanyDetailedContactReportService companyDetailedContactReportService) {
        // Constructor injection fills the fields that both endpoints read.
        this.miscService = miscService;
        this.mapper = mapper;
        this.exportReportService = exportReportService;
        this.orgRequestEditorService = orgRequestEditorService;
        this.companyDetailedContactReportService = companyDetailedContactReportService;
    }
}
