/*
 * Serves four personnel reports under "n/settings": details, summary, users and user logins, each
 * as a JSON listing endpoint and an export endpoint that returns a file. Every endpoint maps the
 * query parameters to a PersonnelListReportRequest, stamps the context user's id on it, narrows
 * the organization filter by that user's permissions for the page id taken from the servlet
 * request, and sets the company-name-trim flag before calling the report service. The export
 * endpoints then add the export type to the form, rebuild the request and prepare it again. They
 * fetch the grid under the page id with ".export" removed, check that it may be exported, and
 * render bytes with the user's message bundle. BadRequestException and
 * UnprocessableEntityException become 422 with a {"message": ...} body, and in the exports
 * PayloadTooLargeException becomes 413.
 */
package com.evberex.communicationsuite.controllers.settings.organization;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.PayloadTooLargeException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.reports.requests.PersonnelListReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsPersonnelNuxtService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsUserNuxtService;
import com.evberex.communicationsuite.services.reports.ExportDelegatorService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.PersonnelListRequestMapper;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
@RequestMapping(value = "n/settings")
public class SettingsPersonnelNuxtController {

    /**
     * Derives page ids from the servlet request: getPageId for listings and for the export grid
     * fetch, and getPageIdForExports for the permission filter in the export endpoints.
     */
    private MiscService miscService;

    /**
     * Supplies the company-name-trim setting, looked up by the viewer's user id on every request.
     */
    private IPermissionsService permissionsService;

    /**
     * Turns the raw query parameters into a PersonnelListReportRequest; each export endpoint calls
     * it twice, before and after "exportType" is added to the form.
     */
    private PersonnelListRequestMapper personnelMapper;

    /**
     * A second OrgRequestEditorService reference: the export endpoints call
     * prepareRequestAndFilterOrganization through it, while organizationFilterByPermission always
     * goes through orgRequestEditorService.
     */
    private OrgRequestEditorService reportHelperService;

    /**
     * Backs the users and user-logins reports; the boolean passed to it is false for the JSON
     * listings and true for the exports.
     */
    private ISettingsUserNuxtService userSettingsService;

    /**
     * Runs the export-size check, renders the file and builds the Content-Disposition and
     * Content-Type values from the export type.
     */
    private ExportDelegatorService exportDelegatorService;

    /**
     * Backs the details and summary reports.
     */
    private ISettingsPersonnelNuxtService personnelService;

    private OrgRequestEditorService orgRequestEditorService;

    /**
     * Returns the personnel details grid as JSON for the current user. The page id from the
     * servlet request drives both the permission filter and the service call, so the rows are
     * scoped to the same page the permissions were checked for.
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "/personnel/details/list", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> detailsIndex(
            @RequestParam MultiValueMap<String, String> form, HttpServletRequest httpRequest,
            @RequestBody(required = false) PersonnelListReportRequest personnelListReportRequest) {

        PersonnelListReportRequest request = null;
        try {
            request = this.personnelMapper.map(form);
            User user = ContextManager.get().getUser();
            // Set after mapping, so the service sees the context user's id whatever the form
            // contained.
            request.setViewerUserId(user.getUserId());
            final String pageId = this.miscService.getPageId(httpRequest);
            this.orgRequestEditorService.organizationFilterByPermission(user, request, pageId);
            // The trim flag is resolved per viewer, not per request, so two users sending the same
            // form can get different company name formatting.
            request.setCompanyNameTrim(this.permissionsService.companyNameTrim(user.getUserId()));
            return ResponseEntity.ok(
                    this.personnelService.getPersonnelList(request, pageId)
            );
        } catch (BadRequestException | UnprocessableEntityException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    /**
     * Exports the details grid as a file of the given type. Data and control move through the
     * steps in a fixed order: map the form and permission-filter it, rebuild the request with
     * exportType, prepare it, fetch the grid, check exportability, then render. Rendering and
     * header building run outside the try, so exceptions from them are not turned into JSON
     * errors.
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "/personnel/details/list/export/{type}")
    public ResponseEntity<?> exportDetails(
            @PathVariable(value = "type") String type,
            @RequestParam MultiValueMap<String, String> form, HttpServletRequest httpRequest
    ) {
        User user = ContextManager.get().getUser();
        // The user's locale string is passed as the Locale language; the bundle is handed to the
        // exporter for localized output.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        PersonnelListReportRequest request;
        GridResponse gridResponse;
        // One error object is shared by both catch branches, and at most one of them runs.
        JSONObject err = new JSONObject();
        try {
            request = this.personnelMapper.map(form);
            request.setViewerUserId(user.getUserId());
            // The export page id is used only for the permission filter; the grid itself is
            // fetched under the non-export page id below.
            String pageId = this.miscService.getPageIdForExports(httpRequest);
            orgRequestEditorService.organizationFilterByPermission(user, request, pageId);
            request.setCompanyNameTrim(this.permissionsService.companyNameTrim(user.getUserId()));
            // Mutates the bound parameter map; add appends, so a form that already has an
            // exportType value ends up with two values under that key.
            form.add("exportType", type);
            // Reassigns request to a fresh mapping that now carries exportType, so from here on
            // only this object reaches the service and the exporter. The earlier steps still run
            // first, and any BadRequestException or UnprocessableEntityException from them still
            // ends in a 422.
            request = personnelMapper.map(form);
            this.reportHelperService.prepareRequestAndFilterOrganization(request, httpRequest);
            // For example, a page id "personnel.details.export" is fetched as "personnel.details",
            // the same id the JSON listing would use.
            gridResponse = this.personnelService.getPersonnelList(request,
                    this.miscService.getPageId(httpRequest).replace(".export", ""));
            // Last check before rendering; a PayloadTooLargeException from any step in the try
            // returns 413 with its message.
            this.exportDelegatorService.isExportable(request, gridResponse, httpRequest);

        } catch (BadRequestException | UnprocessableEntityException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (PayloadTooLargeException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }
        // The controller's own class is passed to the exporter alongside the request, the grid and
        // the bundle.
        ByteArrayOutputStream response = this.exportDelegatorService.getExportResponse(request, gridResponse, bundle,
                this.getClass());
        // The download name comes from the grid's meta name together with the export type.
        String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(),
                type);
        return ResponseEntity
                .ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                .header("Content-Type", this.exportDelegatorService.getContentType(type))
                .body(response.toByteArray());

    }

    /**
     * Returns the personnel summary as JSON. It follows the same mapping, viewer and permission
     * steps as detailsIndex but calls getPersonnelSummary.
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "/personnel/summary/list", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> getSummary(
            @RequestParam MultiValueMap<String, String> form, HttpServletRequest httpRequest,
            @RequestBody(required = false) PersonnelListReportRequest personnelListReportRequest) {

        PersonnelListReportRequest request = null;
        try {
            request = this.personnelMapper.map(form);
            User user = ContextManager.get().getUser();
            request.setViewerUserId(user.getUserId());
            final String pageId = this.miscService.getPageId(httpRequest);
            this.orgRequestEditorService.organizationFilterByPermission(user, request, pageId);
            request.setCompanyNameTrim(this.permissionsService.companyNameTrim(user.getUserId()));
            return ResponseEntity.ok(
                    this.personnelService.getPersonnelSummary(request, pageId)
            );
        } catch (BadRequestException | UnprocessableEntityException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    /**
     * Exports the summary grid. It uses the same pipeline and error mapping as exportDetails,
     * fetching through getPersonnelSummary.
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "/personnel/summary/list/export/{type}")
    public ResponseEntity<?> export(
            @PathVariable(value = "type") String type,
            @RequestParam MultiValueMap<String, String> form, HttpServletRequest httpRequest
    ) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        PersonnelListReportRequest request;
        GridResponse gridResponse;
        JSONObject err = new JSONObject();
        try {
            request = this.personnelMapper.map(form);
            request.setViewerUserId(user.getUserId());
            String pageId = this.miscService.getPageIdForExports(httpRequest);
            orgRequestEditorService.organizationFilterByPermission(user, request, pageId);
            request.setCompanyNameTrim(this.permissionsService.companyNameTrim(user.getUserId()));
            form.add("exportType", type);
            request = personnelMapper.map(form);
            this.reportHelperService.prepareRequestAndFilterOrganization(request, httpRequest);
            gridResponse = this.personnelService.getPersonnelSummary(request,
                    this.miscService.getPageId(httpRequest).replace(".export", ""));
            this.exportDelegatorService.isExportable(request, gridResponse, httpRequest);

        } catch (BadRequestException | UnprocessableEntityException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (PayloadTooLargeException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }
        ByteArrayOutputStream response = this.exportDelegatorService.getExportResponse(request, gridResponse, bundle,
                this.getClass());
        String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(),
                type);
        return ResponseEntity
                .ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                .header("Content-Type", this.exportDelegatorService.getContentType(type))
                .body(response.toByteArray());

    }

    /**
     * Returns the users list as JSON. It takes no request body and passes false as the service
     * flag, the listing form of the call.
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "/personnel/users/list", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> getUserList(
            @RequestParam MultiValueMap<String, String> form, HttpServletRequest httpRequest
    ) {
        PersonnelListReportRequest request = null;
        try {
            request = this.personnelMapper.map(form);
            User user = ContextManager.get().getUser();
            request.setViewerUserId(user.getUserId());
            final String pageId = this.miscService.getPageId(httpRequest);
            this.orgRequestEditorService.organizationFilterByPermission(user, request, pageId);
            request.setCompanyNameTrim(this.permissionsService.companyNameTrim(user.getUserId()));
            return ResponseEntity.ok(
                    this.userSettingsService.getUsersList(request, pageId, false)
            );
        } catch (BadRequestException | UnprocessableEntityException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    /**
     * Exports the users list. It uses the same pipeline as exportDetails but fetches through
     * getUsersList with the flag set to true.
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "/personnel/users/list/export/{type}")
    public ResponseEntity<?> exportUsers(
            @PathVariable(value = "type") String type,
            @RequestParam MultiValueMap<String, String> form, HttpServletRequest httpRequest
    ) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        PersonnelListReportRequest request;
        GridResponse gridResponse;
        JSONObject err = new JSONObject();
        try {
            request = this.personnelMapper.map(form);
            request.setViewerUserId(user.getUserId());
            String pageId = this.miscService.getPageIdForExports(httpRequest);
            orgRequestEditorService.organizationFilterByPermission(user, request, pageId);
            request.setCompanyNameTrim(this.permissionsService.companyNameTrim(user.getUserId()));
            form.add("exportType", type);
            request = personnelMapper.map(form);
            this.reportHelperService.prepareRequestAndFilterOrganization(request, httpRequest);
            gridResponse = this.userSettingsService.getUsersList(request,
                    this.miscService.getPageId(httpRequest).replace(".export", ""), true);
            this.exportDelegatorService.isExportable(request, gridResponse, httpRequest);

        } catch (BadRequestException | UnprocessableEntityException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (PayloadTooLargeException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }
        ByteArrayOutputStream response = this.exportDelegatorService.getExportResponse(request, gridResponse, bundle,
                this.getClass());
        String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(),
                type);
        return ResponseEntity
                .ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                .header("Content-Type", this.exportDelegatorService.getContentType(type))
                .body(response.toByteArray());

    }

    /**
     * Returns the user-logins list as JSON, passing false as the service flag just as getUserList
     * does.
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "/personnel/user-logins/list", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> getUserLoginsList(
            @RequestParam MultiValueMap<String, String> form,
            HttpServletRequest httpRequest,
            PersonnelListReportRequest personnelListReportRequest) {

        PersonnelListReportRequest request = null;
        try {
            request = this.personnelMapper.map(form);
            User user = ContextManager.get().getUser();
            request.setViewerUserId(user.getUserId());
            final String pageId = this.miscService.getPageId(httpRequest);
            this.orgRequestEditorService.organizationFilterByPermission(user, request, pageId);
            request.setCompanyNameTrim(this.permissionsService.companyNameTrim(user.getUserId()));
            return ResponseEntity.ok(
                    this.userSettingsService.getUsersLoginsList(request, pageId, false)
            );
        } catch (BadRequestException | UnprocessableEntityException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    /**
     * Exports the user-logins list. It uses the same pipeline as exportDetails, fetching through
     * getUsersLoginsList with the flag set to true.
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "/personnel/user-logins/list/export/{type}")
    public ResponseEntity<?> exportLogins(
            @PathVariable(value = "type") String type,
            @RequestParam MultiValueMap<String, String> form, HttpServletRequest httpRequest
    ) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        PersonnelListReportRequest request;
        GridResponse gridResponse;
        JSONObject err = new JSONObject();
        try {
            request = this.personnelMapper.map(form);
            request.setViewerUserId(user.getUserId());
            String pageId = this.miscService.getPageIdForExports(httpRequest);
            orgRequestEditorService.organizationFilterByPermission(user, request, pageId);
            request.setCompanyNameTrim(this.permissionsService.companyNameTrim(user.getUserId()));
            form.add("exportType", type);
            request = personnelMapper.map(form);
            this.reportHelperService.prepareRequestAndFilterOrganization(request, httpRequest);
            gridResponse = this.userSettingsService.getUsersLoginsList(request,
                    this.miscService.getPageId(httpRequest).replace(".export", ""), true);
            this.exportDelegatorService.isExportable(request, gridResponse, httpRequest);

        } catch (BadRequestException | UnprocessableEntityException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (PayloadTooLargeException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }
        ByteArrayOutputStream response = this.exportDelegatorService.getExportResponse(request, gridResponse, bundle,
                this.getClass());
        String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(),
                type);
        return ResponseEntity
                .ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                .header("Content-Type", this.exportDelegatorService.getContentType(type))
                .body(response.toByteArray());

    }

    /**
     * Constructor injection of all collaborators. The two OrgRequestEditorService parameters are
     * stored separately and each feeds its own field.
     */
    public SettingsPersonnelNuxtController(final MiscService miscService,
                                           final IPermissionsService permissionsService,
                                           final PersonnelListRequestMapper personnelMapper,
                                           final OrgRequestEditorService reportHelperService,
                                           final ISettingsUserNuxtService userSettingsService,
                                           final ExportDelegatorService exportDelegatorService,
                                           final ISettingsPersonnelNuxtService personnelService,
                                           final OrgRequestEditorService orgRequestEditorService) {
        this.miscService = miscService;
        this.permissionsService = permissionsService;
        this.personnelMapper = personnelMapper;
        this.reportHelperService = reportHelperService;
        this.userSettingsService = userSettingsService;
        this.exportDelegatorService = exportDelegatorService;
        this.personnelService = personnelService;
        this.orgRequestEditorService = orgRequestEditorService;
    }
}
