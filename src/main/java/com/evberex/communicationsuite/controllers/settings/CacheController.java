/*
 * Provides a single POST settings/cache endpoint that asks the cache service to erase all cache
 * once the caller has resent their password in the JSON body. The service's two failure exceptions
 * map to 401 and 400. Every outcome returns a map with one localized "message" entry, taken from
 * the messages bundle for the current user's locale.
 */
package com.evberex.communicationsuite.controllers.settings;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.entities.users.UserEntity;
import com.evberex.communicationsuite.services.interfaces.settings.ICacheService;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Settings -> Cache controller
 */
@CrossOrigin
@RestController
@RequestMapping("settings")
public class CacheController {

    private ICacheService cacheService;

    /**
     * API POST /settings/cache
     * Erases all cache
     *
     * @param request    HttpServletRequest request
     * @param userEntity request body with users password
     * @return ResponseEntity with status OK if the cache is erased, 401 if not authorised or 400 if the password is wrong
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/cache", consumes = "application/json")
    public ResponseEntity<Map<String, Object>> delete(HttpServletRequest request, @RequestBody UserEntity userEntity) {
        // Only the password field of the bound UserEntity is read; this handler ignores any other
        // fields in the body.
        Map<String, Object> response = new HashMap<>();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(ContextManager.get().getUser().getLocale()));
        try {
            // The success message is written only if deleteAllCache returns normally, and the 200
            // response is built after the try block.
            cacheService.deleteAllCache(userEntity.getPassword());
            response.put("message", bundle.getString("cache_successfully_erased"));
        } catch (AuthorizedException authorizedException) {
            // Exception messages are not passed to the client: each failure uses a fixed localized
            // text, not_authorised_to_erase_cache for 401 and wrong_password for 400.
            response.put("message", bundle.getString("not_authorised_to_erase_cache"));
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(response);
        } catch (BadRequestException badRequestException) {
            response.put("message", bundle.getString("wrong_password"));
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(response);
        }
        return ResponseEntity.ok().body(response);
    }

    /**
     * Constructor with dependency injection
     *
     * @param cacheService cache service - dependency injection
     */
    public CacheController(final ICacheService cacheService) {
        // This is the sole constructor, so Spring supplies the cache service here.
        this.cacheService = cacheService;
    }

}
