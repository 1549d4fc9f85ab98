/*
 * Adds, edits and deletes user extensions under settings/extension. Add and edit take a
 * form-encoded body, convert it to an ExtensionRequest through ExtensionRequestMapper, and pass it
 * with the caller's user id to IUserExtensionService. Delete takes the target user id and
 * extension as query parameters. Each handler returns an empty 200 when the service returns
 * normally, and turns its exceptions into 422 or 400 bodies, some carrying localized texts from
 * the "messages" bundle.
 */
package com.evberex.communicationsuite.controllers.settings;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.settings.requests.ExtensionRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.interfaces.settings.IUserExtensionService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.ExtensionRequestMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * All three handlers share the base path and are told apart by HTTP method: POST adds, PUT edits
 * and DELETE removes.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "settings/extension")
public class UserExtensionController {

    /**
     * Set once by the constructor and shared by all requests.
     */
    private IUserExtensionService extensionService;
    private ExtensionRequestMapper mapper;

    /**
     * This will add an extension
     *
     * @param form        MultiValueMap<String, String>
     * @param httpRequest HttpServletRequest
     * @return ok status on success, an error otherwise
     */
    @RateLimiter
    @Secured
    @PostMapping(consumes = "application/x-www-form-urlencoded")
    public ResponseEntity<?> addExtension(@RequestBody MultiValueMap<String, String> form, HttpServletRequest httpRequest) {

        User user = ContextManager.get().getUser();
        // The bundle is used only in the error branches, but it is loaded up front with the
        // caller's locale.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        try {
            // A NumberFormatException thrown while mapping or adding is reported as
            // Invalid_parameter_set with status 400.
            ExtensionRequest request = mapper.map(form);
            extensionService.add(user.getUserId(), request);
        } catch (UnprocessableEntityException ex) {
            Map<String, Object> error = new HashMap<>();
            // The invalid-user case is recognized by comparing the exception text with the
            // localized Invalid_user string for this user's locale. It matches only when the two
            // texts are exactly equal.
            if (!ex.getMessage().equals(bundle.getString("Invalid_user"))) {
                Map<String, Object> ext = new HashMap<>();

                // Other failures are shaped as a field error, e.g. {"errors": {"extension":
                // ["<service message>"]}, "message": "<Extension_add_fail text>"}, placing the
                // service's text under the extension field.
                ArrayList extension = new ArrayList();
                extension.add(ex.getMessage());
                ext.put("extension", extension);

                error.put("errors", ext);
                error.put("message", bundle.getString("Extension_add_fail"));
            } else {
                // An invalid user gets only {"message": text}, with no field error list.
                error.put("message", ex.getMessage());
            }

            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(error);
        } catch (AuthorizedException e) {
            Map<String, String> error = new HashMap<>();
            // Authorization failures use the key "error" rather than "message", with status 400.
            error.put("error", e.getMessage());

            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error);
        } catch (NumberFormatException e) {
            Map<String, String> error = new HashMap<>();
            error.put("error", bundle.getString("Invalid_parameter_set"));

            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error);
        }
        return ResponseEntity.ok().build();
    }

    /**
     * Deletes one extension belonging to the user given by user_id, passing both the caller's id
     * and that target id to the service. Both query parameters are required, so Spring rejects a
     * request missing either one before this method runs.
     */
    @RateLimiter
    @Secured
    @DeleteMapping()
    public ResponseEntity<Object> deleteExtension(
            @RequestParam("user_id") Integer userId,
            @RequestParam("extension") String extension,
            HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();

        try {
            // No NumberFormatException branch is present because Spring converts user_id to
            // Integer during binding, before this call.
            extensionService.delete(user.getUserId(), userId, extension);
        } catch (UnprocessableEntityException ex) {
            // Both error branches here return {"error": message}, unlike add and edit, which use
            // "message" for their 422 bodies.
            Map<String, String> error = new HashMap();
            error.put("error", ex.getMessage());

            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(error);
        } catch (AuthorizedException e) {
            Map<String, String> error = new HashMap();
            error.put("error", e.getMessage());

            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error);
        }
        return ResponseEntity.ok().build();
    }

    /**
     * This will edit a extension
     *
     * @param form        MultiValueMap<String, String>
     * @param httpRequest HttpServletRequest
     * @return return ok status for request
     * (Success).
     */
    @RateLimiter
    @Secured
    @PutMapping(consumes = "application/x-www-form-urlencoded")
    public ResponseEntity<?> editExtension(@RequestBody MultiValueMap<String, String> form, HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Edit mirrors add step for step, differing only in calling edit on the service.
        try {
            ExtensionRequest request = mapper.map(form);
            extensionService.edit(user.getUserId(), request);
        } catch (UnprocessableEntityException ex) {
            Map<String, Object> error = new HashMap<>();
            if (!ex.getMessage().equals(bundle.getString("Invalid_user"))) {
                Map<String, Object> ext = new HashMap<>();

                ArrayList extension = new ArrayList();
                extension.add(ex.getMessage());
                ext.put("extension", extension);

                error.put("errors", ext);
                // Failed edits report the same Extension_add_fail text as failed adds.
                error.put("message", bundle.getString("Extension_add_fail"));
            } else {
                error.put("message", ex.getMessage());
            }

            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(error);
        } catch (AuthorizedException e) {
            Map<String, String> error = new HashMap<>();
            error.put("error", e.getMessage());

            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error);
        } catch (NumberFormatException e) {
            Map<String, String> error = new HashMap<>();
            error.put("error", bundle.getString("Invalid_parameter_set"));

            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error);
        }
        return ResponseEntity.ok().build();
    }

    /**
     * Spring supplies the mapper and service through this constructor.
     */
    public UserExtensionController(final ExtensionRequestMapper mapper, final IUserExtensionService extensionService) {
        this.mapper = mapper;
        this.extensionService = extensionService;
    }
}
