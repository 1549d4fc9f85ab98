/*
 * Serves the PBX definition pages by checking permissions on the page "settings.pbx.list", reading
 * and writing through the PBX repository, and telling the CDR uploader service which of its inputs
 * changed so it reloads them. Lists and details go through checkRead and changes through
 * checkWrite; both take the current user and message bundle from ContextManager on every call. The
 * site and department lookups instead check the user id passed in and report a refusal as a 401
 * status rather than an exception. Control times arrive as text, become HHMM numbers through
 * toHourNumber and go back out as "HH:mm" through formatHour. Uploader parameters are kept as JSON
 * and merged field by field on update, and the connection check posts a SOAP request to the PBX's
 * AXL interface.
 */
package com.evberex.communicationsuite.services.settings;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.models.entities.settings.DepartmentEntity;
import com.evberex.communicationsuite.models.entities.settings.SiteEntity;
import com.evberex.communicationsuite.models.options.settings.OrganizationFilterRequest;
import com.evberex.communicationsuite.models.options.settings.OrganizationFilterResponse;
import com.evberex.communicationsuite.models.reports.requests.PbxReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ColumnFormat;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.settings.CDRPatterns;
import com.evberex.communicationsuite.models.settings.CDRUploaderParameters;
import com.evberex.communicationsuite.models.settings.ConnectionProperties;
import com.evberex.communicationsuite.models.settings.Pbx;
import com.evberex.communicationsuite.models.settings.PbxInfo;
import com.evberex.communicationsuite.models.settings.PbxRequest;
import com.evberex.communicationsuite.models.settings.PbxResult;
import com.evberex.communicationsuite.models.settings.responses.DepartmentResponse;
import com.evberex.communicationsuite.models.settings.responses.SiteResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.ISettingsPbxDefinitionRepository;
import com.evberex.communicationsuite.services.interfaces.cdruploader.ICdrUploaderService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.settings.ISettingsPbxDefinitionService;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * PBX definitions of the settings pages: the traffic control list and the summary (with their
 * exports), one PBX's details, create, update, delete, the connection check and the site and
 * department lookups of a PBX. Reading needs the administrator read right on
 * "settings.pbx.list", changing it the administrator write right.
 */
@Service
public class SettingsPbxDefinitionService implements ISettingsPbxDefinitionService, LoggerSupport {

    /**
     * Page whose permission row decides every read and write here; canRead falls back to it when a
     * lookup names no page.
     */
    private static final String PAGE_ID = "settings.pbx.list";
    private static final String LIST_REPORT_ID = "pbx-list";
    private static final String SUMMARY_REPORT_ID = "pbx-summary";
    /**
     * These three are message bundle keys, looked up in the user's locale wherever they are used.
     */
    private static final String NO_CDR = "No_historical_cdr";
    private static final String MISSING = "Missing_parameter";
    private static final String INVALID = "Invalid_parameter_set";
    /**
     * MessageFormat pattern: the doubled single quotes print as one quote, {0} takes the
     * HTML-escaped status text and {1} takes the status code, which picks the indicator's CSS
     * class.
     */
    private static final String TOOL_TIP = "<a href=\"#\" data-toggle='tooltip' title=''{0}''><i class=''indicator indicator-{1}''></i></a>";

    /**
     * Column keys of the list in their order; the summary shows the first four.
     */
    private static final List<String> LIST_HEADERS = List.of("Status", "Pbx_name", "Work_time", "Time_offset",
            "Control_interval", "Last_cdr_time", "Incoming_diff", "Outgoing_diff", "Internal_diff", "Total_diff");
    /**
     * A view of the first four keys (Status, Pbx_name, Work_time, Time_offset), so the summary
     * columns keep the list's indices 0 to 3.
     */
    private static final List<String> SUMMARY_HEADERS = LIST_HEADERS.subList(0, 4);

    /**
     * One- or two-digit hour, a colon and two-digit minutes, with optional seconds that are
     * matched but ignored; "7:5" does not match.
     */
    private static final Pattern HOUR_WITH_COLON = Pattern.compile("^(\\d{1,2}):(\\d{2})(:\\d{2})?$");
    /**
     * One to four digits, read as HHMM by toHourNumber, so "930" is 9:30 and "15" is 0:15.
     */
    private static final Pattern HOUR_DIGITS = Pattern.compile("^\\d{1,4}$");

    /**
     * Unknown keys in stored JSON are ignored so older or extended parameter strings still parse;
     * nulls are left out on writing, which is what keeps the null fields of a partial update from
     * overwriting stored values in mergeUploaderParameters.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    /**
     * Limits for the AXL connection check: 10 seconds to connect and 30 seconds of socket
     * inactivity, so an unreachable PBX fails the check instead of blocking the request.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 10_000;
    private static final int SOCKET_TIMEOUT_MILLIS = 30_000;

    private IPermissionsRepository permissionsRepository;
    private ISettingsPbxDefinitionRepository settingsPbxDefinitionRepository;
    private ICdrUploaderService cdrUploaderService;
    private IReportOptionsService reportOptionsService;
    private HeaderUtility headerUtility;

    /**
     * AXL endpoint of CUCMUtility; "{address}" is replaced with the PBX address.
     */
    @Value("${cucm.axl.url:https://{address}:8443/axl/}")
    private String axlUrlTemplate;

    /**
     * Unlike the other reads, this one makes no permission check; the repository rows are handed
     * to PbxResult.fillMap unchanged.
     */
    @Override
    public Map<String, Object> findAll() {
        return new PbxResult().fillMap(settingsPbxDefinitionRepository.findAll());
    }

    /**
     * Refuses a PBX that has call records (UnprocessableEntityException) or active sites
     * (BadRequestException); otherwise removes its remaining site links and the PBX.
     */
    @Override
    public void delete(Integer id, Integer updatedUserId) throws Exception {
        // Every public entry point resolves the user and bundle per call, so messages follow the
        // caller's locale.
        final User user = ContextManager.get().getUser();
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        checkWrite(user, bundle);

        // The record check runs before the site check, so a PBX with both gets the 422 message
        // rather than the 400 one.
        if (Boolean.TRUE.equals(settingsPbxDefinitionRepository.hasCallRecord(id))) {
            throw new UnprocessableEntityException(bundle.getString("pbx_has_records"));
        }
        if (Boolean.TRUE.equals(settingsPbxDefinitionRepository.hasSites(id))) {
            throw new BadRequestException(bundle.getString("pbx_has_sites"));
        }
        // Site links are removed before the PBX row; if the delete then reports failure, the links
        // are already gone and a generic Exception is thrown.
        settingsPbxDefinitionRepository.deleteSites(id);
        if (!Boolean.TRUE.equals(settingsPbxDefinitionRepository.delete(id))) {
            throw new Exception(bundle.getString("cannot_deleted"));
        }
        // updatedUserId is only logged here; the permission check uses the context user.
        getLogger().info("PBX {} deleted by user {} ({}).", id, user.getUserId(), updatedUserId);
        // A deletion changes the whole configuration, so every uploader input is flagged as
        // changed rather than a single part.
        cdrUploaderService.setAllParamsChangedTrue();
    }

    @Override
    public ReportResponse getPbxList(PbxReportRequest report, boolean getAll) {
        // The list and the summary share getReport; only the flag differs.
        return getReport(report, getAll, false);
    }

    @Override
    public ReportResponse getPbxSummary(PbxReportRequest report, boolean getAll) {
        return getReport(report, getAll, true);
    }

    /**
     * Time offset and control interval are integers, the last CDR time a date-time; the first
     * index is the same column in the summary.
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(PbxReportRequest report) {
        // Indices count from 0 in the LIST_HEADERS order: 3, 4 and 5 are Time_offset,
        // Control_interval and Last_cdr_time. The request argument is not read.
        final Map<Integer, Integer> excelFormat = new HashMap<>();
        excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(4, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(5, ExportCellFormatEnums.DATE_TIME.getValue());
        return excelFormat;
    }

    /**
     * The PBX under "data" with its CDR patterns, control times as "HH:mm", the work days text and
     * edit 1 for users who may change it; the password is never returned. An unknown id gives
     * only a message.
     */
    @Override
    public Map<String, Object> getInfo(Integer id) {
        final User user = ContextManager.get().getUser();
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // The permission is kept because its write level decides the edit flag further down.
        final PermissionEntity permission = checkRead(user, bundle);

        final Map<String, Object> response = new HashMap<>();
        final PbxInfo info = settingsPbxDefinitionRepository.getInfo(id);
        // An unknown id is not an error: the map has a "message" entry and no "data" entry.
        if (Objects.isNull(info)) {
            response.put("message", bundle.getString("unknown_pbx"));
            return response;
        }
        // Stored HHMM text such as "930" becomes "09:30" before it is returned.
        info.setControlTimeBegin(formatHour(info.getControlTimeBegin()));
        info.setControlTimeEnd(formatHour(info.getControlTimeEnd()));
        info.setWorkDays(workDays(bundle, info.getControlWeekends()));
        info.setCdrPatterns(settingsPbxDefinitionRepository.getPbxCdrPatterns(id));
        // Blank or unreadable stored JSON leaves the uploader parameters null; the cause is only
        // logged.
        info.setUploaderParams(parseUploaderParameters(info.getUploaderParamString()));
        // Reading needed the administrator read right, but edit is set only when the write right
        // is administrator too; otherwise it keeps whatever default PbxInfo has.
        if (Objects.equals(permission.getWriteF(), PermissionTypeEnums.ADMINISTRATOR.getValue())) {
            info.setEdit(1);
        }
        response.put("data", info);
        return response;
    }

    /**
     * A name already in use throws UnprocessableEntityException. The request is expected to have
     * passed checkIfAllInformationGiven.
     */
    @Override
    public Boolean savePbx(PbxRequest pbxRequest) throws UnprocessableEntityException {
        final User user = ContextManager.get().getUser();
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        checkWrite(user, bundle);

        // prepare runs before the name check so the trimmed name is the one compared, and the HHMM
        // numbers are filled in for the repository.
        prepare(pbxRequest);
        // A null id as the second argument means no PBX is excluded, so the name must be unused by
        // every PBX.
        if (Boolean.TRUE.equals(settingsPbxDefinitionRepository.checkIfPbxExistsHasSameName(pbxRequest.getPbxName(), null))) {
            throw new UnprocessableEntityException(bundle.getString("pbx_already_exists"));
        }
        final Boolean saved = settingsPbxDefinitionRepository.savePbx(pbxRequest);
        // Only a successful save flags the uploader; a false result is passed back without an
        // exception.
        if (Boolean.TRUE.equals(saved)) {
            cdrUploaderService.setAllParamsChangedTrue();
        }
        return saved;
    }

    @Override
    public String getPbxPassword(Integer id, PbxRequest pbxRequest) {
        // A value given in the request wins when it is not blank; the stored value is used only
        // for a blank one and a known id. With a null id the request's value is returned even if
        // blank or null. For example, id 7 with a blank password returns the stored password of
        // PBX 7. The other three getters below follow the same rule.
        final ConnectionProperties given = givenConnection(pbxRequest);
        return StringUtils.isNotBlank(given.getPassword()) || Objects.isNull(id)
                ? given.getPassword() : settingsPbxDefinitionRepository.getPbxPasswordByPbxId(id);
    }

    @Override
    public String getPbxUserName(Integer id, PbxRequest pbxRequest) {
        final ConnectionProperties given = givenConnection(pbxRequest);
        return StringUtils.isNotBlank(given.getUsername()) || Objects.isNull(id)
                ? given.getUsername() : settingsPbxDefinitionRepository.getPbxUserNameByPbxId(id);
    }

    @Override
    public String getPbxAddress(Integer id, PbxRequest pbxRequest) {
        final ConnectionProperties given = givenConnection(pbxRequest);
        return StringUtils.isNotBlank(given.getAddress()) || Objects.isNull(id)
                ? given.getAddress() : settingsPbxDefinitionRepository.getPbxAddressByPbxId(id);
    }

    @Override
    public String getPbxVersion(Integer id, PbxRequest pbxRequest) {
        final ConnectionProperties given = givenConnection(pbxRequest);
        return StringUtils.isNotBlank(given.getVersion()) || Objects.isNull(id)
                ? given.getVersion() : settingsPbxDefinitionRepository.getPbxVersionByPbxId(id);
    }

    /**
     * Changes the fields the request carries, the site links and the CDR patterns. A name used by
     * another PBX throws UnprocessableEntityException, an invalid value BadRequestException.
     * False when no PBX has this id.
     */
    @Override
    public Boolean updatePbx(Integer id, PbxRequest pbxRequest) throws UnprocessableEntityException, BadRequestException {
        final User user = ContextManager.get().getUser();
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        checkWrite(user, bundle);

        // Without reporting missing fields, so only values that are present but invalid fail; the
        // first entry in form order becomes the message.
        final Map<String, Object> invalid = fieldErrors(pbxRequest, bundle, false);
        if (!invalid.isEmpty()) {
            throw new BadRequestException(invalid.values().iterator().next().toString());
        }
        // Every added CDR pattern needs a regex; a null entry or a blank regex rejects the whole
        // update before anything is written.
        if (Objects.nonNull(pbxRequest.getAddedCdrPatterns()) && pbxRequest.getAddedCdrPatterns().stream()
                .anyMatch(pattern -> Objects.isNull(pattern) || StringUtils.isBlank(pattern.getRegexStr()))) {
            throw new BadRequestException(bundle.getString(MISSING));
        }

        // After prepare a blank name is null, so the name check below is skipped and the stored
        // name is kept.
        prepare(pbxRequest);
        // The id is passed so the PBX's own current name does not count as a clash.
        if (Objects.nonNull(pbxRequest.getPbxName())
                && Boolean.TRUE.equals(settingsPbxDefinitionRepository.checkIfPbxExistsHasSameName(pbxRequest.getPbxName(), id))) {
            throw new UnprocessableEntityException(bundle.getString("pbx_already_exists"));
        }
        if (Objects.nonNull(pbxRequest.getCdrUploaderParameters())) {
            // Merging with the stored JSON lets a request carry only the uploader fields it
            // changes; if no PBX has this id, the given parameters go through as they are.
            final PbxInfo stored = settingsPbxDefinitionRepository.getInfo(id);
            pbxRequest.setCdrUploaderParameters(mergeUploaderParameters(
                    Objects.isNull(stored) ? null : stored.getUploaderParamString(), pbxRequest.getCdrUploaderParameters()));
        }

        // If the main row is not updated, nothing below runs: no pattern changes and no uploader
        // flags.
        if (!Boolean.TRUE.equals(settingsPbxDefinitionRepository.updatePbx(id, pbxRequest))) {
            return false;
        }

        // Pattern changes run in a fixed sequence, with removals first and the ordering last,
        // after the added patterns exist.
        settingsPbxDefinitionRepository.deleteCdrPatterns(pbxRequest.getDeletedCdrPatterns(), id);
        settingsPbxDefinitionRepository.editCdrPatterns(pbxRequest, id);
        settingsPbxDefinitionRepository.addCdrPatterns(pbxRequest, id);
        settingsPbxDefinitionRepository.suspendCdrPatterns(pbxRequest.getSuspendedCdrPatterns(), id);
        settingsPbxDefinitionRepository.unsuspendCdrPatterns(pbxRequest.getUnsuspendedCdrPatterns(), id);
        settingsPbxDefinitionRepository.orderCdrPatterns(pbxRequest.getCdrPatternOrder(), id);

        // The CDR uploader reloads only the parts flagged as changed
        if (Objects.nonNull(pbxRequest.getCdrUploaderParameters()) || Objects.nonNull(pbxRequest.getStatus())) {
            // A status change is counted as a config change as well, so the uploader picks up an
            // enabled or disabled PBX.
            cdrUploaderService.setIsCdrConfigChanged(true);
        }
        if (Objects.nonNull(pbxRequest.getCdrColumns())) {
            cdrUploaderService.setIsCdrColumnsChanged(true);
        }
        if (isNotEmpty(pbxRequest.getAddedCdrPatterns()) || isNotEmpty(pbxRequest.getEditedCdrPatterns())
                || isNotEmpty(pbxRequest.getDeletedCdrPatterns()) || isNotEmpty(pbxRequest.getSuspendedCdrPatterns())
                || isNotEmpty(pbxRequest.getUnsuspendedCdrPatterns()) || isNotEmpty(pbxRequest.getCdrPatternOrder())) {
            cdrUploaderService.setIsCdrPatternsChanged(true);
        }
        // Connecting or disconnecting sites changes who receives this PBX's data, which the
        // uploader tracks as recipients.
        if (isNotEmpty(pbxRequest.getConnectedSites()) || isNotEmpty(pbxRequest.getDisconnectedSites())) {
            cdrUploaderService.setIsRecipientsChanged(true);
        }
        return true;
    }

    /**
     * One entry per required field that is missing or invalid, keyed by its JSON name: name,
     * time_offset, control_interval, start_hour, end_hour, control_weekend, status and the
     * uploader's upload_frequency, max_number_of_cdr_line, cdr_type and path (eleven in all); for
     * an update (pbxId given) only the invalid ones. A blank cdr_columns, or none for a new PBX
     * (pbxId null), adds "cdrColumn".
     */
    @Override
    public Map<String, Object> checkIfAllInformationGiven(PbxRequest pbxRequest, Integer pbxId) {
        final User user = ContextManager.get().getUser();
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // A null pbxId means a new PBX, so missing fields are reported as well as invalid ones.
        final Map<String, Object> errors = fieldErrors(pbxRequest, bundle, Objects.isNull(pbxId));
        // For an update, cdr_columns left out (null) passes, but one sent blank, such as "  ",
        // fails; for a new PBX a null value fails too.
        if ((Objects.isNull(pbxId) && Objects.isNull(pbxRequest.getCdrColumns()))
                || (Objects.nonNull(pbxRequest.getCdrColumns()) && StringUtils.isBlank(pbxRequest.getCdrColumns()))) {
            errors.put("cdrColumn", bundle.getString("Please_control_column_match"));
        }
        return errors;
    }

    @Override
    public OrganizationFilterResponse getPbxSites(Integer userId, OrganizationFilterRequest organizationFilterRequest) {
        final OrganizationFilterResponse response = new OrganizationFilterResponse();
        // Refusal is returned as status 401 in the response body rather than thrown, unlike the
        // methods that use checkRead.
        if (!canRead(userId, organizationFilterRequest)) {
            response.setStatus(HttpStatus.UNAUTHORIZED.value());
            return response;
        }
        // The filter request is passed whole, so any paging or search it carries is applied by the
        // repository.
        final List<SiteEntity> sites = settingsPbxDefinitionRepository.getPbxSites(organizationFilterRequest.getPbxId(), organizationFilterRequest);
        response.setStatus(HttpStatus.OK.value());
        // The row count is the size of the returned list, not a total over all pages.
        response.setRowCount(sites.size());
        response.setData(sites.stream().map(site -> SiteResponse.builder()
                .siteId(site.getSiteId())
                .siteName(site.getSiteName())
                .description(site.getDescription())
                .siteCode(site.getSiteCode())
                .status(site.getStatus())
                .build()).collect(Collectors.toList()));
        return response;
    }

    @Override
    public OrganizationFilterResponse getPbxDepartments(Integer userId, OrganizationFilterRequest filterRequest) {
        // Same permission and response rules as getPbxSites.
        final OrganizationFilterResponse response = new OrganizationFilterResponse();
        if (!canRead(userId, filterRequest)) {
            response.setStatus(HttpStatus.UNAUTHORIZED.value());
            return response;
        }
        final List<DepartmentEntity> departments = settingsPbxDefinitionRepository.getPbxDepartments(filterRequest.getPbxId(), filterRequest);
        response.setStatus(HttpStatus.OK.value());
        response.setRowCount(departments.size());
        response.setData(departments.stream().map(department -> DepartmentResponse.builder()
                .departmentId(department.getDepartmentId())
                .departmentName(department.getDepartmentName())
                .description(department.getDescription())
                .departmentCode(department.getDepartmentCode())
                .status(department.getStatus())
                .companyId(department.getCompanyId())
                .build()).collect(Collectors.toList()));
        return response;
    }

    /**
     * Only for check_pbx_connection 1: tries the PBX's AXL interface with the request's connection
     * details, the stored ones filling blanks. True when CUCM answers; missing details or a failed
     * call throw BadRequestException. Any other request gives false.
     */
    @Override
    public Boolean checkPbxConnection(PbxRequest pbxRequest, Integer pbxId) throws BadRequestException {
        // Any value other than 1, including null, skips both the permission check and the network
        // call.
        if (!Objects.equals(pbxRequest.getCheckPbxConnection(), 1)) {
            return false;
        }
        final User user = ContextManager.get().getUser();
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        checkWrite(user, bundle);

        // Each part comes from the request or, when blank there and pbxId is known, from the
        // stored PBX, so an edit form can test new details without sending the stored password
        // again.
        final ConnectionProperties connection = ConnectionProperties.builder()
                .address(getPbxAddress(pbxId, pbxRequest))
                .username(getPbxUserName(pbxId, pbxRequest))
                .password(getPbxPassword(pbxId, pbxRequest))
                .version(getPbxVersion(pbxId, pbxRequest))
                .build();
        // All four parts must be non-blank; for a new PBX with any part left out this always
        // fails, because nothing stored can fill it.
        if (StringUtils.isAnyBlank(connection.getAddress(), connection.getUsername(), connection.getPassword(), connection.getVersion())) {
            throw new BadRequestException(bundle.getString(MISSING));
        }
        // A refused connection, a timeout, a malformed address or any non-200 answer all end here
        // with the same message.
        if (!answersAxl(connection)) {
            throw new BadRequestException(bundle.getString("Pbx_access_failed"));
        }
        return true;
    }

    /**
     * Builds the list (or summary) grid. In export mode (getAll) every row is read and the status
     * is its text; otherwise the status is an indicator with the text as tooltip.
     */
    private ReportResponse getReport(PbxReportRequest report, boolean getAll, boolean isSummary) {
        final User user = ContextManager.get().getUser();
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Listing needs the administrator read right; a refusal throws AuthorizedException.
        checkRead(user, bundle);
        final String reportId = isSummary ? SUMMARY_REPORT_ID : LIST_REPORT_ID;

        // Export mode ignores the client's paging: it starts at row 0 and takes the top limit, or
        // Integer.MAX_VALUE when there is none.
        if (getAll) {
            report.setStart(0);
            report.setLength(Objects.isNull(report.getTop()) ? Integer.MAX_VALUE : report.getTop());
        }

        // Header keys are turned into display names in the user's locale, then adjusted by the
        // company default saved for this report id.
        ArrayList<String> headers = headerUtility.prepareHeaderNamesForNonCallListReports(isSummary ? SUMMARY_HEADERS : LIST_HEADERS, bundle);
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), reportId);

        // With a top limit the totals are capped as well, so a count of 250 with top 100 reports
        // 100.
        long count = settingsPbxDefinitionRepository.getPbxCount(report, isSummary);
        if (Objects.nonNull(report.getTop())) {
            count = Math.min(count, report.getTop());
        }
        final ReportResponse result = new ReportResponse();
        result.setRecordsTotal(count);
        result.setRecordsFiltered(count);
        // A length of 0 asks only for the totals
        if (Objects.equals(report.getLength(), 0)) {
            return result;
        }

        // The summary and the list call different repository methods, each with a fixed second
        // argument.
        final List<Pbx> pbxList = isSummary
                ? settingsPbxDefinitionRepository.getPbxSummary(report, true)
                : settingsPbxDefinitionRepository.getPbxList(report, false);

        final ArrayList<ArrayList<String>> data = new ArrayList<>();
        final ArrayList<Map<String, Object>> pbxIds = new ArrayList<>();
        for (Pbx pbx : pbxList) {
            // Both times are formatted once per row because the work-time cell and the difference
            // checks both need them.
            final String startTime = formatHour(pbx.getControlTimeBegin());
            final String endTime = formatHour(pbx.getControlTimeEnd());

            final ArrayList<String> row = new ArrayList<>();
            // In export mode the cell is plain text; on screen it is the HTML indicator markup.
            row.add(statusCell(bundle, pbx.getStatus(), getAll));
            row.add(orDash(pbx.getName()));
            // Work time reads as the day text followed by the window, for example the weekdays
            // text then ", 09:00-18:00".
            row.add(workDays(bundle, pbx.getControlWeekend()) + ", " + startTime + "-" + endTime);
            row.add(orDash(pbx.getTimeOffset()));
            if (!isSummary) {
                // Fills the difference fields of the Pbx object itself, so it must run before
                // those fields are read into the row.
                applyDifferences(bundle, pbx, startTime, endTime);
                row.add(orDash(pbx.getControlInterval()));
                // Keeps at most 19 characters, the length of a date and time to the second, so
                // anything after the seconds is dropped.
                row.add(Objects.isNull(pbx.getLastCdrDateTime()) ? "-" : StringUtils.left(pbx.getLastCdrDateTime(), 19));
                row.add(orDash(pbx.getIncomingDifference()));
                row.add(orDash(pbx.getOutgoingDifference()));
                row.add(orDash(pbx.getInternalDifference()));
                row.add(orDash(pbx.getTotalDifference()));
            }
            data.add(row);

            final Map<String, Object> pbxId = new HashMap<>();
            // Index-aligned with the data rows, so the edit action can find the PBX id of the row
            // that was clicked.
            pbxId.put("pbx_id", List.of(pbx.getId()));
            pbxIds.add(pbxId);
        }

        // Use the default visibility if the user has none saved for this report
        JSONObject columnVisibility;
        // A saved visibility whose length does not match the current headers is thrown away on
        // purpose and replaced with the default, as are any lookup errors.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), reportId);
            if (columnVisibility.length() != headers.size()) {
                throw new IllegalStateException();
            }
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }
        final ArrayList<Boolean> visibility = new ArrayList<>();
        for (int i = 0; i < headers.size(); i++) {
            // Keys are the column indices as strings; a column whose header came back as "-" is
            // always hidden, whatever the saved value.
            visibility.add(!headers.get(i).equals("-") && Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
        }

        // The PBX name opens its definition
        final ActionRouteDetail edit = new ActionRouteDetail();
        edit.setAction("show-modal");
        edit.setTarget("pbx-definition");
        // Column 1 is Pbx_name; the service gives its position after the user's own column
        // ordering.
        edit.setColumn(reportOptionsService.getOrderColumn(user, reportId, 1));
        edit.setValues(pbxIds);
        final ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        actions.add(edit);

        final ArrayList<ColumnFormat> columns = new ArrayList<>();
        // Only the list has the last CDR column, at index 5, shown as a date-time.
        if (!isSummary) {
            final ColumnFormat lastCdr = new ColumnFormat();
            lastCdr.setColumn(5);
            lastCdr.setFormat("datetime");
            columns.add(lastCdr);
        }

        // The current time to the second, with the ISO "T" replaced by a space; used for any
        // missing date bound.
        final String now = LocalDateTime.now().withNano(0).toString().replace("T", " ");
        result.setReportTitle(bundle.getString(isSummary ? "Pbx_definitions" : "Pbx_traffic_control"));
        result.setData(data);
        result.setHeaders(reportOptionsService.getColumnOrderedJSONHeader(headers, user, reportId));
        result.setDraw(0);
        result.setReportId(reportId);
        // Keeps the first column, the status, fixed while the grid scrolls horizontally.
        result.setFixedColumnsLeft(1);
        result.setActions(actions);
        result.setVisibility(visibility);
        result.setFormatColumns(columns);
        // The start text ends with " / " so that start and end read as one range; only the date
        // part of each is kept.
        result.setStartDate(Objects.isNull(report.getT1DateStart()) ? now : StringUtils.left(report.getT1DateStart(), 10) + " / ");
        result.setEndDate(Objects.isNull(report.getT1DateEnd()) ? now : StringUtils.left(report.getT1DateEnd(), 10));
        return result;
    }

    /**
     * Status codes 1 to 3 have their own text, anything else is 4 (unknown). Exports get the
     * text before its last "/".
     */
    private static String statusCell(ResourceBundle bundle, Integer status, boolean isExport) {
        // Null, 0 and values above 3 all map to 4, so the key is always one of
        // Pbx_status_1_tool_tip to Pbx_status_4_tool_tip.
        final int code = Objects.nonNull(status) && status >= 1 && status <= 3 ? status : 4;
        final String text = bundle.getString("Pbx_status_" + code + "_tool_tip");
        if (isExport) {
            // Only the last "/" counts: a text "A/B/C" exports as "A/B", and a text without "/" is
            // used whole.
            return text.contains("/") ? text.substring(0, text.lastIndexOf('/')) : text;
        }
        // The text is HTML-escaped before it goes into the title attribute, so bundle text with
        // quotes or angle brackets does not break the markup.
        return MessageFormat.format(TOOL_TIP, StringEscapeUtils.escapeHtml4(text), code);
    }

    /**
     * Marks the differences "-" when the PBX is weekday-only on a weekend, passive (status 2) or
     * outside its control window (which may wrap past midnight). Otherwise a zero count of last
     * week shows the no-CDR text.
     */
    private static void applyDifferences(ResourceBundle bundle, Pbx pbx, String startTime, String endTime) {
        final LocalDateTime now = LocalDateTime.now();
        // ISO day numbers, so 6 and 7 are Saturday and Sunday.
        final int today = now.getDayOfWeek().getValue();
        final Integer start = toHourNumber(startTime);
        final Integer end = toHourNumber(endTime);
        // The current time as an HHMM number, on the same scale as toHourNumber, so 14:05 is 1405.
        final int nowTime = now.getHour() * 100 + now.getMinute();
        // Both ends are inclusive. A window 900 to 1800 is outside at 1830. A window 2200 to 600
        // wraps past midnight: 1200 is outside, while 2300 and 0500 are inside. If either time
        // cannot be read, the window never excludes.
        final boolean outsideTime = Objects.nonNull(start) && Objects.nonNull(end)
                && ((start > end && nowTime < start && nowTime > end) || (start <= end && (nowTime < start || nowTime > end)));

        // Weekend days are skipped only for PBXs with control_weekend 0; a null weekend setting is
        // treated as all days.
        if ((Objects.equals(pbx.getControlWeekend(), 0) && (today == 6 || today == 7))
                || Objects.equals(pbx.getStatus(), 2) || outsideTime) {
            pbx.setIncomingDifference("-");
            pbx.setOutgoingDifference("-");
            pbx.setInternalDifference("-");
            pbx.setTotalDifference("-");
            return;
        }
        // A zero count of last week overwrites that difference with the no-CDR text, but a null
        // count leaves the repository value as it is.
        if (Objects.equals(pbx.getIncomingCallLastWeekCount(), 0L)) {
            pbx.setIncomingDifference(bundle.getString(NO_CDR));
        }
        if (Objects.equals(pbx.getOutgoingCallLastWeekCount(), 0L)) {
            pbx.setOutgoingDifference(bundle.getString(NO_CDR));
        }
        if (Objects.equals(pbx.getInternalCallLastWeekCount(), 0L)) {
            pbx.setInternalDifference(bundle.getString(NO_CDR));
        }
    }

    /**
     * Missing (when asked for) and invalid required fields, in the order of the form.
     */
    private static Map<String, Object> fieldErrors(PbxRequest request, ResourceBundle bundle, boolean reportMissing) {
        // Insertion order is kept so the first error is the first invalid field of the form;
        // updatePbx reports only that one.
        final Map<String, Object> errors = new LinkedHashMap<>();
        // With no uploader block every uploader field reads as null, so for a new PBX all four
        // uploader keys are reported missing.
        final CDRUploaderParameters uploader = Objects.isNull(request.getCdrUploaderParameters())
                ? new CDRUploaderParameters() : request.getCdrUploaderParameters();

        if (StringUtils.isBlank(request.getPbxName())) {
            addMissing(errors, reportMissing, "name", bundle.getString("Name_pbx_can_not_be_null"));
        }
        if (Objects.isNull(request.getTimeOffset())) {
            addMissing(errors, reportMissing, "time_offset", bundle.getString(MISSING));
        }
        // Control interval, upload frequency and maximum CDR lines must be at least 1; the weekend
        // flag and the status must be exactly 0 or 1.
        check(errors, bundle, reportMissing, "control_interval", request.getControlInterval(), value -> value > 0);
        checkHour(errors, bundle, reportMissing, "start_hour", request.getStartHour());
        checkHour(errors, bundle, reportMissing, "end_hour", request.getEndHour());
        check(errors, bundle, reportMissing, "control_weekend", request.getControlWeekend(), value -> value == 0 || value == 1);
        check(errors, bundle, reportMissing, "status", request.getStatus(), value -> value == 0 || value == 1);
        check(errors, bundle, reportMissing, "upload_frequency", uploader.getUploadFrequency(), value -> value > 0);
        check(errors, bundle, reportMissing, "max_number_of_cdr_line", uploader.getMaxNumberOfCDRLine(), value -> value > 0);
        // cdr_type and path are only checked for presence, never for their value.
        if (Objects.isNull(uploader.getCdrType())) {
            addMissing(errors, reportMissing, "cdr_type", bundle.getString(MISSING));
        }
        if (StringUtils.isBlank(uploader.getPath())) {
            addMissing(errors, reportMissing, "path", bundle.getString(MISSING));
        }
        return errors;
    }

    /**
     * A missing value (when asked for) or one that fails the condition.
     */
    private static void check(Map<String, Object> errors, ResourceBundle bundle, boolean reportMissing, String key,
                              Integer value, Predicate<Integer> isValid) {
        // The condition is tested only on a non-null value, so it never needs to handle null.
        if (Objects.isNull(value)) {
            addMissing(errors, reportMissing, key, bundle.getString(MISSING));
        } else if (!isValid.test(value)) {
            errors.put(key, bundle.getString(INVALID));
        }
    }

    private static void checkHour(Map<String, Object> errors, ResourceBundle bundle, boolean reportMissing, String key, String hour) {
        if (StringUtils.isBlank(hour)) {
            addMissing(errors, reportMissing, key, bundle.getString(MISSING));
        } else if (Objects.isNull(toHourNumber(hour))) {
            errors.put(key, bundle.getString(INVALID));
        }
    }

    private static void addMissing(Map<String, Object> errors, boolean reportMissing, String key, String message) {
        // For updates a missing field means no change, so nothing is recorded.
        if (reportMissing) {
            errors.put(key, message);
        }
    }

    /**
     * "09:30", "9:30:00", "0930" or "930" as the HHMM number 930; null when not a time of day.
     */
    private static Integer toHourNumber(String hour) {
        if (StringUtils.isBlank(hour)) {
            return null;
        }
        // The trimmed text is tried with the colon form first, then as bare HHMM digits.
        final String value = hour.trim();
        int hours;
        int minutes;
        final Matcher matcher = HOUR_WITH_COLON.matcher(value);
        if (matcher.matches()) {
            hours = Integer.parseInt(matcher.group(1));
            minutes = Integer.parseInt(matcher.group(2));
        } else if (HOUR_DIGITS.matcher(value).matches()) {
            // Bare digits split at the hundreds: "0930" and "930" give 9 and 30, and "2400" gives
            // 24 and 0, which the range check then rejects.
            hours = Integer.parseInt(value) / 100;
            minutes = Integer.parseInt(value) % 100;
        } else {
            return null;
        }
        // Hours 0 to 23 and minutes 0 to 59 only; "23:59" gives 2359 and "12:75" gives null.
        return hours < 24 && minutes < 60 ? hours * 100 + minutes : null;
    }

    /**
     * A stored HHMM number as "HH:mm", for example "930" as "09:30"; "-" for none.
     */
    private static String formatHour(String stored) {
        if (StringUtils.isBlank(stored)) {
            return "-";
        }
        try {
            // The stored text is read as an HHMM number, so "1345" splits into 13 and 45 and
            // becomes "13:45".
            final int value = Integer.parseInt(stored.trim());
            final int hour = value / 100;
            final int minute = (value - hour * 100) % 60;
            return (hour < 10 ? "0" + hour : "" + hour) + ":" + (minute < 10 ? "0" + minute : "" + minute);
        } catch (NumberFormatException e) {
            // Text that is not a plain number, such as one already in "HH:mm" form, is returned
            // trimmed and unchanged.
            return stored.trim();
        }
    }

    private static String workDays(ResourceBundle bundle, Integer controlWeekend) {
        // Only an explicit 0 gives the weekdays text; 1 and null both give the all-days text.
        return bundle.getString(Objects.equals(controlWeekend, 0) ? "Weekdays" : "All_days");
    }

    /**
     * Trims the name (blank counts as not given) and fills the HHMM numbers of the control times.
     */
    private static void prepare(PbxRequest request) {
        // Every later step relies on this: the repository sees a trimmed name or null, and the
        // name-clash checks are skipped for null.
        request.setPbxName(StringUtils.isBlank(request.getPbxName()) ? null : request.getPbxName().trim());
        // Unreadable times become null numbers here; the validation paths are expected to have
        // rejected them already.
        request.setStartHourInt(toHourNumber(request.getStartHour()));
        request.setEndHourInt(toHourNumber(request.getEndHour()));
    }

    private CDRUploaderParameters parseUploaderParameters(String stored) {
        if (StringUtils.isBlank(stored)) {
            return null;
        }
        try {
            // Unknown keys in the stored JSON are ignored because of the mapper's configuration.
            return OBJECT_MAPPER.readValue(stored, CDRUploaderParameters.class);
        } catch (JsonProcessingException e) {
            getLogger().warn("Stored uploader parameters could not be read: {}", e.getMessage());
            return null;
        }
    }

    /**
     * The stored parameters with the given non-null values written over them.
     */
    private CDRUploaderParameters mergeUploaderParameters(String stored, CDRUploaderParameters given) {
        // With no readable stored parameters there is nothing to merge into, so the request's
        // block is used on its own.
        final CDRUploaderParameters base = parseUploaderParameters(stored);
        if (Objects.isNull(base)) {
            return given;
        }
        try {
            // The given object is written to JSON without its null fields and read onto the stored
            // object, so only the fields the request set replace stored ones. For example, a
            // request with only upload_frequency keeps the stored path and CDR type.
            return OBJECT_MAPPER.readerForUpdating(base).readValue(OBJECT_MAPPER.writeValueAsString(given));
        } catch (JsonProcessingException e) {
            getLogger().warn("Uploader parameters could not be merged: {}", e.getMessage());
            return given;
        }
    }

    private static ConnectionProperties givenConnection(PbxRequest pbxRequest) {
        // An empty ConnectionProperties stands for no given details, so the getters above fall
        // back to stored values instead of failing on null.
        return Objects.isNull(pbxRequest) || Objects.isNull(pbxRequest.getConnectionProperties())
                ? new ConnectionProperties() : pbxRequest.getConnectionProperties();
    }

    /**
     * Asks CUCM for its version over AXL; true on HTTP 200.
     */
    private boolean answersAxl(ConnectionProperties connection) {
        // The version is trimmed and XML-escaped before it goes into the namespace URI; it goes
        // unescaped into the SOAPAction header, which the AXL interface reads as well.
        final String version = connection.getVersion().trim();
        final String xml = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                "xmlns:ns=\"http://www.cisco.com/AXL/API/" + StringEscapeUtils.escapeXml10(version) + "\">" +
                "<soapenv:Header/><soapenv:Body><ns:getCCMVersion/></soapenv:Body></soapenv:Envelope>";
        // The address replaces the "{address}" placeholder of the configured template, so the port
        // and path come from configuration.
        final String url = axlUrlTemplate.replace("{address}", connection.getAddress().trim());
        final String credentials = connection.getUsername() + ":" + connection.getPassword();
        final RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(CONNECT_TIMEOUT_MILLIS)
                .setSocketTimeout(SOCKET_TIMEOUT_MILLIS)
                .build();
        // System properties are honoured, so the JVM's proxy and TLS settings apply; both the
        // client and the response are closed by try-with-resources.
        try (CloseableHttpClient client = HttpClients.custom().useSystemProperties().setDefaultRequestConfig(config).build()) {
            final HttpPost post = new HttpPost(url);
            // HTTP Basic authentication: "username:password" encoded as UTF-8 and then Base64.
            post.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            post.setHeader("SOAPAction", "\"CUCM:DB ver=" + version + " getCCMVersion\"");
            post.setEntity(new StringEntity(xml, ContentType.create("text/xml", StandardCharsets.UTF_8)));
            try (CloseableHttpResponse response = client.execute(post)) {
                // Only status 200 counts as reachable; a SOAP fault or an authentication failure
                // returns another status and gives false.
                return response.getStatusLine().getStatusCode() == HttpStatus.OK.value();
            }
        } catch (IOException | IllegalArgumentException exception) {
            getLogger().warn("AXL check on {} failed: {}", url, exception.getMessage());
            return false;
        }
    }

    private PermissionEntity checkRead(User user, ResourceBundle bundle) {
        final PermissionEntity permission = permissionsRepository.findReadAndWritePermissionByUserIdAndPageId(user.getUserId(), PAGE_ID);
        // Reading needs exactly the administrator level; a missing permission row is refused in
        // the same way.
        if (Objects.isNull(permission) || !Objects.equals(permission.getReadF(), PermissionTypeEnums.ADMINISTRATOR.getValue())) {
            throw new AuthorizedException(bundle.getString("No_authorization"));
        }
        return permission;
    }

    private void checkWrite(User user, ResourceBundle bundle) {
        final PermissionEntity permission = permissionsRepository.findReadAndWritePermissionByUserIdAndPageId(user.getUserId(), PAGE_ID);
        // Checked separately from the read level, so a user may be allowed to view but not to
        // change.
        if (Objects.isNull(permission) || !Objects.equals(permission.getWriteF(), PermissionTypeEnums.ADMINISTRATOR.getValue())) {
            throw new AuthorizedException(bundle.getString("No_authorization"));
        }
    }

    /**
     * Read right of the lookup's page (the PBX page when none is given), at least user level.
     */
    private boolean canRead(Integer userId, OrganizationFilterRequest request) {
        // A lookup can name another page, in which case that page's permission decides access.
        String pageId = Objects.isNull(request.getPageId()) ? PAGE_ID : request.getPageId();
        // A "write:" prefix is dropped (its six characters), so only the page's read right is
        // checked, never its write right.
        if (pageId.startsWith("write:")) {
            pageId = pageId.substring(6);
        }
        final PermissionEntity permission = permissionsRepository.getUserPermissionByUserIdAndPageId(userId, pageId);
        // Levels are compared as numbers, so any read level at or above the user level passes, the
        // administrator level included.
        return Objects.nonNull(permission) && Objects.nonNull(permission.getReadF())
                && permission.getReadF() >= PermissionTypeEnums.USER.getValue();
    }

    private static boolean isNotEmpty(List<?> list) {
        return Objects.nonNull(list) && !list.isEmpty();
    }

    private static String orDash(Object value) {
        // Every empty cell in the grid shows as "-", matching formatHour's output for a missing
        // time.
        return Objects.isNull(value) ? "-" : value.toString();
    }

    /**
     * All collaborators are supplied through the constructor, so the service keeps no state of its
     * own between calls apart from the configured AXL template.
     */
    public SettingsPbxDefinitionService(final IPermissionsRepository permissionsRepository,
                                        final ISettingsPbxDefinitionRepository settingsPbxDefinitionRepository,
                                        final ICdrUploaderService cdrUploaderService,
                                        final IReportOptionsService reportOptionsService,
                                        final HeaderUtility headerUtility) {
        this.permissionsRepository = permissionsRepository;
        this.settingsPbxDefinitionRepository = settingsPbxDefinitionRepository;
        this.cdrUploaderService = cdrUploaderService;
        this.reportOptionsService = reportOptionsService;
        this.headerUtility = headerUtility;
    }
}
