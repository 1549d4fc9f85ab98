/*
 * Exposes the settings/pbx endpoints for PBX definitions: listing and reading them, saving,
 * updating and deleting one, paginated list and summary reports with their file exports, and site
 * and department lookups. Report endpoints turn form data into a PbxReportRequest with the
 * injected mapper. The export variants also apply favourite report parameters and organization
 * filtering, drop pie chart data and attach Excel column formats, then return bytes with
 * Content-Disposition and content type headers. User-facing messages come from the messages bundle
 * in the current user's locale, taken from ContextManager. Most failures are answered with a
 * status and a message body rather than thrown.
 */
package com.evberex.communicationsuite.controllers.settings;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.options.settings.OrganizationFilterRequest;
import com.evberex.communicationsuite.models.reports.requests.PbxReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.settings.PbxRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.settings.ISettingsPbxDefinitionService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.OrganizationFilterMapper;
import com.evberex.communicationsuite.utilities.mapper.PbxReportRequestMapper;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@CrossOrigin
@RestController
@RequestMapping("settings")
public class PbxDefinitionController {

    /**
     * Collaborators assigned once by the constructor; mapper builds the report requests from forms
     * and organizationFilterMapper builds the requests for the site and department lookups.
     */
    private MiscService miscService;
    private PbxReportRequestMapper mapper;
    private IExportReportService exportReportService;
    private OrgRequestEditorService orgRequestEditorService;
    private OrganizationFilterMapper organizationFilterMapper;
    private ISettingsPbxDefinitionService settingsPbxDefinitionService;

    /**
     * Returns the service's map unchanged with status 200; no exceptions are caught here, so any
     * failure reaches Spring's default error handling.
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "/pbx/get")
    public ResponseEntity<Map<String,Object>> index() {

        Map<String,Object> map = settingsPbxDefinitionService.findAll();

        return ResponseEntity.ok().body(map);
    }

    /**
     * Each exception type from the service maps to its own status and message:
     * UnprocessableEntityException gives 422 with pbx_has_records, BadRequestException 400 with
     * pbx_has_sites, AuthorizedException 401 with the exception's own text, and anything else 500
     * with cannot_deleted.
     */
    @RateLimiter
    @Secured
    @DeleteMapping(value = "/pbx/{pbx_id}", produces = "application/json")
    public ResponseEntity<Map<String, Object>> delete(@PathVariable("pbx_id") Integer pbxID, @RequestBody(required = false) Integer relatedSites) {
        User user = ContextManager.get().getUser();

        // Resolved before the try, so a MissingResourceException here is not turned into the 500
        // message below.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Map<String, Object> response = new HashMap<>();
        try {
            settingsPbxDefinitionService.delete(pbxID,0);
            response.put("message", bundle.getString("pbx_deleted"));
            return ResponseEntity.ok().body(response);
        } catch (UnprocessableEntityException unprocessable) {
            unprocessable.printStackTrace();
            response.put("message", bundle.getString("pbx_has_records"));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(response);
        } catch (BadRequestException badRequest) {
            badRequest.printStackTrace();
            response.put("message", bundle.getString("pbx_has_sites"));
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(response);
        } catch (AuthorizedException unauthorized) {
            unauthorized.printStackTrace();
            response.put("message", unauthorized.getMessage());
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(response);
        } catch (Exception exception) {
            exception.printStackTrace();
            response.put("message", bundle.getString("cannot_deleted"));
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(response);
        }
    }

    /**
     * Only a BadRequestException from mapping is handled, as a 422 with a JSON string body; the
     * mapped request goes to getPbxList with false, whereas the export path passes true.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/pbx/list", consumes = "application/x-www-form-urlencoded")
    public ResponseEntity<?> getPbxList(HttpServletRequest httpRequest, @RequestBody MultiValueMap<String, String> form) {
        PbxReportRequest request;

        try {
            request = mapper.map(form);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        return ResponseEntity.ok(settingsPbxDefinitionService.getPbxList(request, false));
    }

    /**
     * Same flow as getPbxList, but served by getPbxSummary, also with false.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/pbx/summary", consumes = "application/x-www-form-urlencoded")
    public ResponseEntity<?> getPbxSummary(HttpServletRequest httpRequest, @RequestBody MultiValueMap<String, String> form) {

        PbxReportRequest request;

        try {
            request = mapper.map(form);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        return ResponseEntity.ok(settingsPbxDefinitionService.getPbxSummary(request, false));
    }

    /**
     * Looks up one definition by id and returns the service's map with 200; failures are not
     * caught here.
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "/pbx/{id}")
    public ResponseEntity<Map<String, Object>> index(@PathVariable("id") Integer pbxID) {
        return ResponseEntity.ok().body(settingsPbxDefinitionService.getInfo(pbxID));
    }


    /**
     * Exports the PBX list in stages. The request is mapped, adjusted by favourite report
     * parameters and organization-filtered. The list is then fetched with true and pie chart data
     * is removed. When rows exist, Excel column formats are attached before the export service
     * produces the file.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/pbx/list/export/{type}", consumes = "application/x-www-form-urlencoded")
    public ResponseEntity<?> getDetailCallAllList(@RequestBody MultiValueMap<String, String> form,
                                                  @PathVariable("type") String type,
                                                  HttpServletRequest httpRequest) {

        User user = ContextManager.get().getUser();

        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        PbxReportRequest request;

        try {
            request = mapper.map(form);
            // The service may return a different request object, so its result replaces the mapped
            // one before organization filtering is applied.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            // Works on the request with the original form and HTTP request; a BadRequestException
            // from any of these three steps becomes a 422.
            orgRequestEditorService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // The page id is used only by the queueable export below, together with the form.
        String pageId = miscService.getPageId(httpRequest);
        ReportResponse reportResponse = settingsPbxDefinitionService.getPbxList(request, true);
        // Called on every path, including the empty case that returns 422 below.
        exportReportService.removePieChartForData(reportResponse);

        // One error object serves both the export failure reply and the empty-result reply.
        JSONObject err = new JSONObject();

        // An empty data list answers 422 with the localized Export_Empty message instead of
        // producing a file; one row or more goes on to the export.
        if (reportResponse.getData().size() > 0) {
            ByteArrayOutputStream response;

            try {
                // The Integer-to-Integer format map is computed from the request and stored on the
                // report before the export service receives it.
                Map<Integer, Integer> cellFormats = settingsPbxDefinitionService.getExcelColumnFormat(request);
                reportResponse.setExcelFormat(cellFormats);
                // Unlike the mobile status export, this uses the queueable variant, which also
                // receives the form and page id; a BadRequestException from it or from the format
                // lookup becomes a 422.
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }

            // The Content-Disposition value is built from the report title and the export type,
            // while the content type is always the service's Excel type, whatever type was
            // requested.
            String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);
            return ResponseEntity.ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                    .header(HttpHeaders.CONTENT_TYPE, exportReportService.getExcelContentType())
                    .body(response.toByteArray());
        } else {
            err.put("message", bundle.getString("Export_Empty"));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    /**
     * Mirrors the list export step for step but fetches data with getPbxSummary; column formats
     * still come from getExcelColumnFormat for the same request.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/pbx/summary/export/{type}", consumes = "application/x-www-form-urlencoded")
    public ResponseEntity<?> exportPbxSummary(@RequestBody MultiValueMap<String, String> form,
                                              @PathVariable("type") String type, HttpServletRequest httpRequest) {

        User user = ContextManager.get().getUser();

        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        PbxReportRequest request;

        try {
            request = mapper.map(form);
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            orgRequestEditorService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        String pageId = miscService.getPageId(httpRequest);
        ReportResponse reportResponse = settingsPbxDefinitionService.getPbxSummary(request, true);

        exportReportService.removePieChartForData(reportResponse);

        JSONObject err = new JSONObject();

        if (reportResponse.getData().size() > 0) {
            ByteArrayOutputStream response;

            try {
                Map<Integer, Integer> cellFormats = settingsPbxDefinitionService.getExcelColumnFormat(request);
                reportResponse.setExcelFormat(cellFormats);
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }

            String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);
            return ResponseEntity.ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                    .header(HttpHeaders.CONTENT_TYPE, exportReportService.getExcelContentType())
                    .body(response.toByteArray());
        } else {
            err.put("message", bundle.getString("Export_Empty"));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    /**
     * Creates a definition from a JSON body. Validation errors give 422 with the errors map, a
     * false save result gives 500, an UnprocessableEntityException gives 422 with
     * pbx_already_exists, and otherwise the reply is 200 with pbx_saved.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/pbx", consumes = "application/json", produces = "application/json")
    public ResponseEntity<Map<String, Object>> save(@RequestBody PbxRequest request, HttpServletRequest httpRequest) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages",
                new Locale(ContextManager.get().getUser().getLocale()));
        Map<String, Object> response = new HashMap<>();
        try {
            // A null id is passed here, while update passes the path id to the same check.
            Map<String, Object> errors = settingsPbxDefinitionService.checkIfAllInformationGiven(request, null);
            // Equivalent to !errors.isEmpty(): any entry at all blocks the save, and the reply
            // reuses the pbx_cannot_updated message key.
            if (Boolean.FALSE.equals(errors.isEmpty())) {
                response.put("message", bundle.getString("pbx_cannot_updated"));
                response.put("errors", errors);
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(response);
            }

            Boolean isSaved = settingsPbxDefinitionService.savePbx(request);
            // Only an explicit FALSE counts as failure; TRUE, and also null, fall through to the
            // pbx_saved message.
            if (Boolean.FALSE.equals(isSaved)) {
                response.put("message", bundle.getString("pbx_cannot_saved"));
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(response);
            }
            response.put("message", bundle.getString("pbx_saved"));
        } catch (UnprocessableEntityException e) {
            response.put("message", bundle.getString("pbx_already_exists"));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(response);
        }
        return ResponseEntity.status(HttpStatus.OK).body(response);
    }

    /**
     * Runs its steps in a fixed order, and the first one that matches ends the request. A
     * cdrColumn error gives 422, a true connection check gives 200 with no body, and an error map
     * of exactly 11 entries gives 200 with pbx_updated without saving; only after these is
     * updatePbx called.
     */
    @RateLimiter
    @Secured
    @PutMapping(value = "/pbx/{id}", consumes = "application/json", produces = "application/json")
    public ResponseEntity<Map<String, Object>> update(@PathVariable("id") Integer pbxId, @RequestBody PbxRequest request, HttpServletRequest httpRequest) {
        Map<String, Object> response = new HashMap<>();
        ResourceBundle bundle = ResourceBundle.getBundle("messages",
                new Locale(ContextManager.get().getUser().getLocale()));

        // Runs before the try, so an exception raised by this check is not handled by the catches
        // below.
        Map<String, Object> errors = settingsPbxDefinitionService.checkIfAllInformationGiven(request, pbxId);
        try {
            // Only the cdrColumn entry stops the update at this point, and its value itself
            // becomes the message.
            if (Objects.nonNull(errors.get("cdrColumn"))) {
                response.put("message", errors.get("cdrColumn"));
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(response);
            }

            // A true result ends the request here with an empty 200, and updatePbx is never
            // called.
            if (settingsPbxDefinitionService.checkPbxConnection(request, pbxId)) {
                return ResponseEntity.status(HttpStatus.OK).build();
            }

            // Other entry counts fall through; for example, a map with 3 entries and no cdrColumn
            // entry goes on to updatePbx.
            if (Boolean.TRUE.equals(errors.size() == 11)) {
                response.put("message", bundle.getString("pbx_updated"));
                return ResponseEntity.status(HttpStatus.OK).body(response);
            }

            Boolean idUpdated = settingsPbxDefinitionService.updatePbx(pbxId, request);
            // As in save, only an explicit FALSE gives the 500 reply.
            if (Boolean.FALSE.equals(idUpdated)) {
                response.put("message", bundle.getString("pbx_cannot_updated"));
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(response);
            }
            response.put("message", bundle.getString("pbx_updated"));
        } catch (BadRequestException badRequestException) {
            response.put("message", badRequestException.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(response);
        } catch (UnprocessableEntityException e) {
            response.put("message", bundle.getString("pbx_already_exists"));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(response);
        }
        return ResponseEntity.status(HttpStatus.OK).body(response);
    }

    /**
     * A NumberFormatException while mapping the form gives 422 with Invalid_parameter_set;
     * otherwise the request is narrowed by permission and sites are looked up for the current
     * user's id.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "pbx/site/get", consumes = "application/x-www-form-urlencoded")
    public ResponseEntity<?> getSites(@RequestBody MultiValueMap<String, String> form) {
        Map<String, Object> response = new HashMap<>();
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(ContextManager.get().getUser().getLocale()));

        OrganizationFilterRequest request;

        try {
            request = organizationFilterMapper.map(form);
        } catch (NumberFormatException ex) {
            response.put("message", bundle.getString("Invalid_parameter_set"));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(response);
        }

        // The page id is read from the mapped form rather than from the HTTP request, and the
        // lookup on the next line then uses the same request object.
        orgRequestEditorService.organizationFilterByPermission(request, request.getPageId(), true);
        return ResponseEntity.ok(settingsPbxDefinitionService.getPbxSites(user.getUserId(), request));
    }

    /**
     * Same flow as getSites, ending in getPbxDepartments instead.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "pbx/department/get", consumes = "application/x-www-form-urlencoded")
    public ResponseEntity<?> getDepartments(@RequestBody MultiValueMap<String, String> form) {
        Map<String, Object> response = new HashMap<>();
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(ContextManager.get().getUser().getLocale()));

        OrganizationFilterRequest request;

        try {
            request = organizationFilterMapper.map(form);
        } catch (NumberFormatException ex) {
            response.put("message", bundle.getString("Invalid_parameter_set"));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(response);
        }

        orgRequestEditorService.organizationFilterByPermission(request, request.getPageId(), true);
        return ResponseEntity.ok(settingsPbxDefinitionService.getPbxDepartments(user.getUserId(), request));
    }

    /**
     * As the only constructor, Spring uses it to inject all six collaborators.
     */
    public PbxDefinitionController(final MiscService miscService,
                                   final PbxReportRequestMapper mapper,
                                   final IExportReportService exportReportService,
                                   final OrgRequestEditorService orgRequestEditorService,
                                   final OrganizationFilterMapper organizationFilterMapper,
                                   final ISettingsPbxDefinitionService settingsPbxDefinitionService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.exportReportService = exportReportService;
        this.orgRequestEditorService = orgRequestEditorService;
        this.organizationFilterMapper = organizationFilterMapper;
        this.settingsPbxDefinitionService = settingsPbxDefinitionService;
    }
}
