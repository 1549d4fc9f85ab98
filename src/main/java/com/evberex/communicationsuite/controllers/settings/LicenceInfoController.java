/*
 * Returns licence information for the login type stored in the current request context through a
 * single GET endpoint at settings/licence-info/get. Success answers 200 with the service's map,
 * and an AuthorizedException answers 401. Any other exception, including one thrown while reading
 * the context, answers 422. Both error replies have an empty body.
 */
package com.evberex.communicationsuite.controllers.settings;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.services.interfaces.settings.ILicenceInfoService;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller for getting Licence info
 */
@CrossOrigin
@RestController
@RequestMapping(value = "settings/licence-info/get", produces = "application/json")
public class LicenceInfoController {

    private ILicenceInfoService licenceInfoService;

    /**
     * Licence info controller
     * @return response with status 200 and the licence info, 401 if not authorised, 422 on any other error
     */
    @RateLimiter
    @Secured
    @GetMapping("")
    public ResponseEntity<?> licenceInfo() {
        try {
            String loginType = ContextManager.get().getLoginType();
            Map<String, Object> entity = licenceInfoService.getLicenseInfo(loginType);
            return ResponseEntity.ok(entity);
        } catch (AuthorizedException autException) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).build();
        }
    }

    /**
     * Constructor with dependency injection
     *
     * @param licenceInfoService - licence info service
     */
    public LicenceInfoController(final ILicenceInfoService licenceInfoService) {
        this.licenceInfoService = licenceInfoService;
    }
}
