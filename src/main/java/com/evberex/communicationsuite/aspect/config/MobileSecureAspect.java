/*
 * Guards methods annotated with MobileSecured by first checking the license expiry from the
 * properties service, then reading the Authorization and Token headers of the current servlet
 * request. The bearer value, with "+90" removed, must parse as a long; it is then checked by the
 * mobile secured service, and the token stored for that extension must equal the Token header
 * after trimming. The target method runs only when every check passes, and each other path ends in
 * an AuthorizedException helper.
 */
package com.evberex.communicationsuite.aspect.config;

import com.evberex.communicationsuite.aspect.interfaces.MobileSecured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.services.interfaces.mobiles.IMobileSecuredService;
import com.evberex.communicationsuite.services.interfaces.settings.IPropertiesService;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Aspect for secured mobile operations.
 */
@Aspect
@Component
public class MobileSecureAspect implements LoggerSupport {

    /**
     * Used to decide whether an extension may use the mobile API and which token belongs to it.
     */
    private IMobileSecuredService mobileSecuredService;

    private IPropertiesService propertiesService;

    @Around("@annotation(mobileSecured) && execution(public * *(..))")
    public Object mobileSecured(ProceedingJoinPoint call, final MobileSecured mobileSecured) throws Throwable {
        if (!this.isLicenseValid()) {
            throw AuthorizedException.throwLicenseNotFound();
        }

        final HttpServletRequest request = this.getHttpRequestObject();

        final String token = request.getHeader("Token");
        final String authorizationHeader = request.getHeader("Authorization");
        // The prefix includes the space, so a bare "Bearer" or "Bearer123" is rejected here.
        if (StringUtils.isBlank(authorizationHeader) || !StringUtils.startsWith(authorizationHeader, "Bearer ")) {
            this.getLogger().info("[SecureAspect] Authorization token empty or not valid in header token = " + authorizationHeader);
            return AuthorizedException.throwNotAuthorized();
        }

        // the bearer value is the extension number, without the +90 country code
        final String extension = authorizationHeader.substring("Bearer".length()).replace("+90", "").trim();
        // The parsed value is discarded; parsing only validates the extension. Example: "Bearer
        // +905551234" becomes " +905551234", then " 5551234", then "5551234" after trimming, which
        // parses.
        try {
            Long.parseLong(extension);
        } catch (final NumberFormatException ex) {
            this.getLogger().info("[SecureAspect] Authentication token not valid by incoming token = " + authorizationHeader);
            return AuthorizedException.throwNotAuthorized();
        }

        // A missing Token header fails before any service call, and because of short-circuiting
        // the token lookup runs only for an extension that passed checkMobileAuthorization. Both
        // sides are trimmed, so surrounding whitespace does not matter.
        if (token != null
            && this.mobileSecuredService.checkMobileAuthorization(extension)
            && this.mobileSecuredService.checkMobileTokenAuthorization(extension).trim().equals(token.trim())) {
            return call.proceed();
        }

        this.getLogger().info("[SecureAspect] Authentication User not found by incoming token = " + authorizationHeader);
        return AuthorizedException.throwNotAuthorized();
    }

    /**
     * Returns false when the expiry property cannot be read. A value not in yyyy-MM-dd form makes
     * LocalDate.parse throw DateTimeParseException, which propagates to the caller. plusMonths
     * clamps to month end, so an expiry on the 31st allows use until the last day of the next
     * month.
     */
    private boolean isLicenseValid() {
        String expiryDate;
        try {
            expiryDate = this.propertiesService.getLicenseExpiration();
        } catch (final BadRequestException e) {
            return false;
        }
        final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        final LocalDate expiry = LocalDate.parse(expiryDate, formatter);
        final LocalDate today = LocalDate.now();
        // the license stays usable for one month after its expiry date
        return !today.isAfter(expiry.plusMonths(1));
    }

    /**
     * Needs a request bound to the current thread; outside a request, currentRequestAttributes
     * throws IllegalStateException.
     */
    private HttpServletRequest getHttpRequestObject() {
        return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
    }

    public MobileSecureAspect(final IMobileSecuredService mobileSecuredService, final IPropertiesService propertiesService) {
        this.mobileSecuredService = mobileSecuredService;
        this.propertiesService = propertiesService;
    }
}
