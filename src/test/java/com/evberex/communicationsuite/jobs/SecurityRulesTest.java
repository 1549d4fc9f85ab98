package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.aspect.config.ClientSecureAspect;
import com.evberex.communicationsuite.aspect.config.ContextFilterConfig;
import com.evberex.communicationsuite.aspect.config.LoggableAspect;
import com.evberex.communicationsuite.aspect.config.MobileSecureAspect;
import com.evberex.communicationsuite.aspect.config.PermissionSecureAspect;
import com.evberex.communicationsuite.aspect.config.RateLimiter2Aspect;
import com.evberex.communicationsuite.aspect.config.RateLimiterAspect;
import com.evberex.communicationsuite.aspect.config.SecureAspect;
import com.evberex.communicationsuite.aspect.interfaces.ClientSecured;
import com.evberex.communicationsuite.aspect.interfaces.MobileSecured;
import com.evberex.communicationsuite.aspect.interfaces.PermissionSecured;
import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.controllers.options.LocationController;
import com.evberex.communicationsuite.controllers.timeout.TimeoutTestController;
import com.evberex.communicationsuite.exceptions.TooManyRequestException;
import com.evberex.communicationsuite.exceptions.services.AuthenticationException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IUsersRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.ILinkConfirmationRepository;
import com.evberex.communicationsuite.scheduleds.LoginCheck;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.IFavouriteReportService;
import com.evberex.communicationsuite.services.interfaces.reports.log.IReportLogsService;
import com.evberex.communicationsuite.services.interfaces.mobiles.IMobileSecuredService;
import com.evberex.communicationsuite.services.interfaces.settings.IPropertiesService;
import com.evberex.communicationsuite.services.interfaces.users.IUserService;
import com.evberex.communicationsuite.utilities.HashHelper;
import com.evberex.communicationsuite.utilities.context.Context;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.HandlerMapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import com.evberex.communicationsuite.models.options.settings.OrganizationFilterRequest;
import com.evberex.communicationsuite.services.filters.OrgPermissionGrantorService;

/**
 * The security rules every call rests on: the licence, token, client, mobile and page
 * permission checks refuse, the rate limiters refuse past their count, an invalid token sets no
 * user, and read requests leave no log row. No licence, token or key that passes is made here.
 */
class SecurityRulesTest extends JobTestSupport {

    @Autowired
    private TimeoutTestController timeoutTestController;
    @Autowired
    private SecureAspect secureAspect;
    @Autowired
    private MobileSecureAspect mobileSecureAspect;
    @Autowired
    private ClientSecureAspect clientSecureAspect;
    @Autowired
    private PermissionSecureAspect permissionSecureAspect;
    @Autowired
    private IUserService userService;
    @Autowired
    private LoginCheck loginCheck;
    @Autowired
    private Environment environment;
    @Autowired
    private ContextFilterConfig contextFilter;
    @Autowired
    private MiscService miscService;
    @Autowired
    private ObjectMapper objectMapper;
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private IUsersRepository usersRepository;
    @Autowired
    private ILinkConfirmationRepository linkConfirmationRepository;
    @Autowired
    private IFavouriteReportService favouriteReportService;

    private MockHttpServletRequest request;
    private ProceedingJoinPoint call;

    @BeforeEach
    void bindRequest() throws Throwable {
        request = new MockHttpServletRequest("POST", "/timeout/test/0");
        request.setServletPath("/timeout/test/0");
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        call = mock(ProceedingJoinPoint.class);
        when(call.proceed()).thenReturn("proceeded");
    }

    @AfterEach
    void unbindRequest() {
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    void securedCallWithoutAuthorizationIsRefusedThroughTheProxiedController() {
        signIn("no-header-user", 1);

        assertRefused(AuthorizedException.class, "You are not authorized", () -> timeoutTestController.getColumnList(0));
    }

    @Test
    void unknownApiKeyIsRefused() throws Throwable {
        request.addHeader("Authorization", "not-a-company-key");

        assertRefused(AuthorizedException.class, "You are not authorized", () -> secureAspect.secured(call, secured()));
        verify(call, never()).proceed();
    }

    @Test
    void invalidBearerTokenIsRefused() throws Throwable {
        request.addHeader("Authorization", "Bearer eyJhbGciOiJIUzI1NiJ9.eyJ1c2VybmFtZSI6ImFkbWluIn0.bm90LWEtc2lnbmF0dXJl");

        assertRefused(AuthenticationException.class, "You are not Authentication", () -> secureAspect.secured(call, secured()));
        verify(call, never()).proceed();
    }

    @Test
    void wrongServiceUuidIsRefused() {
        request.addHeader("Authorization", "service_uuid 00000000-0000-0000-0000-000000000000");

        assertRefused(AuthenticationException.class, "You are not Authentication", () -> secureAspect.secured(call, secured()));
    }

    @Test
    void missingLicenceIsRefused() throws Throwable {
        request.addHeader("Authorization", "service_uuid SERVICE_UUID_PLACEHOLDER");

        assertRefused(AuthorizedException.class, "No License Info Found", () -> secureAspect.secured(call, secured()));
        verify(call, never()).proceed();
    }

    @Test
    void expiredLicenceIsRefused() throws Throwable {
        IPropertiesService expired = mock(IPropertiesService.class);
        when(expired.getLicenseExpiration()).thenReturn("2020-01-31");
        SecureAspect aspect = new SecureAspect(userService, expired, loginCheck);
        request.addHeader("Authorization", "service_uuid SERVICE_UUID_PLACEHOLDER");

        assertRefused(AuthorizedException.class, "No License Info Found", () -> aspect.secured(call, secured()));
        verify(call, never()).proceed();
    }

    @Test
    void mobileCallIsRefusedWithoutLicenceAndWithExpiredLicence() throws Throwable {
        request.addHeader("Authorization", "Bearer 5551234");
        request.addHeader("Token", "device-token");
        IPropertiesService expired = mock(IPropertiesService.class);
        when(expired.getLicenseExpiration()).thenReturn("2020-01-31");
        MobileSecureAspect expiredAspect = new MobileSecureAspect(mock(IMobileSecuredService.class), expired);

        assertRefused(AuthorizedException.class, "No License Info Found", () -> mobileSecureAspect.mobileSecured(call, mock(MobileSecured.class)));
        assertRefused(AuthorizedException.class, "No License Info Found", () -> expiredAspect.mobileSecured(call, mock(MobileSecured.class)));
        verify(call, never()).proceed();
    }

    @Test
    void clientWithoutCredentialsOrWithUnreadablePasswordIsRefused() throws Throwable {
        assertRefused(AuthorizedException.class, "You are not authorized", () -> clientSecureAspect.clientSecured(call, mock(ClientSecured.class)));

        request.addHeader("username", "hr-sync");
        request.addHeader("password", "bm90LWVuY3J5cHRlZA==");
        assertRefused(AuthenticationException.class, "You are not Authentication", () -> clientSecureAspect.clientSecured(call, mock(ClientSecured.class)));
        verify(call, never()).proceed();
    }

    @Test
    void pagePermissionRefusesWithoutUserAndBelowTheLevelAndPassesAtIt() throws Throwable {
        request.setServletPath("/settings/cache/get");
        PermissionSecured needsCompanyRead = mock(PermissionSecured.class);
        when(needsCompanyRead.read()).thenReturn(5);
        when(needsCompanyRead.write()).thenReturn(-1);
        ContextManager.set(new Context());
        assertRefused(AuthorizedException.class, "You are not authorized", () -> permissionSecureAspect.permissionSecured(call, needsCompanyRead));

        signIn("unit-reader", 9120);
        grant(9120, "settings.cache.get", 4, 0);
        assertRefused(AuthorizedException.class, "You are not allowed", () -> permissionSecureAspect.permissionSecured(call, needsCompanyRead));

        signIn("company-reader", 9121);
        grant(9121, "settings.cache.get", 5, 0);
        assertEquals("proceeded", permissionSecureAspect.permissionSecured(call, needsCompanyRead));
    }

    @Test
    void rateLimiterRefusesTheUserPastSixtyCallsAMinute() throws Throwable {
        User user = new User();
        user.setUserId(-(int) (System.nanoTime() % 1_000_000) - 1);
        Context context = new Context();
        context.setUser(user);
        ContextManager.set(context);
        RateLimiterAspect aspect = new RateLimiterAspect(environment);
        RateLimiter annotation = mock(RateLimiter.class);

        for (int i = 0; i < 60; i++) {
            assertEquals("proceeded", aspect.rateLimiter(call, annotation));
        }
        assertThrows(TooManyRequestException.class, () -> aspect.rateLimiter(call, annotation));
    }

    @Test
    void bucketRateLimiterRefusesPastTheMethodsCapacity() throws Exception {
        RateLimiter2Aspect aspect = new RateLimiter2Aspect();
        JoinPoint joinPoint = mock(JoinPoint.class);
        MethodSignature signature = mock(MethodSignature.class);
        when(joinPoint.getSignature()).thenReturn(signature);
        when(signature.getMethod()).thenReturn(LocationController.class.getMethod("index2"));

        for (int i = 0; i < 10; i++) {
            aspect.enforceRateLimit(joinPoint);
        }
        assertThrows(TooManyRequestException.class, () -> aspect.enforceRateLimit(joinPoint));
    }

    @Test
    void invalidBearerTokenLeavesTheRequestWithoutUser() throws Exception {
        signIn("token-owner", 1);
        ContextManager.clear();
        request.addHeader("Authorization", "Bearer eyJhbGciOiJIUzI1NiJ9.eyJ1c2VybmFtZSI6InRva2VuLW93bmVyIiwiYXBwX3R5cGUiOiJjcyJ9.bm90LWEtc2lnbmF0dXJl");
        Context[] seen = new Context[1];

        contextFilter.doFilter(request, new MockHttpServletResponse(), (req, res) -> seen[0] = ContextManager.get());

        assertNull(seen[0].getUser());
    }

    @Test
    void wrongServiceUuidLeavesTheRequestWithoutUser() throws Exception {
        User user = signIn("service-named-user", 1);
        ContextManager.clear();
        request.addHeader("Authorization", "service_uuid 00000000-0000-0000-0000-000000000000");
        request.addHeader("user", user.getUserId().toString());
        Context[] seen = new Context[1];

        contextFilter.doFilter(request, new MockHttpServletResponse(), (req, res) -> seen[0] = ContextManager.get());

        assertNull(seen[0].getUser());
    }

    @Test
    void reportCellTokensAreReadOnlyWithTheConfiguredKey() {
        HashHelper configured = new HashHelper("[1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16]");
        String token = configured.encrypt(Map.of("unit_id", "7"));

        assertEquals("7", configured.decrypt(token).get("unit_id"));
        assertTrue(new HashHelper("[0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0]").decrypt(token).isEmpty());
    }

    @Test
    void reportCellTokensMadeByManyCallsAtOnceAreEachReadBack() throws Exception {
        HashHelper configured = new HashHelper("[1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16]");
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<Future<Object>> cells = new ArrayList<>();
        for (int i = 0; i < 2000; i++) {
            String unitId = String.valueOf(i);
            cells.add(pool.submit(() -> configured.decrypt(configured.encrypt(Map.of("unit_id", unitId))).opt("unit_id")));
        }
        for (int i = 0; i < cells.size(); i++) {
            assertEquals(String.valueOf(i), cells.get(i).get());
        }
        pool.shutdown();
    }

    @Test
    void readRequestsAreNotLoggedBelowTraceLevel() throws Exception {
        User user = signIn("read-only-caller", 1);
        request = new MockHttpServletRequest("GET", "/engine/list/get");
        request.setServletPath("/engine/list/get");
        request.addHeader("Authorization", "service_uuid anything");
        request.addHeader("user", user.getUserId().toString());
        IReportLogsService logService = mock(IReportLogsService.class);
        LoggableAspect requestLog = new LoggableAspect(miscService, objectMapper, userService, logService, permissionsService,
                usersRepository, linkConfirmationRepository, environment, favouriteReportService);

        requestLog.doFilter(request, new MockHttpServletResponse(),
                (req, res) -> req.setAttribute(HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE, Map.of()));

        verify(logService, never()).insertPageLog(any());
    }

    private Secured secured() throws NoSuchMethodException {
        return TimeoutTestController.class.getMethod("getColumnList", Integer.class).getAnnotation(Secured.class);
    }

    private static void assertRefused(Class<? extends RuntimeException> type, String message, Executable call) {
        RuntimeException refusal = assertThrows(type, call);
        assertEquals(message, refusal.getMessage());
    }

    @Autowired
    private OrgPermissionGrantorService orgPermissionGrantorService;

    @Test
    void organizationFilterRefusesAPageWithoutPermissionRecord() {
        signIn("no-page-right", 9309);
        OrganizationFilterRequest request = OrganizationFilterRequest.builder().build();

        assertRefused(AuthorizedException.class, "Unauthorized",
                () -> orgPermissionGrantorService.organizationFilterByPermission(request, "settings.sites", true));
    }
}
