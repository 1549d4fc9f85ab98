/*
 * Exposes REST endpoints under /notifications that list, fetch, update and delete notifications
 * and report a notification count, each delegating to INotificationService. Every handler carries
 * the RateLimiter and Secured annotations. The single-item and bulk handlers turn a
 * BadRequestException from the service into a 400 response whose body is a map with one "message"
 * entry. The count handler instead reads the user id from ContextManager and wraps the service's
 * number in a JSON object.
 */
package com.evberex.communicationsuite.controllers.notifications;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.services.interfaces.notifications.INotificationService;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@CrossOrigin
@RestController
@RequestMapping("/notifications")
public class NotificationController {

    /**
     * The service behind every endpoint; assigned once by the constructor and shared by all
     * requests.
     */
    private INotificationService notificationService;

    @RateLimiter
    @Secured
    @GetMapping(value = "/get", produces = "application/json")
    public ResponseEntity<Map<Object, Object>> index(@Context HttpServletRequest request) {

        // Returns the service's map as is with status 200; unlike the other handlers, this one
        // catches nothing.
        return ResponseEntity.ok(notificationService.index());
    }

    @RateLimiter
    @Secured
    @GetMapping(value = "/get/{id}", produces = "application/json")
    public ResponseEntity<Map<String, Object>> index(@Context HttpServletRequest request, @PathVariable Long id) {
        try {
            // Lookup by the path id; if the service throws BadRequestException, the catch below
            // answers 400 instead of 200.
            Map<String, Object> entity = notificationService.index(id);
            return ResponseEntity.ok(entity);

        } catch (BadRequestException badRequestException) {
            // Error body shape used by the handlers here: {"message": exception message} with
            // status 400.
            Map<String, Object> message = new HashMap<>();
            message.put("message", badRequestException.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(message);
        }

    }


    @RateLimiter
    @Secured
    @PutMapping(value = "/get/{id}", produces = "application/json")
    public ResponseEntity<Map<Object, Object>> update(@Context HttpServletRequest request, @PathVariable Long id) {

        try {
            // PUT on the same path as the single-item GET; only the id from the path reaches the
            // service, and no request body is read.
            return ResponseEntity.ok(notificationService.update(id));
        } catch (BadRequestException badRequestException) {
            Map<Object, Object> response = new HashMap<>();
            response.put("message", badRequestException.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(response);
        }
    }

    @RateLimiter
    @Secured
    @DeleteMapping(value = "/get/{id}", produces = "application/json")
    public ResponseEntity<Map<Object, Object>> delete(@Context HttpServletRequest request, @PathVariable Long id) {

        try {
            return ResponseEntity.ok(notificationService.delete(id));
        } catch (BadRequestException badRequestException) {
            Map<Object, Object> response = new HashMap<>();
            response.put("message", badRequestException.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(response);
        }
    }

    @RateLimiter
    @Secured
    @DeleteMapping(value = "/get", produces = "application/json")
    public ResponseEntity<Map<Object, Object>> deleteAll(@Context HttpServletRequest request) {

        try {
            // DELETE on /get without an id goes to the bulk deleteAll; errors map to 400 as in the
            // single-item handlers.
            return ResponseEntity.ok(notificationService.deleteAll());
        } catch (BadRequestException badRequestException) {
            Map<Object, Object> response = new HashMap<>();
            response.put("message", badRequestException.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(response);
        }
    }

    @RateLimiter
    @Secured
    @GetMapping(value = "/count/get", produces = "application/json")
    public ResponseEntity<?> count(@Context HttpServletRequest request) {
        JSONObject response = new JSONObject();

        // Counts only for the user held in ContextManager; if the service returns 5, the body is
        // the text {"notification_count":5}.
        response.put("notification_count", notificationService.getNotificationCount(ContextManager.get().getUser().getUserId()));

        // toString sends the JSON as a string body, so Spring does not serialize the JSONObject
        // itself.
        return ResponseEntity.ok(response.toString());
    }

    /**
     * Spring injects the service through this constructor, the only one the class has.
     */
    public NotificationController(final INotificationService notificationService) {
        this.notificationService = notificationService;
    }
}
