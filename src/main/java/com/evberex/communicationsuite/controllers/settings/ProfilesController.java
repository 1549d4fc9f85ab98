/*
 * Handles profile settings under /settings, with every request delegated to IProfilesService. The
 * handlers list profiles, update another user's profile, list the current user's proper profiles,
 * delete or copy a profile, and read or edit a profile's users and page rights. Handlers that need
 * the caller take the User from ContextManager and pass it or its id to the service. Error
 * responses are a JSON object with a "message" key. The status depends on the handler: 400 for any
 * exception, or 401 for AuthorizedException and 422 for UnprocessableEntityException.
 */
package com.evberex.communicationsuite.controllers.settings;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.PageRightUpdateRequest;
import com.evberex.communicationsuite.models.users.AnotherUserUpdateRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.interfaces.settings.IProfilesService;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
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
@CrossOrigin
@RequestMapping("/settings")
public class ProfilesController {
    /**
     * Set only by the constructor.
     */
    private IProfilesService profilesService;

    /**
     * Serves both "/profiles/get" and "/profiles" with the same logic. Every exception from the
     * service, whatever its type, becomes 400 with its message. On success the map is returned as
     * the body.
     */
    @RateLimiter
    @Secured
    @GetMapping(value = {"/profiles/get", "/profiles"}, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> getProfileListWithoutLogging(@Context HttpServletRequest request, @RequestParam(value = "page_id", required = false) String pageId) {
        Map<Object, Object> data = null;
        try {
            // When page_id is present, the overload that takes the page id is called. When it is
            // absent, the no-argument overload is used.
            if (Objects.nonNull(pageId)) {
                data = profilesService.getUserProfileList(pageId);
            } else {
                data = profilesService.getUserProfileList();
            }
        } catch (Exception e) {
            JSONObject errorMessage = new JSONObject();
            errorMessage.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(errorMessage.toString());
        }
        return ResponseEntity.ok(data);
    }

    /**
     * A false result from the service yields 422 with an empty body, and any exception yields 400
     * with a JSON message. Only a true result reaches the empty 200. The userId in the path names
     * the user being updated, not the caller.
     */
    @RateLimiter
    @Secured
    @PutMapping(value = "/profiles/{userId}", consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> updateUserProfile(@RequestBody AnotherUserUpdateRequest passwordUpdateRequest, @PathVariable Integer userId) {
        try {
            // The return inside the try block skips the final ok(). The catch also covers
            // exceptions raised by the service during the update itself.
            if (!profilesService.updateOtherUserProfile(passwordUpdateRequest, userId))
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).build();
        } catch (Exception e) {
            JSONObject errorMessage = new JSONObject();
            errorMessage.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(errorMessage.toString());
        }

        return ResponseEntity.ok().build();
    }

    /**
     * The caller's own user id, taken from the request context, scopes the result. Exceptions are
     * not caught here.
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "/properprofiles/get", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Map<String, Object>> getProperProfiles(@Context HttpServletRequest request) {
        User user = ContextManager.get().getUser();
        return ResponseEntity.ok(profilesService.getProperProfiles(user.getUserId()));
    }

    /**
     * The full current User goes to the service so it can decide whether the caller may delete
     * profile id. An AuthorizedException becomes 401 and an UnprocessableEntityException becomes
     * 422. Any other exception propagates.
     */
    @RateLimiter
    @Secured
    @DeleteMapping(value = "/profiles/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> deleteProfile(@PathVariable Integer id, @Context HttpServletRequest request) {
        User user = ContextManager.get().getUser();
        try {
            return ResponseEntity.ok(profilesService.deleteProfile(user, id));
        } catch (AuthorizedException e) {
            JSONObject errorMessage = new JSONObject();
            errorMessage.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(errorMessage.toString());
        } catch (UnprocessableEntityException e) {
            JSONObject errorMessage = new JSONObject();
            errorMessage.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY)
                    .body(errorMessage.toString());
        }
    }

    /**
     * POST on a profile id asks the service to copy that profile for the current user and returns
     * the service's result. It uses the same 401 and 422 mapping as the delete handler.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/profiles/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> copyProfile(@PathVariable Integer id, @Context HttpServletRequest request) {
        User user = ContextManager.get().getUser();
        try {
            return ResponseEntity.ok(profilesService.copyProfile(user, id));
        } catch (AuthorizedException e) {
            JSONObject errorMessage = new JSONObject();
            errorMessage.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(errorMessage.toString());
        } catch (UnprocessableEntityException ex) {
            JSONObject errorMessage = new JSONObject();
            errorMessage.put("message", ex.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY)
                    .body(errorMessage.toString());
        }
    }

    /**
     * Returns the users holding the given profile. No exception is caught here.
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "/profiles/users/{profileId}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> getUsersByProfileId(@PathVariable Integer profileId, @Context HttpServletRequest request) {
        return ResponseEntity.ok(profilesService.getUsersOfGivenProfile(profileId));
    }

    /**
     * Reads the page list for a profile. Any exception from the service propagates.
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "/profiles/definitions/{profileId}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> getPages(@PathVariable Integer profileId, @Context HttpServletRequest request) {
        return ResponseEntity.ok(profilesService.getPageList(profileId));
    }

    /**
     * Validation runs before the update. If validateUpdatePageRightsRequest throws
     * AuthorizedException (401) or UnprocessableEntityException (422), updatePageRights is never
     * called. On success the body is {"result":"Success"}, not the updated rights.
     */
    @RateLimiter
    @Secured
    @PutMapping(value = "/profiles/definitions/{profileId}", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> editPages(@PathVariable Integer profileId, @RequestBody PageRightUpdateRequest pages, @Context HttpServletRequest request) {
        try {
            User user = ContextManager.get().getUser();
            profilesService.validateUpdatePageRightsRequest(user, pages, profileId);
            profilesService.updatePageRights(profileId, pages);
            HashMap result = new HashMap();
            result.put("result", "Success");
            return ResponseEntity.ok().body(result);
        } catch (AuthorizedException e) {
            JSONObject errorMessage = new JSONObject();
            errorMessage.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(errorMessage.toString());
        } catch (UnprocessableEntityException ex) {
            JSONObject errorMessage = new JSONObject();
            errorMessage.put("message", ex.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY)
                    .body(errorMessage.toString());
        }
    }

    /**
     * This constructor is the only place the service is assigned.
     */
    public ProfilesController(final IProfilesService profilesService) {
        this.profilesService = profilesService;
    }
}
