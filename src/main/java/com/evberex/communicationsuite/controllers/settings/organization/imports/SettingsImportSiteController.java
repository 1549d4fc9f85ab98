/*
 * Handles site import HTTP endpoints under "settings/sites/import", following the same control,
 * column check, save and close pattern as the phonebook import controller but calling
 * ISettingsImportSiteService. The control step maps a URL-encoded form into an
 * ImportOrganizationRequest, and the column check sends the uploaded file to the shared util
 * service with 2. Saving parses an import id from the form, and deleting first reads the current
 * user's write flag for the page "settings.sites" and passes it to the service. Successful results
 * are returned as their toString() text, and known exceptions become 401 or 422 responses.
 */
package com.evberex.communicationsuite.controllers.settings.organization.imports;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.models.settings.requests.importOrganization.ImportOrganizationRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.services.interfaces.settings.organization.imports.ISettingsImportSiteService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.imports.ISettingsImportUtilService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.ImportRequestMapper;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@CrossOrigin
@RestController
@RequestMapping("settings/sites/import")
public class SettingsImportSiteController {

    /**
     * Fields are set only by the constructor and shared by all requests; the permissions
     * repository is used only by the delete endpoint.
     */
    private ISettingsImportSiteService settingsImportSiteService;
    private ISettingsImportUtilService settingsImportUtilService;
    private IPermissionsRepository permissionsRepository;
    private ImportRequestMapper mapper;

    @RateLimiter
    @Secured
    @PostMapping(value = "/control/get", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> checkDepartment(@RequestBody MultiValueMap<String, String> form) {
        // Mapping happens outside the try, so an exception raised while building the request from
        // the form is not turned into any of the responses below.
        ImportOrganizationRequest request = mapper.map(form);
        try {
            // controlSite's result is serialized with toString() and returned with status 200.
            return ResponseEntity.ok()
                    .body(settingsImportSiteService.controlSite(request).toString());
        } catch (NumberFormatException e) {
            // A number parse failure during the control step becomes a 422 with a one-key JSON
            // body {"message": ...}.
            JSONObject message = new JSONObject();
            message.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY)
                    .contentType(MediaType.MULTIPART_FORM_DATA)
                    .body(message.toString());
        } catch (AuthorizedException ex) {
            JSONObject errorMessage = new JSONObject();
            errorMessage.put("message", ex.getMessage());
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(errorMessage.toString());
        } catch (RequestErrorResponse errorResponse) {
            // The RequestErrorResponse's own error object is the 422 body, passed through
            // unchanged.
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(errorResponse.getError().toString());
        }
    }

    @RateLimiter
    @Secured
    @PostMapping(value = "/column-check/get", consumes = {MediaType.MULTIPART_FORM_DATA_VALUE})
    public ResponseEntity<?> check(@RequestParam("file") MultipartFile multipartFile) {
        try {
            // The literal 2 is forwarded to columnCheck as is; the phonebook import controller
            // passes 4 to the same method.
            return ResponseEntity.ok()
                    .body(settingsImportUtilService.columnCheck(multipartFile,2).toString());
        } catch (NumberFormatException e) {
            JSONObject message = new JSONObject();
            message.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY)
                    .contentType(MediaType.MULTIPART_FORM_DATA)
                    .body(message.toString());
        } catch (AuthorizedException ex) {
            JSONObject errorMessage = new JSONObject();
            errorMessage.put("message", ex.getMessage());
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(errorMessage.toString());
        } catch (RequestErrorResponse errorResponse) {
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(errorResponse.getError().toString());
        }
    }


    @RateLimiter
    @Secured
    @PostMapping(value = "", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> importSite(@RequestBody MultiValueMap<String, String> form) {
        // The bundle is resolved from the user's locale before the try so the catch blocks can add
        // the localized generic error message.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        try {
            // Only the first "import_id" value is read; a missing key makes get return null and
            // the NullPointerException falls into the 401 branch, while a non-numeric value such
            // as "x1" fails parseInt and yields a 422.
            String importId = form.get("import_id").get(0);
            return ResponseEntity.ok().body(settingsImportSiteService.save(Integer.parseInt(importId)).toString());
        } catch (NumberFormatException e) {
            // Error bodies are nested under "data" with both the raw exception text as
            // "fail_message" and the localized message.
            JSONObject errorMessage = new JSONObject();
            errorMessage.put("fail_message", e.getMessage());
            errorMessage.put("message", bundle.getString("Unexpected_error_has_occurred"));
            JSONObject error = new JSONObject();
            error.put("data", errorMessage);
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY)
                    .contentType(MediaType.MULTIPART_FORM_DATA)
                    .body(error.toString());
        } catch (AuthorizedException | NullPointerException ex) {
            // AuthorizedException and NullPointerException share this 401 response, so a missing
            // import_id looks like an authorization failure to the caller.
            JSONObject errorMessage = new JSONObject();
            errorMessage.put("fail_message", ex.getMessage());
            errorMessage.put("message", bundle.getString("Unexpected_error_has_occurred"));
            JSONObject error = new JSONObject();
            error.put("data", errorMessage);
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(error.toString());
        } catch (UnprocessableEntityException e) {
            // UnprocessableEntityException yields a 422 tagged with occur_status "timeout" and the
            // exception message, without the localized text.
            JSONObject errorMessage = new JSONObject();
            errorMessage.put("message", e.getMessage());
            errorMessage.put("occur_status", "timeout");
            JSONObject error = new JSONObject();
            error.put("data", errorMessage);
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(error.toString());
        }
    }

    @RateLimiter
    @Secured
    @DeleteMapping(value = "/close/{import_id}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> deleteImport(HttpServletRequest request, @PathVariable("import_id") Integer id) {
        User user = ContextManager.get().getUser();
        // The permission lookup and getWriteF() run outside the try, so only an
        // AuthorizedException thrown by the service's delete becomes a 401, and anything thrown
        // while reading the permission propagates.
        PermissionEntity permissionEntity = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), "settings.sites");
        // The write flag is handed to the service unchanged, and the service decides whether the
        // delete is allowed.
        Integer writePermission = permissionEntity.getWriteF();
        try {
            // Success returns 200 with no body.
            settingsImportSiteService.delete(request, id, writePermission);
            return ResponseEntity.status(HttpStatus.OK).build();
        } catch (AuthorizedException e) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        }

    }

    /**
     * All four collaborators are injected through this single constructor.
     */
    public SettingsImportSiteController(
            final ISettingsImportSiteService settingsImportSiteService,
            final ISettingsImportUtilService settingsImportUtilService,
            final IPermissionsRepository permissionsRepository,
            final ImportRequestMapper mapper) {
        this.settingsImportSiteService = settingsImportSiteService;
        this.settingsImportUtilService = settingsImportUtilService;
        this.permissionsRepository = permissionsRepository;
        this.mapper = mapper;
    }
}
