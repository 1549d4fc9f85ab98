/*
 * Drives the request context filter and the request-logging filter directly with mock servlet
 * requests and checks what each leaves behind. The context test captures ContextManager's value
 * from inside the filter chain, then checks that it is gone once doFilter returns. The logging
 * tests build LoggableAspect by hand from the autowired beans but with a mocked
 * IReportLogsService, and read the ReportLogs row it hands to insertPageLog. A last test calls the
 * exception handler while the context holds no user.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.aspect.config.ContextFilterConfig;
import com.evberex.communicationsuite.aspect.config.LoggableAspect;
import com.evberex.communicationsuite.exceptions.ApiExceptionHandler;
import com.evberex.communicationsuite.models.reports.ReportLogs;
import com.evberex.communicationsuite.repositories.interfaces.IUsersRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.ILinkConfirmationRepository;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.IFavouriteReportService;
import com.evberex.communicationsuite.services.interfaces.reports.log.IReportLogsService;
import com.evberex.communicationsuite.services.interfaces.users.IUserService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.utilities.context.Context;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintViolationException;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.servlet.HandlerMapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

/**
 * The request context every call runs in, set by the context filter for the request and
 * cleared after it, and the log row each call leaves.
 */
class RequestContextJobTest extends JobTestSupport {

    /**
     * The bean under test in the first case; its doFilter is called directly, outside any servlet
     * container.
     */
    @Autowired
    private ContextFilterConfig contextFilter;

    /**
     * The beans from here down to the favourite service are the constructor arguments of
     * LoggableAspect, taken from the context so that only the log service has to be replaced with
     * a mock.
     */
    @Autowired
    private MiscService miscService;
    @Autowired
    private ObjectMapper objectMapper;
    @Autowired
    private IUserService userService;
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private IUsersRepository usersRepository;
    @Autowired
    private ILinkConfirmationRepository linkConfirmationRepository;
    @Autowired
    private Environment environment;
    @Autowired
    private IFavouriteReportService favouriteReportService;
    /**
     * Used only by the last test, which calls it with no signed-in user in the context.
     */
    @Autowired
    private ApiExceptionHandler apiExceptionHandler;

    @Test
    void setsTheRequestContextForTheCallAndClearsItAfter() throws Exception {
        // Both users are signed in, but the header below names only the first, so the context must
        // hold the user named by that header and not the one signed in after it.
        User user = signIn("context-user", 1);
        signIn("context-other", 1);
        // Clearing here means any context the chain sees must have been built by the filter
        // itself, and it gives the final assertNull its meaning.
        ContextManager.clear();
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/users/me/get");
        request.setServletPath("/users/me/get");
        request.addHeader("Authorization", "service_uuid SERVICE_UUID_PLACEHOLDER");
        request.addHeader("user", user.getUserId().toString());
        // Each of these headers maps to one field the assertions read: app_type to the login type,
        // enable-show-graph to the user's show-graph flag, X-REAL-IP to the client IP and
        // Accept-Language to the language.
        request.addHeader("app_type", "bill");
        request.addHeader("enable-show-graph", "1");
        request.addHeader("X-REAL-IP", "10.1.2.3");
        request.addHeader("Accept-Language", "en-GB,en;q=0.9");
        List<Context> seen = new ArrayList<>();

        // The chain lambda runs while the filter has the context set, so ContextManager.get()
        // taken there is the request's context; by the time doFilter returns, the filter has
        // cleared it again.
        contextFilter.doFilter(request, new MockHttpServletResponse(), (req, res) -> seen.add(ContextManager.get()));

        Context context = seen.get(0);
        assertEquals(user.getUserId(), context.getUser().getUserId());
        assertEquals("context-user", context.getUser().getUserName());
        assertEquals("bill", context.getLoginType());
        assertEquals(1, context.getUser().getShowGraph());
        assertEquals("10.1.2.3", context.getClientIp());
        assertEquals("/users/me/get", context.getRequestUrl());
        // No header carries a country code, so this value comes from the filter and not from the
        // request.
        assertEquals("+90", context.getCountryCode());
        // The header "en-GB,en;q=0.9" is cut down to its leading language code, "en", before it is
        // stored.
        assertEquals("en", context.getAcceptLanguage());
        assertNull(ContextManager.get());
    }

    @Test
    void logsTheCallWithItsUserRightsParametersAndStatus() throws Exception {
        User user = signIn("logged-user", 9201);
        // The grant gives engine.start the two numbers 6 and 5, which come back in the log row as
        // the rights text "6 / 5".
        grant(9201, "engine.start", 6, 5);
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/engine/start");
        request.setServletPath("/engine/start");
        request.setQueryString("engine_id=5");
        // The query string and the parameter map are set separately because the mock request does
        // not derive one from the other, and the log keeps both: "?engine_id=5" and the JSON map.
        request.addParameter("engine_id", "5");
        request.addHeader("Authorization", "service_uuid anything");
        request.addHeader("user", user.getUserId().toString());
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The log row is written by a positional INSERT that only SQL Server runs (it skips the
        // identity column), so the row the filter builds is taken at the log service.
        IReportLogsService logService = mock(IReportLogsService.class);
        // Built by hand rather than autowired, so the row reaches the mocked log service instead
        // of the database.
        LoggableAspect requestLog = new LoggableAspect(miscService, objectMapper, userService, logService, permissionsService,
                usersRepository, linkConfirmationRepository, environment, favouriteReportService);

        requestLog.doFilter(request, response, (req, res) -> {
            // Sets the attribute that Spring's handler mapping fills during a real dispatch, here
            // with no path variables.
            req.setAttribute(HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE, Map.of());
            // The body is written inside the chain, and the last assertion checks that it still
            // reaches the response after the filter has run.
            res.getWriter().write("{\"result\":\"started\"}");
        });

        ArgumentCaptor<ReportLogs> logged = ArgumentCaptor.forClass(ReportLogs.class);
        verify(logService).insertPageLog(logged.capture());
        ReportLogs log = logged.getValue();
        assertEquals(Long.valueOf(user.getUserId()), log.getUserId());
        assertEquals("logged-user", log.getUserName());
        assertEquals(user.getCompanyId(), log.getCompanyId());
        // The logged URL is the permission key granted above, not the servlet path /engine/start.
        assertEquals("engine.start", log.getUrl());
        assertEquals("6 / 5", log.getRights());
        assertEquals("POST", log.getMethod());
        assertEquals("?engine_id=5", log.getUrlParameters());
        assertEquals("{\"engine_id\":[\"5\"]}", log.getParameter());
        // The status is stored as text; the mock response keeps its default of 200 because the
        // chain never sets one.
        assertEquals("200", log.getHttpStatus());
        assertEquals("{\"result\":\"started\"}", response.getContentAsString());
    }

    @Test
    void answersEveryCallThroughTheRequestLogAndLetsHandlerErrorsThrough() throws Exception {
        User user = signIn("answered-user", 9202);
        grant(9202, "engine.start", 6, 5);
        IReportLogsService logService = mock(IReportLogsService.class);
        // Started without a profile, as against a real SQL Server.
        LoggableAspect requestLog = new LoggableAspect(miscService, objectMapper, userService, logService, permissionsService,
                usersRepository, linkConfirmationRepository, new MockEnvironment(), favouriteReportService);
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/engine/start");
        request.setServletPath("/engine/start");
        request.addHeader("Authorization", "service_uuid anything");
        request.addHeader("user", user.getUserId().toString());
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockHttpServletResponse preflight = new MockHttpServletResponse();

        requestLog.doFilter(request, response, (req, res) -> {
            req.setAttribute(HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE, Map.of());
            res.getWriter().write("{\"result\":\"started\"}");
        });
        // An OPTIONS preflight to the same path must get the chain's body through unchanged.
        requestLog.doFilter(new MockHttpServletRequest("OPTIONS", "/engine/start"), preflight,
                (req, res) -> res.getWriter().write("{}"));

        assertEquals("{\"result\":\"started\"}", response.getContentAsString());
        // verify without a count means exactly one call, so the POST was logged and the OPTIONS
        // request added no second row.
        verify(logService).insertPageLog(any(ReportLogs.class));
        assertEquals("{}", preflight.getContentAsString());
        // Reuses the signed-in POST; an IOException from the handler propagates out of doFilter
        // instead of being turned into a response.
        assertThrows(IOException.class, () -> requestLog.doFilter(request, new MockHttpServletResponse(), (req, res) -> {
            throw new IOException("handler failed");
        }));
    }

    @Test
    void invalidParametersWithoutSignedInUserAnswer422() {
        // A context with no user in it, as for a request that never signed in.
        ContextManager.set(new Context());

        // An empty violation set is enough here; what matters is that the handler answers without
        // a user to read from the context.
        ResponseEntity<Object> answer = apiExceptionHandler.handleConstraintViolation(new ConstraintViolationException(Set.of()));

        assertEquals(422, answer.getStatusCodeValue());
    }
}
