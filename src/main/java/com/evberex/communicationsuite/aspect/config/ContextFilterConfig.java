/*
 * Builds a per-request Context from request headers, resolves the calling user from the
 * Authorization header in one of several ways, and exposes both through ContextManager and the
 * SLF4J MDC while the rest of the filter chain runs. doFilter first copies plain headers into the
 * context, then picks a user-resolution branch by header shape, and last sets the token, country
 * code and language. The chain runs inside try/finally, so MDC and ContextManager are cleared even
 * when downstream code throws. isShowGraph derives the graph flag for token-resolved users from
 * the path, the form body and the query string. The only state held between requests is the
 * injected user service.
 */
package com.evberex.communicationsuite.aspect.config;

import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.interfaces.users.IUserService;
import com.evberex.communicationsuite.utilities.JWTUtil;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.RequestHeaderUtils;
import com.evberex.communicationsuite.utilities.context.Context;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import io.jsonwebtoken.Claims;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.PostConstruct;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.MDC;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.util.MultiValueMap;
import org.springframework.web.servlet.HandlerMapping;

/**
 * Ordered at highest precedence so the context is populated before lower-precedence filters and
 * handlers read it.
 */
@Configuration
@Order(Ordered.HIGHEST_PRECEDENCE)
public class ContextFilterConfig implements Filter, LoggerSupport {

    /**
     * Source of every user and company lookup; assigned once in the constructor.
     */
    private IUserService userProfileService;

    public ContextFilterConfig(IUserService profileService) {
        this.userProfileService = profileService;
    }

    @PostConstruct
    public void postConstruct() {
        getLogger().info("[ContextFilterConfig] initialize successfully.");
    }

    /**
     * Nothing to set up here, since the service arrives through the constructor.
     */
    public void init(FilterConfig filterConfig) {

    }

    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        Context ctx = new Context();

        String acceptLanguage = RequestHeaderUtils.extractLanguageFromHeader(request);
        ctx.setAcceptLanguage(acceptLanguage);

        String realIpHeader = request.getHeader("X-REAL-IP");
        // A non-empty X-REAL-IP header wins; otherwise the address of the direct connection is
        // used.
        ctx.setClientIp(!StringUtils.isEmpty(realIpHeader) ? realIpHeader : request.getRemoteAddr());

        String authorizationHeaderValue = request.getHeader("Authorization");
        ctx.setUserAgent(request.getHeader("User-Agent"));
        ctx.setClientVersion(request.getHeader("client-version"));
        ctx.setTerminalId(request.getHeader("Terminal-Id"));
        ctx.setTerminalModel(request.getHeader("Terminal-Model"));
        ctx.setRequestVersion(request.getHeader("version"));
        // A failure reading the servlet path is swallowed and leaves the request URL unset.
        try {
            ctx.setRequestUrl((((HttpServletRequest) servletRequest).getServletPath()));
        } catch (Exception exception) {

        }
        User user = null;

        // Branch order matters: service prefix first, then short Bearer values, and everything
        // else is treated as a token. Without Authorization, a username header alone yields a
        // synthetic user.
        if (Objects.nonNull(authorizationHeaderValue) && !StringUtils.isBlank(authorizationHeaderValue)) {
            // The value after the "service_uuid" prefix is trimmed before comparison, so
            // "service_uuid  X" compares as "X". The user id comes from the separate "user"
            // header.
            if (StringUtils.startsWith(authorizationHeaderValue, "service_uuid") && authorizationHeaderValue.substring("service_uuid".length()).trim().equals("SERVICE_UUID_PLACEHOLDER")) {
                try {
                    user = userProfileService.getUserInfoByUserId(request.getHeader("user"));
                    // Graph display is 1 only when the enable-show-graph header, stripped, is
                    // exactly "1"; any other value or absence gives 0.
                    user.setShowGraph(Objects.nonNull(request.getHeader("enable-show-graph")) && request.getHeader("enable-show-graph").strip().equals("1") ? 1 : 0);
                    if (Objects.nonNull(user)) {
                        user.setLocale(StringUtils.isEmpty(user.getLocale()) ? "tr" : user.getLocale());
                        ctx.setUser(user);
                        // Login type comes from the app_type header, defaulting to "cs" when it is
                        // empty.
                        ctx.setLoginType(StringUtils.isEmpty(request.getHeader("app_type")) ? "cs" : request.getHeader("app_type"));
                    }
                } catch (Exception exception) {
                    // Any lookup failure leaves the request without a user instead of failing it.
                    ctx.setUser(null);
                }
            } else if (StringUtils.startsWith(authorizationHeaderValue, "Bearer ") && (authorizationHeaderValue.length() < 21)) {
                try {
                    // Example: "Bearer +901234" becomes " +901234", then " 1234" after "+90" is
                    // removed, then "1234" after trimming.
                    String extension = authorizationHeaderValue.substring("Bearer".length()).replace("+90", "").trim();
                    user = userProfileService.getUserInfoByExtension(extension);
                    if (Objects.nonNull(user)) {
                        ctx.setUser(user);
                    }
                } catch (Exception exception) {
                    ctx.setUser(null);
                }
            } else {
                try {
                    // A missing username or app_type claim makes toString throw, which routes the
                    // request to the company fallback below.
                    Claims claims = JWTUtil.decodeJW(authorizationHeaderValue);
                    String username = claims.get("username").toString();
                    ctx.setLoginType(claims.get("app_type").toString());
                    user = userProfileService.getUserInfoByUsername(username);
                    user.setShowGraph(isShowGraph(request, user));
                    if (Objects.nonNull(user)) {
                        user.setLocale(StringUtils.isEmpty(user.getLocale()) ? "tr" : user.getLocale());
                        ctx.setUser(user);
                    }
                } catch (Exception exception) {
                    // Fallback treats the whole header as an API key. If a company name comes back
                    // and its API user exists, the request runs as "<company> Admin" with login
                    // type "cc". Otherwise no user is set.
                    String companyName = null;
                    try {
                        companyName = userProfileService.getCompanyByAPI(request.getHeader("Authorization"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (Objects.isNull(companyName))
                        ctx.setUser(null);
                    if (Objects.nonNull(companyName) && userProfileService.doesAPIUserExists(companyName)) {
                        ctx.setUser(userProfileService.getUserInfoByUsername(companyName.concat(" Admin")));
                        ctx.setLoginType("cc");
                    } else {
                        ctx.setUser(null);
                    }
                }
            }
        } else if (Objects.nonNull(request.getHeader("username"))) {
            // Synthetic user with locale EN, id 0, profile 2, and the header name behind a fixed
            // prefix.
            user = new User();
            user.setLocale("EN");
            user.setUserName("(Organization Updater) " + request.getHeader("username"));
            user.setUserId(0);
            user.setProfileId(2);
            ctx.setUser(user);
        }
        // The raw header value is stored, or null when the header is absent.
        ctx.setToken(authorizationHeaderValue);

        // The country code is fixed and does not depend on the request.
        ctx.setCountryCode("+90");

        // A resolved or synthetic user's locale overrides the header language, with "tr" used when
        // the locale is empty.
        if (Objects.nonNull(user))
            ctx.setAcceptLanguage(StringUtils.isEmpty(user.getLocale()) ? "tr" : user.getLocale());
        // Trace Implementation
        MDC.put("X-REAL-IP", request.getHeader("X-REAL-IP"));
        // Logs the header language even when the user's locale has replaced it in the context.
        MDC.put("accept_lang", acceptLanguage);
        // userId and username are added only when some branch set a user.
        if (null != ctx.getUser()) {
            MDC.put("userId", String.valueOf(ctx.getUser().getUserId()));
            MDC.put("username", ctx.getUser().getUserName());
        }
        // Clearing in finally stops a reused thread from carrying this request's context or MDC
        // entries into the next request.
        try {
            ContextManager.set(ctx);
            filterChain.doFilter(request, response);
        } finally {
            MDC.clear();
            ContextManager.clear();
        }
    }

    /**
     * An enable-show-graph header of "1" forces 1. Otherwise the result is 1 only when the page id
     * has no "export", no custom date filter is present, and the user's stored flag is 1.
     */
    private int isShowGraph(HttpServletRequest httpRequest, User user) {
        if (Objects.nonNull(httpRequest.getHeader("enable-show-graph")) && httpRequest.getHeader("enable-show-graph").strip().equals("1"))
            return 1;
        String pageId;
        Map<String, String> pathVariables = (Map<String, String>) httpRequest.getAttribute(HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE);
        if (Objects.nonNull(pathVariables) && !pathVariables.isEmpty()) {
            // Only the first path variable is used; its length plus one trailing slash is cut from
            // the path. Example: "/reports/sales/42" with value "42" gives substring(1, 14),
            // "reports/sales", then "reports.sales".
            String pathParam = pathVariables.entrySet().iterator().next().getValue();
            pageId = httpRequest.getServletPath().substring(1, httpRequest.getServletPath().length() - pathParam.length() - 1).replace("/", ".");
        } else {
            // Without path variables, "/reports/export" becomes "reports.export", and that export
            // match forces 0 below.
            pageId = httpRequest.getServletPath().substring(1).replace("/", ".");
        }
        // A custom filter means date_type or t1_, t2_ or t3_date_type has "9" as its first value.
        boolean hasCustomDateTimeFilter = false;
        if (Objects.nonNull(httpRequest.getContentType()) && httpRequest.getContentType().contains("x-www-form-urlencoded")) {
            Map<String, String[]> requestParameterMap = httpRequest.getParameterMap();
            hasCustomDateTimeFilter = Objects.nonNull(requestParameterMap) && !requestParameterMap.isEmpty()
                    && ((requestParameterMap.containsKey("date_type") && requestParameterMap.get("date_type")[0].equals("9"))
                    || (requestParameterMap.containsKey("t1_date_type") && requestParameterMap.get("t1_date_type")[0].equals("9"))
                    || (requestParameterMap.containsKey("t2_date_type") && requestParameterMap.get("t2_date_type")[0].equals("9"))
                    || (requestParameterMap.containsKey("t3_date_type") && requestParameterMap.get("t3_date_type")[0].equals("9")));
        }
        // When a query string exists, its result replaces the form-body result rather than being
        // combined with it.
        if (Objects.nonNull(httpRequest.getQueryString())) {
            MultiValueMap<String, String> requestParameterMap = ReportUtility.convertQueryParamToMultiValuedMap(httpRequest.getQueryString());
            hasCustomDateTimeFilter = !requestParameterMap.isEmpty()
                    && ((requestParameterMap.containsKey("date_type") && requestParameterMap.get("date_type").get(0).equals("9"))
                    || (requestParameterMap.containsKey("t1_date_type") && requestParameterMap.get("t1_date_type").get(0).equals("9"))
                    || (requestParameterMap.containsKey("t2_date_type") && requestParameterMap.get("t2_date_type").get(0).equals("9"))
                    || (requestParameterMap.containsKey("t3_date_type") && requestParameterMap.get("t3_date_type").get(0).equals("9")));
        }
        return !pageId.contains("export") && !hasCustomDateTimeFilter && Objects.nonNull(user.getShowGraph()) && user.getShowGraph().equals(1) ? 1 : 0;
    }

    /**
     * No resources are held, so there is nothing to release.
     */
    public void destroy() {

    }
}
