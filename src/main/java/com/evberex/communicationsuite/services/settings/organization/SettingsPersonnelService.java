/*
 * Builds the personnel report grids (detail, summary and export), their chart data and login/user
 * history, and handles adding, editing, deleting and bulk-authorizing personnel. Every public
 * method reads the caller and login type from ContextManager and loads a "messages" ResourceBundle
 * in the caller's locale, so a request context must be set before any call. The list builders
 * share one pattern: count rows, refresh sync sources unless an import is running, fetch rows, map
 * each to a positional string list, then attach headers, visibility, actions and charts from
 * ReportOptionsService. Writes check the import flag and page permissions first, persist through
 * the repositories, and then clear user, permission, organization and dashboard caches.
 */
package com.evberex.communicationsuite.services.settings.organization;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.exceptions.services.UtilException.DoesContinueImportException;
import com.evberex.communicationsuite.models.DateRangeParams;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.number.NumberAllCallEntity;
import com.evberex.communicationsuite.models.entities.settings.AuthorizationUpdateEntity;
import com.evberex.communicationsuite.models.entities.settings.BulkAuthorizationEntity;
import com.evberex.communicationsuite.models.entities.table.EmailQueueEntity;
import com.evberex.communicationsuite.models.entities.users.TelNumberEntity;
import com.evberex.communicationsuite.models.entities.users.UserEntity;
import com.evberex.communicationsuite.models.mail.Mail;
import com.evberex.communicationsuite.models.options.settings.OrganizationPersonnelResponse;
import com.evberex.communicationsuite.models.reports.DateRange;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.requests.PersonnelListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.reports.responses.ColumnFormat;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.settings.PersonnelLoginEntity;
import com.evberex.communicationsuite.models.settings.SummaryPersonPieEntity;
import com.evberex.communicationsuite.models.settings.UserHistory;
import com.evberex.communicationsuite.models.settings.responses.users.UserProfileResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.UserExtensionRepository;
import com.evberex.communicationsuite.repositories.interfaces.IExportReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IProfilesRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsPersonnelRepository;
import com.evberex.communicationsuite.repositories.interfaces.users.IUserRepository;
import com.evberex.communicationsuite.services.filters.OrgPermissionGrantorService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.dashboards.ICustomDashboardService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsCompanyService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsDepartmentService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsPersonnelBarReportService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsPersonnelService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsSiteService;
import com.evberex.communicationsuite.services.interfaces.users.IUserService;
import com.evberex.communicationsuite.services.reports.ReportOptionsService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.PhoneNumberFormat;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.Context;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.settings.BulkAuthUtility;
import com.evberex.communicationsuite.utilities.validator.PersonnelRequestValidator;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Builder;
import org.json.JSONObject;
import org.springframework.expression.spel.SpelEvaluationException;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

@Service
@Builder
public class SettingsPersonnelService implements ISettingsPersonnelService {

    private final IUserService userService;

    // utilities
    private final HeaderUtility headerUtility;

    private final IUserRepository userRepository;

    private final BulkAuthUtility bulkAuthUtility;

    // services
    private final ISettingsSiteService siteService;

    private final IProfilesRepository profilesRepository;

    private final ISettingsCompanyService companyService;

    private final IPermissionsService permissionsService;

    private final ICustomDashboardService customDashboardService;

    private final OrgRequestEditorService orgRequestEditorService;

    private final ReportOptionsService reportOptionsService;

    private final IPropertiesRepository propertiesRepository;

    private final IPermissionsRepository permissionsRepository;

    private final ISettingsDepartmentService departmentService;

    private final IExportReportRepository exportReportRepository;

    private final ISettingsPersonnelRepository personnelRepository;

    private final PersonnelRequestValidator personnelRequestValidator;

    private final ISettingsPersonnelBarReportService settingsPersonnelBarReportService;

    private final PhoneNumberFormat phoneNumberFormat;

    private final OrgPermissionGrantorService orgPermissionGrantorService;

    private final UserExtensionRepository userExtensionRepository;

    /**
     * Used in three roles at once: the report id returned to the client, the key under which
     * ReportOptionsService stores column order and visibility, and the modal target of the
     * name-column action.
     */
    private static final String REPORT_NAME = "settings-personnel-list";

    /**
     * Key for the summary grid's column settings and its report id; the on-screen summary's name
     * action still targets REPORT_NAME, while the summary export targets this key.
     */
    private static final String SUMMARY_REPORT_NAME = "settings-personnel-summary-list";

    /**
     * Receives every collaborator by constructor injection and only stores it; none of the fields
     * are reassigned later, so the service holds no per-request state.
     */
    public SettingsPersonnelService(final IUserService userService, final HeaderUtility headerUtility,
                                    final IUserRepository userRepository, final BulkAuthUtility bulkAuthUtility,
                                    final ISettingsSiteService siteService, final IProfilesRepository profilesRepository,
                                    final ISettingsCompanyService companyService, final IPermissionsService permissionsService,
                                    final ICustomDashboardService customDashboardService, final OrgRequestEditorService orgRequestEditorService,
                                    final ReportOptionsService reportOptionsService, final IPropertiesRepository propertiesRepository,
                                    final IPermissionsRepository permissionsRepository, final ISettingsDepartmentService departmentService,
                                    final IExportReportRepository exportReportRepository,
                                    final ISettingsPersonnelRepository personnelRepository,
                                    final PersonnelRequestValidator personnelRequestValidator,
                                    final ISettingsPersonnelBarReportService settingsPersonnelBarReportService,
                                    final PhoneNumberFormat phoneNumberFormat,
                                    final OrgPermissionGrantorService orgPermissionGrantorService,
                                    final UserExtensionRepository userExtensionRepository) {
        this.userService = userService;
        this.headerUtility = headerUtility;
        this.userRepository = userRepository;
        this.bulkAuthUtility = bulkAuthUtility;
        this.siteService = siteService;
        this.profilesRepository = profilesRepository;
        this.companyService = companyService;
        this.permissionsService = permissionsService;
        this.customDashboardService = customDashboardService;
        this.orgRequestEditorService = orgRequestEditorService;
        this.reportOptionsService = reportOptionsService;
        this.propertiesRepository = propertiesRepository;
        this.permissionsRepository = permissionsRepository;
        this.departmentService = departmentService;
        this.exportReportRepository = exportReportRepository;
        this.personnelRepository = personnelRepository;
        this.personnelRequestValidator = personnelRequestValidator;
        this.settingsPersonnelBarReportService = settingsPersonnelBarReportService;
        this.phoneNumberFormat = phoneNumberFormat;
        this.orgPermissionGrantorService = orgPermissionGrantorService;
        this.userExtensionRepository = userExtensionRepository;
    }

    /**
     * Builds the on-screen personnel detail grid with 21 positional columns: 0 name, 1 record
     * number, 2 title, 3 email, 4 site, 5 department, 6 profile, 7 extension, 8 hunt group, 9 to
     * 13 the phone numbers, 14 language, 15 created, 16 updated, 17 last login, 18 data source, 19
     * type, 20 boss. Header masks, visibility, action columns, format columns and chart choices
     * all use these indexes, so they must be changed together.
     */
    @Override
    public ReportResponse getPersonnelList(PersonnelListReportRequest request, String pageId, MultiValueMap<String, String> form) {

        ReportResponse result = new ReportResponse();
        Context cxt = ContextManager.get();
        User user = cxt.getUser();
        String loginType = cxt.getLoginType();
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // get total row count
        Integer personCount = personnelRepository.getRowCount(request, false, 0);
        // Total and filtered counts are both set from the same repository count, so the caller
        // gets complete paging metadata even when the method returns early for a zero page length;
        // in that case no sync refresh or row fetch happens. When no import is running, the sync
        // sources are refreshed before rows are read.
        result.setRecordsTotal((long) personCount);
        result.setRecordsFiltered((long) personCount);

        // if length is zero return empty record with metadata
        if (request.getLength() == 0) return result;

        // *Start* update personnel
        if (Boolean.FALSE.equals(personnelRepository.doesImportContinue()))
            personnelRepository.updateSyncSources();
        // *End* update personnel

        List<OrganizationPersonnelResponse> personnelList = personnelRepository.getPersonnelDetailList(request, 0);

        // get header names
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.SETTINGS_PERSONNEL_HEADER_NAMES, resourceBundle, request.getDurationType());
        // Headers are masked with "-" for login types that never show some columns: "vcr" hides 8
        // to 13 (hunt group and the five phone numbers) and "bill" hides 7 and 8 (extension and
        // hunt group). The visibility loop below turns every "-" header into a hidden column, and
        // the row builder blanks the same cells.
        if(Objects.equals(loginType, "vcr")){
            headers.set(8,"-");
            headers.set(9,"-");
            headers.set(10,"-");
            headers.set(11,"-");
            headers.set(12,"-");
            headers.set(13,"-");
        }
        else if (Objects.equals(loginType, "bill")){
            headers.set(7,"-");
            headers.set(8,"-");
        }

        // parse list
        ArrayList<Map<String, Object>> actionValues = new ArrayList<>();
        ArrayList<Object> sources = new ArrayList<>();
        ArrayList<ArrayList<String>> list = new ArrayList<>();
        ArrayList<String> data = null;
        // One row per personnel, appended in exactly the header order. Per login type, cells are
        // blanked instead of being dropped so that every row keeps 21 entries and the indexes stay
        // aligned with the headers.
        for (OrganizationPersonnelResponse personnel : personnelList) {
            data = new ArrayList<>();
            data.add(personnel.getName());
            data.add(personnel.getRecordNumber());
            data.add(personnel.getTitle());
            data.add(personnel.getEmail());
            data.add(personnel.getSite());
            data.add(personnel.getDepartment());
            data.add(personnel.getProfile());
            data.add(loginType.equalsIgnoreCase("bill") ? "" : personnel.getExtension());
            // The hunt group is filled only for "cc" and "cs" logins; every other login type gets
            // an empty cell, matching the forced visibility of column 8 below.
            data.add(loginType.equalsIgnoreCase("cc") || loginType.equalsIgnoreCase("cs") ? personnel.getHuntGroup() : "");
            data.add(loginType.equalsIgnoreCase("vcr") ? "" : personnel.getBusinessNumber());
            data.add(loginType.equalsIgnoreCase("vcr") ? "" : personnel.getPersonnelNumber());
            data.add(loginType.equalsIgnoreCase("vcr") ? "" : personnel.getDirectNumber());
            data.add(loginType.equalsIgnoreCase("vcr") ? "" : personnel.getHomeNumber());
            data.add(loginType.equalsIgnoreCase("vcr") ? "" : personnel.getOtherNumber());
            data.add(personnel.getLanguage());
            data.add(personnel.getCreatedDateTime());
            data.add(personnel.getUpdateDate());
            // Appends " !" to the login date when the logged-in flag is 1, for example a date
            // string followed by " !". Column 17 is declared with the "datetimeWithStatus" format
            // so the client can read that marker.
            data.add(personnel.getLoginDate() + (personnel.getIsLoogedIn() == 1 ? " !" : ""));
            data.add(personnel.getDataSource());
            data.add(personnel.getType());
            data.add(personnel.getBoss());
            list.add(data);

            Map<String, Object> actionValue = new HashMap<>();
            // Only the first element of the personnel's user id list is used as the row key; this
            // assumes the list is never empty for any fetched row.
            actionValue.put("userId", personnel.getUserId().get(0));
            actionValues.add(actionValue);

            //for data source actions
            Map<String, Object> dataSource = new HashMap<>();
            // The data-source action list is kept parallel to the rows: rows with update type "1"
            // get a {userId} map and all others get null. Index i in this list therefore always
            // belongs to row i, and the client opens the change-data-source modal only where the
            // entry is not null.
            if (personnel.getUpdateType().equals("1")) {
                dataSource.put("userId", personnel.getUserId().get(0));
                sources.add(dataSource);
            } else {
                sources.add(null);
            }
        }

        // add action
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        // The name column (index 0) opens the personnel modal, with one {userId} map per row in
        // row order.
        ActionRouteDetail actionRouteDetail = new ActionRouteDetail();
        actionRouteDetail.setValues(actionValues);
        actionRouteDetail.setAction("show-modal");
        actionRouteDetail.setTarget(REPORT_NAME);
        actionRouteDetail.setColumn(0);
        ActionRouteDetail actionDataSource = new ActionRouteDetail();
        actionDataSource.setValues(sources);
        actionDataSource.setAction("show-modal");
        actionDataSource.setTarget("change-data-source");
        // Column 18 is the data-source column in the detail layout; its modal target is
        // "change-data-source".
        actionDataSource.setColumn(18);

        actions.add(actionRouteDetail);
        actions.add(actionDataSource);

        // column order and visibility
        result.setHeaders(reportOptionsService.getColumnOrderedJSONHeader(headers, user, REPORT_NAME));
        // Column visibility comes from the user's saved settings for this report. If the saved
        // object has a different number of entries than the headers, for example after columns
        // were added, the code throws on purpose so the catch block falls back to the default
        // visibility for the current header count.
        ArrayList<Boolean> visibility = new ArrayList<>();
        JSONObject columnVisibility;
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), REPORT_NAME);
            if (columnVisibility.length() != headers.size()) throw new Exception();

        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }
        // Saved visibility is read by the string key of each column index ("0", "1", ...). Masked
        // "-" columns are always hidden, whatever was saved.
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")) visibility.add(false);
            else visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
        }

        // Column 8 (hunt group) overrides both the saved and the default visibility: it is shown
        // only for "cc" or "cs" logins.
        visibility.set(8, loginType.equalsIgnoreCase("cc") || loginType.equalsIgnoreCase("cs"));

        // add format columns
        ArrayList<ColumnFormat> columns = new ArrayList<>();

        // Columns 15 and 16 are declared as datetime and column 17 as datetimeWithStatus, so the
        // client formats these cells instead of showing raw strings.
        ColumnFormat createDateTime = new ColumnFormat();
        createDateTime.setColumn(15);
        createDateTime.setFormat("datetime");
        columns.add(createDateTime);

        ColumnFormat updateDateTime = new ColumnFormat();
        updateDateTime.setColumn(16);
        updateDateTime.setFormat("datetime");
        columns.add(updateDateTime);

        ColumnFormat dateTimeWithStatus = new ColumnFormat();
        dateTimeWithStatus.setColumn(17);
        dateTimeWithStatus.setFormat("datetimeWithStatus");
        columns.add(dateTimeWithStatus);

        //add graphics functions
        Map<String, Object> charts = new HashMap<>();
        // Charts are built only when the user's showGraph setting is exactly 1; null or any other
        // value yields no chart. Which chart is built depends on the column the grid is sorted by.
        Integer showGraph = user.getShowGraph();
        if (Objects.nonNull(showGraph) && showGraph == 1) {
            // Sorting by title, site, department, profile, hunt group, language, data source or
            // type (indexes 2, 4, 5, 6, 8, 14, 18, 19) produces a pie chart of counts per value
            // from the repository, labelled by getDetailPieChart using the same column index.
            if (request.getOrderColumnIndex() == 2 || request.getOrderColumnIndex() == 4 || request.getOrderColumnIndex() == 5 ||
                    request.getOrderColumnIndex() == 6 || request.getOrderColumnIndex() == 18 || request.getOrderColumnIndex() == 19 ||
                    request.getOrderColumnIndex() == 14 || request.getOrderColumnIndex() == 8) {
                List<SummaryPersonPieEntity> summaryPersonPieEntities = personnelRepository.getPersonnelPieChart(request, false);
                Map<String, Object> pieChartSummary = getDetailPieChart(summaryPersonPieEntities, resourceBundle, request.getOrderColumnIndex());
                ArrayList<Object> pieChartList = new ArrayList<>();
                pieChartList.add(pieChartSummary);
                charts.put("pieChart", pieChartList);
            }
            // Sorting by the updated column (16) or the last-login column (17) gives a bar chart
            // from the bar-report service; only one of these branches can match a given index.
            if (request.getOrderColumnIndex() == 16) {
                BarReportResponse b = settingsPersonnelBarReportService.getBarChartOfUpdatedOnOrder(request, user, form);
                charts.put("barChart", b);
            }
            if (request.getOrderColumnIndex() == 17) {
                BarReportResponse b = settingsPersonnelBarReportService.getBarChartOfLoginDateOrder(request, user, form);
                charts.put("barChart", b);
            }
            // Sorting by column 15 fetches the bar chart and also derives a pie chart from it,
            // where each slice is one bar series with its values summed, so both chart kinds come
            // from a single repository call.
            if (request.getOrderColumnIndex() == 15) {
                BarReportResponse b = settingsPersonnelBarReportService.getBarChartOfCreatedByOrder(request, user, form);
                Map<String, Object> pieChartSummary = getDetailPieChartWithBarChart(b);
                ArrayList<Object> pieChartlist = new ArrayList<>();
                pieChartlist.add(pieChartSummary);
                charts.put("pieChart", pieChartlist);
                charts.put("barChart", b);
            }
        }

        // data still holds the last row built, or null when there were no rows, so an empty result
        // or an empty chart map sends an empty list instead of a chart map.
        result.setChart(!CollectionUtils.isEmpty(data) && !charts.isEmpty() ? charts : new ArrayList<>());
        result.setData(list);
        result.setVisibility(visibility);
        result.setReportId(REPORT_NAME);
        result.setDraw(0);
        result.setActions(actions);
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(0);
        result.setHeaders(headers);
        result.setReportTitle(resourceBundle.getString("Personnel_List"));
        result.setFormatColumns(columns);
        // The import flag is read again here instead of reusing the earlier value, so the response
        // reflects the state after the sync refresh that may have run above.
        result.setContinuingImport(personnelRepository.doesImportContinue());// retrieve the continuity of sync operation

        return result;
    }

    /**
     * Turns pie rows into [label, count] pairs under the single key "data_chart". The list passed
     * in is changed in place: rows with a zero count are removed first. If more than six rows
     * remain, the first five are kept and the rest are summed into one "Other" slice; for example
     * counts 10, 9, 8, 7, 6, 5, 4 give five slices plus Other = 5 + 4 = 9. Exactly six rows are
     * all shown.
     */
    public Map<String, Object> getDetailPieChart(List<SummaryPersonPieEntity> s, ResourceBundle bundle, int columnIndex) {
        ArrayList<Object> pie = new ArrayList<>();
        int otherTotal = 0;
        // The count is compared with the Integer 0, so only rows whose count is exactly zero are
        // dropped; this keeps empty groups out of both the slices and the Other total.
        s.removeIf(entity1->entity1.getCountColumnName().equals(0));
        for (SummaryPersonPieEntity entity : s) {
            StringBuilder name = new StringBuilder();
            // The position is found with indexOf, so the "first five" rule follows the
            // repository's order, and the chart shows the five groups the query returned first.
            if (s.size() > 6 && s.indexOf(entity) >= 5) {
                otherTotal += entity.getCountColumnName();
            } else {
                // Blank labels are replaced with localized text depending on the column: for the
                // hunt-group column (8) a blank or "HH" value means no hunt group, and for the
                // language column (14) a blank value means the default.
                if (columnIndex == 8 && (!StringUtils.hasLength(entity.getColumnName()) || entity.getColumnName().equals("HH"))) {
                    name.append(bundle.getString("Not_included_in_any_hunt_group"));
                } else if (columnIndex == 14 && !StringUtils.hasLength(entity.getColumnName())) {
                    name.append(bundle.getString("default"));
                } else if (columnIndex == 15) {
                    // For column 15 the stored value is a code: "0", "1" and "2" map to localized
                    // creation-source labels and anything else shows "-". The switch reads the
                    // label directly, so a null label here would throw.
                    switch (entity.getColumnName()) {
                        case "0":
                            name.append(bundle.getString("Created_By_System"));
                            break;
                        case "1":
                            name.append(bundle.getString("User_Interface"));
                            break;
                        case "2":
                            name.append(bundle.getString("AutoUpdate"));
                            break;
                        default:
                            name.append("-");
                            break;
                    }
                } else {
                    name.append(entity.getColumnName());
                }
                // The label is added as the StringBuilder itself, not its string, so the
                // serializer receives the builder object for each slice.
                pie.add(Arrays.asList(name, entity.getCountColumnName()));
            }
        }
        // The Other slice is added only when at least one row past the fifth had a positive count,
        // so lists of six rows or fewer never get it.
        if (otherTotal > 0)
            pie.add(new ArrayList<>(Arrays.asList(bundle.getString("Other"), otherTotal)));
        return Stream.of( new AbstractMap.SimpleEntry<>("data_chart", pie)).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Builds one pie slice per bar series: the series name paired with the sum of its data points,
     * for example a series with values 3, 0, 2 becomes [name, 5]. The order of the series is kept,
     * and there is no limit and no "Other" grouping.
     */
    public Map<String, Object> getDetailPieChartWithBarChart(BarReportResponse f) {
        ArrayList<Object> pie = new ArrayList<>();
        for (int i = 0; i < f.getSeries().size(); i++) {
            pie.add(new ArrayList<>(Arrays.asList(f.getSeries().get(i).getName(),
                    ReportUtility.sumArrayListElements(f.getSeries().get(i).getData()))));
        }
        return Stream.of( new AbstractMap.SimpleEntry<>("data_chart", pie)).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Builds the export form of either the detail or the summary grid. Unlike the on-screen grid,
     * the repository is called with the export flag 1, headers are never masked and phone numbers
     * are not blanked per login type. When onlyMetaData is true, only the title, visibility and
     * total export size are returned, letting the caller learn the size without fetching any rows.
     */
    @Override
    public ReportResponse getPersonnelListForExport(PersonnelListReportRequest request, boolean isSummary, boolean onlyMetaData) {

        ReportResponse result = new ReportResponse();
        Context cxt = ContextManager.get();
        User user = cxt.getUser();
        String loginType = cxt.getLoginType();
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // get total row count
        Integer personCount = personnelRepository.getRowCount(request, isSummary, 1);

        // get header names
        ArrayList<String> headers = headerUtility.prepareHeaderNames(isSummary ? Constants.Headers.SETTINGS_PERSONNEL_SUMMARY_HEADER_NAMES : Constants.Headers.SETTINGS_PERSONNEL_HEADER_NAMES, resourceBundle, request.getDurationType());

        // get column-visibility
        ArrayList<Boolean> visibility = new ArrayList<>();
        JSONObject columnVisibility;
        // Same fallback rule as on screen: visibility saved under the chosen report key is used
        // only if its entry count matches the header count, otherwise the defaults for that count
        // are used.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), isSummary ? SUMMARY_REPORT_NAME : REPORT_NAME);
            if (columnVisibility.length() != headers.size()) throw new Exception();
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }

        // There is no "-" masking in exports, so every column's visibility comes straight from the
        // saved or default settings.
        for (int i = 0; i < headers.size(); i++) {
            visibility.add(Boolean.parseBoolean(columnVisibility.get("" +  i).toString()));
        }

        // Column 8 means the hunt group only in the detail layout, so the login-type override is
        // skipped for the summary layout, where index 8 is the data source.
        if (!isSummary){
            visibility.set(8, loginType.equalsIgnoreCase("cc") || loginType.equalsIgnoreCase("cs"));
        }

        // initialize meta data
        result.setReportTitle(isSummary ? resourceBundle.getString("Personnel_Summary_List") :
                resourceBundle.getString("Personnel_List"));
        // The export total is the repository count for the same request, summary flag and export
        // flag, so it agrees with the rows fetched below.
        result.setVisibility(visibility);
        result.setExportTotalSize(personCount.longValue());

        // if onlyMetaData is true return empty record with metadata
        if (onlyMetaData) return result;

        // showDetail is read as a primitive boolean, so the request must carry a value here;
        // unboxing a null would throw.
        boolean showDetail = request.getShowDetail();

        // A summary export uses the summary query with the request's showDetail flag, while the
        // on-screen summary always passes true.
        List<OrganizationPersonnelResponse> personnelList = isSummary ?
                personnelRepository.getPersonnelSummary(request, showDetail, 0, false) :
                personnelRepository.getPersonnelDetailList(request, 1);

        // parse list
        ArrayList<Map<String, Object>> actionValues = new ArrayList<>();
        ArrayList<ArrayList<String>> list = new ArrayList<>();
        for (OrganizationPersonnelResponse personnel : personnelList) {

            // Summary rows have 9 cells (0 to 7, then the data source at 8) and detail rows have
            // 21, matching the two header sets; the isSummary branches below insert the
            // detail-only cells between the extension and the data source.
            ArrayList<String> data = new ArrayList<>();
            data.add(personnel.getName());
            data.add(personnel.getRecordNumber());
            data.add(personnel.getTitle());
            data.add(personnel.getEmail());
            data.add(personnel.getSite());
            data.add(personnel.getDepartment());
            data.add(personnel.getProfile());
            // The extension is always exported, even for "bill" logins, whose on-screen grid
            // blanks it.
            data.add(personnel.getExtension());

            if (!isSummary) {
                data.add(loginType.equalsIgnoreCase("cc") || loginType.equalsIgnoreCase("cs") ? personnel.getHuntGroup() : "");
                data.add(personnel.getBusinessNumber());
                data.add(personnel.getPersonnelNumber());
                data.add(personnel.getDirectNumber());
                data.add(personnel.getHomeNumber());
                data.add(personnel.getOtherNumber());
                data.add(personnel.getLanguage());
                data.add(personnel.getCreatedDateTime());
                data.add(personnel.getUpdateDate());
                data.add(personnel.getLoginDate() + (personnel.getIsLoogedIn() == 1 ? " !" : ""));
            }
            // The data source is shared by both layouts: it lands at index 8 in summary rows and
            // at index 18 in detail rows.
            data.add(personnel.getDataSource());
            if (!isSummary) {
                data.add(personnel.getType());
                data.add(personnel.getBoss());
            }

            list.add(data);

            Map<String, Object> actionValue = new HashMap<>();
            // Here the row key is wrapped in a one-element list, while the on-screen grids put the
            // bare id in the action map.
            ArrayList<Integer> userId = new ArrayList<>();
            userId.add(personnel.getUserId().get(0));
            actionValue.put("userId", userId);
            actionValues.add(actionValue);
        }

        // add action
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        ActionRouteDetail actionRouteDetail = new ActionRouteDetail();
        actionRouteDetail.setValues(actionValues);
        actionRouteDetail.setAction("show-modal");
        actionRouteDetail.setTarget(isSummary ? SUMMARY_REPORT_NAME : REPORT_NAME);
        actionRouteDetail.setColumn(0);
        actions.add(actionRouteDetail);

        // The target and report id follow the summary flag, so the column order saved for the
        // matching grid is applied to the exported headers.
        result.setHeaders(reportOptionsService.getColumnOrderedJSONHeader(headers, user, isSummary ? SUMMARY_REPORT_NAME : REPORT_NAME));
        result.setData(list);
        result.setReportId(isSummary ? SUMMARY_REPORT_NAME : REPORT_NAME);
        result.setDraw(0);
        result.setActions(actions);
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(0);
        result.setRecordsTotal((long) personCount);
        result.setRecordsFiltered((long) personCount);
        result.setHeaders(headers);

        return result;
    }

    /**
     * Builds the on-screen summary grid with 9 columns: name, record number, title, email, site,
     * department, profile, extension and data source. It follows the same count, early return,
     * sync refresh, row and action steps as the detail grid, but always uses the summary query
     * with showDetail true.
     */
    @Override
    public ReportResponse getPersonnelSummary(PersonnelListReportRequest request, String pageId) {

        ReportResponse result = new ReportResponse();
        User user = ContextManager.get().getUser();
        String loginType =  ContextManager.get().getLoginType();
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // get total row count
        Integer personCount = personnelRepository.getRowCount(request, true, 0);
        // As in the detail grid, counts are set before the zero-length early return, and the sync
        // sources are refreshed only when no import is running.
        result.setRecordsTotal((long) personCount);
        result.setRecordsFiltered((long) personCount);

        // if length is zero return empty record with metadata
        if (request.getLength() == 0) return result;

        // *Start* update personnel
        if (Boolean.FALSE.equals(personnelRepository.doesImportContinue()))
            personnelRepository.updateSyncSources();
        // *End* update personnel

        List<OrganizationPersonnelResponse> personnelList = personnelRepository.getPersonnelSummary(request, true, 0, false);

        // get header names
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.SETTINGS_PERSONNEL_SUMMARY_HEADER_NAMES, resourceBundle, request.getDurationType());
        // Only the extension column (7) is masked for "bill" logins; the summary layout has no
        // hunt group or phone-number columns to hide.
        if (Objects.equals(loginType, "bill")){
            headers.set(7,"-");

        }
        // parse list
        ArrayList<Map<String, Object>> actionValues = new ArrayList<>();
        ArrayList<Object> sources = new ArrayList<>();
        ArrayList<ArrayList<String>> list = new ArrayList<>();
        ArrayList<String> data = null;
        // Rows are built in header order. The extension cell is blanked for "bill" so that the
        // masked column is empty as well as hidden.
        for (OrganizationPersonnelResponse personnel : personnelList) {
            data = new ArrayList<>();
            data.add(personnel.getName());
            data.add(personnel.getRecordNumber());
            data.add(personnel.getTitle());
            data.add(personnel.getEmail());
            data.add(personnel.getSite());
            data.add(personnel.getDepartment());
            data.add(personnel.getProfile());

            data.add(loginType.equalsIgnoreCase("bill") ? "" : personnel.getExtension());
            data.add(personnel.getDataSource());
            list.add(data);

            Map<String, Object> actionValue = new HashMap<>();
            actionValue.put("userId", personnel.getUserId().get(0));
            actionValues.add(actionValue);

            //for data source actions
            Map<String, Object> dataSource = new HashMap<>();
            // Same parallel-list rule as the detail grid: an entry for every row, null where the
            // update type is not "1", so positions line up with the rows.
            if (personnel.getUpdateType().equals("1")) {
                dataSource.put("userId", personnel.getUserId().get(0));
                sources.add(dataSource);
            } else {
                sources.add(null);
            }
        }

        // add action
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        ActionRouteDetail actionRouteDetail = new ActionRouteDetail();
        actionRouteDetail.setValues(actionValues);
        actionRouteDetail.setAction("show-modal");
        actionRouteDetail.setTarget(REPORT_NAME);
        actionRouteDetail.setColumn(0);
        ActionRouteDetail actionDataSource = new ActionRouteDetail();
        actionDataSource.setValues(sources);
        actionDataSource.setAction("show-modal");
        actionDataSource.setTarget("change-data-source");
        // In the summary layout the data source sits at index 8, not 18. This action is added
        // before the name action, so the actions list order differs from the detail grid.
        actionDataSource.setColumn(8);

        actions.add(actionDataSource);
        actions.add(actionRouteDetail);

        // column order and visibility
        result.setHeaders(reportOptionsService.getColumnOrderedJSONHeader(headers, user, SUMMARY_REPORT_NAME));
        ArrayList<Boolean> visibility = new ArrayList<>();
        JSONObject columnVisibility;
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), SUMMARY_REPORT_NAME);
            if (columnVisibility.length() != headers.size()) throw new Exception();

        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }
        // Masked "-" headers are always hidden; other columns use the saved summary visibility, or
        // the defaults when the counts do not match.
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")) visibility.add(false);
            else visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
        }

        //add graphics functions
        Map<String, Object> charts = new HashMap<>();
        Integer showGraph = user.getShowGraph();
        if (Objects.nonNull(showGraph) && showGraph == 1) {
            // Pie charts are built for sorting by title, site, department, profile or data source
            // (indexes 2, 4, 5, 6, 8 of the summary layout), using the summary variant of the pie
            // query.
            if (request.getOrderColumnIndex() == 2 || request.getOrderColumnIndex() == 4 || request.getOrderColumnIndex() == 5 ||
                    request.getOrderColumnIndex() == 6 || request.getOrderColumnIndex() == 8) {
                List<SummaryPersonPieEntity> summaryPersonPieEntities = personnelRepository.getPersonnelPieChart(request, true);
                Map<String, Object> pieChartSummary = getSummaryPieChart(summaryPersonPieEntities, resourceBundle);
                ArrayList<Object> pieChartlist = new ArrayList<>();
                pieChartlist.add(pieChartSummary);
                charts.put("pieChart", pieChartlist);

            }
        }

        // With no rows, data is still null and the chart falls back to an empty list, just as in
        // the detail grid.
        result.setChart(!CollectionUtils.isEmpty(data) && !charts.isEmpty() ? charts : new ArrayList<>());
        result.setData(list);
        result.setVisibility(visibility);
        result.setReportId(SUMMARY_REPORT_NAME);
        result.setDraw(0);
        result.setActions(actions);
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(0);
        result.setHeaders(headers);
        result.setReportTitle(resourceBundle.getString("Personnel_Summary_List"));
        result.setContinuingImport(personnelRepository.doesImportContinue());// retrieve the continuity of sync operation
        return result;
    }

    /**
     * Like getDetailPieChart but without zero-count removal or label substitution: raw labels and
     * counts are used, the first five are kept when there are more than six rows, and the rest are
     * summed into a localized "Other" slice.
     */
    public Map<String, Object> getSummaryPieChart(List<SummaryPersonPieEntity> s, ResourceBundle bundle) {
        ArrayList<Object> pie = new ArrayList<>();
        int otherTotal = 0;
        for (SummaryPersonPieEntity entity : s) {
            // Example: seven rows with counts 4, 4, 3, 3, 2, 2, 1 give five slices and Other = 2 +
            // 1 = 3. A row with a zero count still gets its own slice when it falls in the first
            // five.
            if (s.size() > 6 && s.indexOf(entity) >= 5)
                otherTotal += entity.getCountColumnName();
            else {
                pie.add(new ArrayList<>(Arrays.asList(entity.getColumnName(), entity.getCountColumnName())));
            }
        }
        if (otherTotal > 0)
            pie.add(new ArrayList<>(Arrays.asList(bundle.getString("Other"), otherTotal)));
        return Stream.of(new AbstractMap.SimpleEntry<>("data_chart", pie)).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Returns a fixed map that marks columns 15, 16 and 17 (created, updated and last login in the
     * detail layout) as date-time cells for spreadsheet export. The request does not influence the
     * result.
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(PersonnelListReportRequest request) {
        HashMap<Integer, Integer> excelFormat = new HashMap<>();
        excelFormat.put(15, ExportCellFormatEnums.DATE_TIME.getValue());
        excelFormat.put(16, ExportCellFormatEnums.DATE_TIME.getValue());
        excelFormat.put(17, ExportCellFormatEnums.DATE_TIME.getValue());
        return excelFormat;
    }

    /**
     * Lists the personnel of a site or department, each with name, title, email, department name,
     * site name and the list of that person's extensions, under the key "data" in insertion order.
     */
    @Override
    public LinkedHashMap<Object, Object> getOrganizationPersonnelGet(CallListReportRequest request, String pageId) throws BadRequestException {
        LinkedHashMap<Object, Object> result = new LinkedHashMap<>();
        ArrayList<Map<Object, Object>> data = new ArrayList<>();
        // At least one of the site or department organization ids must be present; with both null,
        // a BadRequestException is thrown before any query runs.
        if (request.getSiteOrganizationId() == null && request.getDepartmentOrganizationId() == null)
            throw new BadRequestException("Invalid organization ");
        // Extensions are loaded once for the whole request and matched to each person in memory by
        // the first user id, which scans the extension list once per person. A person with no
        // match gets an empty list, and one with several gets all of them.
        List<OrganizationPersonnelResponse> extensionList = personnelRepository.getUsersExtensionList(request);
        List<OrganizationPersonnelResponse> personnelResponseList = personnelRepository.getOrganizationPersonnelList(request);
        for (OrganizationPersonnelResponse response : personnelResponseList) {
            Map<Object, Object> entity = new HashMap<>();
            entity.put("name", response.getName());
            entity.put("title", response.getTitle());
            entity.put("email", response.getEmail());
            entity.put("department_name", response.getDepartmentName());
            entity.put("site_name", response.getSiteName());
            entity.put("extensions", extensionList
                    .stream()
                    .filter(p -> p.getUserId().get(0).equals(response.getUserId().get(0)))
                    .map(OrganizationPersonnelResponse::getExtension)
                    .collect(Collectors.toList()));
            data.add(entity);
        }
        result.put("data", data);
        return result;
    }

    /**
     * Updates an existing personnel record in a fixed order: existence and import checks,
     * data-source and permission checks, filling of defaults, date-range derivation, validation,
     * authorized-organization rows, phone-line moves, then the save and cache invalidation. Each
     * failed check throws before anything is written.
     */
    @Override
    public void updatePersonnel(UserProfileResponse userModel) throws RequestErrorResponse, DoesContinueImportException, BadRequestException {
        User user = ContextManager.get().getUser();

        // get resource bundle
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // errors starts empty, so the early RequestErrorResponse throws carry only a message; it
        // is replaced by the validator's map further down.
        Map<String, String> errors = new HashMap<>();

        // retrieve the continuity of sync operation
        Boolean isContinue = personnelRepository.doesImportContinue();

        // if user id is empty throw exception
        if (userModel.getUserId() == null) {
            // The import flag was read above but is checked only after the user is confirmed, so a
            // missing or unknown id is reported as such even while an import runs.
            throw new RequestErrorResponse(errors, bundle.getString("update_user_empty_userId"));
        }

        // get user profile
        UserEntity userProfile = userRepository.getUserProfileByUserId(Integer.parseInt(userModel.getUserId().toString()));

        // if user not found with given user id throw exception
        if (userProfile == null || userProfile.getStatus() == 0 || Objects.isNull(userProfile.getDefaultSiteId())) {
            // A profile that is missing, has status 0 or has no default site is treated the same
            // as an empty id and reported with the same message.
            throw new RequestErrorResponse(errors, bundle.getString("update_user_empty_userId"));
        }

        // if is continue import records then throw request error exception
        if (Boolean.TRUE.equals(isContinue)) throw new DoesContinueImportException();

        //if the data source is not valid for Communication Suite
        if (!personnelRequestValidator.checkDataSource(userModel)) {
            // The data-source check runs before the permission lookup, so an invalid data source
            // is reported even to callers who lack write rights over the user.
            throw new RequestErrorResponse(errors, bundle.getString("invalid_data_source"));
        }

        // check user permission
        Integer writeF = userRepository.getPermissionLevelToExecuteOverUser("settings.personnel.summary.list",
                user.getUserId(),
                (int) userModel.getUserId().longValue(),
                true);
        // The caller's permission level over this particular user on the personnel summary page
        // must be administrator, company or site; any other value throws AuthorizedException.
        // writeF is compared with equals, so the repository must return a non-null level.
        if (!writeF.equals(PermissionTypeEnums.ADMINISTRATOR.getValue()) &&
                !writeF.equals(PermissionTypeEnums.COMPANY.getValue()) &&
                !writeF.equals(PermissionTypeEnums.SITE.getValue())) {
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        }


        // switch update type from 0 to 1 when a full name is given
        if (Objects.nonNull(userProfile.getUpdateType()) && userProfile.getUpdateType() == 0 && !StringUtils.isEmpty(userModel.getFullName())) {
            // A record whose stored update type is 0 is switched to type 1 once a full name is
            // supplied; per the grid code, type 1 is the value that enables the change-data-source
            // action.
            userModel.setUpdateType(1);
        }
        // update personnel organization
        if (StringUtils.isEmpty(userModel.getSiteId()))
            userModel.setSiteId(Integer.parseInt(userProfile.getDefaultSiteId()));
        // A blank site or department in the request is filled from the profile's default before
        // validation and before the company comparison below, so the new site is never null there.
        // The defaults are parsed as integers, so a non-numeric default would throw
        // NumberFormatException.
        if (StringUtils.isEmpty(userModel.getDepartmentId()))
            userModel.setDepartmentId(Integer.parseInt(userProfile.getDefaultDepartmentId()));

        // Date types 1 to 15 turn the request's range settings into a concrete DateRange through
        // ReportHelper; other values or null leave the date range unset.
        if (Objects.nonNull(userModel.getDateType()) && userModel.getDateType() >= 1 && userModel.getDateType() <= 15) {
            String start = null;
            String end = null;
            if (Objects.nonNull(userModel.getDateRanges())) {
                DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                // Only the first entry of the date range list is used. Both ends are parsed as
                // "yyyy-MM-dd" and written out at midnight as "yyyy-MM-dd HH:mm:ss", so the end
                // also falls at the start of its day; a malformed date throws
                // DateTimeParseException.
                LocalDate parsedStart = LocalDate.parse(userModel.getDateRanges().get(0).getStart(), inputFormatter);
                LocalDate parsedEnd = LocalDate.parse(userModel.getDateRanges().get(0).getEnd(), inputFormatter);
                start = parsedStart.atStartOfDay().format(outputFormatter);
                end = parsedEnd.atStartOfDay().format(outputFormatter);
            }
            // The DateRangeParams carries the date type, the two formatted bounds, the delta
            // parameter and time unit; the remaining positions are null or false.
            DateRangeParams params = new DateRangeParams(userModel.getDateType(), start, end, userModel.getDeltaParameter(), userModel.getTimeUnit(), null, null, null, null, null, null, null, null, false, false);
            DateRange dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
            userModel.setDateRange(dates);
        }

        // validate parameters
        errors = personnelRequestValidator.validateForUpdate(userModel);
        // A stored first name starting with '*' requires a full name in this update; the error is
        // added to the validator's map so it is reported together with any other field errors.
        if (!(StringUtils.isEmpty(userProfile.getFirstName())) && userProfile.getFirstName().charAt(0) == '*' && StringUtils.isEmpty(userModel.getFullName())) {
            errors.put("full_name", "update_undefined_user_invalid_full_name");
        }
        // Any validation error stops the update here, before extension rows, phone lines or the
        // user record are touched.
        if (!CollectionUtils.isEmpty(errors)) {
            throw new RequestErrorResponse(errors, bundle.getString("update_user_fail_message"));
        }
        // Authorized companies, when present, replace the user's extension rows: existing rows are
        // deleted and one row per parsed company id is inserted.
        if (Objects.nonNull(userModel.getAuthorizedCompanies())) {
            userExtensionRepository.deleteExtensionByUserId(userModel.getUserId());
            List<Map<String, Object>> authorizedCompanies = userModel.getAuthorizedCompanies();
            List<Integer> companyValues = parseAuthorizedOrganization(authorizedCompanies);
            userExtensionRepository.insertUserExtensionForCompanyIds(userModel, companyValues);
        }
        // If either the site list or the department list is present, the user's extension rows are
        // deleted again and replaced with the parsed site and department ids; a missing list
        // parses to an empty list.
        if (Objects.nonNull(userModel.getAuthorizedSites()) || Objects.nonNull(userModel.getAuthorizedDepartments())) {
            userExtensionRepository.deleteExtensionByUserId(userModel.getUserId());
            List<Map<String, Object>> authorizedSites = userModel.getAuthorizedSites();
            List<Integer> siteValues = parseAuthorizedOrganization(authorizedSites);
            List<Map<String, Object>> authorizedDepartments = userModel.getAuthorizedDepartments();
            List<Integer> departmentValues = parseAuthorizedOrganization(authorizedDepartments);
            userExtensionRepository.insertUserExtension(userModel, siteValues, departmentValues);
        }
        // The old company comes from the stored profile and the new company is looked up from the
        // new site, so moving a person to a site of another company counts as a company change.
        Integer oldCompanyId = Integer.valueOf(userProfile.getDefaultCompanyId());
        Integer newSiteId = userModel.getSiteId();
        Integer newCompanyId = personnelRepository.getDefaultCompanyIdForSite(newSiteId);
        Integer newDepartmentId = userModel.getDepartmentId();

        // Business GSM numbers and all telephone numbers are read before the save, while the
        // stored profile still holds the old site and company.
        List<TelNumberEntity> businessGsmNumbers = personnelRepository.getBusinessTelNumbersByUserId(userModel.getUserId().intValue());
        List<TelNumberEntity> telnumbers = personnelRepository.getTelNumbersByUserId(userModel.getUserId().intValue());
        // Telephone numbers are rewritten only when the company or the default site changed and
        // the user has at least one number; the site is compared as a string because the profile
        // keeps it as text.
        if ((!Objects.equals(newCompanyId, oldCompanyId) || !Objects.equals(newSiteId.toString(), userProfile.getDefaultSiteId())) && !telnumbers.isEmpty()) {
            telnumbers.forEach(entity -> personnelRepository.updateTelNumbers(entity, userModel));
        }
        LocalDate today = LocalDate.now();
        // The effective date for line changes is the start of the derived date range when one
        // exists, otherwise today's date in ISO form.
        String updateDate = !Objects.isNull(userModel.getDateRange()) && !Objects.isNull(userModel.getDateRange().getStartDate()) ? userModel.getDateRange().getStartDate() : today.toString();
        // A company change moves every business GSM line to the new company; without a company
        // change the lines only get the new site and department from the effective date.
        if (!Objects.equals(newCompanyId, oldCompanyId)) {
            if (!businessGsmNumbers.isEmpty()) {
                for (TelNumberEntity gsmNumber : businessGsmNumbers) {
                    // The line key is the area code followed directly by the number, with no
                    // separator, for example area code 532 and number 1234567 give "5321234567".
                    String gsmNumbers = gsmNumber.getAreaCode().toString() + gsmNumber.getTelNo().toString();
                    // A line already in use in the target company from the effective date adds a
                    // formatted message to the errors map; the loop continues and still moves the
                    // line.
                    boolean hasConflict = personnelRepository.checkLinesAndTariffsConflict(gsmNumbers, updateDate, newCompanyId);
                    if (hasConflict) {
                        errors.put("tel_number", MessageFormat.format(bundle.getString("gsmno_used_other_user"), gsmNumbers));
                    }
                    personnelRepository.updateAllGSMLines(gsmNumbers, userModel.getUserId(), newCompanyId);
                }
            }
        } else {
            for (TelNumberEntity gsmNumber : businessGsmNumbers) {
                String gsmNumbers = gsmNumber.getAreaCode().toString() + gsmNumber.getTelNo().toString();
                personnelRepository.updateLines(gsmNumbers, updateDate, newSiteId, newDepartmentId);
            }
        }
        // update user
        personnelRepository.savePersonnel(userModel, user, false);
        // update user cache
        userService.deleteAllUserProfileCacheValues();
        // After the save, user, profile, extension and phone-number caches and the personnel
        // page's dashboard cache are cleared so that later reads see the new data; the phone cache
        // is cleared per app type, with a separate flag for "bill" logins.
        userService.deleteAllExtensionsCacheValues();
        userService.deleteAllUserCacheValues();
        userService.deleteUserTellNumbersCacheValues((Integer.valueOf(userModel.getUserId().toString())));
        customDashboardService.resetCacheByUrl("settings/personnel");

        boolean isBillApp = Objects.nonNull(ContextManager.get().getLoginType()) && ContextManager.get().getLoginType().equalsIgnoreCase("bill");
        userService.deletePersonnelTelNumbersCacheValues((Integer.valueOf(userModel.getUserId().toString())), isBillApp);

        // clear authorised company, permission, department and site caches
        companyService.deleteUserAuthorisedCompaniesCacheValues((Integer.valueOf(userModel.getUserId().toString())));
        // Permission caches are cleared for all users, not only the edited one, because the
        // authorized organizations may have changed.
        permissionsService.deleteAllPermissionCacheValues();

        // A SpelEvaluationException from clearing the department or site caches is ignored, so the
        // update still succeeds after the save has been written.
        try {
            departmentService.deleteUserAuthorisedDepartmentCacheValues(Integer.valueOf(userModel.getUserId().toString()));
            siteService.deleteUserAuthorisedSiteCacheValues(Integer.valueOf(userModel.getUserId().toString()));
        } catch (SpelEvaluationException ignore) {
        }
    }

    /**
     * Creates a personnel record and returns its new id. The site id is required, no import may be
     * running, and the caller must have permission on the given page for the target site;
     * date-range derivation and validation then follow the same rules as updatePersonnel.
     */
    @Override
    public Long storePersonnel(UserProfileResponse userModel, String pageId) throws RequestErrorResponse, DoesContinueImportException, BadRequestException {
        User user = ContextManager.get().getUser();

        // get resource bundle
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // errors is empty for the early failures and is replaced by the validator's result before
        // the field checks.
        Map<String, String> errors = new HashMap<>();

        // retrieve the continuity of sync operation
        Boolean isContinue = personnelRepository.doesImportContinue();

        // if site id is empty throw exception
        if (userModel.getSiteId() == null) {
            // A missing site id is rejected before the import and permission checks, because the
            // permission check needs that site.
            throw new RequestErrorResponse(errors, bundle.getString("Invalid_parameter_set"));
        }

        // if is continue import records then throw request error exception
        if (Boolean.TRUE.equals(isContinue)) throw new DoesContinueImportException();

        // Permission is checked against the site of the new record, so a caller can only add
        // personnel to sites they may write to on this page.
        if (!userRepository.doesAuthenticatedUserHasPermission(pageId, user.getUserId(), userModel.getSiteId()))
            throw new AuthorizedException();

        // Same rule as in updatePersonnel: date types 1 to 15 build a DateRange from the first
        // supplied range, with both bounds set to midnight.
        if (Objects.nonNull(userModel.getDateType()) && userModel.getDateType() >= 1 && userModel.getDateType() <= 15) {
            String start = null;
            String end = null;
            if (Objects.nonNull(userModel.getDateRanges())) {
                DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                LocalDate parsedStart = LocalDate.parse(userModel.getDateRanges().get(0).getStart(), inputFormatter);
                LocalDate parsedEnd = LocalDate.parse(userModel.getDateRanges().get(0).getEnd(), inputFormatter);
                start = parsedStart.atStartOfDay().format(outputFormatter);
                end = parsedEnd.atStartOfDay().format(outputFormatter);
            }
            DateRangeParams params = new DateRangeParams(userModel.getDateType(), start, end, userModel.getDeltaParameter(), userModel.getTimeUnit(), null, null, null, null, null, null, null, null, false, false);
            DateRange dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
            userModel.setDateRange(dates);
        }
        // validate parameters
        errors = personnelRequestValidator.validate(userModel);
        if (!CollectionUtils.isEmpty(errors)) {
            throw new RequestErrorResponse(errors, bundle.getString("update_user_fail_message"));
        }

        // savePersonnel is called with true for an insert; a result of 0 means no id was produced,
        // which is reported with the generic failure message.
        Long insertedUserId = personnelRepository.savePersonnel(userModel, user, true).longValue();

        if (insertedUserId == 0) {
            throw new RequestErrorResponse(errors, bundle.getString("update_user_fail_message"));
        }

        // update user cache
        userService.deleteAllUserProfileCacheValues();
        // Cache clearing is narrower than on update: no per-user phone, company, department, site
        // or permission caches are touched, since the new user had none cached.
        userService.deleteAllExtensionsCacheValues();
        userService.deleteAllUserCacheValues();
        customDashboardService.resetCacheByUrl("settings/personnel");

        return insertedUserId;
    }

    /**
     * Deletes one personnel record by id after the permission and import checks, then clears that
     * user's cache and the personnel page's dashboard cache.
     */
    @Override
    public void deletePersonnel(String pageId, String userId) throws BadRequestException, DoesContinueImportException {
        User user = ContextManager.get().getUser();

        // get resource bundle
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // The import flag is unboxed to a primitive here, so a null from the repository would
        // throw before any other check.
        boolean isContinue = personnelRepository.doesImportContinue();

        // The target user is loaded first because the permission check needs that user's site; the
        // id stays a string here and is parsed to an int only for the delete.
        User deletedUser = userRepository.getUserInfoById(userId);

        // Permission is checked before the import flag, so a caller without rights on the user's
        // site gets AuthorizedException even while an import is running.
        if (!userRepository.doesAuthenticatedUserHasPermission(pageId, user.getUserId(), deletedUser.getSiteId()))
            throw new AuthorizedException();

        // if an import is in progress throw exception
        if (isContinue) throw new DoesContinueImportException();


        // try to delete user
        if (userRepository.deleteUserById(Integer.parseInt(userId)) == 0) {
            // A delete that affects no rows means the id did not match a deletable user and
            // becomes a BadRequestException; the caches are cleared only after a row was deleted.
            throw new BadRequestException(bundle.getString("delete_user_invalid_user"));
        }
        // update user cache
        userService.deleteUserCache(deletedUser);

        //update local cache settings page headers
        customDashboardService.resetCacheByUrl("settings/personnel");

    }

    /**
     * Bulk-authorizes the personnel matching a grid filter: scopes and permission-checks the
     * request, resolves user ids, applies the new profile and credentials, queues notification
     * emails, optionally saves the filter as a task, and returns the summary built by
     * BulkAuthUtility.
     */
    @Override
    public Map<String, Object> authorizePersonnelInBulk(PersonnelListReportRequest request,
                                                        MultiValueMap<String, String> form) throws BadRequestException {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        String pageId = "settings.personnel.summary.list";
        // The request goes through OrgRequestEditorService for the summary page before any user
        // ids are selected, so the selection uses the request as returned from that step.
        orgRequestEditorService.organizationFilterByPermission(user, request, pageId);
        Integer writeP = permissionsRepository.findWritePermissionByUserIdAndPageId(user.getUserId(), pageId);
        // Only administrator, company or site write permission on the summary page allows bulk
        // authorization; any other level throws AuthorizedException.
        if(!writeP.equals(PermissionTypeEnums.ADMINISTRATOR.getValue()) &&
                !writeP.equals(PermissionTypeEnums.COMPANY.getValue()) &&
                !writeP.equals(PermissionTypeEnums.SITE.getValue())){
            throw new AuthorizedException();
        }
        // Validation runs before the id lookup; an empty id list ends the call with a localized
        // "No_data" error, so nothing is authorized or queued.
        personnelRequestValidator.validateBulkAuthorization(request); // validations
        List<Integer> userIds = personnelRepository.getFilteredPersonnelIds(request, true);
        if (userIds.isEmpty()) throw new BadRequestException(bundle.getString("No_data"));

        // bulk authorization
        List<AuthorizationUpdateEntity> authorizedPersonnel = bulkAuthUtility.bulkAuthorize(
                userIds, request.getUsernameType(), request.getCreatePw(), request.getProfileId2Set(), user.getUserId());
        // Emails are queued from the authorization results, so they reflect what bulkAuthorize
        // changed, not what was requested.
        addToEmailQueue(authorizedPersonnel, request.getSendNotification(), request.getProfileId2Set()); // send notification emails
        // add to task list
        try {addToBulkAuthTable(request, form);} catch (UnsupportedEncodingException | JsonProcessingException e) {
            // Failures while encoding the form or writing the task JSON become a
            // BadRequestException after the authorization and the emails have already been done.
            throw new BadRequestException(bundle.getString("Unexpected_error_has_occurred"));} // add to bulk auth. table
        // The dashboard cache is reset only when some personnel were actually authorized.
        if (!CollectionUtils.isEmpty(authorizedPersonnel)) customDashboardService.resetCacheByUrl("settings/personnel");
        // Each result is marked with the request's notification flag before the response is built,
        // so the summary can show whether mails were sent.
        authorizedPersonnel.forEach(p -> p.setSendNotification(request.getSendNotification()));
        return bulkAuthUtility.bulkAuthResponseBuilder(authorizedPersonnel, bundle);
    }

    /**
     * Deletes all personnel matching a filter within the given sites. Unlike the other entry
     * points, the user is passed in instead of being read from the context, and the result is a
     * single localized message with the number of deleted rows.
     */
    @Override
    public Map<String, String> deletePersonnelInBulk(PersonnelListReportRequest request, User user) throws BadRequestException {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // The viewer id is written into the request before it is scoped and passed to the
        // repository.
        request.setViewerUserId(user.getUserId());
        // The page id must be the personnel summary or detail page, ignoring case; anything else,
        // including null, is rejected as a missing page_id.
        if (Objects.isNull(request.getRequestPageId()) || (!request.getRequestPageId().equalsIgnoreCase("settings.personnel.summary.list")
                && !request.getRequestPageId().equalsIgnoreCase("settings.personnel.details.list"))) {
            throw new BadRequestException(bundle.getString("Missing_parameter") + " page_id");
        }

        Map<String, String> map = new HashMap<>();
        orgRequestEditorService.organizationFilterByPermission(user, request, request.getRequestPageId());
        // Bulk deletion is stricter than bulk authorization: only administrator or company write
        // permission on the requested page is accepted, and site level is refused.
        Integer writeP = permissionsRepository.findWritePermissionByUserIdAndPageId(user.getUserId(), request.getRequestPageId());
        if(!writeP.equals(PermissionTypeEnums.ADMINISTRATOR.getValue()) &&
                !writeP.equals(PermissionTypeEnums.COMPANY.getValue())){
            throw new AuthorizedException();
        }

        // At least one site is required, so the delete can never run without a site filter.
        if(Objects.isNull(request.getSites()) || request.getSites().isEmpty()){
            throw new BadRequestException(bundle.getString("Site_is_mandatory"));
        }

        // Counts the requested sites on which the caller lacks permission on the detail page. The
        // call is rejected only when all of them are denied; with partial rights, the full request
        // is passed on to the repository.
        int count = 0;
        for(Integer site : request.getSites()){
            if(!userRepository.doesAuthenticatedUserHasPermission("settings.personnel.details.list",
                    user.getUserId(), site)){
                count++;
            }
        }

        // Example: sites 3 and 7 where only 7 is permitted give count 1 of 2 and the delete goes
        // ahead; if neither is permitted, count 2 of 2 rejects it.
        if(request.getSites().size() == count) {
            throw new BadRequestException(bundle.getString("Can_delete_only_your_own_company"));
        }

        int affectedRows = personnelRepository.deletePersonnelInBulk(request, user.getUserId());

        // Caches are cleared only when rows were deleted; otherwise a localized message says no
        // record was deleted.
        if (affectedRows > 0) {
            userService.deleteAllUserCacheValues();
            customDashboardService.resetCacheByUrl("settings/personnel");
            map.put("message", affectedRows + " " +bundle.getString("Records_deleted") );
        }else {
            map.put("message", bundle.getString("No_personnel_record_deleted"));
        }
        return map;
    }

    /**
     * Sets the no-mail flag on the caller's request object and counts summary rows with it, so the
     * same request object keeps the flag after the call.
     */
    @Override
    public Integer getCountOfNoMailUsers(PersonnelListReportRequest reportRequest) {
        reportRequest.setIsNoMailCheck(true);
        return personnelRepository.getRowCount(reportRequest,true,0);
    }

    /**
     * Queues notification emails after a bulk authorization, only when notify is exactly 1. Each
     * affected person with an email gets a personal message in their own locale, and the acting
     * user gets one table summarizing everyone whose profile, username or password changed.
     */
    private void addToEmailQueue(List<AuthorizationUpdateEntity> authorizationUpdateEntities, Integer notify, Integer profileId2Set) {
        // get user
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        if (Objects.nonNull(notify) && notify.intValue() == 1) {
            String profileName = profilesRepository.getProfileNameById(profileId2Set);
            // The profile name and the "NewWebIP" property are loaded once and reused in every
            // message; the property lookup is dereferenced directly, so it must exist.
            String webAddress = propertiesRepository.findByKey("NewWebIP").getValue();

            String adminSubject = bundle.getString("Bulk_authorization_summary");
            String title = "Communication Suite";

            StringBuilder adminBody = bulkAuthUtility.buildTableHeadersAdminNotification(bundle);
            // The length of the admin body after the table headers is kept so that, at the end,
            // the admin mail is queued only if at least one row was appended.
            int initialBodyLength = adminBody.length();

            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
            // One queue time, with millisecond precision, is stamped on every email queued by this
            // call, grouping them as one batch.
            String queueTime = dtf.format(LocalDateTime.now());

            for (AuthorizationUpdateEntity personnel : authorizationUpdateEntities) {

                // create actor's body
                StringBuilder userBody = new StringBuilder();
                // Each recipient's bundle uses their own locale in lower case, falling back to
                // "tr" when the locale is empty.
                ResourceBundle userBundle = ResourceBundle.getBundle("messages", new Locale(!StringUtils.isEmpty(personnel.getLocale()) ? personnel.getLocale().toLowerCase() : "tr"));
                String userSubject = userBundle.getString("Login_information_updated");

                // fill actor's body
                if (personnel.isOnlyProfileUpdated() || personnel.isProfileUsernameUpdated() || personnel.isProfileUsernamePasswordUpdated()) {

                    // Every person with one of the three update flags gets a row in the admin
                    // table, even without an email address; people with none of the flags are
                    // skipped completely.
                    bulkAuthUtility.buildTableContentAdminNotification(personnel, adminBody, bundle, profileName);

                    // A personal email is built only when the person has an email address; a
                    // missing first name is shown as "???".
                    if (!StringUtils.isEmpty(personnel.getEmail())) {
                        userBody.append(userBundle.getString("Dear")).append(" ").append(!StringUtils.isEmpty(personnel.getFName()) ? personnel.getFName() : "???").append("<br>");

                        // The message depends on what changed: with a password update it lists
                        // profile, username and the new password; with a username update it lists
                        // profile and username; a profile-only change names the acting user and
                        // the new profile.
                        if (personnel.isProfileUsernamePasswordUpdated()) {
                            userBody.append(MessageFormat.format(userBundle.getString("Your_user_information_updated"), "Communication Suite", webAddress)).append("<br>");
                            userBody.append("<br>").append(userBundle.getString("Your_auth_profile")).append(": ").append(profileName)
                                    .append("<br>").append(userBundle.getString("Username")).append(": ").append(personnel.getUsername())
                                    .append("<br>").append(userBundle.getString("Password")).append(": ").append(personnel.getPassword());
                            userBody.append("<br><br>").append(userBundle.getString("Please_change_you_password"));
                        }else if (personnel.isProfileUsernameUpdated()) {
                            userBody.append(MessageFormat.format(userBundle.getString("Your_user_information_updated"), "Communication Suite", webAddress)).append("<br>");
                            userBody.append("<br>").append(userBundle.getString("Your_auth_profile")).append(": ").append(profileName)
                                    .append("<br>").append(userBundle.getString("Username")).append(": ").append(personnel.getUsername());
                        }else {
                            userBody.append(MessageFormat.format(userBundle.getString("Your_profile_has_been_updated_by"), !StringUtils.isEmpty(user.getName()) ? user.getName() : "???")).append("<br>");
                            userBody.append("<br>").append(userBundle.getString("Your_auth_profile")).append(": ").append(profileName);
                        }
                        // The body is wrapped by BulkAuthUtility into the final mail content and
                        // stored as an email-queue entry of report type 20 for the person's user
                        // id.
                        String content = bulkAuthUtility.buildContentForAuthorizedUser(Mail.builder().contentBody(userBody.toString()).header(title).build());
                        exportReportRepository.insert(EmailQueueEntity
                                .builder()
                                .userId(Long.valueOf(personnel.getUserId())).queueTime(queueTime)
                                .subject(userSubject).title(title).params(content)
                                .reportType(20).build());
                    }
                }
            }
            // The table is closed and queued for the acting user only when rows were added after
            // the headers.
            if (adminBody.length() > initialBodyLength) {
                adminBody.append("</table>");
                String content = bulkAuthUtility.buildContentForAuthorizedUser(Mail.builder().contentBody(adminBody.toString()).header(title).build());

                exportReportRepository.insert(EmailQueueEntity
                        .builder()
                        .userId(Long.valueOf(user.getUserId())).queueTime(queueTime)
                        .subject(adminSubject).title(title).params(content)
                        .reportType(20).build());
            }
        }
    }

    /**
     * Saves the bulk-authorization filter as a task when add2task is 1, so it can be run again
     * later. The submitted form fields are turned back into a query string, converted to a
     * parameter map and stored as JSON with the chosen username type, password option and profile.
     */
    private void addToBulkAuthTable(PersonnelListReportRequest request, MultiValueMap<String, String> form)
            throws JsonProcessingException, UnsupportedEncodingException {
        if (Objects.nonNull(request.getAdd2task()) && request.getAdd2task().equals(1)) {

            // get query string from form data
            UriComponents uriComponents = UriComponentsBuilder.newInstance().queryParams(form).build();
            // UriComponents prints the parameters with a leading "?", which substring(1) removes
            // before the string is parsed, for example "?site=3&dept=5" becomes "site=3&dept=5".
            Map<String, String[]> queryParam = ReportHelper.queryStringToJsonParameter(uriComponents.toString().substring(1));
            // The task order is the current maximum plus one, or 1 when no task exists yet, so new
            // tasks always go to the end.
            String json = new ObjectMapper().writeValueAsString(queryParam);

            //find max bulk order
            Integer order = personnelRepository.getMaxBulkAuthorizationOrder();

            // prepare entity
            // and insert
            personnelRepository.addToBulkAuthorization(BulkAuthorizationEntity.builder().name(request.getTaskName()).filterParams(json)
                    .usernameType(request.getUsernameType()).createPw(request.getCreatePw()).profileId(request.getProfileId2Set())
                    .order(Objects.nonNull(order) ? order + 1 : 1)
                    .build());
        }
    }

    /**
     * Returns a user's login history as maps with login date, app type and duration, along with
     * localized headers and a title. A session still marked as logged in shows the localized
     * "Still_online" text instead of a duration.
     */
    @Override
    public Map<String, Object> getLoginHistory(Integer userId) {

        // get resource bundle
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Map<String, Object> result = new HashMap<>();
        List<PersonnelLoginEntity> entities = personnelRepository.getLoginHistory(userId);

        List<Map<String, Object>> historicDataList = new ArrayList<>();
        // Iterate over the entities and add them to the map list
        for (PersonnelLoginEntity entity : entities) {
            Map<String, Object> history = new HashMap<>();
            history.put("login_date", entity.getLoginDate());
            history.put("app_type", entity.getAppType());
            if (entity.getIsLoggedIn() == 1) {
                history.put("duration", bundle.getString("Still_online"));
            } else {
                history.put("duration", entity.getDuration());
            }
            historicDataList.add(history);
        }

        // Headers are prepared with duration type 2, which HeaderUtility uses when building the
        // column names.
        result.put("headers", headerUtility.prepareHeaderNames(Constants.Headers.LOGIN_HISTORY_HEADERS, bundle, 2));
        result.put("data", historicDataList);
        result.put("title", bundle.getString("Login_history"));
        return result;
    }



    /**
     * Returns the organization ids the user may see on the given report page, as computed by
     * OrgPermissionGrantorService; getUserHistory uses one such result per history kind.
     */
    private Map<String, List<Integer>> getFilteredOrganizationList(User user, String pageId){
        Map<String, List<Integer>> orgFiltered = orgPermissionGrantorService.filterOrganizationUserHistory(user, pageId);
        return orgFiltered;
    }

    /**
     * Builds a user's activity history of calls, mails, logins and page visits, with a localized
     * operation name, a type code, time and explanation for each entry. The type string is matched
     * by substring, so "cdr,login" selects both kinds and anything containing "all" selects every
     * kind.
     */
    @Override
    public Map<String, Object> getUserHistory(Integer userId, String type, Integer top, String date) throws BadRequestException {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Map<String, Object> result = new HashMap<>();
        List<Map<String,Object>> resultList = new ArrayList<>();
        ArrayList<Integer> typeListOutput = new ArrayList<>();
        Map<String, Map<String, List<Integer>>> orgFiltered = new HashMap<>();

        // This list of kind names is filled but not read later in the method; the filters are
        // driven by the type string itself.
        List<String> types = new ArrayList<>();

        types.add("cdr");
        types.add("mail");
        types.add("login");
        types.add("page");
        // Each selected kind gets the organizations allowed on its report page; login and page
        // entries both use the logs page. The map is keyed by kind so that the repository can
        // filter each kind separately.
        if(type.contains("all")){
            orgFiltered.put("loginFiltered", getFilteredOrganizationList(user, "report.logs.list.all"));
            orgFiltered.put("cdrFiltered", getFilteredOrganizationList(user,"report.call.list.all"));
            orgFiltered.put("pageFiltered", getFilteredOrganizationList(user,"report.logs.list.all"));
            orgFiltered.put("mailFiltered", getFilteredOrganizationList(user,"report.favourite.sent.list.all"));
        }else {
            if(type.contains("cdr")){
                orgFiltered.put("cdrFiltered", getFilteredOrganizationList(user,"report.call.list.all"));
            }
            if(type.contains("mail")){
                orgFiltered.put("mailFiltered", getFilteredOrganizationList(user,"report.favourite.sent.list.all"));
            }
            if(type.contains("page")){
                orgFiltered.put("pageFiltered", getFilteredOrganizationList(user,"report.logs.list.all"));
            }
            if(type.contains("login")){
                orgFiltered.put("loginFiltered", getFilteredOrganizationList(user,"report.logs.list.all"));
            }
        }

        // The type check runs after the filters are built, so a type matching no kind builds
        // nothing and is then rejected with a localized invalid-request error.
        if (!(type.contains("login") || type.contains("page") || type.contains("mail") || type.contains("cdr") || type.contains("all"))) {
            throw new BadRequestException(bundle.getString("Invalid_Request"));
        }

        List<UserHistory> userHistoryEntites = personnelRepository.getUserHistory(userId, type, top, orgFiltered, date);
        int topCount = 0;
        // For each entry, the type code is recorded for the summary "type" field, and the
        // operation label and per-row code are computed by userHistoryOperationNameHandler.
        for(UserHistory u :userHistoryEntites){
            userHistoryOutputTypeList(u.getOperation(), typeListOutput);
            Map<String,Object> userHistoryList = new HashMap<>();
            userHistoryList.put("operation",userHistoryOperationNameHandler(u.getOperation()).get(0));
            userHistoryList.put("type",userHistoryOperationNameHandler(u.getOperation()).get(1));
            // Incoming and outgoing calls are turned into a number entity (country code, area
            // code, number) and formatted with PhoneNumberFormat in mode 7. The area code and
            // number are parsed from strings, so a non-numeric value throws NumberFormatException.
            if (u.getOperation().equals("INCOMING") || u.getOperation().equals("OUTGOING")) {
                NumberAllCallEntity n = new NumberAllCallEntity();
                n.setGroupId(u.getExplanation());
                n.setAreaCode(Integer.parseInt(u.getAreaCode()));
                n.setCountryCode(u.getCountryCode());
                n.setTelNo(Long.parseLong(u.getTelNo()));
                n.setCallDirType((short) 1);
                String formattedNumber = phoneNumberFormat.prepareNumber(user.getUserId(), n, bundle, 7);
                // When a caller name is stored for the number, it replaces the formatted number; a
                // null first entry keeps the number.
                List<String> callerName = personnelRepository.getCallerName(u.getTelNo());
                if (Objects.nonNull(callerName) && callerName.size()>0 && Objects.nonNull(callerName.get(0))){
                    formattedNumber = callerName.get(0);
                }
                userHistoryList.put("time",u.getTime());
                // Call explanations read "<number or name> (<duration> <short second label>)", for
                // example a name and a duration of 42 give "name (42 s)" in English.
                userHistoryList.put("explanation",formattedNumber.concat(" (").concat(u.getDuration() + " ").concat(bundle.getString("Short_second") + ")"));
            } else if (u.getOperation().equals("OTKAP")) {
                userHistoryList.put("time",u.getTime());
                // Logout and login explanations are rewritten by the two name handlers, which map
                // the app prefix at the start of the text to a display name.
                userHistoryList.put("explanation",nameHandlerLoginType(u.getExplanation()));
            } else if (u.getOperation().equals("OTAC")) {
                userHistoryList.put("time",u.getTime());
                userHistoryList.put("explanation",nameHandlerLoginTypeForOtac(u.getExplanation()));
            } else if (u.getOperation().equals("STARTERINTERNALL") || u.getOperation().equals("ENDINTERNALL")) {

                userHistoryList.put("time",u.getTime());
                // Internal call rows keep their stored explanation and only have the duration with
                // the seconds label appended.
                userHistoryList.put("explanation", u.getExplanation().concat(" (").concat(u.getDuration() + " ").concat(bundle.getString("Short_second") + ")"));
            } else {
                userHistoryList.put("time",u.getTime());
                userHistoryList.put("explanation", u.getExplanation());
            }
            // topCount counts every row read, so with top = 10 only the first ten built rows are
            // returned. With top null and a date given, all rows are returned; with both null, no
            // rows are returned.
            topCount++;
            if(Objects.nonNull(top) && topCount <= top){
                resultList.add(userHistoryList);
            }else if(Objects.isNull(top) && Objects.nonNull(date)){
                resultList.add(userHistoryList);
            }
        }
        // The "type" field lists the distinct kind codes seen across all rows, including rows cut
        // off by top.
        String outputType = defineTypeOutput(typeListOutput);
        List<String> headers = new ArrayList<>();
        headers.add(bundle.getString("Operation"));
        headers.add(bundle.getString("time"));
        headers.add(bundle.getString("import_department_column_description"));

        result.put("headers",headers);
        result.put("data",resultList);
        result.put("title", bundle.getString("User_History"));
        result.put("type", outputType);
        return  result;
    }

    /**
     * Joins the distinct codes from 1 to 4 in ascending order with commas, for example [2, 1, 2,
     * 4] gives "1,2,4" and an empty list gives an empty string.
     */
    private static String defineTypeOutput(List<Integer> typeOutputList){
        return typeOutputList.stream()
                .filter(i -> i >= 1 && i <= 4)
                .distinct()
                .sorted()
                .map(Object::toString)
                .collect(Collectors.joining(","));
    }
    /**
     * Turns a logout explanation into an app name plus the rest of the text. The rest starts one
     * character after the prefix, skipping one separator, for example "cs 15:30" gives the label
     * followed by "15:30"; an explanation that is only the prefix shows "Still_online" instead,
     * and an unknown prefix yields an empty builder.
     */
    public static StringBuilder nameHandlerLoginType(String e){
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        StringBuilder exp = new StringBuilder();
        // Longer prefixes are checked before their rest is cut, so "cc", "cs", "bill", "vcr" and
        // "chr" each skip their own length plus one character.
        if (e.length() >= 2 && e.startsWith("cc")) {
            exp.append(bundle.getString("CareCenter")).append(" ").append(e.length() > 2 ? e.substring(3) : bundle.getString("Still_online"));
        }  else if (e.length() >= 2 && e.startsWith("cs")) {
            exp.append("Communication Suite").append(" ").append(e.length() > 2 ? e.substring(3) : bundle.getString("Still_online"));
        } else if (e.length() >= 4 && e.startsWith("bill")) {
            exp.append("Fatura Raporlama").append(" ").append(e.length() > 4 ? e.substring(5) : bundle.getString("Still_online"));
        }
        else if (e.length() >= 3 && e.startsWith("vcr")) {
            exp.append("Meeting Reports").append(" ").append(e.length() > 3 ? e.substring(4) : bundle.getString("Still_online"));
        }
        else if (e.length() >= 3 && e.startsWith("chr")){
            // For "chr" a rest is taken only when the text is longer than four characters, so
            // "chr" alone or "chr" with a single trailing character shows "Still_online".
            exp.append(bundle.getString("CareCenter_desktop")).append(" ").append(e.length() > 4 ? e.substring(4) : bundle.getString("Still_online"));
        }
        return exp;
    }
    /**
     * Formats login explanations: the text after the app prefix, with no separator skipped, is
     * passed as argument {0} to the localized "Still_online" message pattern, so the pattern
     * decides how the rest is shown. An explanation that is only the prefix gets an empty rest,
     * and an unknown prefix gives an empty builder.
     */
    public static StringBuilder nameHandlerLoginTypeForOtac(String e){
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        StringBuilder exp = new StringBuilder();
        if (e.length() >= 2 && e.startsWith("cc")) {
            // For "cc" and "cs" the rest starts right after the two prefix characters, for example
            // "cs12" passes "12" to the message pattern.
            exp.append(bundle.getString("CareCenter")).append(" ").append(e.length() > 2 ? MessageFormat.format(bundle.getString("Still_online"), e.substring(2)) : "");
        } else if (e.length() >= 2 && e.startsWith("cs")) {
            exp.append("Communication Suite"). append(" ").append(e.length() > 2 ? MessageFormat.format(bundle.getString("Still_online"), e.substring(2)) : "");
        } else if (e.length() >= 4 && e.startsWith("bill")) {
            exp.append("Fatura Raporlama").append(" ").append(e.length() > 4 ? MessageFormat.format(bundle.getString("Still_online"), e.substring(4)) : "");
        }
        else if (e.length() >= 3 && e.startsWith("vcr")) {
            exp.append("Meeting Reports").append(" ").append(e.length() > 3 ? MessageFormat.format(bundle.getString("Still_online"), e.substring(3)) : "");
        }
        else if (e.length() >= 3 && e.startsWith("chr")){
            exp.append(bundle.getString("CareCenter_desktop")).append(" ").append(e.length() > 4 ? MessageFormat.format(bundle.getString("Still_online"), e.substring(3)) : "");
        }

        return exp;
    }
    /**
     * Appends the history kind code for an operation to the caller's list: 1 for login and logout,
     * 2 for the four call kinds, 4 for page access and 3 for anything else. getUserHistory
     * collects these codes into its summary "type" field.
     */
    public static void userHistoryOutputTypeList(String o,ArrayList<Integer> typeList){
        StringBuilder operationName = new StringBuilder();
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Operations are matched by exact, case-sensitive string, so any value not listed falls
        // into the catch-all branch with code 3.
        if (o.equals("OTAC")) {
            operationName.append(bundle.getString("Login"));
            typeList.add(1);
        } else if (o.equals("OTKAP")) {
            operationName.append(bundle.getString("Logout"));
            typeList.add(1);
        } else if (o.equals("SAYFA ERISIMI")) {
            operationName.append(bundle.getString("Page_Access"));
            typeList.add(4);
        } else if (o.equals("INCOMING")) {
            operationName.append(bundle.getString("Incoming_Call"));
            typeList.add(2);
        } else if (o.equals("OUTGOING")) {
            operationName.append(bundle.getString("Outgoing_Call"));
            typeList.add(2);
        } else if (o.equals("STARTERINTERNALL")) {
            operationName.append(bundle.getString("Outgoing_Internal_Call"));
            typeList.add(2);
        } else if (o.equals("ENDINTERNALL")) {
            operationName.append(bundle.getString("Incoming_Internal_Call"));
            typeList.add(2);
        } else {
            // Unknown operations are mapped to a bundle key through ReportHelper; a key missing
            // from the bundle makes getString throw MissingResourceException, which ends the whole
            // history request.
            operationName.append(bundle.getString(ReportHelper.exportTypeListDate(o)));
            typeList.add(3);
        }
    }
    /**
     * Returns a two-element list: the localized operation label at index 0 and the kind code as a
     * string at index 1, using the same mapping as userHistoryOutputTypeList. getUserHistory calls
     * it twice per row, once for each element.
     */
    public static List<String> userHistoryOperationNameHandler(String o){
        StringBuilder operationName = new StringBuilder();
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        StringBuilder type = new StringBuilder();
        if (o.equals("OTAC")) {
            operationName.append(bundle.getString("Login"));
            type.append("1");
        } else if (o.equals("OTKAP")) {
            operationName.append(bundle.getString("Logout"));
            type.append("1");
        } else if (o.equals("SAYFA ERISIMI")) {
            operationName.append(bundle.getString("Page_Access"));
            type.append("4");
        } else if (o.equals("INCOMING")) {
            operationName.append(bundle.getString("Incoming_Call"));
            type.append("2");
        } else if (o.equals("OUTGOING")) {
            operationName.append(bundle.getString("Outgoing_Call"));
            type.append("2");
        } else if (o.equals("STARTERINTERNALL")) {
            operationName.append(bundle.getString("Outgoing_Internal_Call"));
            type.append("2");
        } else if (o.equals("ENDINTERNALL")) {
            operationName.append(bundle.getString("Incoming_Internal_Call"));
            type.append("2");
        } else {
            operationName.append(bundle.getString(ReportHelper.exportTypeListDate(o)));
            type.append("3");
        }
        List<String> outputList = new ArrayList<>();
        outputList.add(operationName.toString());
        outputList.add(type.toString());
        return outputList;

    }

    /**
     * Collects the "value" entry of each authorized organization map as a non-negative int. A null
     * list gives an empty list, and maps without "value" are skipped.
     */
    public List<Integer> parseAuthorizedOrganization(List<Map<String, Object>> authorizedOrganization) {
        List<Integer> organizationValues = new ArrayList<>();
        if (authorizedOrganization != null) {
            for (Map<String, Object> organization : authorizedOrganization) {
                if (organization.containsKey("value")) {
                    Object value = organization.get("value");
                    // Accepts an Integer or anything whose string parses as an int, then takes the
                    // absolute value, for example -12 and "12" both give 12; a non-numeric string
                    // throws NumberFormatException, and a null value throws NullPointerException.
                    int intValue = value instanceof Integer ? (Integer) value : Integer.parseInt(value.toString());
                    organizationValues.add(Math.abs(intValue));
                }
            }
        }
        return organizationValues;
    }
}
