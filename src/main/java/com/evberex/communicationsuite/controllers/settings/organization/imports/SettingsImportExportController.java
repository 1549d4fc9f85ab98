/*
 * Serves the comparison results of a previous import, looked up by the first import_id form value.
 * The plain endpoint returns the service's export as raw bytes, while the second endpoint uses the
 * optional errors query parameter to choose between export bytes and a JSON error listing. Both
 * map failures the same way: a rejected or non-numeric id gives 422 and an authorization failure
 * or missing import_id gives 401, each with {"message": ...}.
 */
package com.evberex.communicationsuite.controllers.settings.organization.imports;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.services.interfaces.settings.organization.imports.ISettingsImportUtilService;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@CrossOrigin
@RestController
@RequestMapping(path = {"settings/import"})
public class SettingsImportExportController {

  private ISettingsImportUtilService settingsImportUtilService;

  @RateLimiter
  @Secured
  @PostMapping(value = "/comparison-results/get", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
  public ResponseEntity<?> importExport(
          @RequestBody MultiValueMap<String, String> form) {
    try {
      String importId = form.get("import_id").get(0);
      // The trailing arguments are fixed at false, false, null; the other endpoint differs by
      // passing true as the first flag.
      return ResponseEntity.ok().body(settingsImportUtilService.importExportService(Integer.parseInt(importId), false, false, null).toByteArray());
    } catch (UnprocessableEntityException | NumberFormatException e) {
      JSONObject message = new JSONObject();
      message.put("message", e.getMessage());
      return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).contentType(MediaType.MULTIPART_FORM_DATA).body(message.toString());
    } catch (AuthorizedException | NullPointerException ex) {
      JSONObject errorMessage = new JSONObject();
      errorMessage.put("message", ex.getMessage());
      return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(errorMessage.toString());
    }
  }

  @RateLimiter
  @Secured
  @PostMapping(value = "/comparison-results", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
  public ResponseEntity<?> importExportWithAuth(
          @RequestParam(value = "errors", required = false) String errors,
          @RequestBody MultiValueMap<String, String> form) {
    try {
      String importId = form.get("import_id").get(0);
      // StringUtils.isEmpty treats both an absent parameter and an empty errors= as empty,
      // selecting the export with a null last argument.
      if (StringUtils.isEmpty(errors)) {
        return ResponseEntity.ok().body(settingsImportUtilService.importExportService(Integer.parseInt(importId), true, false, null).toByteArray());
      } else if (errors.equalsIgnoreCase("export")) {
        return ResponseEntity.ok().body(settingsImportUtilService.importExportService(Integer.parseInt(importId), true, false, errors).toByteArray());
      } else {
        // This branch answers with the string form of the listing rather than bytes, still with
        // 200.
        return ResponseEntity.ok().body(settingsImportUtilService.showErrorsByImportId(Integer.parseInt(importId), true, false).toString());
      }

    } catch (UnprocessableEntityException | NumberFormatException e) {
      JSONObject message = new JSONObject();
      message.put("message", e.getMessage());
      return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).contentType(MediaType.MULTIPART_FORM_DATA).body(message.toString());
    } catch (AuthorizedException | NullPointerException ex) {
      JSONObject errorMessage = new JSONObject();
      errorMessage.put("message", ex.getMessage());
      return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(errorMessage.toString());
    }
  }


  public SettingsImportExportController(final ISettingsImportUtilService settingsImportUtilService) {
    this.settingsImportUtilService = settingsImportUtilService;
  }
}
