/*
 * Prepares report requests before they run by stamping the current viewer's user id and narrowing
 * the request's company, site, department and user filters through the inherited
 * organizationFilterByPermission, using a page id that MiscService reads from the HTTP request.
 * The export entry points (prepareRequestAndFilterOrganization) use the export page id and raise
 * the row count to at least 50. They then reject the request with a localized message when all
 * four organization lists come back containing -2. The listing entry points (filterRequest) skip
 * the narrowing only when subscribers is 1 and at least one organization list was sent.
 * parseFavQueryString turns a saved favourite report's stored query string into a multi-value map,
 * copying its visibility, name and description into the caller's form.
 */
package com.evberex.communicationsuite.services.filters;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.FavouriteReport;
import com.evberex.communicationsuite.models.reports.requests.BaseReportRequest;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.requests.CallTransferReportRequest;
import com.evberex.communicationsuite.models.reports.requests.PbxReportRequest;
import com.evberex.communicationsuite.models.reports.requests.PersonnelListReportRequest;
import com.evberex.communicationsuite.models.settings.requests.MobileStatusRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsCompanyService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsDepartmentService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsSiteService;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;

@Service
@Getter
@EqualsAndHashCode(callSuper = true)
@SuperBuilder
public abstract class OrgRequestEditorService extends OrgPermissionGrantorService {

    /**
     * Source of page ids for every context-based entry point; set by the constructor or by the
     * builder's miscService(...).
     */
    private MiscService miscService;

    /**
     * Hands the four organization services to the superclass and keeps MiscService for page id
     * lookups.
     */
    @Autowired
    protected OrgRequestEditorService(IPermissionsService permissionsService, ISettingsSiteService siteService,
                                      ISettingsCompanyService companyService, ISettingsDepartmentService departmentService,
                                      MiscService miscServiceArg) {
        super(permissionsService, siteService, companyService, departmentService);
        this.miscService = miscServiceArg;
    }

    /**
     * Reads the user from ContextManager, so it needs a user in the current context. Unlike the
     * BaseReportRequest overload, the export page id is passed on without removing an "n." prefix.
     */
    public void prepareRequestAndFilterOrganization(MultiValueMap<String, String> form, CallListReportRequest request,
                                                    HttpServletRequest httpRequest) throws BadRequestException {
        User user = ContextManager.get().getUser();
        request.setViewerUserId(user.getUserId());
        // The bundle follows the user's locale so that the rejection message below is shown in
        // that language.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        String pageId = miscService.getPageIdForExports(httpRequest);
        organizationFilterByPermission(user, request, pageId);
        // The row count never drops below 50: null becomes 50, 20 becomes 50, and 200 stays 200.
        if (Objects.nonNull(request.getRow())) {
            request.setRow(Math.max(request.getRow(), 50));
        } else {
            request.setRow(50);
        }
        //no permission on any organization level (-2 everywhere) means nothing may be exported
        if (Objects.nonNull(request.getCompanies()) && request.getCompanies().contains(-2)
                && Objects.nonNull(request.getSites()) && request.getSites().contains(-2)
                && Objects.nonNull(request.getDepartments()) && request.getDepartments().contains(-2)
                && Objects.nonNull(request.getUsers()) && request.getUsers().contains(-2)) {
            // Every one of the four lists must be non-null and contain -2 to throw. If companies,
            // sites and departments hold [-2] but users is null, the request passes.
            throw new BadRequestException(bundle.getString("You_do_not_have_permission_export"));
        }
    }

    /**
     * Same steps as the CallListReportRequest overload: context user, export page id without
     * prefix removal, row floor of 50, and the all -2 rejection.
     */
    public void prepareRequestAndFilterOrganization(MultiValueMap<String, String> form, PersonnelListReportRequest request,
                                                    HttpServletRequest httpRequest) throws BadRequestException {
        User user = ContextManager.get().getUser();
        request.setViewerUserId(user.getUserId());
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        String pageId = miscService.getPageIdForExports(httpRequest);
        organizationFilterByPermission(user, request, pageId);
        if (Objects.nonNull(request.getRow())) {
            request.setRow(Math.max(request.getRow(), 50));
        } else {
            request.setRow(50);
        }
        //no permission on any organization level (-2 everywhere) means nothing may be exported
        if (Objects.nonNull(request.getCompanies()) && request.getCompanies().contains(-2)
                && Objects.nonNull(request.getSites()) && request.getSites().contains(-2)
                && Objects.nonNull(request.getDepartments()) && request.getDepartments().contains(-2)
                && Objects.nonNull(request.getUsers()) && request.getUsers().contains(-2)) {
            throw new BadRequestException(bundle.getString("You_do_not_have_permission_export"));
        }
    }

    /**
     * Applies no row floor; only the permission narrowing and the all -2 rejection run.
     */
    public void prepareRequestAndFilterOrganization(MultiValueMap<String, String> form, PbxReportRequest request, HttpServletRequest httpRequest) throws BadRequestException {
        User user = ContextManager.get().getUser();
        request.setViewerUserId(user.getUserId());
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        String pageId = miscService.getPageIdForExports(httpRequest);
        organizationFilterByPermission(user, request, pageId);
        // Uses the same rule as the other export overloads, so a single null or -2-free level lets
        // the request through.
        if (Objects.nonNull(request.getCompanies()) && request.getCompanies().contains(-2)
                && Objects.nonNull(request.getSites()) && request.getSites().contains(-2)
                && Objects.nonNull(request.getDepartments()) && request.getDepartments().contains(-2)
                && Objects.nonNull(request.getUsers()) && request.getUsers().contains(-2)) {
            throw new BadRequestException(bundle.getString("You_do_not_have_permission_export"));
        }
    }

    /**
     * Uses the plain page id rather than the export one, and never throws.
     */
    public void filterRequest(CallListReportRequest request, HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        request.setViewerUserId(user.getUserId());
        String pageId = miscService.getPageId(httpRequest);
        // A page id such as "n.x" becomes "x" before the permission lookup; ids without the prefix
        // pass unchanged.
        if (pageId.startsWith("n.")) {
            //drop the "n." prefix from the page id
            pageId = pageId.substring(2);
        }
        // Narrowing runs when subscribers is null, when it is not 1, or when all four lists are
        // null. With subscribers 1 and sites [3], the lists are kept as sent. With subscribers 1
        // and no lists, the narrowing still runs.
        if (!Objects.nonNull(request.getSubscribers()) || request.getSubscribers() != 1 || (!Objects.nonNull(request.getCompanies())
                && !Objects.nonNull(request.getSites())
                && !Objects.nonNull(request.getDepartments())
                && !Objects.nonNull(request.getUsers()))) {
            organizationFilterByPermission(user, request, pageId);
        }
    }

    /**
     * Same prefix removal and subscriber rule as the CallListReportRequest overload, applied to
     * transfer reports.
     */
    public void filterRequest(CallTransferReportRequest request, HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        request.setViewerUserId(user.getUserId());
        String pageId = miscService.getPageId(httpRequest);
        if (pageId.startsWith("n.")) {
            //drop the "n." prefix from the page id
            pageId = pageId.substring(2);
        }
        if (!Objects.nonNull(request.getSubscribers()) || request.getSubscribers() != 1 || (!Objects.nonNull(request.getCompanies())
                && !Objects.nonNull(request.getSites())
                && !Objects.nonNull(request.getDepartments())
                && !Objects.nonNull(request.getUsers()))) {
            organizationFilterByPermission(user, request, pageId);
        }
    }

    /**
     * Takes the page id directly, so no prefix is removed and no HTTP request is needed. The same
     * subscriber rule decides whether narrowing runs.
     */
    public void filterDashboardChartRequest(BaseReportRequest request,String pageId) {
        User user = ContextManager.get().getUser();
        request.setViewerUserId(user.getUserId());
        if (!Objects.nonNull(request.getSubscribers()) || request.getSubscribers() != 1 || (!Objects.nonNull(request.getCompanies())
                && !Objects.nonNull(request.getSites())
                && !Objects.nonNull(request.getDepartments())
                && !Objects.nonNull(request.getUsers()))) {
            organizationFilterByPermission(user, request, pageId);
        }
    }

    /**
     * General report path: same prefix removal and subscriber rule as the typed overloads.
     */
    public void filterRequest(BaseReportRequest request, HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        request.setViewerUserId(user.getUserId());
        String pageId = miscService.getPageId(httpRequest);
        if (pageId.startsWith("n.")) {
            //drop the "n." prefix from the page id
            pageId = pageId.substring(2);
        }
        if (!Objects.nonNull(request.getSubscribers()) || request.getSubscribers() != 1 || (!Objects.nonNull(request.getCompanies())
                && !Objects.nonNull(request.getSites())
                && !Objects.nonNull(request.getDepartments())
                && !Objects.nonNull(request.getUsers()))) {
            organizationFilterByPermission(user, request, pageId);
        }
    }

    /**
     * The only export overload that removes the "n." prefix. The prefix is removed before
     * narrowing so the permission lookup sees the bare page id.
     */
    public void prepareRequestAndFilterOrganization(BaseReportRequest request, HttpServletRequest httpRequest) throws BadRequestException {
        User user = ContextManager.get().getUser();
        request.setViewerUserId(user.getUserId());
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        String pageId = miscService.getPageIdForExports(httpRequest);
        if (pageId.startsWith("n.")) {
            //drop the "n." prefix from the page id
            pageId = pageId.substring(2);
        }
        organizationFilterByPermission(user, request, pageId);
        // Applies the same row floor as above: null or a value under 50 becomes 50.
        if (Objects.nonNull(request.getRow())) {
            request.setRow(Math.max(request.getRow(), 50));
        } else {
            request.setRow(50);
        }
        //no permission on any organization level (-2 everywhere) means nothing may be exported
        if (Objects.nonNull(request.getCompanies()) && request.getCompanies().contains(-2)
                && Objects.nonNull(request.getSites()) && request.getSites().contains(-2)
                && Objects.nonNull(request.getDepartments()) && request.getDepartments().contains(-2)
                && Objects.nonNull(request.getUsers()) && request.getUsers().contains(-2)) {
            throw new BadRequestException(bundle.getString("You_do_not_have_permission_export"));
        }
    }

    /**
     * Takes the user and page id from the caller instead of ContextManager and MiscService, and
     * always narrows without checking subscribers.
     */
    public void filterRequest(User user, CallListReportRequest request, String pageId) {
        request.setViewerUserId(user.getUserId());
        organizationFilterByPermission(user, request, pageId);
    }

    /**
     * Always narrows a bill list request for the given user and page.
     */
    public void filterRequest(User user, BillListReportRequest request, String pageId) {
        request.setViewerUserId(user.getUserId());
        organizationFilterByPermission(user, request, pageId);
    }

    public void filterRequest(User user, PersonnelListReportRequest request, String pageId) {
        request.setViewerUserId(user.getUserId());
        organizationFilterByPermission(user, request, pageId);
    }

    /**
     * This request type stores the viewer through setViewerId rather than setViewerUserId.
     */
    public void filterRequest(User user, MobileStatusRequest request, String pageId) {
        request.setViewerId(user.getUserId());
        organizationFilterByPermission(user, request, pageId);
    }

    /**
     * Returns a new map of the decoded query pairs; the given form only receives the three extra
     * entries.
     */
    public MultiValueMap<String, String> parseFavQueryString(FavouriteReport favouriteReport, MultiValueMap<String, String> form) throws UnsupportedEncodingException, JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();
        // The parameters are serialized to JSON and read back through getValue for each key. A
        // stored value that is not a string is still turned into text by toString.
        String queryString = getValue(mapper.writeValueAsString(favouriteReport.getParameters())).get("query_string").toString();
        String visibility = getValue(mapper.writeValueAsString(favouriteReport.getParameters())).get("visibility").toString();
        // put replaces any values the form already held under these keys.
        form.put("visibility_service", Collections.singletonList(visibility));
        form.put("report_title_override", Collections.singletonList(favouriteReport.getName()));
        form.put("fav_report_description", Collections.singletonList(favouriteReport.getDescription()));
        // Spring's tokenizer trims each token and drops empty ones, so "a=1&&b" yields ["a=1",
        // "b"].
        String[] pairs = StringUtils.tokenizeToStringArray(queryString, "&");
        // LinkedMultiValueMap keeps pair order and collects repeated names, so "s=1&s=2" gives s →
        // [1, 2].
        MultiValueMap<String, String> result = new LinkedMultiValueMap<>(pairs.length);
        for (String pair : pairs) {
            int idx = pair.indexOf('=');
            // A token with no '=' becomes a key whose value is null.
            if (idx == -1) {
                result.add(URLDecoder.decode(pair, "UTF-8"), null);
            } else {
                // The split is at the first '=', so "x=a=b" gives name "x" and value "a=b".
                // URLDecoder turns '+' into a space and decodes %XX escapes as UTF-8.
                String name = URLDecoder.decode(pair.substring(0, idx), "UTF-8");
                String value = URLDecoder.decode(pair.substring(idx + 1), "UTF-8");
                result.add(name, value);
            }
        }
        return result;
    }

    /**
     * Builder companion for SuperBuilder. It carries miscService alongside the superclass
     * builder's fields, and miscService(...) returns self() so calls can be chained.
     */
    public static abstract class OrgRequestEditorServiceBuilder<C extends OrgRequestEditorService, B extends OrgRequestEditorService.OrgRequestEditorServiceBuilder<C, B>> extends OrgPermissionGrantorServiceBuilder<C, B> {
        private MiscService miscService;

        public B miscService(MiscService miscService) {
            this.miscService = miscService;
            return self();
        }
    }
}
