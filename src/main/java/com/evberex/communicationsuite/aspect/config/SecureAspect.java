/*
 * Authenticates requests to methods annotated with Secured, ordered first among aspects by
 * Order(1). Calls that allow anonymous access proceed unchanged. Otherwise the Authorization
 * header picks one of three paths: a service_uuid value compared with a fixed uuid, a non-bearer
 * value looked up as a company API key, or a bearer JWT. The JWT path decodes the token, loads the
 * user by its username claim, checks session state in LoginCheck and the token's expiryDate claim
 * with a month of grace, and limits chrome-extension tokens to a short URL list. It then records
 * notification or request activity in LoginCheck before the target runs.
 */
package com.evberex.communicationsuite.aspect.config;

import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.services.AuthenticationException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.scheduleds.LoginCheck;
import com.evberex.communicationsuite.services.interfaces.settings.IPropertiesService;
import com.evberex.communicationsuite.services.interfaces.users.IUserService;
import com.evberex.communicationsuite.utilities.JWTUtil;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import io.jsonwebtoken.Claims;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Aspect for secured operations.
 *
 * @apiNote aspect {@link Secured} annotation
 *
 */
@Aspect
@Component
@Order(1)
public class SecureAspect implements LoggerSupport {

    /**
     * Resolves both company API keys and users by username.
     */
    private IUserService userProfileService;

    private IPropertiesService propertiesService;

    /**
     * Used only to end a session; the session checks and activity records go through LoginCheck's
     * static methods.
     */
    private LoginCheck loginCheck;

    @Around("@annotation(secured) && execution(public * *(..))")
    public Object secured(ProceedingJoinPoint call, final Secured secured) throws Throwable {
        final HttpServletRequest request = this.getHttpRequestObject();

        // When allowAnonymous is true, every check is skipped and control reaches the final
        // proceed.
        if (BooleanUtils.isFalse(secured.allowAnonymous())) {
            final String authorizationHeader = request.getHeader("Authorization");

            // Checked before the bearer branch. The prefix has no separator, so "service_uuid abc"
            // and "service_uuidabc" both yield "abc" after trimming.
            if (!StringUtils.isBlank(authorizationHeader) && StringUtils.startsWith(authorizationHeader, "service_uuid")) {
                final String uuid = authorizationHeader.substring("service_uuid".length()).trim();
                // Only this branch and the API-key branch read the license property; the JWT path
                // checks the token's own expiryDate instead.
                if (uuid.equals("SERVICE_UUID_PLACEHOLDER")) {
                    if (!this.isLicenseValid()) {
                        throw AuthorizedException.throwLicenseNotFound();
                    }

                    this.getLogger().info("Valid service uuid");
                    return call.proceed();
                }

                this.getLogger().info("[SecureAspect] Authentication uuid not valid");
                return AuthenticationException.throwNotAuthentication();

            } else if (StringUtils.isBlank(authorizationHeader) || !StringUtils.startsWith(authorizationHeader, "Bearer ")) {
                // without a bearer token the header is treated as a company API key
                if (Objects.isNull(this.userProfileService.getCompanyByAPI(request.getHeader("Authorization")))) {
                    this.getLogger().info("[SecureAspect] Authorization token empty or not valid in header");
                    return AuthorizedException.throwNotAuthorized();
                }

                // The license is checked only after the key is accepted, so an unknown key is
                // rejected as unauthorized rather than as license not found.
                if (!this.isLicenseValid()) {
                    throw AuthorizedException.throwLicenseNotFound();
                }

                return call.proceed();
            }

            Claims decodedToken;
            // Any decoding failure, whatever its cause, is reported as an authentication failure.
            try {
                decodedToken = JWTUtil.decodeJW(authorizationHeader);
            } catch (final Exception e) {
                this.getLogger().info("[SecureAspect] Authentication token not valid");
                return AuthenticationException.throwNotAuthentication();
            }

            // A token without a username claim makes toString throw NullPointerException, which is
            // not caught here.
            final User user = this.userProfileService.getUserInfoByUsername(decodedToken.get("username").toString());

            // The token's issued-at time lets LoginCheck decide whether the session behind this
            // token has ended. The user id goes through its string form to become a long.
            if (Objects.isNull(user) || LoginCheck.checkIfTokenSessionIsEnded(Long.valueOf(user.getUserId().toString()), decodedToken.getIssuedAt())) {
                return AuthorizedException.throwLoginTimeOut();
            }

            // A token lacking expiryDate also ends the user's session through LoginCheck before
            // the call is rejected.
            if (!decodedToken.containsKey("expiryDate")) {
                // intValue narrows the id to int before it is widened to long.
                this.loginCheck.endUserSession((long) user.getUserId().intValue());
                return AuthorizedException.throwLoginTimeOut();
            }

            final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            final LocalDate expiry = LocalDate.parse(decodedToken.get("expiryDate").toString(), formatter);
            final LocalDate today = LocalDate.now();
            // The same one-month grace as isLicenseValid, applied to the date carried in the
            // token.
            if (today.isAfter(expiry.plusMonths(1))) {
                throw AuthorizedException.throwLicenseNotFound();
            }

            // A token without an app_type claim throws NullPointerException here.
            if (decodedToken.get("app_type").toString().equals("chr") && this.isInvalidUrlForChromeExt(request.getServletPath())) {
                this.getLogger().info("[SecureAspect] Given URL Restirected For Chrome Extension");
                return AuthenticationException.throwNotAuthentication();
            }

            // Notification count polling is recorded through a separate LoginCheck call from other
            // requests.
            if (request.getServletPath().equals("/notifications/count/get")) {
                LoginCheck.createOrUpdateUserNotification(Long.valueOf(user.getUserId().toString()), decodedToken.getIssuedAt());

            } else if (Boolean.FALSE.equals(request.getServletPath().contains("dashboard")) || Boolean.FALSE.equals(request.getServletPath().contains("mobile"))) {
                LoginCheck.createOrUpdateUserRequest(Long.valueOf(user.getUserId().toString()), decodedToken.getIssuedAt());
            }
        }

        return call.proceed();
    }

    /**
     * Returns false when the expiry property cannot be read; an unparsable value throws
     * DateTimeParseException to the caller.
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
     * Needs a request bound to the current thread, otherwise currentRequestAttributes throws
     * IllegalStateException.
     */
    private HttpServletRequest getHttpRequestObject() {
        return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
    }

    private boolean isInvalidUrlForChromeExt(final String url) {
        String defectiveUrl = url;
        // strips a trailing numeric path segment, e.g. an id
        final Pattern pattern = Pattern.compile("(.*?)/\\d+");
        final Matcher matcher = pattern.matcher(defectiveUrl);
        // find stops at the first slash followed by digits, so "/users/12/edit" reduces to
        // "/users" and "/notifications/get/5" to "/notifications/get".
        if (matcher.find()) {
            defectiveUrl = matcher.group(1);
        }

        final List<String> validurlList = List.of(
                "/notifications/count/get",
                "/notifications/get",
                "/frequent/search/get",
                "/users/dialNumber",
                "/users/me/get"
        );
        // The reduced path must match a listed entry exactly; any path not listed is restricted
        // for chrome-extension tokens.
        return !validurlList.contains(defectiveUrl);
    }

    public SecureAspect(final IUserService userProfileService, final IPropertiesService propertiesService, final LoginCheck loginCheck) {
        this.userProfileService = userProfileService;
        this.propertiesService = propertiesService;
        this.loginCheck = loginCheck;
    }
}
