/*
 * Spring REST controller under /settings that serves personnel detail and summary lists, their
 * file exports, a user list and its export, a lookup of personnel by site or department, and
 * single-user create, edit, delete and history calls, plus bulk authorize and delete. Most
 * endpoints map the posted form into a request object through a mapper and take the current user
 * from ContextManager. They then narrow the request by organization and company-name permissions
 * and hand it to a service. Export endpoints first fetch report metadata to check that anything is
 * exportable, then fetch the full data, drop the pie chart, attach Excel column formats and return
 * the rendered bytes. A BadRequestException from mapping or a service becomes a JSON body with a
 * single "message" key, sent with status 422 or 400 depending on the endpoint.
 */
package com.evberex.communicationsuite.controllers.settings.organization;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.exceptions.services.UtilException.DoesContinueImportException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.requests.PersonnelListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.settings.responses.users.UserDataResponse;
import com.evberex.communicationsuite.models.settings.responses.users.UserProfileResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsPersonnelService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsUserService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;
import com.evberex.communicationsuite.utilities.mapper.PersonnelListRequestMapper;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/settings")
@CrossOrigin
@AllArgsConstructor
public class SettingsPersonnelController {

    /**
     * Derives page ids from the HTTP request, one form for normal calls and one for export calls,
     * which drive permission checks and filtering.
     */
    private MiscService miscService;

    /**
     * Maps a form into a CallListReportRequest; only the site or department personnel lookup uses
     * it, and every other endpoint uses personnelMapper.
     */
    private CallListReportRequestMapper mapper;

    private PersonnelListRequestMapper personnelMapper;

    private IExportReportService exportReportService;

    private ISettingsPersonnelService personnelService;

    /**
     * Applies the organization filter that the user's permissions allow to a request, either from
     * a user and page id or directly from the form and HTTP request.
     */
    private OrgRequestEditorService reportHelperService;

    private ISettingsUserService userSettingsService;

    private IPermissionsService permissionsService;

    @RateLimiter
    @Secured
    @PostMapping(value = "/personnel/details/list", produces = {MediaType.APPLICATION_JSON_VALUE})
    public ResponseEntity<?> detailsIndex(@RequestBody MultiValueMap<String, String> form,
                                          HttpServletRequest httpRequest) {

        // The catch block below returns, so request is non-null on every path past it.
        PersonnelListReportRequest request = null;

        try {
            // Invalid form values raise BadRequestException, and the catch turns that into 422
            // with the exception text as "message".
            request = personnelMapper.map(form);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();

            err.put("message", e.getMessage());

            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }


        User user = ContextManager.get().getUser();

        // Records who is viewing on the request before it is filtered and queried.
        request.setViewerUserId(user.getUserId());

        // The page id is read once here and reused for both the organization filter and the
        // service call, so both see the same page.
        String pageId = miscService.getPageId(httpRequest);

        reportHelperService.organizationFilterByPermission(user, request, pageId);

        // The company-name trim is looked up for this user and page and stored on the request, so
        // the service can apply it to names in the result.
        request.setCompanyNameTrim(permissionsService.companyNameTrim(user.getUserId(), miscService.getPageId(httpRequest)));

        // The raw form is passed along with the filtered request, so the service can read form
        // fields the mapper did not carry over.
        return ResponseEntity.ok(personnelService.getPersonnelList(request, pageId, form));
    }

    @RateLimiter
    @Secured
    @PostMapping(value = "/personnel/details/list/export/{type}",
            consumes = {MediaType.APPLICATION_FORM_URLENCODED_VALUE})
    public ResponseEntity<?> export(@RequestBody MultiValueMap<String, String> form,
                                    @PathVariable("type") String type,
                                    HttpServletRequest httpRequest) {

        User user = ContextManager.get().getUser();

        // Messages sent back to the client, such as Export_Empty, come from the "messages" bundle
        // in the user's locale.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        JSONObject err = new JSONObject();

        PersonnelListReportRequest request;

        // This non-export page id is used later for the exportability check, while the
        // company-name trim below uses the export page id.
        String pageId = miscService.getPageId(httpRequest);

        try {
            request = personnelMapper.map(form);

            // May return a different request object built from saved favourite-report parameters,
            // so the result replaces request before any later step touches it.
            request = exportReportService
                    .defineFavouriteReportParameters(form, request, personnelMapper, bundle);

            // Filters the request by organization straight from the form and HTTP request, instead
            // of from a user and page id as the list endpoints do.
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);

            request.setCompanyNameTrim(permissionsService.companyNameTrim(user.getUserId(), miscService.getPageIdForExports(httpRequest)));
        } catch (BadRequestException e) {
            err.put("message", e.getMessage());

            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // In this controller the second argument is false for the detail list and true for the
        // summary, and the third is true for this metadata-only call and false for the full fetch
        // below.
        ReportResponse reportMeta = personnelService.getPersonnelListForExport(request, false, true);

        ByteArrayOutputStream response;

        try {
            // The check sees the export type, the form, the metadata and the page id, so an empty
            // or disallowed export is refused before the full data query runs.
            boolean isExportable = exportReportService.isExportable(type, form, reportMeta, request, pageId);

            if (!isExportable) {
                // A refused export returns 422 with the localized Export_Empty text and never
                // fetches the full report.
                err.put("message", bundle.getString("Export_Empty"));

                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }

            // Fetches the full detail data only after the exportability check has passed.
            ReportResponse reportResponse = personnelService.getPersonnelListForExport(request, false, false);

            // Removes the pie chart from the response before rendering, so only the data is
            // exported.
            exportReportService.removePieChartForData(reportResponse);

            // Column formats come from the request's settings and are attached to the response for
            // the export service to use when it builds a spreadsheet.
            Map<Integer, Integer> cellFormats = personnelService.getExcelColumnFormat(request);
            reportResponse.setExcelFormat(cellFormats);

            // The export type from the path picks the output format; the localized bundle and the
            // form are passed along with this controller's class.
            response = exportReportService.getExportResponse(type, reportResponse, bundle, form, this.getClass());
        } catch (BadRequestException e) {
            err.put("message", e.getMessage());

            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // The rendered export is returned as a raw byte array with status 200.
        return ResponseEntity.ok(response.toByteArray());
    }

    @RateLimiter
    @Secured
    @PostMapping(value = "/personnel/summary/list", produces = {MediaType.APPLICATION_JSON_VALUE})
    public ResponseEntity<?> getSummary(@RequestBody MultiValueMap<String, String> form,
                                        HttpServletRequest httpRequest) {

        // As in the detail list, mapping failures return 422 before any user or permission lookup
        // happens.
        PersonnelListReportRequest request = null;

        try {
            request = personnelMapper.map(form);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();

            err.put("message", e.getMessage());

            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        User user = ContextManager.get().getUser();

        request.setViewerUserId(user.getUserId());

        String pageId = miscService.getPageId(httpRequest);

        // Applies the same permission-based organization filter as the detail list, so the summary
        // covers exactly the personnel the detail list would show.
        reportHelperService.organizationFilterByPermission(user, request, pageId);

        request.setCompanyNameTrim(permissionsService.companyNameTrim(user.getUserId(), miscService.getPageId(httpRequest)));

        // Unlike the detail list, the summary service gets only the filtered request and page id,
        // not the raw form.
        return ResponseEntity.ok(personnelService.getPersonnelSummary(request, pageId));
    }

    @RateLimiter
    @Secured
    @PostMapping(value = "/personnel/summary/list/export/{type}",
            consumes = {MediaType.APPLICATION_FORM_URLENCODED_VALUE})
    public ResponseEntity<?> exportSummary(@RequestBody MultiValueMap<String, String> form,
                                           @PathVariable("type") String type,
                                           HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();

        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        JSONObject err = new JSONObject();

        PersonnelListReportRequest request;

        String pageId = miscService.getPageId(httpRequest);

        try {
            request = personnelMapper.map(form);

            request = exportReportService
                    .defineFavouriteReportParameters(form, request, personnelMapper, bundle);

            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);

            request.setCompanyNameTrim(permissionsService.companyNameTrim(user.getUserId(), miscService.getPageIdForExports(httpRequest)));
        } catch (BadRequestException e) {
            err.put("message", e.getMessage());

            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // Passes true as the second argument to pick the summary data; true as the third fetches
        // only metadata for the exportability check.
        ReportResponse reportMeta = personnelService.getPersonnelListForExport(request, true, true);

        ByteArrayOutputStream response;

        try {
            boolean isExportable = exportReportService.isExportable(type, form, reportMeta, request, pageId);

            if (!isExportable) {
                err.put("message", bundle.getString("Export_Empty"));

                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }

            // Full summary data, fetched only after the export was found non-empty.
            ReportResponse reportResponse = personnelService.getPersonnelListForExport(request, true, false);

            exportReportService.removePieChartForData(reportResponse);

            // Column formats are still taken from getExcelColumnFormat, the same call the detail
            // export uses, and are applied to the summary response.
            Map<Integer, Integer> cellFormats = personnelService.getExcelColumnFormat(request);
            reportResponse.setExcelFormat(cellFormats);

            response = exportReportService.getExportResponse(type, reportResponse, bundle, form, this.getClass());
        } catch (BadRequestException e) {
            err.put("message", e.getMessage());

            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        return ResponseEntity.ok(response.toByteArray());
    }

    @RateLimiter
    @Secured
    @PostMapping(value = "/personnel/users/list", consumes = {MediaType.APPLICATION_FORM_URLENCODED_VALUE}, produces = {MediaType.APPLICATION_JSON_VALUE})
    public ResponseEntity<?> userIndex(HttpServletRequest httpRequest, @RequestBody MultiValueMap<String, String> form) {

        // The user is read before mapping because getUserList takes the user itself rather than a
        // viewer id set on the request.
        User user = ContextManager.get().getUser();

        PersonnelListReportRequest request = null;
        try {
            request = personnelMapper.map(form);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();

            err.put("message", e.getMessage());

            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        String pageId = miscService.getPageId(httpRequest);

        // No viewer id is set here; the user reaches the service as an argument instead.
        reportHelperService.organizationFilterByPermission(user, request, pageId);

        request.setCompanyNameTrim(permissionsService.companyNameTrim(user.getUserId(), miscService.getPageId(httpRequest)));

        // The last argument is false for a normal listing; the export endpoint passes true for its
        // metadata pre-check.
        return ResponseEntity.ok(userSettingsService.getUserList(user, request, pageId, false));
    }

    @RateLimiter
    @Secured
    @PostMapping(value = "/personnel/users/list/export/{type}", consumes = {MediaType.APPLICATION_FORM_URLENCODED_VALUE})
    public ResponseEntity<?> getUserListExport(@RequestBody MultiValueMap<String, String> form,
                                               @PathVariable("type") String type,
                                               HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();

        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        JSONObject err = new JSONObject();

        PersonnelListReportRequest request;

        try {
            request = personnelMapper.map(form);

            request = exportReportService
                    .defineFavouriteReportParameters(form, request, personnelMapper, bundle);

            // This export sets no company-name trim on the request, unlike the personnel detail
            // and summary exports.
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            err.put("message", e.getMessage());

            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // The page id is read only after mapping succeeds; for this route it is expected to
        // contain ".export".
        String pageId = miscService.getPageId(httpRequest);

        // Example: for a page id "a.b.export", lastIndexOf gives 3 and the result is "a.b". If
        // ".export" is absent, lastIndexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException, which nothing here catches.
        String nonExportPageId = pageId.substring(0, pageId.lastIndexOf(".export")); // strips the ".export" suffix from the page id

        // The user list is built with the page id minus its suffix, while the exportability check
        // below is given the full export page id.
        ReportResponse reportMeta = userSettingsService.getUserList(user, request, nonExportPageId, true);

        ByteArrayOutputStream response;

        try {
            boolean isExportable = exportReportService.isExportable(type, form, reportMeta, request, pageId);

            if (!isExportable) {
                err.put("message", bundle.getString("Export_Empty"));

                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }

            // Second call to the same service with false, returning the full user list to export.
            ReportResponse reportResponse = userSettingsService.getUserList(user, request, nonExportPageId, false);

            exportReportService.removePieChartForData(reportResponse);

            // Column formats come from the user settings service, not from the personnel service
            // the other exports use.
            Map<Integer, Integer> cellFormats = userSettingsService.getExcelColumnFormat(request);
            reportResponse.setExcelFormat(cellFormats);

            response = exportReportService.getExportResponse(type, reportResponse, bundle, form, this.getClass());
        } catch (BadRequestException e) {
            err.put("message", e.getMessage());

            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        return ResponseEntity.ok(response.toByteArray());
    }

    @RateLimiter
    @Secured
    @PostMapping(value = "/organizations/personnel/get",
            produces = {MediaType.APPLICATION_JSON_VALUE})
    public ResponseEntity<?> index2(@RequestBody MultiValueMap<String, String> form,
                                    HttpServletRequest httpRequest) {
        try {
            // The whole body sits in one try, so a BadRequestException from mapping, filtering or
            // the service call all end in 422.
            CallListReportRequest request = mapper.map(form);

            User user = ContextManager.get().getUser();
            request.setViewerUserId(user.getUserId());

            // The page id is picked from the request, not the URL: with no site organization id it
            // is "settings.departments", otherwise "settings.sites".
            String pageId = request.getSiteOrganizationId() == null ? "settings.departments" : "settings.sites";

            reportHelperService.organizationFilterByPermission(user, request, pageId);

            // The chosen page id is passed straight to the trim lookup, with no MiscService
            // derivation.
            request.setCompanyNameTrim(permissionsService.companyNameTrim(user.getUserId(), pageId));

            return ResponseEntity.ok(personnelService.getOrganizationPersonnelGet(request, pageId));
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();

            err.put("message", e.getMessage());

            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    /**
     * This endpoint finds a personnel
     * If query parameter - profile_id - is given,
     * this endpoint returns a profile with that specific profile_id.
     * Otherwise, it returns the user's general info.
     *
     * @param userId    String
     * @param profileID String
     */
    @RateLimiter
    @Secured
    @GetMapping("/personnel/{userId}")
    public ResponseEntity<UserDataResponse> index(@PathVariable String userId, @RequestParam(name = "profile_id", required = false) String profileID) {
        UserDataResponse response;
        try {
            // Both branches parse userId with Integer.parseInt, so a non-numeric id never reaches
            // the service.
            if (Objects.isNull(profileID)) {
                response = userSettingsService.getUserInfo(Integer.parseInt(userId));
            } else {
                response = userSettingsService.getUserAuthorizedInfo(Integer.parseInt(userId), profileID);
            }
        } catch (NumberFormatException e) {
            // Any NumberFormatException in this block, whether from parsing or from the service
            // calls, gives 422 with an empty body.
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).build();
        }
        return ResponseEntity.ok().body(response);
    }


    @RateLimiter
    @Secured
    @PostMapping(value = "/personnel", produces = {MediaType.APPLICATION_JSON_VALUE})
    public ResponseEntity<?> addNewUser(@RequestBody UserProfileResponse userModel,
                                        HttpServletRequest httpRequest) {

        // The bundle is loaded up front but only used to build the localized error messages below.
        User user = ContextManager.get().getUser();

        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Long userId;

        try {
            // The page id from the HTTP request goes to the store call, and the new id comes back
            // wrapped as {"data": id}.
            userId = personnelService.storePersonnel(userModel, miscService.getPageId(httpRequest));

            HashMap<String, Object> map = new HashMap<>();

            map.put("data", userId);

            return ResponseEntity.ok().body(map);
        } catch (AuthorizedException autException) {
            // Authorization failure gives 401 with plain text, not a JSON body.
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body("You are not authorized");
        } catch (BadRequestException e) {
            JSONObject result = new JSONObject();

            result.put("message", e.getMessage());

            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(result.toString());
        } catch (RequestErrorResponse requestErrorResponse) {
            // The exception carries its own error object, which is sent as the body as-is with
            // 422.
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(requestErrorResponse.getError().toString());
        } catch (DoesContinueImportException e) {
            JSONObject result = new JSONObject();

            // The HTTP status is 400 while the body carries status 422 and continuing_import true,
            // which clients can use to tell this case from other errors.
            result.put("status", 422);
            result.put("continuing_import", true);
            result.put("message", resourceBundle.getString("continuing_import_error"));

            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(result.toString());
        } catch (NumberFormatException e) {
            JSONObject result = new JSONObject();

            // NumberFormatException from storing gives 400 with the localized
            // Invalid_parameter_set text.
            result.put("message", resourceBundle.getString("Invalid_parameter_set"));

            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(result.toString());
        }
    }


    @RateLimiter
    @Secured
    @PutMapping(value = "/personnel/{userId}", produces = {MediaType.APPLICATION_JSON_VALUE})
    public ResponseEntity<?> editUser(@PathVariable Long userId,
                                      @RequestBody UserProfileResponse userModel,
                                      HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();

        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        try {
            // The id from the path replaces any user id in the body, so the URL decides which user
            // is updated.
            userModel.setUserId(userId);

            personnelService.updatePersonnel(userModel);

            // A successful update returns 200 with no body.
            return ResponseEntity.ok().build();
        } catch (AuthorizedException autException) {
            JSONObject result = new JSONObject();

            // Unlike the create endpoint, authorization failure here returns a JSON body with the
            // localized Unauthorized text.
            result.put("message", resourceBundle.getString("Unauthorized"));

            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(result.toString());
        } catch (BadRequestException e) {
            JSONObject result = new JSONObject();

            result.put("message", e.getMessage());

            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(result.toString());
        } catch (RequestErrorResponse requestErrorResponse) {
            // Field-level errors from the service are passed through unchanged with 422.
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(requestErrorResponse.getError().toString());
        } catch (DoesContinueImportException e) {
            JSONObject result = new JSONObject();

            result.put("status", 422);
            result.put("continuing_import", true);
            result.put("message", resourceBundle.getString("continuing_import_error"));

            // Same continuing-import answer as on create: HTTP 400 with status 422 and
            // continuing_import true in the body.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(result.toString());
        } catch (NumberFormatException e) {
            JSONObject result = new JSONObject();

            result.put("message", resourceBundle.getString("Invalid_parameter_set"));

            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(result.toString());
        }
    }

    @RateLimiter
    @Secured
    @DeleteMapping(
            value = "/personnel/{userId}",
            produces = {MediaType.APPLICATION_JSON_VALUE})
    public ResponseEntity<?> deleteUser(@PathVariable String userId,
                                        HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();

        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        try {
            // The user id is passed on as the raw path string, together with the page id, so any
            // number parsing happens in the service.
            personnelService.deletePersonnel(miscService.getPageId(httpRequest), userId);

            return ResponseEntity.ok().build();
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();

            err.put("message", e.getMessage());

            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (DoesContinueImportException e) {
            JSONObject result = new JSONObject();

            result.put("status", 422);
            result.put("continuing_import", true);
            result.put("message", resourceBundle.getString("continuing_import_error"));

            // The deletion path answers the continuing-import case in the same way as create and
            // edit.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(result.toString());
        } catch (NumberFormatException e) {
            JSONObject result = new JSONObject();

            result.put("message", resourceBundle.getString("Invalid_parameter_set"));

            // A NumberFormatException raised while deleting gives 400 with the localized
            // Invalid_parameter_set text.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(result.toString());
        }
    }

    @RateLimiter
    @Secured
    @PutMapping(value = "/personnel/authorize/bulk",
            produces = {MediaType.APPLICATION_JSON_VALUE},
            consumes = {MediaType.APPLICATION_FORM_URLENCODED_VALUE})
    public ResponseEntity<?> authorizeUsersInBulk(@RequestBody MultiValueMap<String, String> form) {
        try {
            // No current user, organization filter or company-name trim is applied here; the
            // mapped request goes straight to the service with the form.
            PersonnelListReportRequest request = personnelMapper.map(form);

            return ResponseEntity.status(HttpStatus.OK).body(personnelService.authorizePersonnelInBulk(request, form));
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();

            err.put("message", e.getMessage());

            // Mapping or service failures here give 400, not the 422 the list endpoints use.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(err.toString());
        }
    }

    @RateLimiter
    @Secured
    @PutMapping(value = "/personnel/delete",
            produces = {MediaType.APPLICATION_JSON_VALUE},
            consumes = {MediaType.APPLICATION_FORM_URLENCODED_VALUE})
    public ResponseEntity<?> deletePersonnelInBulk(@RequestBody MultiValueMap<String, String> form) {
        // The current user is read from the context and passed to the bulk delete service along
        // with the mapped request.
        User user = ContextManager.get().getUser();

        try {
            PersonnelListReportRequest request = personnelMapper.map(form);

            return ResponseEntity.ok(personnelService.deletePersonnelInBulk(request, user));
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();

            err.put("message", e.getMessage());

            // Invalid input gives 400 with the exception text as "message".
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(err.toString());
        }
    }

    @RateLimiter
    @Secured
    @PostMapping(value = "/personnel/no-email/get",
            produces = {MediaType.APPLICATION_JSON_VALUE})
    public ResponseEntity<?> getNoEmailPersonnelList(@RequestBody MultiValueMap<String, String> form,
                                                     HttpServletRequest httpRequest) {
        try {
            PersonnelListReportRequest request = personnelMapper.map(form);

            // Returns the count from the service for the mapped request, with no permission
            // filtering in this method.
            return ResponseEntity.ok(personnelService.getCountOfNoMailUsers(request));
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();

            err.put("message", e.getMessage());

            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(err.toString());
        }
    }

    @RateLimiter
    @Secured
    @GetMapping(value = "/personnel/login/history/{id}/get",
            produces = {MediaType.APPLICATION_JSON_VALUE})
    public ResponseEntity<?> getHistory(@PathVariable("id") Integer id) {
        // The id is bound as an Integer from the path, so Spring refuses a non-numeric id before
        // this method runs.
        return ResponseEntity.status(HttpStatus.OK).body(personnelService.getLoginHistory(id));
    }

    @RateLimiter
    @Secured
    @GetMapping(value = "/personnel/history/{id}/get",
            produces = {MediaType.APPLICATION_JSON_VALUE})
    public ResponseEntity<?> getUserInfo(@PathVariable("id") Integer id,
                                         @RequestParam(name = "type", required = false, defaultValue = "all") String type,
                                         @RequestParam(name = "top", required = false) Integer top,
                                         @RequestParam(name = "date", required = false) String date) {
        try {
            // type defaults to "all" when absent, while top and date may reach the service as
            // null; the service turns bad values into BadRequestException, sent back as 400.
            return ResponseEntity.status(HttpStatus.OK).body(personnelService.getUserHistory(id, type, top, date));
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();

            err.put("message", e.getMessage());

            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(err.toString());
        }
    }

}
