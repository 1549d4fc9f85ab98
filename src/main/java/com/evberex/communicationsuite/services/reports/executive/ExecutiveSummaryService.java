/*
 * Builds executive summary reports by collecting totals from several saved favourite reports into
 * one table, and handles listing, reading, inserting and updating those summaries. For each stored
 * summary row, the two report builders either reuse totals already fetched for the same key in the
 * current request, turn a negative favourite id into a separator row or line marker, or call the
 * favourite report's endpoint over HTTP and read its grand totals and record count from the JSON
 * reply. getReportExecutive produces plain string rows and pads them with normalizeData.
 * getReportExecutiveV5 produces rows of prefix/value/unit maps, can drop empty rows, and fetches
 * through getNewVersionReportResponse. The builders, listing, insert and update read the current
 * user and locale from ContextManager, so that context must be populated first.
 */
package com.evberex.communicationsuite.services.reports.executive;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.summary.ExecRowsColumnContent;
import com.evberex.communicationsuite.models.reports.FavouriteReport;
import com.evberex.communicationsuite.models.reports.executive.ExecutiveSummary;
import com.evberex.communicationsuite.models.reports.executive.ExecutiveSummaryRow;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ExecutiveSummaryResponse;
import com.evberex.communicationsuite.models.reports.responses.ExecutiveSummaryResponseNuxt;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.executive.IExecutiveSummaryRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.IFavouriteReportRepository;
import com.evberex.communicationsuite.services.filters.UserAuthorizedOrgProviderService;
import com.evberex.communicationsuite.services.interfaces.reports.executive.IExecutiveSummaryService;
import com.evberex.communicationsuite.utilities.HttpClientRequestSender;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.reports.ExecutiveSummaryUtility;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.IntStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class ExecutiveSummaryService implements IExecutiveSummaryService, LoggerSupport {

    private IExecutiveSummaryRepository executiveSummaryRepository;

    private IFavouriteReportRepository favouriteReportRepository;

    private ReportUtility reportUtility;

    private ExecutiveSummaryUtility executiveSummaryUtility;

    private IPermissionsRepository permissionsRepository;

    private UserAuthorizedOrgProviderService userAuthorizedOrgProviderService;

    /**
     * HTTP client used only by the newer report path; the older path opens HttpURLConnection
     * objects itself in startRequest.
     */
    private HttpClientRequestSender httpClientRequestSender;

    /**
     * Line-style markers for the older string-row format; a row carries at most one of them, as
     * its last element, and addLineType and normalizeData recognise them by exact string match.
     */
    public static final String CONTINUOUS_THIN_LINE = "continuousThinLine";
    public static final String CONTINUOUS_THICK_LINE = "continuousThickLine";
    public static final String DASHED_THIN_LINE = "dashedThinLine";
    public static final String THIN_PARALLEL_LINE = "thinParallelLine";

    /**
     * Builds the older summary format, where each row is a list of strings: description, row name,
     * one cell per column, and optionally a line marker. Throws when the summary id is unknown or
     * the summary has no rows, and turns any failed or unparseable fetch into
     * UnprocessableEntityException.
     */
    @Override
    public ExecutiveSummaryResponse getReportExecutive(Long reportId, String version) throws UnprocessableEntityException {
        final User user = ContextManager.get().getUser();
        final ExecutiveSummaryResponse response = new ExecutiveSummaryResponse();
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Cache keyed only by favourite report id, so a report that appears in several rows is
        // fetched once per call, even if those rows pick different columns.
        final Map<Long, ExecRowsColumnContent> execRowsColumnContentMap = new HashMap<>();
        // Collects "url/favouriteReportId" links for rows that have a URL, but only when the
        // summary shows details; a repeated report adds its link again.
        final ArrayList<String> favouriteList = new ArrayList<>();
        final ExecutiveSummary executiveSummary = executiveSummaryRepository.getExecutiveById(reportId);

        if (Objects.isNull(executiveSummary)) {
            throw new UnprocessableEntityException(bundle.getString("Invalid_Report"));
        }

        final List<ExecutiveSummaryRow> executiveSummaryRowList = executiveSummaryRepository.getExecutiveSummariesRowByExecId(executiveSummary.getReportId());

        if (executiveSummaryRowList.isEmpty()) {
            throw new UnprocessableEntityException(bundle.getString("Invalid_Report"));
        }

        // Stays an empty array when the summary has no stored header; otherwise the stored string
        // is parsed and must contain a "headers" array.
        JSONArray headerArray = new JSONArray();
        final String headers = executiveSummary.getReportHeader();
        if (Objects.nonNull(headers)) {
            headerArray = reportUtility.getValue(headers).getJSONArray("headers");
        }
        final List<ArrayList<String>> data = new ArrayList<>();
        for (final ExecutiveSummaryRow summaryRow : executiveSummaryRowList) {
            if (Objects.nonNull(summaryRow.getUrl()) && executiveSummary.getShowDetails())
                favouriteList.add(summaryRow.getUrl() + "/" + summaryRow.getFavouriteReportId().toString());
            /*
                if requested favouriteReportId is repeated in the ExecutiveSummaryRow. We return the fetched data without hitting the api again.
             */
            if (execRowsColumnContentMap.containsKey(summaryRow.getFavouriteReportId())) {
                // Cached totals are reused, but the current row's own column list still decides
                // which values appear in its row.
                final List<String> grandTotals = execRowsColumnContentMap.get(summaryRow.getFavouriteReportId()).getGrandTotals();
                final String recordsTotal = execRowsColumnContentMap.get(summaryRow.getFavouriteReportId()).getRecordsTotal();
                final String favouriteReportDescription = execRowsColumnContentMap.get(summaryRow.getFavouriteReportId()).getFavouriteReportDescription();
                data.add((ArrayList<String>) fillEntity(grandTotals, recordsTotal, favouriteReportDescription, summaryRow));
            } else if (summaryRow.getFavouriteReportId() < 0) {
                // a line before the first row has no row to be drawn under, so it is skipped
                if (data.isEmpty()) continue;
                // A negative id is not a report but a line style for the row above it, e.g. rows
                // [A, -2] leave A ending in "continuousThickLine".
                final List<String> lastEntity = data.get(data.size() - 1);
                addLineType(lastEntity, summaryRow.getFavouriteReportId().intValue());
            } else {
                // Loads the favourite report as the current user; its description, request
                // parameters and endpoint URL drive the HTTP call below.
                final FavouriteReport favouriteReport = favouriteReportRepository.getFavouriteById(user, summaryRow.getFavouriteReportId().intValue(), false, null);
                final String parameters = executiveSummaryUtility.getRequestParameter(bundle, favouriteReport);
                final String url = executiveSummaryUtility.getUrl(favouriteReport);
                final String favouriteReportDescription = StringUtils.hasLength(favouriteReport.getDescription()) ? favouriteReport.getDescription() : "";
                final HttpURLConnection connection = startRequest(url, user.getUserId(), summaryRow.getReportId(), bundle);
                // The encoded parameters are sent as the request body, written in UTF-8 before the
                // response code is read.
                connection.setDoOutput(true);
                try (final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(),
                          StandardCharsets.UTF_8))) {
                     writer.write(parameters);
                     writer.flush();
                     // Asking for the response code completes the exchange; only 200 is parsed,
                     // and every other status ends the whole summary with an exception.
                     final int responseCode = connection.getResponseCode();
                     if (responseCode == HttpStatus.OK.value()) {
                        final String inline = executiveSummaryUtility.getResponseAsString(connection);
                        final JSONObject requestResponse = new JSONObject(inline);
                        // Grand totals stay null when the reply has no "grandTotals" key;
                        // otherwise the JSON array goes through getNonEmptyStringList.
                        final List<String> grandTotals = requestResponse.has("grandTotals") ? executiveSummaryUtility.getNonEmptyStringList(requestResponse.getJSONArray
                                ("grandTotals")) : null;
                        // getLong throws JSONException when "recordsTotal" is missing or not
                        // numeric, which the catch below turns into the generic fetch failure.
                        final String recordsTotal = Long.valueOf(requestResponse.getLong("recordsTotal")).toString();
                        // adding requested data to the map
                        execRowsColumnContentMap.put(summaryRow.getFavouriteReportId(), ExecRowsColumnContent.builder().grandTotals(grandTotals).recordsTotal(recordsTotal).
                                favouriteReportDescription(favouriteReportDescription).build());
                        data.add((ArrayList<String>) fillEntity(grandTotals, recordsTotal, favouriteReportDescription, summaryRow));
                    } else if (responseCode == HttpStatus.BAD_REQUEST.value() || responseCode == HttpStatus.UNPROCESSABLE_ENTITY.value() ||
                            responseCode == HttpStatus.NOT_FOUND.value() || responseCode == HttpStatus.UNSUPPORTED_MEDIA_TYPE.value()) {
                        getLogger().error(String.format("Response message: %s", connection.getResponseMessage()));
                        getLogger().error(String.format("Favourite Report named %s responded with code: %s", favouriteReport.getName(), responseCode));
                        throw new UnprocessableEntityException(bundle.getString("Failed_to_fetch_summary_report"));
                    } else if (responseCode == HttpStatus.TOO_MANY_REQUESTS.value()) {
                        throw new UnprocessableEntityException(bundle.getString("At_most_a_summary_report_can_include_59_reports"));
                    } else if (responseCode == HttpStatus.UNAUTHORIZED.value()) {
                        throw new UnprocessableEntityException(bundle.getString("Not_authorized_to_access_sources_of_the_summary_report"));
                    } else {
                        throw new UnprocessableEntityException(bundle.getString("Unexpected_error_has_occurred"));
                    }
                } catch (JSONException | IOException | NumberFormatException e) {
                    getLogger().error(e.getMessage());
                    getLogger().error(String.format("Favourite Report named %s could not be parsed properly.", favouriteReport.getName()));
                    e.printStackTrace();
                    throw new UnprocessableEntityException(bundle.getString("Failed_to_fetch_summary_report"));
                } finally {
                    // Runs on success and on every exception, so no connection stays open after a
                    // row.
                    connection.disconnect();
                }
            }
        }
        // Must run after every row is built, since the padding length depends on the longest row.
        normalizeData(data);
        response.setShowDetails(executiveSummary.getShowDetails());
        response.setFavouriteActions(favouriteList);
        response.setHeaders(executiveSummaryUtility.headerToPojoList(headerArray));
        response.setData(data);
        response.setReportTitle(executiveSummary.getReportName());
        // An empty description is sent as null; a null description stays null.
        response.setDescription("".equals(executiveSummary.getReportDescription()) ? null : executiveSummary.getReportDescription());

        return response;
    }


    /**
     * Builds the newer summary format, where each row begins with a map of label data followed by
     * one prefix/value/unit map or "-" per column. Rows with no records can be dropped when
     * hideEmpty is set, and block totals are injected after cleaning.
     */
    @Override
    public ExecutiveSummaryResponseNuxt getReportExecutiveV5(Long reportId, String version) throws UnprocessableEntityException {
        final User user = ContextManager.get().getUser();
        final ExecutiveSummaryResponseNuxt response = new ExecutiveSummaryResponseNuxt();
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        final Map<String, ExecRowsColumnContent> execRowsColumnContentMap = new HashMap<>();
        final ArrayList<String> favouriteList = new ArrayList<>();
        final ExecutiveSummary executiveSummary = executiveSummaryRepository.getExecutiveById(reportId);
        if (Objects.isNull(executiveSummary))
            throw new UnprocessableEntityException(bundle.getString("Invalid_Report"));

        final List<ExecutiveSummaryRow> executiveSummaryRowList = executiveSummaryRepository.getExecutiveSummariesRowByExecId(executiveSummary.getReportId());
        if (executiveSummaryRowList.isEmpty()) {
            throw new UnprocessableEntityException(bundle.getString("Invalid_Report"));
        }

        JSONArray headerArray = new JSONArray();
        final String headers = executiveSummary.getReportHeader();
        if (Objects.nonNull(headers)) {
            headerArray = reportUtility.getValue(headers).getJSONArray("headers");
        }

        final List<List<Object>> data = new ArrayList<>();
        for (final ExecutiveSummaryRow summaryRow : executiveSummaryRowList) {
            // The cache key joins the favourite id with the row's override parameters, e.g. id 12
            // with "region=north" gives "12&region=north", so the same report run with different
            // parameters is fetched separately.
            final String overrideParameters = Objects.nonNull(summaryRow.getOverrideParameters()) ? "&" + summaryRow.getOverrideParameters() : "";
            final String id = summaryRow.getFavouriteReportId() + overrideParameters;
            /*
                if requested favouriteReportId is repeated in the ExecutiveSummaryRow. We return the fetched data without hitting the api again.
             */
            if (execRowsColumnContentMap.containsKey(id)) {
                final List<Attribute> newVersionReportHeaders = execRowsColumnContentMap.get(id).getHeaders();
                final List<String> grandTotals = execRowsColumnContentMap.get(id).getGrandTotals();
                final String recordsTotal = execRowsColumnContentMap.get(id).getRecordsTotal();
                final String favouriteReportDescription = execRowsColumnContentMap.get(id).getFavouriteReportDescription();
                // With hideEmpty, a cached result with an empty or "0" record count is marked
                // removable instead of being added as a row.
                if (Boolean.TRUE.equals(executiveSummary.getHideEmpty()) && (recordsTotal.isEmpty() || recordsTotal.equals("0")))
                    executiveSummaryUtility.markRemovable(headerArray, data, summaryRow);
                else
                    data.add(fillEntityNewVersion(grandTotals, recordsTotal, newVersionReportHeaders, favouriteReportDescription, summaryRow, bundle, executiveSummary.getShowDetails(), headerArray));
            } else if (summaryRow.getFavouriteReportId() < 0) {
                // Negative ids become separator rows: the id as a string (e.g. "-2"), the row name
                // and an optional format, padded to the header width by fillEmptyColumns;
                // isDataEmpty skips rows starting with "-1" or "-2".
                final List<Object> notFavData = new ArrayList<>();
                notFavData.add(String.valueOf(summaryRow.getFavouriteReportId()));
                notFavData.add(summaryRow.getRowName());
                if (Objects.nonNull(summaryRow.getFormat()))
                    notFavData.add(summaryRow.getFormat());
                executiveSummaryUtility.fillEmptyColumns(headerArray, data, summaryRow, notFavData);
            } else {
                final FavouriteReport favouriteReport = favouriteReportRepository.getFavouriteById(user, summaryRow.getFavouriteReportId().intValue(), false, null);
                final String url = executiveSummaryUtility.getUrl(favouriteReport);
                final String favouriteReportDescription = StringUtils.hasLength(favouriteReport.getDescription()) ? favouriteReport.getDescription() : "";
                getNewVersionReportResponse(favouriteReport, favouriteReportDescription, url, data, summaryRow, execRowsColumnContentMap, executiveSummary, headerArray);
            }


        }
        // Removable rows are cleaned out only when hideEmpty is true; totals are then injected
        // into whichever list is returned.
        final var cleaned = Boolean.TRUE.equals(executiveSummary.getHideEmpty()) ?
                ExecutiveSummaryUtility.BlockHandler.clean(data) :  data;
        ExecutiveSummaryUtility.BlockHandler.injectTotals(cleaned);
        response.setShowDetails(executiveSummary.getShowDetails());
        response.setFavouriteActions(favouriteList);
        response.setHeaders(executiveSummaryUtility.headerToPojoList(headerArray));
        response.setData(cleaned);
        response.setReportTitle(executiveSummary.getReportName());
        response.setDescription("".equals(executiveSummary.getReportDescription()) ? null : executiveSummary.getReportDescription());
        // Computed from the list built before cleaning.
        response.setIsDataEmpty(isDataEmpty(data));

        return response;
    }




    /**
     * Lists summaries using the read level the user has on the given page, filtered by name and
     * public flag.
     */
    @Override
    public List<ExecutiveSummary> getReportSummaryList(final CallListReportRequest request, String pageId, String name, Integer isPublic) {
        final User user = ContextManager.get().getUser();
        final PermissionEntity permissionEntity = permissionsRepository
                .getUserPermissionByUserIdAndPageId(user.getUserId(), pageId);
        return executiveSummaryRepository.getExecutiveSummaryList(request, permissionEntity.getReadF(), name, isPublic);
    }

    @Override
    public ExecutiveSummary getReportSummary(final Long id) {
        return executiveSummaryRepository.getSummary(id);
    }

    /**
     * Insert requires a write level of at least USER on the "report.summary" page; the name and
     * row checks run only after that permission check passes.
     */
    @Override
    public void insert(ExecutiveSummary ex) throws BadRequestException {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        PermissionEntity permission = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), "report.summary");

        if (permission.getWriteF() >= PermissionTypeEnums.USER.getValue()) {
            if (ex.getReportName() == null) {
                throw new BadRequestException(bundle.getString("summary_update_missing_data"));
            }
            // A summary needs at least two rows; null or a single row is rejected.
            if (ex.getSummaryRows() == null || ex.getSummaryRows().size() < 2) {
                throw new BadRequestException(bundle.getString("Summary_report_required"));
            }
            executiveSummaryRepository.insert(ex);
        } else {
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        }
    }

    /**
     * Update is allowed only when the stored summary's creator is among the users the caller may
     * act for on the given page; the same name and two-row rules as insert then apply.
     */
    @Override
    public void update(ExecutiveSummary ex, String pageId) throws BadRequestException {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        ExecutiveSummary executiveSummary = executiveSummaryRepository.getExecutiveById(ex.getReportId());
        // The authorized ids arrive as numbers and are compared as Long through their int value,
        // e.g. 42 becomes 42L before matching the creator id.
        boolean isUserAuthorized = userAuthorizedOrgProviderService
                .getAuthorizedUserListByPermission(user, pageId, false)
                .stream()
                .anyMatch(authorizedUser -> Objects.equals(Long.valueOf(authorizedUser.intValue()), executiveSummary.getCreateUserId()));
        //Check whether user is authorized or not
        if (!isUserAuthorized) {
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        }

        if (ex.getReportName() == null) {
            throw new BadRequestException(bundle.getString("summary_update_missing_data"));
        }

        if (ex.getSummaryRows() == null || ex.getSummaryRows().size() < 2) {
            throw new BadRequestException(bundle.getString("Summary_report_required"));
        }

        executiveSummaryRepository.update(ex);
    }

    /**
     * Opens a GET connection carrying a fixed service Authorization header, a byte Range header,
     * the summary id in "request_ip" and the user id in "user". For https URLs the default TLS
     * socket factory is reset first.
     */
    private HttpURLConnection startRequest(String connectionURL, Integer userId, Long reportId, final ResourceBundle bundle) throws UnprocessableEntityException {
        final boolean isSsl = connectionURL.startsWith("https://");
        try {
            if (isSsl)
                trustOwnCert();
            URL url = new URL(connectionURL);
            // The cast to HttpsURLConnection applies only to https URLs; other URLs are used as a
            // plain HttpURLConnection.
            HttpURLConnection httpsURLConnection = isSsl ? (HttpsURLConnection) url.openConnection() :
                                                (HttpURLConnection) url.openConnection();
            httpsURLConnection.setRequestMethod("GET");
            httpsURLConnection.setRequestProperty("Authorization", "service_uuid <SERVICE_UUID>");
            httpsURLConnection.setRequestProperty("Range", "bytes=0-99999999");
            httpsURLConnection.setRequestProperty("request_ip", "Executive: " + reportId);
            httpsURLConnection.setRequestProperty("user", userId.toString());
            return httpsURLConnection;
        } catch (IOException e) {
            // Failures from URL parsing or opening the connection become the generic fetch
            // failure.
            throw new UnprocessableEntityException(bundle.getString("Failed_to_fetch_summary_report"));
        }
    }

    /**
     * Creates a TLSv1.2 context with null key and trust managers, which makes SSLContext use its
     * default ones, and installs it as the JVM-wide default for HttpsURLConnection. It therefore
     * affects every later HTTPS connection in the process and is repeated for each https request.
     */
    private void trustOwnCert() throws UnprocessableEntityException {
        try {
            final SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception exception) {
            exception.printStackTrace();
            getLogger().error("SSL Certification Error. Could not load certification to httpclient", exception);
            // Any setup failure is reported with a fixed Err010 message plus the cause's localized
            // text.
            throw new  UnprocessableEntityException(
                      "Err010: SSL Certification Error."
                              + "\n\n"
                              + "Could not load certification to httpclient."
                              + exception.getLocalizedMessage());
        }
    }

    /**
     * Builds one newer-format row. The first element is a map with tooltip, text, optional format
     * and, when details are shown, the link data; then comes one element per comma-separated
     * column, and finally "-" padding up to the header count.
     */
    private List<Object> fillEntityNewVersion(List<String> grandTotals, String recordsTotal, final List<Attribute> headers,
                                              final String favouriteReportDescription, final ExecutiveSummaryRow summaryRow,
                                              final ResourceBundle bundle, final boolean isShowDetail, JSONArray headerArray) throws UnprocessableEntityException {
        final ArrayList<Object> entity = new ArrayList<>();
        final Map<String, Object> firstMap = new HashMap<>();

        // tooltip prefers the row's override description over the favourite report description
        String favDescription = StringUtils.hasLength(favouriteReportDescription) ?
                favouriteReportDescription.replaceAll("<[^>]*>", "")
                        .substring(0, Math.min(favouriteReportDescription.replaceAll("<[^>]*>", "").length(), 250))
                        .replaceAll("(\\r|\\n|\\t)", "") : "";
        String overrideDescription = StringUtils.hasLength(summaryRow.getOverrideDescription()) ?
                summaryRow.getOverrideDescription().replaceAll("<[^>]*>", "")
                        .substring(0, Math.min(summaryRow.getOverrideDescription().replaceAll("<[^>]*>", "").length(), 250))
                        .replaceAll("(\\r|\\n|\\t)", "") : "";
        firstMap.put("tooltip", StringUtils.hasLength(overrideDescription) ? overrideDescription : favDescription);
        firstMap.put("text", summaryRow.getRowName());
        if (Objects.nonNull(summaryRow.getFormat())) {
            firstMap.put("format", summaryRow.getFormat());
        }
        // Link data is added only for rows with a URL when details are shown; itemId lets the
        // caller identify the summary row.
        if (Objects.nonNull(summaryRow.getUrl()) && isShowDetail) {
            final String overrideParameters = Objects.nonNull(summaryRow.getOverrideParameters()) ? summaryRow.getOverrideParameters() : "";
            firstMap.put("favourite_action", summaryRow.getUrl() + "/" + summaryRow.getFavouriteReportId().toString());
            firstMap.put("override_parameters", overrideParameters);
            firstMap.put("itemId", summaryRow.getId());
        }
        entity.add(firstMap);
        // A blank column list splits into one empty column, which yields a single empty-value
        // cell.
        final String[] columns = summaryRow.getColumns().split(",");

        // Appendix is a JSON array of [prefix, postfix] pairs indexed like the columns.
        final JSONArray appendixes = new JSONArray(Objects.nonNull(summaryRow.getAppendix()) ? summaryRow.getAppendix() : "[]");
        for (int j = 0; j < columns.length; j++) {
            String column = columns[j];
            final String trimmedColumn = column.trim();
            String prefix, postfix;
            try {
                // A missing pair, an index past the end of the appendix array, or a malformed pair
                // throws JSONException, which falls back to empty prefix and postfix.
                JSONArray columnAppendixes = new JSONArray(appendixes.get(j).toString());
                prefix = columnAppendixes.getString(0);
                postfix = columnAppendixes.getString(1);
            } catch (JSONException exp) {
                prefix = "";
                postfix = "";
            }
            // The "rowCount" column shows the record total instead of a grand total.
            if (trimmedColumn.equals("rowCount")) {
                Map<String, Object> dataMap = new HashMap<>();
                dataMap.put("prefix", prefix);
                dataMap.put("value", recordsTotal);
                dataMap.put("unit", postfix);
                entity.add(dataMap);
            } else if (trimmedColumn.isEmpty()) {
                Map<String, Object> dataMap = new HashMap<>();
                dataMap.put("prefix", prefix);
                dataMap.put("value", "");
                dataMap.put("unit", postfix);
                entity.add(dataMap);
            } else if (!CollectionUtils.isEmpty(grandTotals) && headers.size() == grandTotals.size()) {
                // Finds the first header whose value equals the column name; an unknown name
                // aborts with the localized Column_not_found message.
                final String value = grandTotals.get(IntStream.range(0, headers.size())
                        .filter(i -> headers.get(i).getValue().equals(trimmedColumn))
                        .boxed().findFirst()
                        .orElseThrow(() -> new UnprocessableEntityException(MessageFormat.format(bundle.getString("Column_not_found"), trimmedColumn))));
                Map<String, Object> dataMap = new HashMap<>();
                dataMap.put("prefix", prefix);
                dataMap.put("value", value);
                dataMap.put("unit", postfix);
                entity.add(dataMap);
            } else {
                entity.add("-");
            }
        }

        final List<String> pojoList = executiveSummaryUtility.headerToPojoList(headerArray);
        if (!CollectionUtils.isEmpty(pojoList)) {
            // The label takes one slot, so e.g. 5 headers and 2 columns add 2 "-" cells; a
            // negative count adds none.
            int emptySpaceToAdd = pojoList.size() -  (columns.length + 1);
            for (int i= 0; i < emptySpaceToAdd; i++)
                entity.add("-");
        }

        return entity;
    }

    /**
     * Builds one older-format row: description, row name, then per column "0" for the record
     * total, blank for an empty cell, or a numeric index into grandTotals. For example, columns
     * "0,2" with totals [a,b,c] give [description, name, total, c].
     */
    private List<String> fillEntity(List<String> grandTotals, String recordsTotal, String favouriteReportDescription, final ExecutiveSummaryRow summaryRow) {
        final ArrayList<String> entity = new ArrayList<>();
        // favourite report description without HTML tags and line breaks, cut to 250 characters
        entity.add(StringUtils.hasLength(favouriteReportDescription) ?
                favouriteReportDescription.replaceAll("<[^>]*>", "")
                        .substring(0, Math.min(favouriteReportDescription.replaceAll("<[^>]*>", "").length(), 250))
                        .replaceAll("(\\r|\\n|\\t)", "") : "");
        entity.add(summaryRow.getRowName());
        final String[] columns = summaryRow.getColumns().split(",");
        for (final String column : columns) { // column map
            if ("0".equals(column.trim()))
                entity.add(recordsTotal);
            else if (column.trim().isEmpty())
                entity.add("");
            else
                entity.add(grandTotals.get(Integer.parseInt(column.trim())));
        }

        return entity;
    }

    /**
     * Sets the line marker on the last row built so far, replacing an existing marker so that only
     * the newest one remains.
     */
    private void addLineType(final List<String> entity, final Integer favouriteReportId){
        final String lastValue = entity.get(entity.size() - 1);
        if (lastValue.equals(CONTINUOUS_THIN_LINE) || lastValue.equals(CONTINUOUS_THICK_LINE) || lastValue.equals(DASHED_THIN_LINE) || lastValue.equals(THIN_PARALLEL_LINE)){
            entity.remove(lastValue);
        }
        // -4, -3 and -2 pick specific styles; every other id, including -1, gives a continuous
        // thin line.
        switch (favouriteReportId){
            case -4:
                entity.add(THIN_PARALLEL_LINE);
                break;
            case -3:
                entity.add(DASHED_THIN_LINE);
                break;
            case -2:
                entity.add(CONTINUOUS_THICK_LINE);
                break;
            default:
                entity.add(CONTINUOUS_THIN_LINE);
                break;

        }
    }

    /**
     * Pads shorter rows toward the length of the longest row, taking the last row of maximal size
     * when several tie. Blanks go before a row's own marker so the marker stays last.
     */
    private void normalizeData(final List<ArrayList<String>> data){
        int maxEntitySize = 0;
        String valueOfLastObjInMaxEntity = "";
        for (final List<String> entity : data){
            // Remembers whether the longest row ends with a marker, because that changes how many
            // blanks the shorter rows get.
            if (entity.size() >= maxEntitySize) {
                maxEntitySize = entity.size();
                valueOfLastObjInMaxEntity = entity.get(entity.size() -1);
            }
        }

        for (final List<String> entity : data){
            if (entity.size() < maxEntitySize){
                int emptySlotSize = maxEntitySize - entity.size();

                // If the longest row has no marker, one more slot is counted; with the loop
                // starting at 1, shorter rows reach the full length. Example: max 5 unmarked, row
                // of 3 gives 3 slots and 2 added cells.
                if (!valueOfLastObjInMaxEntity.equals(CONTINUOUS_THIN_LINE) &&
                       !valueOfLastObjInMaxEntity.equals(CONTINUOUS_THICK_LINE) &&
                          !valueOfLastObjInMaxEntity.equals(DASHED_THIN_LINE) &&
                             !valueOfLastObjInMaxEntity.equals(THIN_PARALLEL_LINE))
                         emptySlotSize++;


                // When the longest row ends with a marker, a row gets one blank fewer than the
                // gap, e.g. max 5 marked and a row of 3 unmarked gains one blank and ends at 4.
                for (int i = 1; i < emptySlotSize; i++) {
                    final String lastValue = entity.get(entity.size() - 1);
                    if (!lastValue.equals(CONTINUOUS_THIN_LINE) &&
                           !lastValue.equals(CONTINUOUS_THICK_LINE) &&
                              !lastValue.equals(DASHED_THIN_LINE) &&
                                 !lastValue.equals(THIN_PARALLEL_LINE)) {
                        entity.add("");
                    }
                    else
                        entity.add(entity.size() - 1,"");
                }
            }
        }
    }


    /**
     * Fetches one favourite report for the newer format with the caller's token, caches its
     * headers, totals, record count and description under the same id-plus-override key the V5
     * loop uses, then adds a row or marks it removable.
     */
    private void getNewVersionReportResponse(FavouriteReport favouriteReport, String favouriteReportDescription, String url, List<List<Object>> data,
                                             ExecutiveSummaryRow summaryRow, Map<String, ExecRowsColumnContent> execRowsColumnContentMap,
                                             ExecutiveSummary summary, JSONArray headerArray) throws UnprocessableEntityException {
        final ObjectMapper objectMapper = new ObjectMapper();
        boolean isShowDetail = summary.getShowDetails();
        final User user = ContextManager.get().getUser();
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        final String overrideParameters = Objects.nonNull(summaryRow.getOverrideParameters()) ? "&" + summaryRow.getOverrideParameters() : "";
        // Example: a base URL with id 7 and override "region=north" becomes base +
        // "?favouriteReportId=7&region=north&per_page=0".
        url = url.concat("?").concat("favouriteReportId=" + favouriteReport.getId()).concat(overrideParameters).concat("&per_page=0");
        final String authorizationToken = ContextManager.get().getToken();
        // The login type from the context is sent as app type, defaulting to "bill" when absent.
        final String appType = Objects.nonNull(ContextManager.get().getLoginType()) ? ContextManager.get().getLoginType() : "bill";
        try (final CloseableHttpResponse response = httpClientRequestSender.httpGet(url, authorizationToken, user.getUserId(), appType, false)) {
            final int responseCode = response.getStatusLine().getStatusCode();
            // The body is parsed as JSON before the status is checked, so error replies are parsed
            // too and logged below.
            final JSONObject responseEntity = new JSONObject(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
            if (responseCode == HttpStatus.OK.value()) {
                final JSONArray grandTotals = responseEntity.has("grandTotals") ? responseEntity.getJSONArray("grandTotals") : null;
                final JSONObject meta = responseEntity.getJSONObject("meta");
                // The record count comes from meta.total and is an empty string when that key is
                // absent, which hideEmpty treats like zero.
                final String recordsTotal = meta.has("total") ? meta.get("total").toString() : "";
                // Headers are reparsed with Jackson into Attribute objects so fillEntityNewVersion
                // can match column names against them.
                final List<Attribute> headers = objectMapper.readerForListOf(Attribute.class).readValue(new JSONArray(responseEntity.get("headers").toString()).toString());
                execRowsColumnContentMap.put(summaryRow.getFavouriteReportId() + overrideParameters, ExecRowsColumnContent.builder().
                                          headers(headers).
                                          grandTotals(executiveSummaryUtility.jsonArrayToList(grandTotals)).
                                          recordsTotal(recordsTotal).favouriteReportDescription(favouriteReportDescription).
                                          build());

                if (Boolean.TRUE.equals(summary.getHideEmpty()) && (recordsTotal.isEmpty() || recordsTotal.equals("0")))
                    executiveSummaryUtility.markRemovable(headerArray, data, summaryRow);
                else
                    data.add(fillEntityNewVersion(executiveSummaryUtility.jsonArrayToList(grandTotals), recordsTotal, headers, favouriteReportDescription, summaryRow, bundle, isShowDetail, headerArray));
            } else if (responseCode == HttpStatus.BAD_REQUEST.value() || responseCode == HttpStatus.UNPROCESSABLE_ENTITY.value() ||
                    responseCode == HttpStatus.NOT_FOUND.value() || responseCode == HttpStatus.UNSUPPORTED_MEDIA_TYPE.value()) {
                getLogger().error(String.format("Response message: %s", responseEntity));
                getLogger().error(String.format("Favourite Report named %s responded with code: %s", favouriteReport.getName(), responseCode));
                throw new UnprocessableEntityException(bundle.getString("Failed_to_fetch_summary_report"));
            } else if (responseCode == HttpStatus.TOO_MANY_REQUESTS.value()) {
                throw new UnprocessableEntityException(bundle.getString("At_most_a_summary_report_can_include_59_reports"));
            } else if (responseCode == HttpStatus.UNAUTHORIZED.value()) {
                throw new UnprocessableEntityException(bundle.getString("Not_authorized_to_access_sources_of_the_summary_report"));
            } else {
                throw new UnprocessableEntityException(bundle.getString("Unexpected_error_has_occurred"));
            }
        } catch (IOException e) {
            // I/O errors from the call or from reading the body become the generic fetch failure.
            throw new UnprocessableEntityException(bundle.getString("Failed_to_fetch_summary_report"));
        }
    }


    /**
     * Reports whether the summary holds any real value: null or at most one row counts as empty.
     * Rows with more than one element whose first element is not "-1" or "-2" are scanned.
     */
    public static boolean isDataEmpty(final List<List<Object>> data) {
        if (data == null || data.size() <= 1) return true;
        for (int i = 0; i < data.size(); i++) {
            List<?> entry = data.get(i);
            if (entry.size() > 1 && (!entry.get(0).toString().equals("-1") && !entry.get(0).toString().equals("-2"))) {
                for (Object item : entry.subList(1, entry.size())) {
                    if (entry.size() > 1) {
                        // A value map counts as data when it has no "value" key or a value other
                        // than "", "0" or "-"; any non-map cell other than "-" also counts, and
                        // the first such cell ends the scan.
                        if (item instanceof Map<?, ?>) {
                            final var valueMap = (Map<?, ?>) item;
                            if (!valueMap.containsKey("value")) {
                                return false;
                            } else if (!(valueMap.get("value").toString().isEmpty() || "0".equals(valueMap.get("value")) || "-".equals(valueMap.get("value")))) {
                                return false;
                            }
                        } else
                            if (!"-".equals(item))
                               return false;
                    }
                }
            }
        }
        return true;
    }
    
    /**
     * All collaborators are supplied through the constructor and kept for the service's lifetime.
     */
    public ExecutiveSummaryService(IExecutiveSummaryRepository executiveSummaryRepository, 
                                   IFavouriteReportRepository favouriteReportRepository, 
                                   ReportUtility reportUtility, 
                                   ExecutiveSummaryUtility executiveSummaryUtility, 
                                   IPermissionsRepository permissionsRepository, 
                                   UserAuthorizedOrgProviderService userAuthorizedOrgProviderService, 
                                   HttpClientRequestSender httpClientRequestSender) {
        this.executiveSummaryRepository = executiveSummaryRepository;
        this.favouriteReportRepository = favouriteReportRepository;
        this.reportUtility = reportUtility;
        this.executiveSummaryUtility = executiveSummaryUtility;
        this.permissionsRepository = permissionsRepository;
        this.userAuthorizedOrgProviderService = userAuthorizedOrgProviderService;
        this.httpClientRequestSender = httpClientRequestSender;
    }
}
