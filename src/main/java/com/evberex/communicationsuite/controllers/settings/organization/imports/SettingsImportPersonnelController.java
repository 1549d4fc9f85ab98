/*
 * Exposes the personnel import steps over HTTP in the same shape as the department import: a
 * multipart column check, a control step, a save by import id and a close by DELETE. Handlers hand
 * the work to the personnel and shared import services and convert their exceptions to 401 or 422
 * responses whose bodies are JSON text. The control and close handlers first read the caller's
 * write flag for the "settings.personnel" page. The control handler passes that flag to arvdelete
 * before running the control itself, so those two service calls happen in that order within one
 * request.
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
import com.evberex.communicationsuite.services.interfaces.settings.organization.imports.ISettingsImportPersonnelService;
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
@RequestMapping(path = {"settings/personnels/import"})
public class SettingsImportPersonnelController {

  // Same service interface the department controller uses for its column check.
  private ISettingsImportUtilService settingsImportUtilService;
  private ISettingsImportPersonnelService settingsImportPersonnelService;
  private IPermissionsRepository permissionsRepository;
  private ImportRequestMapper mapper;

  @RateLimiter
  @Secured
  @PostMapping(value = "/column-check/get", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
  public ResponseEntity<?> check(@RequestParam("file") MultipartFile multipartFile) {
    try {
      // Passes 1 where the department column check passes 3; on success the result's string form
      // is returned with 200.
      return ResponseEntity.ok().body(settingsImportUtilService.columnCheck(multipartFile, 1).toString());
    } catch (NumberFormatException e) {
      JSONObject message = new JSONObject();
      message.put("message", e.getMessage());
      return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).contentType(MediaType.MULTIPART_FORM_DATA).body(message.toString());
    } catch (AuthorizedException ex) {
      JSONObject errorMessage = new JSONObject();
      errorMessage.put("message", ex.getMessage());
      return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(errorMessage.toString());
    } catch (RequestErrorResponse errorResponse) {
      // The service's error object is returned unwrapped as the 422 body.
      return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(errorResponse.getError().toString());
    }
  }

  @RateLimiter
  @Secured
  @PostMapping(value = "/control/get", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
  public ResponseEntity<?> check(
          @RequestBody MultiValueMap<String, String> form) {
    // User, mapped request and permission row are all resolved before the try, so a failure in any
    // of them is not converted to a status by this handler.
    User user = ContextManager.get().getUser();
    ImportOrganizationRequest request = mapper.map(form);
    PermissionEntity permissionEntity = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), "settings.personnel");
    Integer writePermission = permissionEntity.getWriteF();

    try {
      // arvdelete runs first with the mapped import id and the write flag; if it throws
      // AuthorizedException, control is never called and 401 is returned.
      settingsImportPersonnelService.arvdelete(request.getImportId(), writePermission);
      return ResponseEntity.ok().body(settingsImportPersonnelService.control(request).toString());
    } catch (NumberFormatException e) {
      JSONObject message = new JSONObject();
      message.put("message", e.getMessage());
      return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).contentType(MediaType.MULTIPART_FORM_DATA).body(message.toString());
    } catch (AuthorizedException ex) {
      JSONObject errorMessage = new JSONObject();
      errorMessage.put("message", ex.getMessage());
      return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(errorMessage.toString());
    } catch (RequestErrorResponse errorResponse) {
      // Prints the stack trace to standard error before answering; the department control handler
      // does not do this.
      errorResponse.printStackTrace();
      return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(errorResponse.getError().toString());
    }
  }

  @RateLimiter
  @Secured
  @PostMapping(value = "", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
  public ResponseEntity<?> save(
          @RequestBody MultiValueMap<String, String> form) {

    // As in the department save, the bundle is loaded up front so the error branches can add the
    // localized fallback message.
    User user = ContextManager.get().getUser();
    ResourceBundle bundle = ResourceBundle.getBundle("messages",
            new Locale(user.getLocale()));
    try {
      // An absent import_id yields null from get and falls into the 401 branch; a non-numeric
      // value such as "x1" fails parseInt and yields 422 with the parser's text under
      // data.fail_message.
      String importId = form.get("import_id").get(0);
      return ResponseEntity.ok().body(settingsImportPersonnelService.save(Integer.parseInt(importId)).toString());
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
      // Only this branch adds occur_status "timeout", and it sends the exception text as message
      // without the localized fallback.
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
  public ResponseEntity<?> deleteImport(HttpServletRequest request,
                                        @PathVariable("import_id") Integer id) {
    //check Delete Permission
    User user = ContextManager.get().getUser();
    // The page key here is "settings.personnel"; the write flag is not inspected in this method,
    // only passed to the service along with the raw servlet request.
    PermissionEntity permissionEntity = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), "settings.personnel");
    Integer writePermission = permissionEntity.getWriteF();

    try {
      settingsImportPersonnelService.delete(request, id ,writePermission);
      return ResponseEntity.status(HttpStatus.OK).build();
    } catch (AuthorizedException e2) {
      // An authorization failure gives 401 with no body, unlike the other handlers, which return a
      // JSON message.
      return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
    }
  }

  public SettingsImportPersonnelController(final ISettingsImportUtilService settingsImportUtilService,
                                           final ISettingsImportPersonnelService settingsImportPersonnelService,
                                           final IPermissionsRepository permissionsRepository,
                                           final ImportRequestMapper mapper) {
    // All four collaborators arrive through the constructor and are stored without checks.
    this.settingsImportUtilService = settingsImportUtilService;
    this.settingsImportPersonnelService = settingsImportPersonnelService;
    this.permissionsRepository = permissionsRepository;
    this.mapper = mapper;
  }
}
