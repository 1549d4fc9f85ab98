/*
 * Serves custom dashboards: it loads a dashboard, checks that the caller can see it, and fills
 * each item's widget with data from the report API behind that item's favourite report, or with a
 * cached response. Cached responses are keyed by item id and by the caller's organization read
 * scope serialized as JSON, so callers with the same scope reuse one response. Store, update,
 * delete and clone run validation and permission checks before calling the repository. Update and
 * delete then queue a notification email for the dashboard's creator when someone else made the
 * change. The only state is the injected collaborators; the login type from ContextManager decides
 * caching and is passed along on outgoing API calls.
 */
package com.evberex.communicationsuite.services.dashboards;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.models.dashboards.CustomDashboard;
import com.evberex.communicationsuite.models.dashboards.CustomDashboardCache;
import com.evberex.communicationsuite.models.dashboards.CustomDashboardItem;
import com.evberex.communicationsuite.models.dashboards.CustomDashboardResponse;
import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.table.EmailQueueEntity;
import com.evberex.communicationsuite.models.mail.Mail;
import com.evberex.communicationsuite.models.reports.FavouriteReport;
import com.evberex.communicationsuite.models.reports.requests.BaseReportRequest;
import com.evberex.communicationsuite.models.reports.requests.PersonnelListReportRequest;
import com.evberex.communicationsuite.models.settings.Properties;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IExportReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.ICustomDashboardRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.IFavouriteReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.users.IUserRepository;
import com.evberex.communicationsuite.repositories.settings.PropertiesRepository;
import com.evberex.communicationsuite.services.filters.OrgPermissionGrantorService;
import com.evberex.communicationsuite.services.interfaces.dashboards.ICustomDashboardService;
import com.evberex.communicationsuite.utilities.HttpClientRequestSender;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ProjectProperties;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.mail.MailUtility;
import com.evberex.communicationsuite.utilities.validator.CustomDashboardValidator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Holds no per-request state; every collaborator is set once in the constructor, and each call
 * builds its own ObjectMapper and message bundles.
 */
@Service
public class CustomDashboardService implements ICustomDashboardService, LoggerSupport {
    private CustomDashboardValidator customDashboardValidator;
    private ICustomDashboardRepository customDashboardRepository;
    private IPermissionsRepository permissionsRepository;
    private IUserRepository userRepository;
    private HttpClientRequestSender httpClientRequestSender;

    private ProjectProperties projectProperties;

    private IFavouriteReportRepository favouriteReportRepository;
    private MailUtility mailUtility;
    private IExportReportRepository exportReportRepository;
    private OrgPermissionGrantorService orgPermissionGrantorService;
    private PropertiesRepository propertiesRepository;

    /**
     * Returns the dashboard with every item's widget filled in place. The id must exist and must
     * appear among the dashboards the caller may read, otherwise a localized BadRequestException
     * is thrown. A failure on any single item aborts the whole call.
     */
    @Override
    public CustomDashboard getDash(User user, Integer id, String pageId, PersonnelListReportRequest request) throws BadRequestException {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        CustomDashboard customDashboard = customDashboardRepository.getDash(id);

        if (Objects.isNull(customDashboard)) {
            throw new BadRequestException(bundle.getString("Invalid_Report"));
        }

        List<CustomDashboardResponse> userReadableDashes = indexForUserOrganization(user, pageId, request);

        // Mutates the list returned for the organization scope; duplicate ids do no harm because
        // the list is used only for the membership test below.
        userReadableDashes.addAll(index(user, pageId));

        // Read access is the union of the organization-scoped listing and the caller's own
        // listing, matched by dashboard id.
        if (!userReadableDashes.stream().map(CustomDashboardResponse::getId).toList().contains(id)) {
            throw new BadRequestException(bundle.getString("Unauthorized_process"));
        }

        for (CustomDashboardItem item : customDashboard.getItems()) {
            buildItems(user, bundle, customDashboard, item);
        }

        return customDashboard;
    }

    /**
     * Loads the item's favourite report as the caller, computes the caller's read scope for it,
     * and then either reuses a cached widget or calls the report API and builds a new one. A
     * freshly built widget is cached only when caching applies. Every exception, including a
     * BadRequestException from callApi, is logged by message only and rethrown as the generic
     * localized error.
     */
    private void buildItems(User user, ResourceBundle bundle, CustomDashboard customDashboard, CustomDashboardItem item) throws BadRequestException {
        try {
            FavouriteReport favouriteReport = favouriteReportRepository.getFavouriteById(user, item.getFavouriteReportId(), false, null);
            Map<String, Object> permissions = getUserReadPermission(user, favouriteReport);

            ObjectMapper om = new ObjectMapper();
            // The JSON form of the scope map becomes part of the cache key, so two callers with
            // identical company, site, department and user filters share entries; an unrestricted
            // scope serializes as an empty object.
            String permission = om.writeValueAsString(permissions);
            boolean isCacheable = isCacheable(favouriteReport);

            // The lookup uses only the item id and the scope string; the user id stored on write
            // below is not part of this call.
            String cachedResponse = isCacheable ? customDashboardRepository.getCachedResponse(item.getId(), permission) : null;

            if (Objects.nonNull(cachedResponse)) {
                item.setWidget(cachedResponse);
            } else {
                JSONObject responseEntity = callApi(user, bundle, customDashboard, item, favouriteReport);

                String widget = buildWidget(bundle, item, responseEntity);

                item.setWidget(widget);

                if (isCacheable) {
                    customDashboardRepository.cacheResponse(CustomDashboardCache.builder()
                            .itemId(item.getId())
                            .userId(user.getUserId())
                            .readPermission(permission)
                            .response(widget)
                            .build());
                }
            }
        } catch (Exception e) {
            getLogger().error("Unexpected error while resolving dashboard: {}", e.getMessage());
            throw new BadRequestException(bundle.getString("Unexpected_error_has_occurred"));
        }
    }

    /**
     * A missing login type counts as "bill". Only "bill" logins cache, and reports whose API URL
     * contains "job-orders" or "report/current/usage" are always fetched live. For example, login
     * type "cs" gives false, and so does "bill" with URL "report/current/usage/x".
     */
    private boolean isCacheable(FavouriteReport favouriteReport) {
        String appType = Objects.nonNull(ContextManager.get().getLoginType()) ? ContextManager.get().getLoginType() : "bill";

        return appType.equals("bill") && !favouriteReport.getApiUrl().contains("job-orders") && !favouriteReport.getApiUrl().contains("report/current/usage");
    }

    /**
     * Builds the request URI as base + "/api/" + item URL + "?favouriteReportId=" + id + override
     * parameters + optional top, then adjusts it by component. It sends an authenticated GET and
     * returns the body as a JSON object. The favourite report's own query string is not appended;
     * it only lets getTop see whether a top value is already present.
     */
    private JSONObject callApi(User user, ResourceBundle bundle, CustomDashboard customDashboard, CustomDashboardItem item, FavouriteReport favouriteReport) throws IOException, BadRequestException {
        JSONObject options = new JSONObject(item.getOptions());
        // The first entry of the item's "option" array holds the key/value pair that later selects
        // the chart type and index or the table row count; a missing array throws JSONException,
        // which buildItems turns into the generic error.
        JSONObject optionProperties = (JSONObject) options.getJSONArray("option").get(0);

        String params = modifyParams(favouriteReport);
        String parameters = StringUtils.hasText(params) ? "?" + params : "";

        String overrideParameters = overrideParameters(item);

        String uri = getUrl(item) + "?favouriteReportId=" + favouriteReport.getId() + overrideParameters + getTop(item, parameters, optionProperties);

        switch (item.getComponent()) {
            case "Info", "MergedInfo" -> {
                // Drop any paging parameters and request the whole result set
                String[] parts = uri.split("\\?", 2);
                String path = parts[0];
                String query = parts.length > 1 ? parts[1] : "";

                // Example: base/api/x?favouriteReportId=5&page=2&per_page=10&sort=a becomes
                // base/api/x?favouriteReportId=5&sort=a and then gains &page=1&per_page=0.
                uri = path + "?" + Arrays.stream(query.split("&"))
                        .filter(p -> !(p.startsWith("page=") || p.startsWith("per_page=")))
                        .collect(Collectors.joining("&"));

                uri = uri.contains("?") ? uri + "&page=1&per_page=0" : uri + "?page=1&per_page=0";
            }
            // Chart components ask the API for chart data only; other components, such as Table,
            // match no case and keep the URI unchanged.
            case "BarChart", "LineChart", "StackedLineChart", "PieChart", "DonutChart", "GaugeChart" ->
                    uri = uri.contains("?") ? uri + "&only_chart=true" : uri + "?only_chart=true";
        }

        JSONObject responseEntity;

        // Uses the same null-means-"bill" rule as isCacheable, so the value sent with the request
        // agrees with the caching decision.
        String appType = Objects.nonNull(ContextManager.get().getLoginType())
                ? ContextManager.get().getLoginType()
                : "bill";

        // Try-with-resources closes the HTTP response on every path, including the non-200 throw.
        try (CloseableHttpResponse response = httpClientRequestSender.httpGet(uri, "service_uuid<SERVICE_UUID>", user.getUserId(), appType, true)) {
            int responseCode = response.getStatusLine().getStatusCode();

            if (responseCode != 200) {
                getLogger().error("Dashboard named {} responded with code: {}", customDashboard.getTitle(), responseCode);

                throw new BadRequestException(bundle.getString("Failed_to_fetch_summary_report"));
            } else {
                // The body is decoded as UTF-8 and must be a JSON object; any other shape throws,
                // and buildItems reports that as the generic error.
                responseEntity = new JSONObject(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
            }
        }

        return responseEntity;
    }

    /**
     * Turns the API response into the widget JSON string stored on the item; its shape depends on
     * the component: a key/value array for info tiles, a chart object for charts, and data plus
     * headers otherwise.
     */
    private static String buildWidget(ResourceBundle bundle, CustomDashboardItem item, JSONObject responseEntity) throws BadRequestException, JsonProcessingException {
        JSONObject options = new JSONObject(item.getOptions());
        JSONObject optionProperties = (JSONObject) options.getJSONArray("option").get(0);

        JSONObject keyValue = new JSONObject();

        switch (item.getComponent()) {
            case "Info", "MergedInfo" -> {
                JSONArray widget = new JSONArray();
                ObjectMapper objectMapper = new ObjectMapper();
                JSONArray headers = responseEntity.getJSONArray("headers");
                for (int i = 0; i < headers.length(); i++) {
                    keyValue = new JSONObject();

                    Attribute attr = objectMapper.readValue(headers.getJSONObject(i).toString(), Attribute.class);
                    // Only headers whose visible value is 1 or 4 produce entries. When grandTotals
                    // is present but empty, each of them gets value 0. Headers are skipped
                    // entirely when the response has no grandTotals.
                    if ((attr.getVisible() == 1 || attr.getVisible() == 4) && responseEntity.has("grandTotals") && responseEntity.getJSONArray("grandTotals").isEmpty()) {
                        keyValue.put("key", attr.getValue());
                        keyValue.put("value", 0);
                        widget.put(keyValue);
                    } else if ((attr.getVisible() == 1 || attr.getVisible() == 4) && responseEntity.has("grandTotals") && StringUtils.hasLength(responseEntity.getJSONArray("grandTotals").get(i).toString().strip()) && !responseEntity.getJSONArray("grandTotals").get(i).toString().strip().equals(bundle.getString("Overall_total"))) {
                        keyValue.put("key", attr.getValue());
                        keyValue.put("value", responseEntity.getJSONArray("grandTotals").get(i));
                        widget.put(keyValue);
                    }
                }

                // Always appends an "rCount" entry taken from meta.total, so the response must
                // contain a meta object even when no header qualifies.
                keyValue = new JSONObject();
                keyValue.put("key", "rCount");
                keyValue.put("value", responseEntity.getJSONObject("meta").get("total"));

                widget.put(keyValue);

                return widget.toString();
            }
            case "BarChart", "PieChart", "LineChart", "StackedLineChart", "DonutChart", "GaugeChart" -> {
                if (!responseEntity.has("chart")) {
                    throw new BadRequestException("No chart found for source report.");
                }

                JSONObject charts = responseEntity.getJSONObject("chart");
                String chartType = optionProperties.getString("key");
                JSONObject chart = new JSONObject();

                // A donut chart reads the response's "pieChart" array. For pie and donut, the
                // element at the option's value index is wrapped in a one-element list; for
                // example, key "donutChart" with value 1 yields pieChart = [charts.pieChart[1]].
                // Line and stacked line charts reuse the "barChart" data under the "barChart" key.
                // An unmatched key leaves chart empty.
                if ((chartType.equals("pieChart") && charts.has("pieChart")) || chartType.equals("donutChart")) {
                    chart.put("pieChart", Collections.singletonList(charts.getJSONArray("pieChart")
                            .get(optionProperties.getInt("value"))));
                } else if (chartType.equals("barChart") && charts.has("barChart")) {
                    chart.put("barChart", new JSONObject(charts.get("barChart").toString()));
                } else if (chartType.equals("lineChart") || chartType.equals("stackedLineChart")) {
                    chart.put("barChart", new JSONObject(charts.get("barChart").toString()));
                } else if (chartType.equals("gaugeChart") && charts.has("gaugeChart")) {
                    chart.put("gaugeChart", new JSONArray(charts.get("gaugeChart").toString()));
                }

                keyValue.put("chart", chart);

                return keyValue.toString();
            }
            // Every other component, for example Table, passes the raw data and headers arrays
            // through; either one missing is an error.
            default -> {
                if (responseEntity.has("data") && responseEntity.has("headers")) {
                    keyValue.put("data", responseEntity.getJSONArray("data"));
                    keyValue.put("headers", responseEntity.getJSONArray("headers"));
                } else {
                    throw new BadRequestException("No data or header found for source report.");
                }

                return keyValue.toString();
            }
        }
    }

    /**
     * Derives a page id from the favourite report's API URL, lets OrgPermissionGrantorService fill
     * a blank request with the caller's organization filters, and keeps only the non-empty lists.
     * An empty map therefore means no filter was applied.
     */
    private Map<String, Object> getUserReadPermission(User user, FavouriteReport favouriteReport) {
        String pageId = getPageId(favouriteReport.getApiUrl());
        BaseReportRequest baseReportRequest = new BaseReportRequest();
        orgPermissionGrantorService.organizationFilterByPermission(user, baseReportRequest, pageId);

        Map<String, Object> permissions = new HashMap<>();

        if (!CollectionUtils.isEmpty(baseReportRequest.getCompanies())) {
            permissions.put("companies", baseReportRequest.getCompanies());
        }

        if (!CollectionUtils.isEmpty(baseReportRequest.getSites())) {
            permissions.put("sites", baseReportRequest.getSites());
        }

        if (!CollectionUtils.isEmpty(baseReportRequest.getDepartments())) {
            permissions.put("departments", baseReportRequest.getDepartments());
        }

        if (!CollectionUtils.isEmpty(baseReportRequest.getUsers())) {
            permissions.put("users", baseReportRequest.getUsers());
        }

        return permissions;
    }

    /**
     * Serializes the favourite report's parameters to JSON and converts them with
     * ReportUtility.parseQueryVisibility. If serialization fails, params is still "" because the
     * assignment never completed, so callApi sees no parameters.
     */
    private String modifyParams(FavouriteReport favouriteReport) {
        ObjectMapper om = new ObjectMapper();

        String params = "";

        try {
            params = om.writeValueAsString(favouriteReport.getParameters());
            return ReportUtility.parseQueryVisibility(params);
        } catch (JsonProcessingException e) {
            e.printStackTrace();

            getLogger().warn(String.format("Favourite report parameters for Id %s is broken.", favouriteReport.getId().toString()));
        }

        return params;
    }

    /**
     * Each piece starts with "&" because it follows the favouriteReportId query. Example:
     * createGraphFor "total" and override "region=north" give "&sort=total&region=north"; a null
     * item gives "".
     */
    private String overrideParameters(CustomDashboardItem item) {
        StringBuilder params = new StringBuilder();

        if (Objects.nonNull(item) && Objects.nonNull(item.getCreateGraphFor())) {
            params.append("&sort=").append(item.getCreateGraphFor());
        }

        if (Objects.nonNull(item) && Objects.nonNull(item.getOverrideParameters())) {
            params.append("&").append(item.getOverrideParameters());
        }

        return params.toString();
    }

    /**
     * The base address comes from the "NewWebIPForRequest" property. Example: item URL
     * "reports/sales" gives that value + "/api/reports/sales".
     */
    private String getUrl(CustomDashboardItem item) {
        Properties newWebIPForRequest = propertiesRepository.findByKey("NewWebIPForRequest");

        return newWebIPForRequest.getValue() + "/api/" + item.getApiUrl();
    }

    /**
     * Adds a row limit for Table components only, and only when the favourite report's query
     * string has no "top" substring anywhere. Example: option value 10 gives "&top=10".
     */
    private String getTop(CustomDashboardItem item, String parameters, JSONObject optionProperties) {
        if (item.getComponent().equals("Table") && !parameters.contains("top")) {
            return "&top=" + optionProperties.getInt("value");
        }

        return "";
    }

    /**
     * Validation errors, or a null id from the repository, throw RequestErrorResponse with the
     * same message; in the null-id case the errors map is empty. With raw set, the stored entity
     * itself is returned under "data" (clone relies on this); otherwise it is mapped to a response
     * object with defaults.
     */
    @Override
    public Map<String, Object> store(CustomDashboard customDashboard, User user, String pageId, boolean raw) throws RequestErrorResponse {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Map<String, Object> response = new HashMap<>();
        Map<String, List<String>> errors = customDashboardValidator.insertionValidator(customDashboard, user, pageId);

        if (!errors.isEmpty()) {
            throw new RequestErrorResponse(bundle.getString("custom_dashboard_insertion_failed"), errors);
        }

        Integer customDashId = customDashboardRepository.store(customDashboard, user);

        if (Objects.isNull(customDashId)) {
            throw new RequestErrorResponse(bundle.getString("custom_dashboard_insertion_failed"), errors);
        } else {
            customDashboard.setId(customDashId);
        }

        response.put("data", raw ? customDashboard : mapResponse(customDashboard));
        response.put("message", bundle.getString("custom_dashboard_insertion_success"));

        return response;
    }

    /**
     * Steps run in order: the record must exist; edit rights are checked against the stored
     * record, not the incoming one; then validation and persisting. Widgets are rebuilt
     * afterwards, so a widget failure throws after the save has happened. Finally the creator is
     * notified when their status is nonzero and someone else made the edit.
     */
    @Override
    public void update(CustomDashboard customDashboard, User user, String pageId) throws BadRequestException, RequestErrorResponse {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        CustomDashboard onRecordDash = customDashboardRepository.getDash(customDashboard.getId());

        if (Objects.isNull(onRecordDash)) {
            throw new BadRequestException(bundle.getString("Invalid_Report"));
        }

        validateEditionPermission(user, pageId, bundle, onRecordDash);

        Map<String, List<String>> errors = customDashboardValidator.editionValidator(customDashboard, user, pageId);

        if (!errors.isEmpty()) {
            throw new RequestErrorResponse(bundle.getString("custom_dashboard_insertion_failed"), errors);
        }

        customDashboardRepository.update(customDashboard, user);

        // Items may be null on an update, in which case no widget is rebuilt.
        if (Objects.nonNull(customDashboard.getItems())) {
            for (CustomDashboardItem item : customDashboard.getItems()) {
                buildItems(user, bundle, customDashboard, item);
            }
        }

        // The creator id comes from the stored record, so the notification goes to the original
        // creator even if the payload claims otherwise.
        User ownerUser = userRepository.getUserInfoById(onRecordDash.getCreatorUserId().toString());
        ResourceBundle ownerBundle = ResourceBundle.getBundle("messages", new Locale(ownerUser.getLocale()));

        if (ownerUser.getStatus() != 0) {
            String title = ownerBundle.getString("custom_dashboard_updated");
            String subject = ownerBundle.getString("update_custom_dashboard_subject");

            // A null formatted date becomes "-". A value with a space keeps only the text before
            // the last space, which drops a trailing time part; "-" has no space and passes
            // through.
            String createTime = ReportHelper.formatYYYYMMDDToDDMMYYYY(onRecordDash.getCreateDateTime());
            if (Objects.isNull(createTime)) {
                createTime = "-";
            }

            createTime = createTime.contains(" ") ? createTime.substring(0, createTime.lastIndexOf(" ")) : createTime;

            String contentBody = MessageFormat.format(
                    ownerBundle.getString("update_custom_dashboard_content"),
                    onRecordDash.getTitle(),
                    createTime,
                    user.getName());

            String content = mailUtility.buildContentForAuthorizedUser(Mail.builder()
                    .contentBody(contentBody)
                    .header(title)
                    .build());

            // Queue time is local time with millisecond precision, in the same text form for every
            // queued mail.
            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
            String queueTime = dtf.format(LocalDateTime.now());
            String email = userRepository.getUserEmail(ownerUser.getUserId());

            // No mail is queued when editors change their own dashboards. The queue status stays
            // null when the creator has an email address; otherwise it is set to the fixed value
            // 6.
            if (!ownerUser.getUserId().equals(user.getUserId())) {
                exportReportRepository.insert(EmailQueueEntity.builder()
                        .userId(Long.valueOf(ownerUser.getUserId()))
                        .queueTime(queueTime)
                        .subject(subject)
                        .title(title)
                        .params(content)
                        .reportType(20)
                        .status(StringUtils.hasLength(email) ? null : 6
                        )
                        .build());
            }
        }
    }

    /**
     * Lists the dashboards the caller may read for the page. A missing context defaults the login
     * type to "cs", unlike the "bill" default used when calling report APIs.
     */
    @Override
    public List<CustomDashboardResponse> index(User user, String pageId) {
        String loginType = Objects.nonNull(ContextManager.get()) ? ContextManager.get().getLoginType() : "cs";
        PermissionEntity permissionEntity = permissionsRepository.findReadAndWritePermissionByUserIdAndPageId(user.getUserId(), pageId);

        return customDashboardRepository.index(user, loginType, permissionEntity);
    }

    /**
     * Same as index, but scoped by the organization filters in the request; getDash combines both
     * lists.
     */
    @Override
    public List<CustomDashboardResponse> indexForUserOrganization(User user, String pageId, PersonnelListReportRequest request) {
        String loginType = Objects.nonNull(ContextManager.get()) ? ContextManager.get().getLoginType() : "cs";
        PermissionEntity permissionEntity = permissionsRepository.findReadAndWritePermissionByUserIdAndPageId(user.getUserId(), pageId);

        return customDashboardRepository.indexForUserOrganization(user, loginType, permissionEntity, request);
    }

    /**
     * Reads the source through getDash, which enforces read access and renders its widgets. It
     * clears the id so store inserts a new row, picks a free copy title, and drops global and
     * view-authorization settings. It stores the result raw, points the items at the new id, and
     * then runs update so the items are persisted and re-rendered.
     */
    @Override
    public Map<String, Object> clone(User user, Integer id, String pageId, PersonnelListReportRequest request) throws RequestErrorResponse, BadRequestException {
        CustomDashboard customDashboard = getDash(user, id, pageId, request);
        customDashboard.setId(null);

        String cloneName = getNextCopyName(customDashboard.getTitle());

        customDashboard.setTitle(cloneName);

        // Each pass derives the next name from the current title, so "Sales - copy" becomes "Sales
        // - copy (1)", then "(2)", until the repository finds no dashboard with that title.
        while (customDashboardRepository.doesDashExist(customDashboard)) {
            cloneName = getNextCopyName(customDashboard.getTitle());

            customDashboard.setTitle(cloneName);
        }

        customDashboard.setGlobal(false);
        customDashboard.setViewAuthorization(null);

        Map<String, Object> res = store(customDashboard, user, pageId, true);
        CustomDashboard clonedDash = (CustomDashboard) res.get("data");

        if (Objects.nonNull(clonedDash) && !CollectionUtils.isEmpty(clonedDash.getItems())) {
            clonedDash.getItems().forEach(item -> item.setCustomDashboardId(clonedDash.getId()));
        }

        update(clonedDash, user, pageId);

        return res;
    }

    /**
     * The creator's profile is loaded before the permission check, and the delete itself passes
     * the caller's id to the repository. Notification follows the same rules as update: a nonzero
     * creator status and a different caller.
     */
    @Override
    public void delete(User user, String pageId, Integer id) throws BadRequestException {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        CustomDashboard onRecordDash = customDashboardRepository.getDash(id);

        if (Objects.isNull(onRecordDash)) {
            throw new BadRequestException(bundle.getString("Invalid_Report"));
        }

        Integer reportOwnerUserId = onRecordDash.getCreatorUserId();
        User ownerUser = userRepository.getUserInfoById(reportOwnerUserId.toString());
        ResourceBundle ownerBundle = ResourceBundle.getBundle("messages", new Locale(ownerUser.getLocale()));

        validateEditionPermission(user, pageId, bundle, onRecordDash);

        customDashboardRepository.delete(id, user.getUserId());

        if (ownerUser.getStatus() != 0) {
            String title = ownerBundle.getString("custom_dashboard_deleted");
            String subject = ownerBundle.getString("delete_custom_dashboard_subject");

            String createTime = ReportHelper.formatYYYYMMDDToDDMMYYYY(onRecordDash.getCreateDateTime());
            if (Objects.isNull(createTime)) {
                createTime = "-";
            }

            createTime = createTime.contains(" ") ? createTime.substring(0, createTime.lastIndexOf(" ")) : createTime;

            String contentBody = MessageFormat.format(ownerBundle.getString("delete_custom_dashboard_content"), onRecordDash.getTitle(), createTime, user.getName());

            String content = mailUtility.buildContentForAuthorizedUser(Mail.builder()
                    .contentBody(contentBody)
                    .header(title)
                    .build());

            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
            String queueTime = dtf.format(LocalDateTime.now());
            String email = userRepository.getUserEmail(ownerUser.getUserId());

            if (!ownerUser.getUserId().equals(user.getUserId())) {
                exportReportRepository.insert(EmailQueueEntity.builder()
                        .userId(Long.valueOf(ownerUser.getUserId()))
                        .queueTime(queueTime)
                        .subject(subject)
                        .title(title)
                        .params(content)
                        .reportType(20)
                        .status(StringUtils.hasLength(email) ? null : 6
                        )
                        .build());
            }
        }
    }

    /**
     * Clears cached widget responses matched by URL in the repository; buildItems rebuilds them on
     * the next read.
     */
    @Override
    public void resetCacheByUrl(String url) {
        customDashboardRepository.resetCacheByUrl(url);
    }

    /**
     * Fills defaults for display: a null status becomes 1, an empty view authorization becomes
     * "{}", and null items become an empty list; a null dashboard yields an empty response.
     */
    private CustomDashboardResponse mapResponse(CustomDashboard customDashboard) {
        if (Objects.isNull(customDashboard)) {
            return new CustomDashboardResponse();
        }

        return CustomDashboardResponse.builder()
                .id(customDashboard.getId())
                .title(customDashboard.getTitle())
                .description(customDashboard.getDescription())
                .status(Objects.isNull(customDashboard.getStatus()) ? 1 : customDashboard.getStatus())
                .global(customDashboard.getGlobal())
                .viewAuthorization(StringUtils.hasLength(customDashboard.getViewAuthorization()) ? customDashboard.getViewAuthorization() : "{}")
                .viewParameters(customDashboard.getViewParameters())
                .items(CollectionUtils.isEmpty(customDashboard.getItems()) ? new ArrayList<>() : customDashboard.getItems())
                .build();
    }

    /**
     * Rejects the caller when they are not the creator and their write level is at or below the
     * USER level, or when their write level is lower than the creator's. Example: a creator at
     * level 3 and a non-creator caller at level 2 are refused on the second rule alone.
     */
    private void validateEditionPermission(User user, String pageId, ResourceBundle bundle, CustomDashboard customDashboard) throws BadRequestException {
        Integer reportOwnerUserId = customDashboard.getCreatorUserId();
        Integer writePermission = permissionsRepository.findWritePermissionByUserIdAndPageId(user.getUserId(), pageId);
        Integer recordedPermission = permissionsRepository.findWritePermissionByUserIdAndPageId(reportOwnerUserId, pageId);

        if ((!reportOwnerUserId.equals(user.getUserId()) && writePermission <= PermissionTypeEnums.USER.getValue())
                || writePermission < recordedPermission) {
            throw new BadRequestException(bundle.getString("Unauthorized_process"));
        }
    }

    /**
     * Examples: "Sales" gives "Sales - copy", "Sales - copy" gives "Sales - copy (1)", and "Sales
     * - copy (4)" gives "Sales - copy (5)". Text that only contains " - copy" earlier in the title
     * is not treated as a suffix, because the pattern is anchored at the end.
     */
    private String getNextCopyName(String originalName) {
        int lastCopyIndex = -1;
        String baseName = originalName;

        Pattern pattern = Pattern.compile(" - copy( \\((\\d+)\\))?$");
        Matcher matcher = pattern.matcher(baseName);

        if (matcher.find()) {
            lastCopyIndex = matcher.start();
            baseName = baseName.substring(0, lastCopyIndex);
        }

        if (lastCopyIndex != -1) {
            Pattern numberPattern = Pattern.compile("\\((\\d+)\\)$");
            Matcher numberMatcher = numberPattern.matcher(originalName);

            // Searching from the suffix start reads the number only from a trailing "(n)" that
            // belongs to the copy suffix.
            if (numberMatcher.find(lastCopyIndex)) {
                int number = Integer.parseInt(numberMatcher.group(1));

                return baseName + " - copy (" + (number + 1) + ")";
            } else {
                return baseName + " - copy (1)";
            }
        } else {
            return baseName + " - copy";
        }
    }

    /**
     * Turns an API path into a dotted page id, dropping a leading "n/"; for example
     * "n/reports/sales" gives "reports.sales".
     */
    private String getPageId(String requestURI) {
        if (requestURI.startsWith("n/")) {
            requestURI = requestURI.substring(2);
        }

        return requestURI.replaceAll("/", ".");
    }

    /**
     * Spring supplies every collaborator through this constructor; none is replaced afterwards.
     */
    public CustomDashboardService(
            final CustomDashboardValidator customDashboardValidator,
            final ICustomDashboardRepository customDashboardRepository,
            final IPermissionsRepository permissionsRepository, final IUserRepository userRepository,
            final HttpClientRequestSender httpClientRequestSender, final ProjectProperties projectProperties,
            final IFavouriteReportRepository favouriteReportRepository,
            final MailUtility mailUtility,
            final IExportReportRepository exportReportRepository,
            final OrgPermissionGrantorService orgPermissionGrantorService,
            final PropertiesRepository propertiesRepository
    ) {
        this.customDashboardValidator = customDashboardValidator;
        this.customDashboardRepository = customDashboardRepository;
        this.permissionsRepository = permissionsRepository;
        this.userRepository = userRepository;
        this.httpClientRequestSender = httpClientRequestSender;
        this.projectProperties = projectProperties;
        this.favouriteReportRepository = favouriteReportRepository;
        this.mailUtility = mailUtility;
        this.exportReportRepository = exportReportRepository;
        this.orgPermissionGrantorService = orgPermissionGrantorService;
        this.propertiesRepository = propertiesRepository;
    }
}
