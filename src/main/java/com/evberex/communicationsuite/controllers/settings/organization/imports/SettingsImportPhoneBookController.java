/*
 * Handles the phonebook import HTTP endpoints under "phonebook/import" by handing each request to
 * ISettingsImportUtilService or IPhonebookImportService and turning their results or exceptions
 * into responses. The column check reads an uploaded multipart file, the control step maps a
 * URL-encoded form into an ImportOrganizationRequest, the save step parses an import id from the
 * form, and the close step deletes by a path id. Each successful service result is sent back as
 * its toString() text with status 200. Known exceptions become 401 or 422 responses, mostly with
 * small JSON bodies, and any other exception is left to propagate.
 */
package com.evberex.communicationsuite.controllers.settings.organization.imports;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.models.settings.requests.importOrganization.ImportOrganizationRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.interfaces.settings.organization.imports.ISettingsImportUtilService;
import com.evberex.communicationsuite.services.interfaces.telnumbers.IPhonebookImportService;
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
@RequestMapping("phonebook/import")
public class SettingsImportPhoneBookController {

    /**
     * Collaborators are assigned once in the constructor and only read afterwards, so each request
     * shares the same service and mapper instances.
     */
    private ISettingsImportUtilService settingsImportUtilService;
    private IPhonebookImportService phonebookImportService;
    private ImportRequestMapper mapper;

    @RateLimiter
    @Secured
    @PostMapping(value = "/control/get", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> checkPhonebook(@RequestBody MultiValueMap<String, String> form) {
        // Mapping runs before the try, so any exception thrown while converting the form does not
        // reach the catch blocks below and propagates.
        ImportOrganizationRequest request = mapper.map(form);
        try {
            // The service result is rendered with toString(), so its own string form is the
            // response body as is.
            return ResponseEntity.ok()
                    .body(phonebookImportService.controlPhonebook(request).toString());
        } catch (NumberFormatException e) {
            // A number parse failure inside the control step becomes a 422 whose body is a JSON
            // object with a single "message" key holding the exception text.
            JSONObject message = new JSONObject();
            message.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY)
                    .contentType(MediaType.MULTIPART_FORM_DATA)
                    .body(message.toString());
        } catch (AuthorizedException ex) {
            // An authorization failure from the service becomes a 401 with the exception message
            // wrapped as {"message": ...}.
            JSONObject errorMessage = new JSONObject();
            errorMessage.put("message", ex.getMessage());
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(errorMessage.toString());
        } catch (RequestErrorResponse errorResponse) {
            // RequestErrorResponse carries its own error payload, which is returned unchanged as
            // the 422 body rather than being wrapped under "message".
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(errorResponse.getError().toString());
        }
    }

    @RateLimiter
    @Secured
    @PostMapping(value = "/column-check/get", consumes = {MediaType.MULTIPART_FORM_DATA_VALUE})
    public ResponseEntity<?> check(@RequestParam("file") MultipartFile multipartFile) {
        try {
            // The uploaded file and the literal 4 go straight to the shared column check; the site
            // import controller calls the same method with 2.
            return ResponseEntity.ok()
                    .body(settingsImportUtilService.columnCheck(multipartFile,4).toString());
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
    @DeleteMapping(value = "/close/{import_id}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> closeImportPhonebook(HttpServletRequest request, @PathVariable("import_id") Integer id){
        try {
            // The raw servlet request is passed through with the id, and success yields 200 with
            // an empty body; only AuthorizedException is mapped, to an empty 401.
            phonebookImportService.deleteImportPhonebook(request, id);
            return ResponseEntity.status(HttpStatus.OK).build();
        } catch (AuthorizedException e){
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        }
    }

    @RateLimiter
    @Secured
    @PostMapping(value = "", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> importPhoneBook(@RequestBody MultiValueMap<String, String> form) {
        // The user's locale picks the "messages" bundle before the try, so every error branch
        // below can add the localized "Unexpected_error_has_occurred" text.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        try {
            // Only the first "import_id" value is used; if the key is absent, get returns null and
            // the resulting NullPointerException is handled by the 401 branch, while a value like
            // "abc" makes parseInt throw and lands in the 422 branch.
            String importId = form.get("import_id").get(0);
            return ResponseEntity.ok().body(phonebookImportService.save(Integer.parseInt(importId)).toString());
        } catch (NumberFormatException e) {
            // Error bodies here nest under "data", e.g. {"data":{"fail_message":"For input string:
            // \"abc\"","message":<localized text>}}.
            JSONObject errorMessage = new JSONObject();
            errorMessage.put("fail_message", e.getMessage());
            errorMessage.put("message", bundle.getString("Unexpected_error_has_occurred"));
            JSONObject error = new JSONObject();
            error.put("data", errorMessage);
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY)
                    .contentType(MediaType.MULTIPART_FORM_DATA)
                    .body(error.toString());
        } catch (AuthorizedException | NullPointerException ex) {
            // NullPointerException shares this branch with AuthorizedException, so a missing
            // import_id is reported as 401 with the same nested shape.
            JSONObject errorMessage = new JSONObject();
            errorMessage.put("fail_message", ex.getMessage());
            errorMessage.put("message", bundle.getString("Unexpected_error_has_occurred"));
            JSONObject error = new JSONObject();
            error.put("data", errorMessage);
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(error.toString());
        } catch (UnprocessableEntityException e) {
            // UnprocessableEntityException gets a 422 that carries the fixed marker occur_status
            // "timeout" instead of the localized text and fail_message.
            JSONObject errorMessage = new JSONObject();
            errorMessage.put("message", e.getMessage());
            errorMessage.put("occur_status", "timeout");
            JSONObject error = new JSONObject();
            error.put("data", errorMessage);
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(error.toString());
        }
    }

    /**
     * Spring supplies all three collaborators through this sole constructor.
     */
    public SettingsImportPhoneBookController(
            final ISettingsImportUtilService settingsImportUtilService,
            final IPhonebookImportService phonebookImportService,
            final ImportRequestMapper mapper) {
        this.settingsImportUtilService = settingsImportUtilService;
        this.phonebookImportService = phonebookImportService;
        this.mapper = mapper;
    }
}
