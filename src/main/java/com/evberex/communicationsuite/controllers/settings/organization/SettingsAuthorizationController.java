/*
 * Exposes REST endpoints under settings/authorization/bulk that list, reorder, delete and run bulk
 * authorization entries, passing each call to the injected authorization service. Every handler
 * carries the rate-limit and security annotations. Each turns the service's checked failures into
 * HTTP 422 responses, some with a message body and one without. The reorder handler also reads the
 * current user from the request context to pick a localized confirmation text.
 */
package com.evberex.communicationsuite.controllers.settings.organization;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.entities.settings.BulkAuthorizationEntity;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsAuthorizationService;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "settings")
@CrossOrigin
public class SettingsAuthorizationController {

    /**
     * Set once by the constructor and shared by all four handlers; the controller keeps no other
     * state.
     */
    private ISettingsAuthorizationService settingsAuthorizationService;

    public SettingsAuthorizationController(final ISettingsAuthorizationService settingsAuthorizationService) {
        this.settingsAuthorizationService = settingsAuthorizationService;
    }

    @RateLimiter
    @Secured
    @GetMapping(value = "/authorization/bulk", produces = "application/json")
    public ResponseEntity<Map<String, Object>> index() {
        try {
            // The service's map is returned unchanged with 200; only UnprocessableEntityException
            // becomes a 422 carrying its message, and other exceptions propagate.
            return ResponseEntity.ok(settingsAuthorizationService.getBulkAuths());
        } catch (UnprocessableEntityException e) {
            Map<String, Object> err = new HashMap<>();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err);
        }
    }

    @RateLimiter
    @Secured
    @PutMapping(value = "/authorization/bulk", produces = "application/json", consumes = "application/json")
    public ResponseEntity<?> updateOrder(@RequestBody List<BulkAuthorizationEntity> authorizationEntity) {
        User user = ContextManager.get().getUser();
        // The bundle is resolved outside the try, so a failure here is not turned into 422; the
        // user's locale string, for example "de", selects the messages variant.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        try {
            JSONObject result = new JSONObject();
            // The confirmation text is looked up before the update runs; a missing key or any
            // failure from the update is caught below and yields an empty 422 with no message.
            result.put("message", bundle.getString("Users_information_updated"));
            settingsAuthorizationService.updateOrder(authorizationEntity);
            return ResponseEntity.status(HttpStatus.OK).body(result.toString());
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).build();
        }
    }


    @RateLimiter
    @Secured
    @DeleteMapping(value = "/authorization/bulk/{id}", produces = "application/json")
    public ResponseEntity<Map<String, Object>> delete(@PathVariable String id) {
        Map<String, Object> msg = new HashMap<>();
        try {
            // The service's return value for the id becomes the message of a 200 response; the id
            // is passed on as a string, unparsed.
            msg.put("message", settingsAuthorizationService.deleteBulkAuth(id));
            return ResponseEntity.ok().body(msg);
        } catch (UnprocessableEntityException e) {
            msg.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(msg);
        }
    }

    @RateLimiter
    @Secured
    @PostMapping(value = "/authorization/bulk", consumes = "application/json", produces = "application/json")
    public ResponseEntity<?> run() {
        try {
            // The handler reads no request body; the service's result is the 200 body, and a
            // BadRequestException becomes a 422 JSON string with its message rather than a 400.
            return ResponseEntity.status(HttpStatus.OK).body(settingsAuthorizationService.runBulkAuthorization());
        } catch (BadRequestException e) {
            JSONObject result = new JSONObject();
            result.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(result.toString());
        }
    }
}
