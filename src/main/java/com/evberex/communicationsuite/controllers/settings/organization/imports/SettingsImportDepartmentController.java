/*
 * Exposes the department import steps over HTTP: a multipart upload is column-checked, a
 * form-mapped request is controlled, an import id is saved, and an import id is closed by a
 * DELETE. Each handler passes the work to the injected services and turns the exceptions they
 * raise into status codes with a JSON-text body, mostly {"message": ...}, so the services decide
 * what counts as success. The save handler nests its error fields under "data" and adds a message
 * from the "messages" bundle in the caller's locale. Closing reads the caller's write flag for the
 * "settings.departments" page before calling the service.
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
import com.evberex.communicationsuite.services.interfaces.settings.organization.imports.ISettingsImportDepartmentService;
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
@RequestMapping(path = {"settings/departments/import"})
public class SettingsImportDepartmentController {

  private ISettingsImportDepartmentService settingsDepartmentService;
  private ISettingsImportUtilService settingsImportUtilService;
  // Used only by the close handler, to fetch the caller's permission row for the departments page.
  private IPermissionsRepository permissionsRepository;
  // Converts the url-encoded control form into an ImportOrganizationRequest.
  private ImportRequestMapper mapper;

  @RateLimiter
  @Secured
  @PostMapping(value = "/column-check/get", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
  public ResponseEntity<?> importDepartment(
          @RequestParam("file") MultipartFile multipartFile) {

    try {

      // Passes 3 as the second argument where the personnel controller passes 1 for the same
      // check; on success the service result's string form is returned with 200.
      return ResponseEntity.ok().body(settingsImportUtilService.columnCheck(multipartFile, 3).toString());

    } catch (NumberFormatException e) {
      JSONObject message = new JSONObject();
      message.put("message", e.getMessage());
      return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).contentType(MediaType.MULTIPART_FORM_DATA).body(message.toString());
    } catch (AuthorizedException ex) {
      JSONObject errorMessage = new JSONObject();
      errorMessage.put("message", ex.getMessage());
      return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(errorMessage.toString());
    } catch (RequestErrorResponse errorResponse) {
      // RequestErrorResponse carries its own error object, which becomes the 422 body as-is
      // instead of being wrapped in a message field.
      return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(errorResponse.getError().toString());
    }
  }

  @RateLimiter
  @Secured
  @PostMapping(value = "/control/get", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
  public ResponseEntity<?> checkDepartment(
          @RequestBody MultiValueMap<String, String> form) {
    // Mapping runs before the try, so an exception thrown while mapping the form is not turned
    // into a status here and goes up to the framework.
    ImportOrganizationRequest request = mapper.map(form);
    try {
      return ResponseEntity.ok().body(settingsDepartmentService.controlDepartment(request).toString());
    } catch (UnprocessableEntityException | NumberFormatException e) {
      JSONObject message = new JSONObject();
      message.put("message", e.getMessage());
      // A rejected request (UnprocessableEntityException) and a bad number both end here as 422
      // with {"message": <exception text>}.
      return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).contentType(MediaType.MULTIPART_FORM_DATA).body(message.toString());
    } catch (AuthorizedException ex) {
      JSONObject errorMessage = new JSONObject();
      errorMessage.put("message", ex.getMessage());
      return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(errorMessage.toString());
    } catch (RequestErrorResponse errorResponse) {
      return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(errorResponse.getError().toString());
    }

  }

  @RateLimiter
  @Secured
  @PostMapping(value = "", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
  public ResponseEntity<?> importDepartment(
          @RequestBody MultiValueMap<String, String> form) {
    // The bundle is loaded before the try because every error branch but the last needs the
    // localized "Unexpected_error_has_occurred" text; a failure while reading the user or bundle
    // is not caught by this handler.
    User user = ContextManager.get().getUser();
    ResourceBundle bundle = ResourceBundle.getBundle("messages",
            new Locale(user.getLocale()));
    try {
      // Only the first import_id value is used; if the key is absent, get returns null and the
      // NullPointerException lands in the 401 branch, while a value like "12a" makes parseInt
      // throw and yields 422 with fail_message "For input string: \"12a\"".
      String deptId = form.get("import_id").get(0);
      return ResponseEntity.ok().body(settingsDepartmentService.saveDepartment(Integer.parseInt(deptId)).toString());
    } catch (NumberFormatException e) {
      JSONObject errorMessage = new JSONObject();
      errorMessage.put("fail_message", e.getMessage());
      errorMessage.put("message", bundle.getString("Unexpected_error_has_occurred"));
      JSONObject error = new JSONObject();
      error.put("data", errorMessage);

      return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).contentType(MediaType.MULTIPART_FORM_DATA).body(error.toString());
    } catch (AuthorizedException | NullPointerException ex) {
      JSONObject errorMessage = new JSONObject();
      errorMessage.put("fail_message", ex.getMessage());
      errorMessage.put("message", bundle.getString("Unexpected_error_has_occurred"));
      JSONObject error = new JSONObject();
      error.put("data", errorMessage);
      return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(error.toString());
    }catch (UnprocessableEntityException e) {
      JSONObject errorMessage = new JSONObject();
      errorMessage.put("message",e.getMessage());
      errorMessage.put("occur_status","timeout");
      JSONObject error = new JSONObject();
      error.put("data",errorMessage);
      return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(error.toString());
    }
  }

  @RateLimiter
  @Secured
  @DeleteMapping(value = "/close/{import_id}", produces = MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<?> deleteImportDepartment(HttpServletRequest request,
                                                  @PathVariable("import_id") Integer id) {
    User user = ContextManager.get().getUser();
    // The permission lookup sits outside the try, so only an AuthorizedException from the service
    // is mapped, to a 401 with no body; the write flag is not inspected in this method, only
    // passed on with the raw servlet request.
    PermissionEntity permissionEntity = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), "settings.departments");
    Integer writePermission = permissionEntity.getWriteF();

    try {
      settingsDepartmentService.deleteImportDepartment(request, id ,writePermission);
      return ResponseEntity.status(HttpStatus.OK).build();
    } catch (AuthorizedException e2) {
      return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
    }
  }

  public SettingsImportDepartmentController(final ISettingsImportDepartmentService settingsDepartmentService,
                                           final ISettingsImportUtilService settingsImportUtilService,
                                           final IPermissionsRepository permissionsRepository,
                                           final ImportRequestMapper mapper) {
    this.settingsDepartmentService = settingsDepartmentService;
    this.settingsImportUtilService = settingsImportUtilService;
    this.permissionsRepository = permissionsRepository;
    this.mapper = mapper;
  }
}
