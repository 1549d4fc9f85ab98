/*
 * Enforces page-level permissions for methods annotated with PermissionSecured. Methods that allow
 * anonymous access run at once. Otherwise the user is taken from ContextManager, MiscService
 * derives a page id from the request, and the user's Permission for that page is loaded. The
 * target runs only when that permission meets the annotation's read and write minimums.
 */
package com.evberex.communicationsuite.aspect.config;

import com.evberex.communicationsuite.aspect.interfaces.PermissionSecured;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.settings.responses.permissions.Permission;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.BooleanUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Aspect for secured operations, checking the user's read and write permission on the requested page.
 */
@Aspect
@Component
public class PermissionSecureAspect implements LoggerSupport {

    private IPermissionsService permissionsService;

    private MiscService miscService;

    @Around("@annotation(permissionSecured) && execution(public * *(..))")
    public Object permissionSecured(ProceedingJoinPoint call, final PermissionSecured permissionSecured) throws Throwable {
        // The request is fetched before the anonymous check, so even anonymous calls need a
        // request bound to the thread.
        final HttpServletRequest request = this.getHttpRequestObject();

        if (BooleanUtils.isTrue(permissionSecured.allowAnonymous())) {
            return call.proceed();
        }

        // Relies on ContextManager having been filled earlier in the same request; a null user
        // means no identity is attached.
        final User user = ContextManager.get().getUser();
        if (Objects.isNull(user)) {
            this.getLogger().info("[PermissionAspect] You are not authorized");
            return AuthorizedException.throwNotAuthorized();
        }

        final String pageId = this.miscService.getPageId(request);
        final Permission userPermission = this.permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), pageId);
        // checkPermission returns true when access is denied, so true here leads to the rejection.
        if (this.checkPermission(permissionSecured, userPermission)) {
            this.getLogger().info("[PermissionAspect] You are not authorized to view or write this page : " + pageId + ", userId: " + user.getUserId());
            return AuthorizedException.throwNotAllowed();
        }

        return call.proceed();
    }

    /**
     * Denies when no permission is found for the user and page, or when either level is below the
     * annotation's minimum. Example: a user with read 1, write 0 on a method requiring read 1,
     * write 1 fails on write.
     */
    private boolean checkPermission(final PermissionSecured permissionSecured, final Permission userPermission) {
        return Objects.isNull(userPermission)
            || userPermission.getRead() < permissionSecured.read()
            || userPermission.getWrite() < permissionSecured.write();
    }

    private HttpServletRequest getHttpRequestObject() {
        return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
    }

    public PermissionSecureAspect(final IPermissionsService permissionsService, final MiscService miscService) {
        this.permissionsService = permissionsService;
        this.miscService = miscService;
    }
}
