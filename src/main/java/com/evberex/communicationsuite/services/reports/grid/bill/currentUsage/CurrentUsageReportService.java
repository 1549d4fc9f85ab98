/*
 * Serves the current-usage report in three shapes: a paged grid of lines, a list variant of that
 * grid, and a detail view for one GSM number. Each public method reads the user from
 * ContextManager, loads a ResourceBundle for the user's locale, and rejects callers whose read
 * permission for the page is below the USER level before touching data. The two grid methods
 * validate numeric parameters, fetch report metadata through ReportUtility, derive the notes and
 * usage-summary flags from that metadata, and query the repository. They then return either a
 * count-only reply or full headers, totals, header groups and rows. The detail method turns
 * repository rows into summary maps, history maps and bar charts built by
 * CurrentUsageBarReportService.
 */
package com.evberex.communicationsuite.services.reports.grid.bill.currentUsage;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.CurrentUsage;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.CurrentUsageResponse;
import com.evberex.communicationsuite.models.reports.requests.CurrentUsageReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.settings.responses.permissions.Permission;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.currentUsage.ICurrentUsageReportRepository;
import com.evberex.communicationsuite.services.BaseService;
import com.evberex.communicationsuite.services.dashboards.bar.bill.CurrentUsageBarReportService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.bill.currentUsage.ICurrentUsageReportService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.CurrentUsageUtility;

import java.security.InvalidParameterException;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Lombok generates a constructor that takes every field in declaration order, and Spring injects
 * the collaborators through it; no method in this class reassigns them afterwards.
 */
@Service
@AllArgsConstructor
public class CurrentUsageReportService extends BaseService implements ICurrentUsageReportService, LoggerSupport {
    private ReportUtility              reportUtility;
    private IPermissionsService        permissionsService;
    private CurrentUsageUtility        currentUsageUtility;

    /**
     * Runs every query in this class: grid and list rows, bill days per company, per-number usage,
     * history, job orders, travels and graph data.
     */
    private ICurrentUsageReportRepository   currentUsageReportRepository;
    /**
     * Builds the BarReportResponse charts, which only the per-number detail view uses.
     */
    private CurrentUsageBarReportService    currentUsageBarReportService;
    /**
     * Builds the main grid in a fixed order: permission check, recency override, numeric
     * validation, length setup, metadata load with app-level adjustments, visibility flags, query,
     * then either a count-only reply or the full grid. Administrators also get the last-usage
     * column visibility rule, and column tooltips are rewritten when rows exist. Throws
     * AuthorizedException for read below USER and InvalidParameterException for a non-numeric top
     * or digits value.
     */
    @Override
    public GridResponse<ReportModel> getCurrentUsage(CurrentUsageReportRequest request,
                                                     String pageId) throws UnprocessableEntityException {

        User user = ContextManager.get().getUser();
        // Every user-facing string here comes from this bundle, including the Unauthorized
        // message, so it is loaded before the permission check.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Permission is looked up per user and page, so the same user can be refused on one page
        // and allowed on another.
        Permission permission = this.permissionsService.userPermissionByUserIdAndPageId(
                user.getUserId(), pageId);

        // Read levels are compared as numbers: anything below PermissionTypeEnums.USER is
        // rejected, and any value at or above it passes.
        if(permission.getRead() < PermissionTypeEnums.USER.getValue())
            throw new AuthorizedException(bundle.getString("Unauthorized"));

        // When the utility's override check returns true, the request's data recency is replaced
        // by 3 before any later step reads the request.
        if (this.currentUsageUtility.dataRecencyOverrideCheck(request))
            request.setDataRecency(3);


        // Both values are checked through their toString form against a pattern of an optional
        // plus sign, an optional digits-and-dot prefix, and then digits. For example 10 and +2.5
        // pass, while -1 and 1e3 fail. A null value skips its check.
        if( ( Objects.nonNull(request.getTop()) &&
            !request.getTop().toString().matches("^[+]?(?:\\d*\\.)?\\d+$") ) ||
                ( Objects.nonNull(request.getDigitsAfterFloatPoint()) &&
                !request.getDigitsAfterFloatPoint().toString().matches("^[+]?(?:\\d*\\.)?\\d+$")) )
            throw new InvalidParameterException("Please enter positive and numeric value");

        // This runs only after validation, so it never sees a negative or non-numeric top.
        ReportHelper.setLengthWithTopParameter(request);


        // The attribute list in this metadata becomes the response headers and is changed in place
        // further down, so later visibility, text and tooltip changes show up in the reply.
        ReportMetaDataEntity reportMetaDataEntity = this.reportUtility.getReportMetaDataEntity(
                request, pageId, user);

        // This runs before the notes and usage-summary lookups, so those flags read the adjusted
        // attributes.
        this.currentUsageUtility.setAppLevelAdjustments(bundle, reportMetaDataEntity, request);

        // Values are compared after strip, so a padded value still matches. With no match, a new
        // empty Attribute takes its place instead of null.
        Attribute notesAttr = reportMetaDataEntity.getAttributes().stream()
                .filter( attr -> attr.getValue().strip().equals("notes"))
                .findAny().orElseGet(Attribute::new);

        int idx = reportMetaDataEntity.getAttributes().indexOf(notesAttr);
        
        Attribute usageSummaryAttr = reportMetaDataEntity.getAttributes().stream()
                .filter( attr -> attr.getValue().strip().equals("usageSummary"))
                .findAny().orElseGet(Attribute::new);

        int idxSummary = reportMetaDataEntity.getAttributes().indexOf(usageSummaryAttr);


        // Notes are switched on when there are no attributes, when no notes attribute is found, or
        // when its visible value is exactly 1. Any other visibility code turns them off; for
        // example, a notes column with visible 0 gives false.
        boolean showNotes =  CollectionUtils.isEmpty(reportMetaDataEntity.getAttributes()) ||
                idx == -1 ||
                reportMetaDataEntity.getAttributes().get(idx).getVisible() == 1;
        
        // The usageSummary column follows the same rule: no attributes, no such column, or visible
        // 1 gives true.
        boolean showUsageSummary =  CollectionUtils.isEmpty(reportMetaDataEntity.getAttributes()) ||
                idxSummary == -1 ||
                reportMetaDataEntity.getAttributes().get(idxSummary).getVisible() == 1;


        // The query receives both flags, so they must be settled before this call.
        List<CurrentUsage> data = this.currentUsageReportRepository.getCurrentUsage(bundle, request, showNotes, showUsageSummary);

        
        // A count-only request stops here. The total is the first row's rCount, or 0 when there
        // are no rows, passed with top to ReportHelper.delegateSizeOfReports. The administrator
        // visibility step, tooltips, row formatting and header groups below are all skipped for
        // this reply.
        if(Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()){
            Long count = ReportHelper.delegateSizeOfReports(
                    CollectionUtils.isEmpty(data) ? 0L : data.get(0).getRCount(),
                    request.getTop());

            return buildGrandTotalAndRCount(request, user, bundle, reportMetaDataEntity, count);

        }

        // Only the ADMINISTRATOR read level triggers the last-usage visibility rule. It must run
        // before the Meta is built, because lastBillDate below checks the visibility this step
        // sets.
        if (permission.getRead() == PermissionTypeEnums.ADMINISTRATOR.getValue()) {
            setLastUsageVisibility(request, reportMetaDataEntity);
        }

        // setTooltipLastCurrent reads the bill date of the first row, so it is called only when
        // rows exist.
        if (!CollectionUtils.isEmpty(data)) {
            setTooltipLastCurrent(bundle, reportMetaDataEntity, data);
        }

        // Internet-column formatting runs only when a row limit is present, and it runs before the
        // rows are copied into the response.
        if (Objects.nonNull(request.getRowLimit())) {
            for (CurrentUsage cu : data) {
                ReportUtility.setInternetFormatEmbeddedMail(request, cu, CurrentUsage.class,
                        CurrentUsageUtility.CURRENT_USAGE_INTERNET_COLUMN);
            }
        }

        // fixLeft is kept only when it is smaller than the attribute count, so fixLeft 5 with 4
        // attributes becomes null. digitsAfterFloatPoint falls back to 0. lastBillDate is the
        // first row's value only when rows exist and no last-usage column has visible 3, which
        // setLastUsageVisibility sets when the companies' bill days differ.
        GridResponse<ReportModel> gridResponse = GridResponse.builder()
            .meta(Meta.builder()
                    .type(CurrentUsage.class)
                    .name(bundle.getString("Current_usage"))
                    .reportMetaDataEntity(reportMetaDataEntity)
                    .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ?
                                reportMetaDataEntity.getFixLeft() : null)
                    .styleMap(CurrentUsageUtility.getCurrentUsageExcelFormat(request))
                    .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ?
                            request.getDigitsAfterFloatPoint() : 0)
                    .lastBillDate(reportMetaDataEntity.getAttributes()
                            .stream()
                            .filter(attribute -> CurrentUsageUtility.LAST_USAGES_COLUMNS.contains(attribute.getValue()))
                            .noneMatch(attribute -> attribute.getVisible().equals(3)) && !data.isEmpty() ? 
                                    data.get(0).getLastBillDate() : null)
                    .build())
                .headers(reportMetaDataEntity.getAttributes())
                .build();

        // The total uses the same rule as the count-only path, so both replies report the same
        // total for the same query.
        Long totalCount = ReportHelper.delegateSizeOfReports(CollectionUtils.isEmpty(data) ? 0L :
                data.get(0).getRCount(), request.getTop());
        gridResponse.getMeta().setTotal(totalCount); 
        // The grid uses createHeaderGroups, while the list method uses createHeaderGroupsForList.
        gridResponse.setHeaderGroups(this.currentUsageUtility.createHeaderGroups());
        // The rows are copied into a new list so the List<CurrentUsage> can be stored as the
        // response's ReportModel rows.
        gridResponse.setData(new ArrayList<>(data));

        return gridResponse;

    }

    /**
     * List variant of the grid, with the same validation, metadata and query order. It differs in
     * four ways: it calls setAppLevelAdjustmentsList and the repository's getCurrentUsageList; it
     * never changes column visibility or rewrites tooltips; and lastBillDate depends on a bill-day
     * check of the requested companies instead of on column visibility.
     */
    @Override
    public GridResponse<ReportModel> getCurrentUsageList(CurrentUsageReportRequest request, String pageId)
            throws UnprocessableEntityException {

        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Permission permission = this.permissionsService.userPermissionByUserIdAndPageId(
                user.getUserId(), pageId);

        if(permission.getRead() < PermissionTypeEnums.USER.getValue())
            throw new AuthorizedException(bundle.getString("Unauthorized"));

        if (this.currentUsageUtility.dataRecencyOverrideCheck(request))
            request.setDataRecency(3);


        // Same pattern check as the grid method: each non-null value must be an unsigned decimal
        // without an exponent.
        if( ( Objects.nonNull(request.getTop()) &&
                !request.getTop().toString().matches("^[+]?(?:\\d*\\.)?\\d+$") ) ||
                ( Objects.nonNull(request.getDigitsAfterFloatPoint()) &&
                        !request.getDigitsAfterFloatPoint().toString().matches("^[+]?(?:\\d*\\.)?\\d+$")) )
            throw new InvalidParameterException("Please enter positive and numeric value");

        ReportHelper.setLengthWithTopParameter(request);


        ReportMetaDataEntity reportMetaDataEntity = this.reportUtility.getReportMetaDataEntity(
                request, pageId, user);

        // The list adjustments run here in place of the grid ones, and the notes and usage-summary
        // lookups below read their result.
        this.currentUsageUtility.setAppLevelAdjustmentsList(bundle, reportMetaDataEntity, request);

        Attribute notesAttr = reportMetaDataEntity.getAttributes().stream()
                .filter( attr -> attr.getValue().strip().equals("notes"))
                .findAny().orElseGet(Attribute::new);

        int idx = reportMetaDataEntity.getAttributes().indexOf(notesAttr);

        Attribute usageSummaryAttr = reportMetaDataEntity.getAttributes().stream()
                .filter( attr -> attr.getValue().strip().equals("usageSummary"))
                .findAny().orElseGet(Attribute::new);

        int idxSummary = reportMetaDataEntity.getAttributes().indexOf(usageSummaryAttr);

        // Bill days are fetched only for a non-empty company list; a null or empty list keeps the
        // empty default.
        List<Integer> companyIds = request.getCompanies();
        List<Integer> tcellBillDays = new ArrayList<>();

        if (companyIds != null && !companyIds.isEmpty()) {
            tcellBillDays = this.currentUsageReportRepository.findTcellBillDaysByCompanyIds(companyIds);
        }
        // A mismatch needs at least two distinct values among the returned bill days. For example,
        // [5, 5] gives false and [5, 12] gives true.
        boolean tcellBillDayMismatch = tcellBillDays.stream().distinct().count() > 1;
        // True when companies is null, or when more than one company is requested and their bill
        // days differ. A single company, an empty list, or several companies sharing one bill day
        // all give false, and only then can lastBillDate be filled.
        boolean nonDisctinctCompany = (companyIds != null && companyIds.size() > 1 && tcellBillDayMismatch) || companyIds == null;

        boolean showNotes =  CollectionUtils.isEmpty(reportMetaDataEntity.getAttributes()) ||
                idx == -1 ||
                reportMetaDataEntity.getAttributes().get(idx).getVisible() == 1;

        boolean showUsageSummary =  CollectionUtils.isEmpty(reportMetaDataEntity.getAttributes()) ||
                idxSummary == -1 ||
                reportMetaDataEntity.getAttributes().get(idxSummary).getVisible() == 1;

        // The list query receives the same notes and usage-summary flags as the grid query.
        List<CurrentUsage> data = this.currentUsageReportRepository
                .getCurrentUsageList(bundle, request, showNotes, showUsageSummary);

        // A count-only request returns here, before row formatting and header groups, as in the
        // grid method.
        if(Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()){
            Long count = ReportHelper.delegateSizeOfReports(
                    CollectionUtils.isEmpty(data) ? 0L : data.get(0).getRCount(),
                    request.getTop());

            return buildGrandTotalAndRCount(request, user, bundle, reportMetaDataEntity, count);

        }

        if (Objects.nonNull(request.getRowLimit())) {
            for (CurrentUsage cu : data) {
                ReportUtility.setInternetFormatEmbeddedMail(request, cu, CurrentUsage.class,
                        CurrentUsageUtility.CURRENT_USAGE_INTERNET_COLUMN);
            }
        }

        // Unlike the grid method, lastBillDate here ignores column visibility and depends only on
        // the company bill-day rule and on rows existing.
        GridResponse<ReportModel> gridResponse = GridResponse.builder()
                .meta(Meta.builder()
                        .type(CurrentUsage.class)
                        .name(bundle.getString("Current_usage"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ?
                                reportMetaDataEntity.getFixLeft() : null)
                        .styleMap(CurrentUsageUtility.getCurrentUsageExcelFormat(request))
                        .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ?
                                request.getDigitsAfterFloatPoint() : 0)
                        .lastBillDate(!nonDisctinctCompany && !data.isEmpty() ? 
                                data.get(0).getLastBillDate() : null)
                        .build())
                .headers(reportMetaDataEntity.getAttributes())
                .build();

        Long totalCount = ReportHelper.delegateSizeOfReports(CollectionUtils.isEmpty(data) ? 0L :
                data.get(0).getRCount(), request.getTop());
        gridResponse.getMeta().setTotal(totalCount);
        // The list reply takes its header groups from createHeaderGroupsForList.
        gridResponse.setHeaderGroups(this.currentUsageUtility.createHeaderGroupsForList());
        gridResponse.setData(new ArrayList<>(data));
        
        return gridResponse;
    }

    /**
     * Sets the last-usage columns to visible code 3 when the requested companies are null or have
     * differing bill days. When the request uses a single left-day filter, it then puts back their
     * earlier visibility. The earlier values are captured before any change, so the restore can
     * undo the first step.
     */
    private void setLastUsageVisibility(CurrentUsageReportRequest request, ReportMetaDataEntity reportMetaDataEntity) {
        List<Integer> companyIds = request.getCompanies();
        List<Integer> tcellBillDays = new ArrayList<>();

        if (companyIds != null && !companyIds.isEmpty()) {
            tcellBillDays = this.currentUsageReportRepository.findTcellBillDaysByCompanyIds(companyIds);
        }

        boolean tcellBillDayMismatch = tcellBillDays.stream().distinct().count() > 1;
        // Same company rule as getCurrentUsageList: null companies, or several companies with
        // differing bill days, count as non-distinct, while an empty list does not.
        boolean nonDistinctCompany = (companyIds != null && companyIds.size() > 1 && tcellBillDayMismatch) || companyIds == null;

        // Snapshot of last-usage visibility keyed by column value. Collectors.toMap throws
        // IllegalStateException if two such attributes share a value, and NullPointerException on
        // a null visibility.
        Map<String, Integer> visibilities = reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> CurrentUsageUtility.LAST_USAGES_COLUMNS.contains(attribute.getValue()))
                .collect(Collectors.toMap(Attribute::getValue, Attribute::getVisible));

        // For example, a request with null companies ends this step with every last-usage column
        // at visible 3.
        if (nonDistinctCompany) {
            reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> CurrentUsageUtility.LAST_USAGES_COLUMNS.contains(attribute.getValue()))
                .forEach(attribute -> attribute.setVisible(3));
        }

        // The restore runs after the first step, so with a single left-day filter the columns end
        // with their snapshot values whatever the company check decided.
        if (request.isSingleLeftDayFilter()) {
            reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> CurrentUsageUtility.LAST_USAGES_COLUMNS.contains(attribute.getValue()))
                .forEach(attribute -> attribute.setVisible(visibilities.get(attribute.getValue())));
        }
    }

    /**
     * Builds the count-only reply: the same Meta fields as the full grid except lastBillDate, with
     * rCount as the total and the attributes as headers, but no header groups or rows.
     */
    private GridResponse<ReportModel> buildGrandTotalAndRCount(CurrentUsageReportRequest request,
                                                               User user,
                                                               ResourceBundle bundle,
                                                               ReportMetaDataEntity reportMetaDataEntity,
                                                               Long rCount) {
        return  GridResponse.builder()
            .meta(Meta.builder()
                    .type(CurrentUsage.class)
                    .name(bundle.getString("Current_usage"))
                    .reportMetaDataEntity(reportMetaDataEntity)
                    .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ?
                        reportMetaDataEntity.getFixLeft() : null)
                    .styleMap(CurrentUsageUtility.getCurrentUsageExcelFormat(request))
                    .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ?
                        request.getDigitsAfterFloatPoint() : 0)
                    .total(rCount)
                    .build())
            .headers(reportMetaDataEntity.getAttributes())
            .build();
    }

    /**
     * Rewrites the header text and tooltip of four last-usage columns so they name a six-month
     * window ending at the first row's bill month. The data list must be non-empty and its first
     * bill date must be in yyyy-MM-dd form; otherwise get(0) or LocalDate.parse throws.
     */
    private static void setTooltipLastCurrent(ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity, List<CurrentUsage> data) {
        // A column missing from the attributes yields a new Attribute outside the list, so setting
        // its text and tooltip below has no effect on the response.
        Attribute lastDomesticSmsAttr = reportMetaDataEntity.getAttributes().stream()
                .filter( attr -> attr.getValue().equals("lastDomesticSms"))
                .findFirst().orElseGet(Attribute::new);

        Attribute lastDomesticInternetAttr = reportMetaDataEntity.getAttributes().stream()
                .filter( attr -> attr.getValue().equals("lastDomesticInternet"))
                .findFirst().orElseGet(Attribute::new);

        Attribute lastDomesticCallAttr = reportMetaDataEntity.getAttributes().stream()
                .filter( attr -> attr.getValue().equals("lastDomesticCall"))
                .findFirst().orElseGet(Attribute::new);

        Attribute lastDomesticInternationalAttr = reportMetaDataEntity.getAttributes().stream()
                .filter( attr -> attr.getValue().equals("lastInternationalVoice"))
                .findFirst().orElseGet(Attribute::new);

        // The window is taken from the first row's bill date alone.
        String currentDate = data.get(0).getBillDate();

        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        LocalDate parsedCurrentDate = LocalDate.parse(currentDate, dateFormatter);
        // Going back five months gives six calendar months counting both ends; for example, a July
        // bill date yields February through July.
        LocalDate sixMonthsAgo = parsedCurrentDate.minusMonths(5);

        // Month names are formatted in English and then used as bundle keys, so the bundle needs a
        // key for each English month name. A missing key makes getString throw
        // MissingResourceException.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MMMM").withLocale(Locale.ENGLISH);
        String currentMonth = bundle.getString(parsedCurrentDate.format(formatter));
        String sixMonthsAgoMonth = bundle.getString(sixMonthsAgo.format(formatter));

        // Each message receives the start month as argument {0} and the current month as {1}.
        lastDomesticSmsAttr.setTooltip(MessageFormat.format(bundle.getString("current_usage_person_tooltip_last_domestic_sms"), sixMonthsAgoMonth, currentMonth));
        lastDomesticInternetAttr.setTooltip(MessageFormat.format(bundle.getString("current_usage_person_tooltip_last_domestic_internet"), sixMonthsAgoMonth, currentMonth));
        lastDomesticCallAttr.setTooltip(MessageFormat.format(bundle.getString("current_usage_person_tooltip_last_domestic_call"), sixMonthsAgoMonth, currentMonth));
        lastDomesticInternationalAttr.setTooltip(MessageFormat.format(bundle.getString("current_usage_person_tooltip_last_abroad"), sixMonthsAgoMonth, currentMonth));

        // Header texts use the same two arguments as the tooltips.
        lastDomesticSmsAttr.setText(MessageFormat.format(bundle.getString("current_usage_person_header_last_domestic_sms"), sixMonthsAgoMonth, currentMonth));
        lastDomesticInternetAttr.setText(MessageFormat.format(bundle.getString("current_usage_person_header_last_domestic_internet"), sixMonthsAgoMonth, currentMonth));
        lastDomesticCallAttr.setText(MessageFormat.format(bundle.getString("current_usage_person_header_last_domestic_call"), sixMonthsAgoMonth, currentMonth));
        lastDomesticInternationalAttr.setText(MessageFormat.format(bundle.getString("current_usage_person_header_last_abroad"), sixMonthsAgoMonth, currentMonth));
    }

    /**
     * Builds the detail view for one GSM number. The usage, history and job-order queries all run
     * first, and if the usage query returns no rows an UnprocessableEntityException follows.
     * Otherwise the first usage row is returned, filled with job orders, summary rows, history
     * rows and bar charts.
     */
    @Override
    public CurrentUsageResponse getCurrentUsageByNumber(CurrentUsageReportRequest request, String gsmNo, String pageId) throws UnprocessableEntityException {

        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Permission permission = this.permissionsService.userPermissionByUserIdAndPageId(
                user.getUserId(), pageId);

        if(permission.getRead() < PermissionTypeEnums.USER.getValue())
            throw new AuthorizedException(bundle.getString("Unauthorized"));

        List<CurrentUsageResponse> usageData = this.currentUsageReportRepository.getCurrentUsageByNumber(bundle, request, gsmNo);

        List<CurrentUsageResponse> historyUsageData = this.currentUsageReportRepository.getLinesUsageGraphs(request, gsmNo);

        List<CurrentUsageResponse> allJobOrders = this.currentUsageReportRepository.getJobOrdersInfo(gsmNo);
        // Job orders without a date time are dropped, and the rest are copied into new responses
        // that carry only date time, operation and process time.
        List<CurrentUsageResponse> processedJobOrders = allJobOrders.stream()
                .filter(info -> info.getDateTime() != null)
                .map(info -> {
                    CurrentUsageResponse jobOrder = new CurrentUsageResponse();
                    jobOrder.setDateTime(info.getDateTime());
                    jobOrder.setOperation(info.getOperation());
                    jobOrder.setProcessTime(info.getProcessTime());
                    return jobOrder;
                }).collect(Collectors.toList());


        // Only the first usage row is used; any further rows are ignored.
        if (usageData != null && !usageData.isEmpty()) {
            CurrentUsageResponse metadata = usageData.get(0);
            metadata.setJobOrders(processedJobOrders);

            List<Map<String, Object>> formattedData = new ArrayList<>();

            List<Map<String, Object>> formattedHistoryData = new ArrayList<>();

            // A summary row is added when any of its four values is non-null. A null current value
            // shows as 0, while the left, expected and end-of-period values pass through as they
            // are, possibly null.
            if (metadata.getDomesticInternet() != null || metadata.getLeftDomesticInternet() != null || metadata.getExpectDomesticInternet() != null || metadata.getEndOfDomesticInternet() != null) {
                formattedData.add(createUsageData("Internet (MB)", metadata.getDomesticInternet() != null ? metadata.getDomesticInternet().toString() : "0", metadata.getLeftDomesticInternet(), metadata.getExpectDomesticInternet(), metadata.getEndOfDomesticInternet()));
            }
            // Call and international summary rows are skipped when lineType is null or equals 2, 3
            // or 4; the internet and SMS rows do not depend on lineType.
            if (Objects.nonNull(metadata.getLineType()) && !metadata.getLineType().equals(2) && !metadata.getLineType().equals(3) && !metadata.getLineType().equals(4)) {
                if (metadata.getDomesticCall() != null || metadata.getLeftDomesticCall() != null || metadata.getExpectDomesticCall() != null || metadata.getEndOfDomesticCall() != null) {
                    formattedData.add(createUsageData("Konu\u015fma (dk)", metadata.getDomesticCall() != null ? metadata.getDomesticCall().toString() : "0", metadata.getLeftDomesticCall(), metadata.getExpectDomesticCall(), metadata.getEndOfDomesticCall()));
                }
            }
            if (metadata.getDomesticSms() != null || metadata.getLeftDomesticSms() != null || metadata.getExpectDomesticSms() != null || metadata.getEndOfDomesticSms() != null) {
                formattedData.add(createUsageData("SMS (adet)", metadata.getDomesticSms() != null ? metadata.getDomesticSms().toString() : "0", metadata.getLeftDomesticSms(), metadata.getExpectDomesticSms(), metadata.getEndOfDomesticSms()));
            }
            if (Objects.nonNull(metadata.getLineType()) && !metadata.getLineType().equals(2) && !metadata.getLineType().equals(3) && !metadata.getLineType().equals(4)) {
                if (metadata.getInternationalVoice() != null || metadata.getLeftInternationalVoice() != null || metadata.getExpectInternationalVoice() != null || metadata.getEndOfInternationalVoice() != null) {
                    formattedData.add(createUsageData(" TR->YD ", metadata.getInternationalVoice() != null ? metadata.getInternationalVoice().toString() : "0", metadata.getLeftInternationalVoice(), metadata.getExpectInternationalVoice(), metadata.getEndOfInternationalVoice()));
                }
            }

            // Summary rows are in the order internet, call, SMS, international, with the
            // lineType-gated rows left out when excluded.
            metadata.setData(formattedData);

            // A history row is kept when any of internet, call, SMS or international is non-null;
            // roaming values alone do not keep it. Each value maps null to 0, -1 to ?, and
            // anything else to its toString, so a call value of -1 prints ? and a null call prints
            // 0.
            for (CurrentUsageResponse metadataLines : historyUsageData) {
                if (metadataLines.getDomesticInternet() != null || metadataLines.getDomesticCall() != null || metadataLines.getDomesticSms() != null || metadataLines.getInternationalVoice() != null) {
                    formattedHistoryData.add(createLinesUsageData(metadataLines.getDate(), metadataLines.getDomesticInternet() != null ? (metadataLines.getDomesticInternet().equals(-1) ? "?" : metadataLines.getDomesticInternet().toString()) : "0", metadataLines.getDomesticCall() != null ? (metadataLines.getDomesticCall().equals(-1) ? "?" : metadataLines.getDomesticCall().toString()) : "0", metadataLines.getDomesticSms() != null ? (metadataLines.getDomesticSms().equals(-1) ? "?" : metadataLines.getDomesticSms().toString()) : "0", metadataLines.getInternationalVoice() != null ? (metadataLines.getInternationalVoice().equals(-1) ? "?" : metadataLines.getInternationalVoice().toString()) : "0", metadataLines.getRoamingInternet() != null ? (metadataLines.getRoamingInternet().equals(-1) ? "?" : metadataLines.getRoamingInternet().toString()) : "0", metadataLines.getRoamingCall() != null ? (metadataLines.getRoamingCall().equals(-1) ? "?" : metadataLines.getRoamingCall().toString()) : "0", metadataLines.getTariffs()));

                }

            }

            metadata.setHistoryData(formattedHistoryData);

            // Travels, current graphs and job-order graphs are each fetched once and shared by
            // every chart builder below. Both maps are read by fixed keys, and a missing key
            // passes null to the builder.
            List<CurrentUsageResponse> travelsData = this.currentUsageReportRepository.getTravelsInfo(gsmNo);
            Map<String, List<CurrentUsageResponse>> allCurrentUsageGraphs = this.currentUsageReportRepository.getAllCurrentUsageGraphs(request, gsmNo);
            Map<String, List<CurrentUsageResponse>> allJobOrdersInfoGraphs = this.currentUsageReportRepository.getAllJobOrdersInfoGraphs(request, gsmNo);
            // Roaming charts are built only when the travel notes are non-empty.
            if (StringUtils.hasLength(metadata.getTravelNotes())) {
                BarReportResponse roamingInternetUsageResponse = this.currentUsageBarReportService.getCurrentUsageRoamingInternet(allCurrentUsageGraphs.get("currentGraphsRoamingInternet"), allJobOrdersInfoGraphs.get("jobOrdersRoamingInternet"), travelsData);
                // Each lines chart takes the matching current chart plus the history rows, so it
                // is built after that chart.
                BarReportResponse linesRoamingInternetUsageResponse = this.currentUsageBarReportService.getLinesUsageRoamingInternet(roamingInternetUsageResponse, historyUsageData);

                // A chart is attached only when its series list is non-null and non-empty;
                // otherwise this method leaves that field unset.
                if (roamingInternetUsageResponse.getSeries() != null && !roamingInternetUsageResponse.getSeries().isEmpty()) {
                    metadata.setCurrentRoamingIntGraph(roamingInternetUsageResponse);
                }
                if (linesRoamingInternetUsageResponse.getSeries() != null && !linesRoamingInternetUsageResponse.getSeries().isEmpty()) {
                    metadata.setLinesRoamingIntGraph(linesRoamingInternetUsageResponse);
                }
                BarReportResponse roamingVoiceUsageResponse = this.currentUsageBarReportService.getCurrentUsageRoamingCall(allCurrentUsageGraphs.get("currentGraphsRoamingCall"), allJobOrdersInfoGraphs.get("jobOrdersRoamingCall"), travelsData);
                BarReportResponse linesRoamingVoiceUsageResponse = this.currentUsageBarReportService.getLinesUsageRoamingCall(roamingVoiceUsageResponse, historyUsageData);

                // Roaming voice charts follow the same lineType rule as the call summary row.
                if (Objects.nonNull(metadata.getLineType()) && !metadata.getLineType().equals(2) && !metadata.getLineType().equals(3) && !metadata.getLineType().equals(4)) {
                    if (roamingVoiceUsageResponse.getSeries() != null && !roamingVoiceUsageResponse.getSeries().isEmpty()) {
                        metadata.setCurrentRoamingVoiceGraph(roamingVoiceUsageResponse);
                    }
                    if (linesRoamingVoiceUsageResponse.getSeries() != null && !linesRoamingVoiceUsageResponse.getSeries().isEmpty()) {
                        metadata.setLinesRoamingVoiceGraph(linesRoamingVoiceUsageResponse);
                    }
                }


            }

            // The internet, call, SMS and international charts are always built, even for line
            // types whose call and international charts are later left off.
            BarReportResponse internetUsageResponse = this.currentUsageBarReportService.getCurrentUsageInternet(allCurrentUsageGraphs.get("currentGraphsInternet"), allJobOrdersInfoGraphs.get("jobOrdersInternet"), travelsData);
            BarReportResponse voiceUsageResponse = this.currentUsageBarReportService.getCurrentUsageCall(allCurrentUsageGraphs.get("currentGraphsCall"), allJobOrdersInfoGraphs.get("jobOrdersCall"), travelsData);
            BarReportResponse smsUsageResponse = this.currentUsageBarReportService.getCurrentUsageSms(allCurrentUsageGraphs.get("currentGraphsSms"), allJobOrdersInfoGraphs.get("jobOrdersSms"), travelsData);
            BarReportResponse internationalUsageResponse = this.currentUsageBarReportService.getCurrentUsageInternational(allCurrentUsageGraphs.get("currentGraphsInternational"), allJobOrdersInfoGraphs.get("jobOrdersInternational"), travelsData);
            BarReportResponse linesInternetUsageResponse = this.currentUsageBarReportService.getLinesUsageInternet(internetUsageResponse, historyUsageData);
            BarReportResponse linesVoiceUsageResponse = this.currentUsageBarReportService.getLinesUsageCall(voiceUsageResponse, historyUsageData);
            BarReportResponse linesSmsUsageResponse = this.currentUsageBarReportService.getLinesUsageSms(smsUsageResponse, historyUsageData);
            BarReportResponse linesInternationalUsageResponse = this.currentUsageBarReportService.getLinesUsageInternational(internationalUsageResponse, historyUsageData);

            if (internetUsageResponse.getSeries() != null && !internetUsageResponse.getSeries().isEmpty()) {
                metadata.setCurrentInternetGraph(internetUsageResponse);
            }

            if (smsUsageResponse.getSeries() != null && !smsUsageResponse.getSeries().isEmpty()) {
                metadata.setCurrentSmsGraph(smsUsageResponse);
            }

            if (linesInternetUsageResponse.getSeries() != null && !linesInternetUsageResponse.getSeries().isEmpty()) {
                metadata.setLinesInternetGraph(linesInternetUsageResponse);
            }


            if (linesSmsUsageResponse.getSeries() != null && !linesSmsUsageResponse.getSeries().isEmpty()) {
                metadata.setLinesSmsGraph(linesSmsUsageResponse);
            }


            // Current and lines charts for voice and international are attached only when lineType
            // is non-null and not 2, 3 or 4.
            if (Objects.nonNull(metadata.getLineType()) && !metadata.getLineType().equals(2) && !metadata.getLineType().equals(3) && !metadata.getLineType().equals(4)) {

                if (voiceUsageResponse.getSeries() != null && !voiceUsageResponse.getSeries().isEmpty()) {
                    metadata.setCurrentVoiceGraph(voiceUsageResponse);
                }

                if (internationalUsageResponse.getSeries() != null && !internationalUsageResponse.getSeries().isEmpty()) {
                    metadata.setCurrentInternationalGraph(internationalUsageResponse);
                }

                if (linesVoiceUsageResponse.getSeries() != null && !linesVoiceUsageResponse.getSeries().isEmpty()) {
                    metadata.setLinesVoiceGraph(linesVoiceUsageResponse);
                }


                if (linesInternationalUsageResponse.getSeries() != null && !linesInternationalUsageResponse.getSeries().isEmpty()) {
                    metadata.setLinesInternationalGraph(linesInternationalUsageResponse);
                }
            }
            return metadata;
        }

        // Reached only when the usage query returned null or an empty list.
        throw new UnprocessableEntityException("No data found for the provided GSM number.");
    }

    /**
     * Packs one summary row into a new HashMap under the keys type, current, left, except and
     * endOfPeriod, storing null values as given.
     */
    private Map<String, Object> createUsageData(String type, String current, String left, String except, String endOfPeriod) {
        Map<String, Object> usageData = new HashMap<>();
        usageData.put("type", type);
        usageData.put("current", current);
        usageData.put("left", left);
        usageData.put("except", except);
        usageData.put("endOfPeriod", endOfPeriod);
        return usageData;
    }

    /**
     * Packs one history row into a new HashMap keyed period, internet, calls, sms, international,
     * roamingInternet, roamingCalls and tariffs. The caller has already formatted the usage
     * values.
     */
    private Map<String, Object> createLinesUsageData(String period, String internet, String calls, String sms, String international, String roamingInternet, String roamingCalls, String tariffs) {
        Map<String, Object> usageData = new HashMap<>();
        usageData.put("period", period);
        usageData.put("internet", internet);
        usageData.put("calls", calls);
        usageData.put("sms", sms);
        usageData.put("international", international);
        usageData.put("roamingInternet", roamingInternet);
        usageData.put("roamingCalls", roamingCalls);
        usageData.put("tariffs", tariffs);
        return usageData;
    }
}
