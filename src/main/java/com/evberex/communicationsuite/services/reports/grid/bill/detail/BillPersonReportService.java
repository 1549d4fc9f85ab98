/*
 * Builds the per-person bill detail grid. It loads the report metadata for the user's page and
 * rewrites column visibility, labels, formats and pivot columns on that metadata and on the
 * request. It then fetches rows from one of two repositories. Without a detail breakdown, the
 * repository rows are the grid data. With one, each person's first non-"DIGER" row becomes a
 * parent row, and every row becomes a positional string list grouped by dense rank into row
 * details. Grand totals come from the first row, charts come from two bar report services chosen
 * by sort key, and a warning comes from row nulls and favourite report visibility.
 */
package com.evberex.communicationsuite.services.reports.grid.bill.detail;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.ActionAttr;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillDetailPersonReport;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.FavouriteReport;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.settings.responses.permissions.Permission;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.person.IBillPersonReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.person.date.IBillPersonDateReportRepository;
import com.evberex.communicationsuite.services.dashboards.bar.bill.detail.BillDetailPersonBarReportService;
import com.evberex.communicationsuite.services.dashboards.bar.bill.detail.BillPersonDetailBreakdownBarReportService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.IFavouriteReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.bill.detail.IBillPersonReportService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.BillReportsUtility;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.DataConsolidateFunction;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Keeps no per-request state in fields: the nine fields are collaborators set once in the
 * constructor, and every list, map and flag used to build a report is local to a call. The request
 * and metadata objects passed in are, however, changed in place.
 */
@Service
public class BillPersonReportService implements IBillPersonReportService, LoggerSupport {
    /**
     * Shared by the tariff check and buildCharts to parse the request's start and end strings; a
     * string without the time part makes LocalDate.parse or LocalDateTime.parse throw
     * DateTimeParseException.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
    /**
     * Sort key and column value for the item cost column; buildCharts also strips a leading "-"
     * from the sort before comparing with it.
     */
    private static final String ITEM_COST = "itemCost";
    /**
     * A row type equal to this is labelled with the UNKNOWN_KEY translation, the same as a null
     * type.
     */
    private static final String QUESTION_MARK = "?";
    /**
     * Bundle key for the label of the grouped remainder row; the label is built as the translation
     * plus the hidden row count in parentheses.
     */
    private static final String OTHER_KEY = "Other";
    private static final String BILL_COUNT = "billCount";
    private static final String DIFFERENCE_COST = "calculatedDiff";
    private static final String DISCOUNTED_COST = "calculatedCost";
    private static final String ITEM_DISCOUNTED_COST_KEY = "itemDiscountedCost";
    /**
     * Bundle key whose translation fills the first cell of the grand total row.
     */
    private static final String OVERALL_TOTAL_KEY = "Overall_total";
    private static final String UNKNOWN_KEY = "Unknown";
    private static final String EMPTY_STR = "";
    /**
     * Bundle key whose translation is appended after a space to each call-duration column label
     * and tooltip when the request has no duration type.
     */
    private static final String MIN = "_min_";
    // Property Keys
    private static final String INTERCOMPANY_KEY = "bill_detail_person_header_inter_company";
    private static final String DOMESTIC_CALL_KEY = "bill_detail_person_header_domestic_call";
    private static final String DOMESTIC_DATA_KEY = "bill_detail_person_header_domestic_internet";
    private static final String ROAMING_CALL_KEY = "bill_detail_person_header_roaming_call";
    private static final String ROAMING_DATA_KEY = "bill_detail_person_header_roaming_internet";
    private static final String ABROAD_CALL_KEY = "bill_detail_person_header_abroad_call";
    private static final String VOICE_LIMIT_KEY = "bill_detail_person_header_voice_limit";
    private static final String INTERCOMPANY_TOOLTIP_KEY = "bill_detail_person_tooltip_inter_company";
    private static final String DOMESTIC_CALL_TOOLTIP_KEY = "bill_detail_person_tooltip_domestic_call";
    private static final String DOMESTIC_DATA_TOOLTIP_KEY = "bill_detail_person_tooltip_domestic_internet";
    private static final String ROAMING_CALL_TOOLTIP_KEY = "bill_detail_person_tooltip_roaming_call";
    private static final String ROAMING_DATA_TOOLTIP_KEY = "bill_detail_person_tooltip_roaming_internet";
    private static final String ABROAD_CALL_TOOLTIP_KEY = "bill_detail_person_tooltip_abroad_call";
    private static final String VOICE_LIMIT_TOOLTIP_KEY = "bill_detail_person_tooltip_voice_limit";
    /**
     * Sort keys that getBar and getBarForBreakdown map to the limit bar series.
     */
    private static final String DATA_LIMIT = "dataLimit";
    private static final String VOICE_LIMIT = "voiceLimit";
    /**
     * Prefix for generated custom column values, giving optional1 through optional5 for the first
     * five definitions.
     */
    private static final String OPTIONAL = "optional";
    /**
     * Value wrapper set on every generated pivot date column; rows carry those values in
     * getDatePivot, which the heat-map range reads.
     */
    private static final String PIVOT = "datePivot";
    private final ReportUtility reportUtility;
    private final BillReportsUtility billReportsUtility;
    private final IPermissionsService permissionsService;
    private final IFavouriteReportService favouriteReportService;
    private final Environment environment;
    private final IBillPersonReportRepository billPersonReportRepository;
    private final IBillPersonDateReportRepository billPersonDateReportRepository;
    private final BillDetailPersonBarReportService billDetailPersonBarReportService;
    private final BillPersonDetailBreakdownBarReportService billPersonDetailBreakdownBarReportService;

    /**
     * Control runs in a fixed order: metadata is loaded and adjusted, bill date and tariff flags
     * are derived, meta is built, then rows are fetched, totals and details built, and warnings
     * and charts added. Early returns for GSM favourites without a number, chart-only and
     * counts-only leave the later response fields unset.
     */
    @Override
    public GridResponse<ReportModel> getBillPersonReport(BillListReportRequest request,
                                                         String pageId) throws UnprocessableEntityException {
        // The user comes from the request context, so this method depends on ContextManager
        // holding a user for the current call.
        final User user = ContextManager.get().getUser();
        // Labels are looked up in the user's locale; a missing key here, outside the adjustment
        // step's try blocks, throws MissingResourceException to the caller.
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // check permissions to display warnings
        Permission itemPermission = this.permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), "settings.bill-item-types");
        Permission discountPermission = this.permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), "settings.discounts");

        // entities records dense ranks already turned into parent rows; data holds those parent
        // rows, detailList the detail rows of the current group, rowDetail the finished groups,
        // and others the held-back remainder row of the current group.
        Set<String> entities = new HashSet<>();
        List<BillDetailPersonReport> data = new ArrayList<>();
        List<List<String>> detailList = new ArrayList<>();
        List<List<List<String>>> rowDetail = new ArrayList<>();
        List<String> others = new ArrayList<>();

        // This order is needed: request length first, then metadata for the page, then pivot
        // column resolution, then adjustments, because setAppLevelAdjustments may clear the
        // detail, the custom date column and visibilities that every later step reads.
        ReportHelper.setLengthWithTopParameter(request);
        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);
        this.billPersonDateReportRepository.resolveDColumns(request);
        this.setAppLevelAdjustments(request, user, reportMetaDataEntity);

        // When no billDate attribute exists the fallback Attribute has a null visible, which the
        // next line counts as showing the bill date.
        final Attribute billDateAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().trim().equals("billDate")).findAny().orElseGet(Attribute::new);
        final boolean showBillDate = Objects.isNull(billDateAttr.getVisible()) || billDateAttr.getVisible().intValue() == 1;
        final Attribute tariffNamesAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().strip().equals("tariffNames")).findAny().orElseGet(Attribute::new);
        // If no tariffNames attribute matches, the fallback is a new Attribute, and the checks
        // below treat an index of -1 as no tariff column.
        final int idTariff = reportMetaDataEntity.getAttributes().indexOf(tariffNamesAttr);
        // Marks bill item breakdowns; for these the usage detail columns (inter-company through
        // abroad SMS) are left blank in each detail row.
        final boolean isBillItemDetail = Objects.nonNull(request.getDetail()) && BillReportsUtility.BILL_LIST_ORG_ROW_DETAIL_BILL_ITEM_TYPES.contains(request.getDetail());

        boolean showTariff;
        // The tariff is fetched if the metadata has no attributes, has no tariff column, shows the
        // tariff column, or spans exactly one month with a single date range.
        if (request.getDateStart() != null && request.getDateEnd() != null) {
            DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern(DATE_PATTERN);
            String startDate = Objects.isNull(request.getDateStart()) ? request.getDateRanges().get(0).getStartDate() : request.getDateStart();
            String endDate = Objects.isNull(request.getDateEnd()) ? request.getDateRanges().get(0).getEndDate() : request.getDateEnd();
            LocalDate started = LocalDate.parse(startDate, formatterDate);
            LocalDate ended = LocalDate.parse(endDate, formatterDate);
            // Month span ignoring days: start month 3 and end month 4 of one year give 1; start
            // month 12 and end month 1 of the next year give 1 + 12 - 12 = 1.
            int monthDiff = started.getYear() == ended.getYear() ? ended.getMonthValue() - started.getMonthValue() : ended.getMonthValue() + 12 - started.getMonthValue();
            // More than one date range counts as a custom multi-range query, which turns off the
            // one-month rule.
            boolean customMultipleDate = Objects.nonNull(request.getDateRanges()) && request.getDateRanges().size() > 1;
            showTariff = CollectionUtils.isEmpty(reportMetaDataEntity.getAttributes()) || idTariff == -1 || reportMetaDataEntity.getAttributes().get(idTariff).getVisible() == 1 || (monthDiff == 1 && !customMultipleDate);
        } else {
            // Without both dates only the column-based conditions apply.
            showTariff = CollectionUtils.isEmpty(reportMetaDataEntity.getAttributes()) || idTariff == -1 || reportMetaDataEntity.getAttributes().get(idTariff).getVisible() == 1;
        }

        // Meta carries the metadata as it stands after the adjustments, and the headers are that
        // same attribute list, including any appended pivot and optional columns.
        GridResponse<ReportModel> gridResponse = GridResponse.builder()
                .meta(Meta.builder()
                        .type(BillDetailPersonReport.class)
                        .name(this.billReportsUtility.getPersonMetaName(request, bundle, false))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ? reportMetaDataEntity.getFixLeft() : null)
                        .dateRange(ReportHelper.formattedDateRange(request, user))
                        .styleMap(BillReportsUtility.getBillExcelFormat(request))
                        .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
                        .rowDetail(Attribute.builder()
                                .text(this.billReportsUtility.getRowDetailName(request, bundle))
                                .value("rowDetail")
                                .build())
                        .build())
                .headers(reportMetaDataEntity.getAttributes())
                .build();

        // A request naming GSM favourite reports but no GSM number returns an empty grid with a
        // zero total and no rows, details or charts.
        if (Objects.nonNull(request.getGsmReportsFavReportIds()) && !request.getGsmReportsFavReportIds().isEmpty() && (Objects.isNull(request.getGsmNo()) || request.getGsmNo().isEmpty())) {
            gridResponse.setData(new ArrayList<>());
            gridResponse.setDetails(null);
            gridResponse.setGrandTotals(new ArrayList<>());
            gridResponse.getMeta().setTotal(0L);
            return gridResponse;
        }

        List<BillDetailPersonReport> billDetailReportList;
        Long totalCount;
        List<String> grandTotals;
        // No detail means a flat list: a request with a custom date column goes to the pivot
        // repository, otherwise to the plain repository, which also takes the tariff flag.
        if (Objects.isNull(request.getDetail())) {
            if (StringUtils.hasLength(request.getCustomDateColumn()))
                billDetailReportList = this.billPersonDateReportRepository.getBillList(bundle, request, showBillDate);
            else
                billDetailReportList = this.billPersonReportRepository.getBillList(bundle, request, showBillDate, showTariff);
            // The total row count is read from the first row's RCount, 0 for an empty list, and
            // then passed with the request's top value to delegateSizeOfReports.
            totalCount = ReportHelper.delegateSizeOfReports(CollectionUtils.isEmpty(billDetailReportList) ? 0L : billDetailReportList.get(0).getRCount(), request.getTop());

            // A chart-only request returns the charts alone, without data, totals or total count.
            if (Objects.nonNull(request.getOnlyChart()) && request.getOnlyChart()) {
                Map<String, Object> charts = this.buildCharts(request, billDetailReportList, user, showBillDate);
                gridResponse.setChart(charts);
                return gridResponse;
            }

            // Totals and the count are set before the counts-only check, so that return carries
            // them without rows.
            grandTotals = this.buildGrandTotal(request, bundle, billDetailReportList);
            gridResponse.setGrandTotals(grandTotals);
            gridResponse.getMeta().setTotal(totalCount);
            if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) return gridResponse;
        } else {
            // Breakdown rows come from the plain repository whatever the custom date column,
            // because a custom date column is only used when there is no detail.
            billDetailReportList = this.billPersonReportRepository.getBillDetail(request, bundle, showBillDate, showTariff);
            totalCount = ReportHelper.delegateSizeOfReports(CollectionUtils.isEmpty(billDetailReportList) ? 0L : billDetailReportList.get(0).getRCount(), request.getTop());
            if (Objects.nonNull(request.getOnlyChart()) && request.getOnlyChart()) {
                Map<String, Object> charts = this.buildCharts(request, billDetailReportList, user, showBillDate);
                gridResponse.setChart(charts);
                return gridResponse;
            }

            grandTotals = this.buildGrandTotal(request, bundle, billDetailReportList);
            gridResponse.setGrandTotals(grandTotals);
            gridResponse.getMeta().setTotal(totalCount);
            if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) return gridResponse;

            // p is the dense rank of the previous row, empty before the first; count tracks rows
            // processed so the last row can flush its group.
            String p = EMPTY_STR;
            int count = 0;
            for (BillDetailPersonReport billDetailReport : billDetailReportList) {
                List<String> detail = new ArrayList<>();

                // Each parent row comes from a non-"DIGER" row whose dense rank
                // ReportUtility.isVisited reports as new for entities; a group's "DIGER" rows
                // never add a parent row.
                if (!"DIGER".equals(billDetailReport.getType()) && Boolean.FALSE.equals(ReportUtility.isVisited(billDetailReport.getDenseRank().toString(), entities))) {
                    // The parent row copies the breakdown row's fields, except that a domestic
                    // cost limit of exactly 0.0 becomes null.
                    BillDetailPersonReport tmp = BillDetailPersonReport.builder()
                            .gsmNo(billDetailReport.getGsmNo())
                            .firstName(billDetailReport.getFirstName())
                            .title(billDetailReport.getTitle())
                            .organization(billDetailReport.getOrganization())
                            .lineType(billDetailReport.getLineType())
                            .costDetail(billDetailReport.getCostDetail())
                            .tariffNames(billDetailReport.getTariffNames())
                            .billCount(billDetailReport.getBillCount())
                            .calculatedCostDetail(billDetailReport.getCalculatedCostDetail())
                            .calculatedDiffDetail(billDetailReport.getCalculatedDiffDetail())
                            .itemCostDetail(billDetailReport.getItemCostDetail())
                            .itemDiscountedCostDetail(billDetailReport.getItemDiscountedCostDetail())
                            .interCompanyDetail(billDetailReport.getInterCompanyDetail())
                            .domesticCallDetail(billDetailReport.getDomesticCallDetail())
                            .domesticSmsDetail(billDetailReport.getDomesticSmsDetail())
                            .domesticInternetDetail(billDetailReport.getDomesticInternetDetail())
                            .roamingCallDetail(billDetailReport.getRoamingCallDetail())
                            .roamingSmsDetail(billDetailReport.getRoamingSmsDetail())
                            .roamingInternetDetail(billDetailReport.getRoamingInternetDetail())
                            .daysAbroadDetail(billDetailReport.getDaysAbroadDetail())
                            .abroadCallDetail(billDetailReport.getAbroadCallDetail())
                            .abroadSmsDetail(billDetailReport.getAbroadSmsDetail())
                            .type1NullCheck(billDetailReport.getType1NullCheck())
                            .type(billDetailReport.getType())
                            .billDate(billDetailReport.getBillDate())
                            .cost(billDetailReport.getCost())
                            .calculatedCost(billDetailReport.getCalculatedCost())
                            .domesticCostLimit(Objects.nonNull(billDetailReport.getDomesticCostLimit()) && billDetailReport.getDomesticCostLimit().equals(0.0) ? null : billDetailReport.getDomesticCostLimit())
                            .interCompany(billDetailReport.getInterCompany())
                            .itemCost(billDetailReport.getItemCost())
                            .itemDiscountedCost(billDetailReport.getItemDiscountedCost())
                            .domesticCall(billDetailReport.getDomesticCall())
                            .domesticSms(billDetailReport.getDomesticSms())
                            .domesticInternet(billDetailReport.getDomesticInternet())
                            .roamingCall(billDetailReport.getRoamingCall())
                            .roamingSms(billDetailReport.getRoamingSms())
                            .roamingInternet(billDetailReport.getRoamingInternet())
                            .daysAbroad(billDetailReport.getDaysAbroad())
                            .abroadCall(billDetailReport.getAbroadCall())
                            .abroadSms(billDetailReport.getAbroadSms())
                            .distinctCount(billDetailReport.getDistinctCount())
                            .denseRank(billDetailReport.getDenseRank())
                            .dataLimit(billDetailReport.getDataLimit())
                            .dataLimitDetail(billDetailReport.getDataLimitDetail())
                            .voiceLimit(billDetailReport.getVoiceLimit())
                            .voiceLimitDetail(billDetailReport.getVoiceLimitDetail())
                            .build();
                    // Dynamic bill item values are carried over only when the request has a bill
                    // item type filter.
                    if(request.getBillItemTypeFilter() != null) {
                        tmp.setDynamicValues(billDetailReport.getDynamicValues());
                    }
                    // At most five custom columns are supported: with two definitions, optional1
                    // and optional2 are copied and optional3 to optional5 are set to null.
                    if (request.isHasCustomColumnDefinitions()) {
                        List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                        int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);

                        tmp.setOptional1(numOptionalColumns >= 1 ? billDetailReport.getOptional1() : null);
                        tmp.setOptional2(numOptionalColumns >= 2 ? billDetailReport.getOptional2() : null);
                        tmp.setOptional3(numOptionalColumns >= 3 ? billDetailReport.getOptional3() : null);
                        tmp.setOptional4(numOptionalColumns >= 4 ? billDetailReport.getOptional4() : null);
                        tmp.setOptional5(numOptionalColumns >= 5 ? billDetailReport.getOptional5() : null);
                    }
                    data.add(tmp);
                }

                // count is incremented before the last-row check below, so on the final row it
                // equals the list size.
                count++;
                // The first cell is the row label: the UNKNOWN_KEY translation for a null or "?"
                // type, a remainder label for "DIGER", otherwise the type itself.
                if (Objects.isNull(billDetailReport.getType()) || billDetailReport.getType().equals(QUESTION_MARK))
                    detail.add(bundle.getString(UNKNOWN_KEY));
                else if (billDetailReport.getType().equals("DIGER"))
                    detail.add(bundle.getString(OTHER_KEY) + " (" + (billDetailReport.getDistinctCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")");
                else
                    detail.add(billDetailReport.getType());
                // Detail cells are positional, so inserting or removing one shifts every later
                // column in all detail rows.
                detail.add(EMPTY_STR);
                detail.add(EMPTY_STR);
                detail.add(EMPTY_STR);
                detail.add(EMPTY_STR);
                // The remainder row gets an empty bill count cell.
                detail.add(!"DIGER".equals(billDetailReport.getType()) ? billDetailReport.getBillCountDetail() : EMPTY_STR);
                detail.add(EMPTY_STR);
                // Zero amounts render as empty cells; each of these detail strings must parse as a
                // number, or parseDouble throws NumberFormatException.
                detail.add(!Objects.isNull(billDetailReport.getCostDetail()) && Double.parseDouble(billDetailReport.getCostDetail()) != 0 ? billDetailReport.getCostDetail() : EMPTY_STR);
                detail.add(!Objects.isNull(billDetailReport.getCalculatedCostDetail()) && Double.parseDouble(billDetailReport.getCalculatedCostDetail()) != 0 ? billDetailReport.getCalculatedCostDetail() : EMPTY_STR);
                detail.add(!Objects.isNull(billDetailReport.getItemDiscountedCostDetail()) && Double.parseDouble(billDetailReport.getItemDiscountedCostDetail()) != 0 ? billDetailReport.getItemDiscountedCostDetail() : EMPTY_STR);
                detail.add(EMPTY_STR);
                detail.add(!Objects.isNull(billDetailReport.getDataLimitDetail()) && Double.parseDouble(billDetailReport.getDataLimitDetail()) != 0 ? billDetailReport.getDataLimitDetail() : EMPTY_STR);
                detail.add(!Objects.isNull(billDetailReport.getVoiceLimitDetail()) && Double.parseDouble(billDetailReport.getVoiceLimitDetail()) != 0 ? billDetailReport.getVoiceLimitDetail() : EMPTY_STR);
                detail.add(!Objects.isNull(billDetailReport.getCalculatedDiffDetail()) && Double.parseDouble(billDetailReport.getCalculatedDiffDetail()) != 0 ? billDetailReport.getCalculatedDiffDetail() : EMPTY_STR);
                detail.add(!Objects.isNull(billDetailReport.getItemCostDetail()) && Double.parseDouble(billDetailReport.getItemCostDetail()) != 0 ? billDetailReport.getItemCostDetail() : EMPTY_STR);
                // Usage cells are blank for bill item breakdowns and blank when null; unlike the
                // cost cells, a zero here is kept.
                detail.add(!Objects.isNull(billDetailReport.getInterCompanyDetail()) && !isBillItemDetail ? billDetailReport.getInterCompanyDetail() : EMPTY_STR);
                detail.add(!Objects.isNull(billDetailReport.getDomesticCallDetail()) && !isBillItemDetail ? billDetailReport.getDomesticCallDetail() : EMPTY_STR);
                detail.add(!Objects.isNull(billDetailReport.getDomesticSmsDetail()) && !isBillItemDetail ? billDetailReport.getDomesticSmsDetail() : EMPTY_STR);
                detail.add(!Objects.isNull(billDetailReport.getDomesticInternetDetail()) && !isBillItemDetail ? billDetailReport.getDomesticInternetDetail() : EMPTY_STR);
                detail.add(!Objects.isNull(billDetailReport.getRoamingCallDetail()) && !isBillItemDetail ? billDetailReport.getRoamingCallDetail() : EMPTY_STR);
                detail.add(!Objects.isNull(billDetailReport.getRoamingSmsDetail()) && !isBillItemDetail ? billDetailReport.getRoamingSmsDetail() : EMPTY_STR);
                detail.add(!Objects.isNull(billDetailReport.getRoamingInternetDetail()) && !isBillItemDetail ? billDetailReport.getRoamingInternetDetail() : EMPTY_STR);
                detail.add(!Objects.isNull(billDetailReport.getDaysAbroadDetail()) && !isBillItemDetail ? billDetailReport.getDaysAbroadDetail() : EMPTY_STR);
                detail.add(!Objects.isNull(billDetailReport.getAbroadCallDetail()) && !isBillItemDetail ? billDetailReport.getAbroadCallDetail() : EMPTY_STR);
                detail.add(!Objects.isNull(billDetailReport.getAbroadSmsDetail()) && !isBillItemDetail ? billDetailReport.getAbroadSmsDetail() : EMPTY_STR);

                BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();

                // Dynamic detail values follow the fixed cells, one per entry of the row's map,
                // converted with toString.
                if(billItemTypeFilter != null) {
                    detail.addAll(billDetailReport.getDynamicValuesDetail().values().stream().map(Object::toString).toList());
                }
                if (request.isHasCustomColumnDefinitions()) {
                    List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                    int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);

                    // One cell per custom column, up to five, placed after any dynamic cells, with
                    // the text coming from getOptionalDetail.
                    for (int i = 1; i <= numOptionalColumns; i++) {
                        String optionalDetail = this.billReportsUtility.getOptionalDetail(billDetailReport, i);
                        detail.add(optionalDetail);
                    }
                }
                // A change of dense rank closes the previous group: its remainder row, if any, is
                // appended last, and the group is pushed into rowDetail. For the first row, p is
                // empty, so nothing is closed.
                if (!p.equals(EMPTY_STR) && !billDetailReport.getDenseRank().toString().equals(p)) {
                    if (!CollectionUtils.isEmpty(others)) {
                        detailList.add(others);
                        others = new ArrayList<>();
                    }
                    rowDetail.add(detailList);
                    detailList = new ArrayList<>();
                }
                // The label is rebuilt with the formula used for the first cell, so only the
                // remainder row matches; it is held in others and added at the end of its group
                // instead of in fetch order.
                if (detail.get(0).equals(bundle.getString(OTHER_KEY) + " (" + (billDetailReport.getDistinctCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")")) {
                    others = new ArrayList<>(detail);
                }
                else {
                    detailList.add(detail);
                }
                // The current dense rank is remembered so the next row can tell whether a new
                // group has started.
                p = billDetailReport.getDenseRank().toString();
                // The last row closes the final group; if the list is empty the loop never runs
                // and rowDetail stays empty.
                if (billDetailReportList.size() == count) {
                    if (!CollectionUtils.isEmpty(others)) {
                        detailList.add(others);
                        others = new ArrayList<>();
                    }
                    rowDetail.add(detailList);
                }
            }
        }

        // The heat-map range is set only for a flat pivot report whose rows all fit on one page
        // (perPage at least the total count).
        if (Objects.isNull(request.getDetail()) && StringUtils.hasLength(request.getCustomDateColumn()) && request.getPerPage() >= totalCount) {
            Map<String, Object> minMaxValues = BillReportsUtility.getHeatMapMinMaxValues(billDetailReportList, BillDetailPersonReport::getDatePivot);
            gridResponse.getMeta().setMaxValue(minMaxValues.get("maxValue"));
            gridResponse.getMeta().setMinValue(minMaxValues.get("minValue"));
        }

        // warning stays null when the first active profile is "too_many_request"; otherwise it is
        // "warningItem", "warningCost" or null from isWarning.
        String warning = null;
        final String[] activeProfiles = this.environment.getActiveProfiles();
        // With no active profile the warning check runs. Only the first one is compared, and under
        // "too_many_request" the warning check and its favourite report lookup are skipped.
        if (activeProfiles.length == 0 || Boolean.FALSE.equals(activeProfiles[0].equalsIgnoreCase("too_many_request"))) {
            warning = this.isWarning(request, reportMetaDataEntity, billDetailReportList);
        }
        // Charts are skipped when a custom date column comes with value filters, when tariff
        // values are given, when the chart icon is hidden, or when there are no rows.
        boolean hideChartWithValueFilter = Objects.nonNull(request.getCustomDateColumn()) && Objects.nonNull(request.getValueFilters());
        boolean isTariffFilter = Objects.nonNull(request.getTariffValues());
        Map<String, Object> charts = null;

        // The chart icon may have been hidden by setAppLevelAdjustments, for example when either
        // request date is missing.
        if (!billDetailReportList.isEmpty() && !request.isHideChartIcon() && !hideChartWithValueFilter && !isTariffFilter) {
            charts = this.buildCharts(request, billDetailReportList, user, showBillDate);
        }

        gridResponse.setChart(charts);
        // A flat report returns the repository rows as data; a breakdown returns the built parent
        // rows, whose order and length match the groups in rowDetail only when each group has a
        // non-"DIGER" row.
        gridResponse.setData(Objects.isNull(request.getDetail()) ? new ArrayList<>(billDetailReportList) : new ArrayList<>(data));
        // Row details are sent only for a breakdown; a flat report gets null.
        gridResponse.setDetails(Objects.isNull(request.getDetail()) ? null : rowDetail);
        // A top-N request gets no grand totals in the final response, although the total count is
        // still set.
        gridResponse.setGrandTotals(request.getTop() == null ? grandTotals : null);
        // An item warning takes priority over a cost warning; each builder receives the permission
        // fetched for its settings page.
        gridResponse.setWarnings(Objects.nonNull(warning) && warning.equals("warningItem") ? this.billReportsUtility.buildWarnings(bundle, itemPermission) : Objects.nonNull(warning) && warning.equals("warningCost") ? this.billReportsUtility.buildCostWarnings(bundle, discountPermission) : null);
        return gridResponse;
    }

    /**
     * Builds the total row from the first report row alone; an empty list gives an empty list.
     * Cell positions follow the detail rows: label, four blanks, bill count, a blank, then costs
     * and usage. Dynamic, pivot and optional totals are appended in that order.
     */
    private List<String> buildGrandTotal(BillListReportRequest request, ResourceBundle bundle, List<BillDetailPersonReport> billListReportList) {

        List<String> grandTotals = new ArrayList<>();
        if (!billListReportList.isEmpty()) {
            // Only the first row's grand total fields are read, so the repositories must place the
            // same totals on that row whatever the paging.
            BillDetailPersonReport firstReport = billListReportList.get(0);
            // Null totals become empty cells, while the discounted and item discounted totals are
            // also blanked when they parse to zero; these two strings must be numeric when
            // present.
            grandTotals = new ArrayList<>(
                    Arrays.asList(bundle.getString(OVERALL_TOTAL_KEY), EMPTY_STR, EMPTY_STR, EMPTY_STR, EMPTY_STR,
                            firstReport.getGrandTotalBillCount() == null ? EMPTY_STR : firstReport.getGrandTotalBillCount(),
                            EMPTY_STR,
                            firstReport.getGrandTotalBillCost() == null ? EMPTY_STR : firstReport.getGrandTotalBillCost(),
                            (firstReport.getGrandTotalDiscountedCost() != null && Double.parseDouble(firstReport.getGrandTotalDiscountedCost()) != 0) ? firstReport.getGrandTotalDiscountedCost() : EMPTY_STR,
                            (firstReport.getGrandTotalItemDiscountedCost() != null && Double.parseDouble(firstReport.getGrandTotalItemDiscountedCost()) != 0) ? firstReport.getGrandTotalItemDiscountedCost() : EMPTY_STR,
                            EMPTY_STR,
                            EMPTY_STR,
                            EMPTY_STR,
                            firstReport.getGrandTotalCalculatedDiff() == null ? EMPTY_STR : firstReport.getGrandTotalCalculatedDiff(),
                            firstReport.getGrandTotalItemBillCost() == null ? EMPTY_STR : firstReport.getGrandTotalItemBillCost(),
                            firstReport.getGrandTotalInterCompany() == null ? EMPTY_STR : firstReport.getGrandTotalInterCompany(),
                            firstReport.getGrandTotalDomesticCall() == null ? EMPTY_STR : firstReport.getGrandTotalDomesticCall(),
                            firstReport.getGrandTotalDomesticSms() == null ? EMPTY_STR : firstReport.getGrandTotalDomesticSms(),
                            firstReport.getGrandTotalDomesticInternet() == null ? EMPTY_STR : firstReport.getGrandTotalDomesticInternet(),
                            firstReport.getGrandTotalRoamingCall() == null ? EMPTY_STR : firstReport.getGrandTotalRoamingCall(),
                            firstReport.getGrandTotalRoamingSms() == null ? EMPTY_STR : firstReport.getGrandTotalRoamingSms(),
                            firstReport.getGrandTotalRoamingInternet() == null ? EMPTY_STR : firstReport.getGrandTotalRoamingInternet(),
                            firstReport.getGrandTotalDaysAbroad() == null ? EMPTY_STR : firstReport.getGrandTotalDaysAbroad(),
                            firstReport.getGrandTotalInternationalCall() == null ? EMPTY_STR : firstReport.getGrandTotalInternationalCall(),
                            firstReport.getGrandTotalInternationalSms() == null ? EMPTY_STR : firstReport.getGrandTotalInternationalSms()
                    )
            );
            // One dynamic total per filter alias, in alias order, read under the key
            // "grand_total_" plus the alias.
            BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
            if(billItemTypeFilter != null) {
                for (String alias : billItemTypeFilter.getAliases()) {
                    // computeIfAbsent stores an empty string for a missing alias in the first
                    // row's map, so the map must be mutable and keeps that entry afterwards.
                    grandTotals.add(CollectionUtils.isEmpty(firstReport.getGrandTotalDynamicValues()) ? EMPTY_STR : firstReport.getGrandTotalDynamicValues().computeIfAbsent("grand_total_" + alias, k -> EMPTY_STR).toString());
                }
            }
            // Pivot column totals are added only for a flat report with a custom date column, one
            // per pivot value, with nulls as empty cells.
            if (StringUtils.hasLength(request.getCustomDateColumn()) && Objects.isNull(request.getDetail()))
                for (final Object entity : firstReport.getGrandTotalDatePivot()) {
                    grandTotals.add(Objects.nonNull(entity) ? entity.toString() : EMPTY_STR);
                }
            // One total per custom column, up to five, matching the optional cells in the detail
            // rows.
            if (request.isHasCustomColumnDefinitions()) {
                List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);

                for (int i = 1; i <= numOptionalColumns; i++) {
                    String optionalDetail = this.billReportsUtility.getOptionalGrandTotal(firstReport, i);
                    grandTotals.add(optionalDetail);
                }
            }
        }
        return grandTotals;
    }

    /**
     * Returns null when GSM favourite reports are requested and otherwise a map that may be empty.
     * It can hold "pieChart", "barChart" and "chart_title". The bar series come from the person
     * service when there is no detail or the detail is "date", and from the breakdown service for
     * other details.
     */
    private Map<String, Object> buildCharts(BillListReportRequest request,
                                            List<BillDetailPersonReport> billListReportList, User user, boolean showBillDate) {
        // chartList collects one [name, combined values] pair per series and feeds the pie chart.
        Map<String, Object> charts = new HashMap<>();
        ArrayList<Object> chartList = new ArrayList<>();
        if(Objects.nonNull(request.getGsmReportsFavReportIds()) && !request.getGsmReportsFavReportIds().isEmpty()) {
            return null;
        }
        final Integer showGraph = user.getShowGraph();
        // Line type and date breakdowns keep the requested sort; any other detail makes
        // getCostOrder true, steering the sort key toward cost.
        List<String> subDetails = List.of("linetype", "date");
        final boolean getCostOrder = StringUtils.hasLength(request.getDetail()) && subDetails.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail));
        // hasNegativeValue blocks the pie chart once any pair holds a negative Double; hidePie
        // blocks it for a custom column sort whose formula divides by a bracketed term.
        boolean hasNegativeValue = false;
        boolean isCustomColumnOrder = false;
        boolean hidePie = false;

        if (request.isHasCustomColumnDefinitions()) {
            // Matches a slash, optional spaces, then a bracketed part, such as "a / [b]" in a
            // custom column formula.
            final Pattern pattern = Pattern.compile("/\\s*\\[.*?]");
            // The sort is compared with "-" removed and whitespace stripped, so "-optional2" and
            // "optional2" match the same custom column.
            isCustomColumnOrder = request.getCustomColumnDefinitions().stream().anyMatch(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip()));
            CustomColumnDefinition sortCustomColumn = request.getCustomColumnDefinitions().stream().filter(customColumnDefinition ->
                            customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst()
                    .orElse(null);

            if (Objects.nonNull(sortCustomColumn)) {
                Matcher matcher = pattern.matcher(sortCustomColumn.getColumnFormula());
                hidePie = matcher.find();
            }
        }
        // Sorts on the item cost or item discounted cost columns, in either direction.
        final boolean isItemOrder = request.getSort().strip().replace("-", "").equals(ITEM_COST) || request.getSort().strip().replace("-", "").equals(ITEM_DISCOUNTED_COST_KEY);
        final boolean isCostSort = request.getSort().strip().replace("-", "").equals("cost");
        // The number of distinct GSM numbers in the rows; more than one allows the pie chart in
        // the no-detail path.
        long orgCount = billListReportList.stream().map(BillDetailPersonReport::getGsmNo).distinct().count();
        DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern(DATE_PATTERN);
        // A missing date falls back to the current time, so two missing dates give a month count
        // of 0.
        LocalDateTime startDate = Objects.nonNull(request.getDateStart()) ? LocalDateTime.parse(request.getDateStart(), formatterDate) : LocalDateTime.now();
        LocalDateTime endDate = Objects.nonNull(request.getDateEnd()) ? LocalDateTime.parse(request.getDateEnd(), formatterDate) : LocalDateTime.now();
        // Counts whole months between the exact timestamps: the first day at 00:00:00 to the last
        // day of the same month gives 0, and to the last day two months later gives 2.
        long dateCount = ChronoUnit.MONTHS.between(startDate, endDate);
        // Charts in the no-detail path need either several people or a span longer than one month.
        final boolean hasMultipleOrgDate = orgCount > 1 || dateCount > 1;

        // A custom date column wins. Without a type filter, a cost-ordered breakdown or item sort
        // uses "cost", or the custom column when that is the sort. With a type filter, a cost sort
        // in a cost-ordered breakdown uses ITEM_COST. Anything else uses the cleaned sort.
        String sortKey;
        if (Objects.nonNull(request.getCustomDateColumn())) {
            sortKey = request.getCustomDateColumn();
        }
        else if ((getCostOrder && !request.getHasTypeFilter()) || (isItemOrder && !request.getHasTypeFilter())) {
            sortKey = isCustomColumnOrder ? request.getSort().strip().replace("-", "") : "cost";
        }
        else if (getCostOrder && isCostSort) {
            sortKey = ITEM_COST;
        } else {
            sortKey = request.getSort().strip().replace("-", "");
        }

        // The per-person path needs the user's graph setting equal to 1, no detail or the "date"
        // detail, at least one row, and several people or months.
        if (Objects.nonNull(showGraph) && showGraph.equals(1) && (Objects.isNull(request.getDetail()) || request.getDetail().equals("date")) && !CollectionUtils.isEmpty(billListReportList) && hasMultipleOrgDate) {
            BarReportResponse barReportResponse = this.getBar(request, user, sortKey);
            // trimZeroEdges is applied to the bar response before its series are read.
            ReportUtility.trimZeroEdges(barReportResponse, request);
            // With one person the pie chart is skipped, but a bar chart can still follow.
            if (orgCount > 1L) {
                for(final BarChartSeriesEntity entity : barReportResponse.getSeries()) {
                    ArrayList<Object> chartEntityValues = new ArrayList<>();
                    // Series without a name appear as "-" in the pie data.
                    chartEntityValues.add(StringUtils.hasLength(entity.getName()) ? entity.getName() : "-");
                    chartEntityValues.add(ReportUtility.cleanAndCombineSeriesValues(entity.getData()));
                    chartList.add(chartEntityValues);
                    // The inner break only leaves the scan of the current pair; hasNegativeValue
                    // stays true for the rest of the series.
                    for (Object value : chartEntityValues) {
                        if (value instanceof Double && (Double) value < 0) {
                            hasNegativeValue = true;
                            break;
                        }
                    }
                }
                if(!hasNegativeValue && !hidePie) {
                    final ArrayList<CostReportResponse> pieChart = new ArrayList<>();
                    pieChart.add(CostReportResponse.builder().chartData(chartList).build());
                    charts.put("pieChart", pieChart);
                }
            }
            // The bar chart needs a span of more than one month and either a custom date column or
            // a visible bill date.
            if (dateCount > 1L && (Objects.nonNull(request.getCustomDateColumn()) || showBillDate))
                charts.put("barChart", barReportResponse);
            // The title is added only when a pie or bar chart was added, so a map with only a
            // title never occurs.
            if(!CollectionUtils.isEmpty(charts)) {
                charts.put("chart_title", barReportResponse.getReportTitle());
            }
        } else if (Objects.nonNull(showGraph) && showGraph.equals(1) && Objects.nonNull(request.getDetail()) && !request.getDetail().equals("date")) {
            // getCostOrder is passed on so the breakdown service can switch to item cost under a
            // type filter.
            BarReportResponse barReportResponse = this.getBarForBreakdown(request, user, sortKey, getCostOrder);
            ReportUtility.trimZeroEdges(barReportResponse, request);
            for(final BarChartSeriesEntity entity : barReportResponse.getSeries()) {
                ArrayList<Object> chartEntityValues = new ArrayList<>();
                chartEntityValues.add(StringUtils.hasLength(entity.getName()) ? entity.getName() : "-");
                chartEntityValues.add(ReportUtility.cleanAndCombineSeriesValues(entity.getData()));
                chartList.add(chartEntityValues);
                for (Object value : chartEntityValues) {
                    if (value instanceof Double && (Double) value < 0) {
                        hasNegativeValue = true;
                        break;
                    }
                }
            }
            if(!hasNegativeValue && !hidePie) {
                final ArrayList<CostReportResponse> pieChart = new ArrayList<>();
                pieChart.add(CostReportResponse.builder().chartData(chartList).build());
                charts.put("pieChart", pieChart);
            }
            // The bar chart here follows the same month and bill date rule as the per-person path.
            if (dateCount > 1L && (Objects.nonNull(request.getCustomDateColumn()) || showBillDate))
                charts.put("barChart", barReportResponse);
            if(!CollectionUtils.isEmpty(charts)) {
                charts.put("chart_title", barReportResponse.getReportTitle());
            }
        }

        return charts;
    }

    /**
     * Maps a sort key to a bar series of the per-person service; unknown keys fall to the default
     * branch. With custom column definitions, every inner branch yields, so the filter checks
     * below run only without definitions.
     */
    private BarReportResponse getBar(BillListReportRequest request, User user, String sortKey) {
        return switch (sortKey) {
            case BILL_COUNT -> this.billDetailPersonBarReportService.getBillCountBar(request, user);
            case DIFFERENCE_COST -> this.billDetailPersonBarReportService.getCalculatedDiffBar(request, user);
            case DISCOUNTED_COST -> this.billDetailPersonBarReportService.getDiscountedCostBar(request, user);
            case "domesticCall" -> this.billDetailPersonBarReportService.getDomesticCallBar(request, user);
            case "domesticSms" -> this.billDetailPersonBarReportService.getDomesticSmsBar(request, user);
            case "domesticInternet" -> this.billDetailPersonBarReportService.getDomesticInternetBar(request, user);
            case "interCompany" -> this.billDetailPersonBarReportService.getInterCompanyBar(request, user);
            case "roamingCall" -> this.billDetailPersonBarReportService.getRoamingCallBar(request, user);
            case "roamingSms" -> this.billDetailPersonBarReportService.getRoamingSmsBar(request, user);
            case "roamingInternet" -> this.billDetailPersonBarReportService.getRoamingInternetBar(request, user);
            case "abroadCall" -> this.billDetailPersonBarReportService.getAbroadCallBar(request, user);
            case "abroadSms" -> this.billDetailPersonBarReportService.getAbroadSmsBar(request, user);
            case ITEM_COST -> this.billDetailPersonBarReportService.getItemBillCost(request, user);
            case ITEM_DISCOUNTED_COST_KEY -> this.billDetailPersonBarReportService.getBillItemDiscountedCostBar(request, user);
            case "daysAbroad" -> this.billDetailPersonBarReportService.getRoamingDaysBar(request, user);
            case DATA_LIMIT -> this.billDetailPersonBarReportService.getDataLimitBar(request, user);
            case VOICE_LIMIT -> this.billDetailPersonBarReportService.getVoiceLimitBar(request, user);
            default -> {
                if (request.isHasCustomColumnDefinitions()) {
                    // optionalN gets its own series only when a definition actually uses that
                    // placeholder name; otherwise control moves to the later branches.
                    if ("optional1".equals(sortKey) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        yield this.billDetailPersonBarReportService.getOptional1Bar(request, user);
                    } else if ("optional2".equals(sortKey) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        yield this.billDetailPersonBarReportService.getOptional2Bar(request, user);
                    } else if ("optional3".equals(sortKey) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        yield this.billDetailPersonBarReportService.getOptional3Bar(request, user);
                    } else if ("optional4".equals(sortKey) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        yield this.billDetailPersonBarReportService.getOptional4Bar(request, user);
                    } else if ("optional5".equals(sortKey) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        yield this.billDetailPersonBarReportService.getOptional5Bar(request, user);
                    } else if (request.getBillItemTypeFilter() != null
                            && request.getBillItemTypeFilter().getAliases().contains(sortKey)) {
                        yield this.billDetailPersonBarReportService.getDynamicColumnsBar(request, user);
                    } else {
                        yield this.billDetailPersonBarReportService.getBillCostBar(request, user);
                    }
                }
                // Without custom columns, a bill item type filter sends alias keys to the dynamic
                // series and other keys to bill cost.
                if(request.getBillItemTypeFilter() != null) {
                    if (!request.getBillItemTypeFilter().getAliases().contains(sortKey)) {
                        yield this.billDetailPersonBarReportService.getBillCostBar(request, user);
                    }
                    yield this.billDetailPersonBarReportService.getDynamicColumnsBar(request, user);
                }
                // With no filter and no custom columns, every unmatched key, including "cost",
                // becomes the bill cost series.
                yield this.billDetailPersonBarReportService.getBillCostBar(request, user);
            }
        };
    }

    /**
     * Same mapping as getBar but on the breakdown service, with one difference in the fallbacks:
     * when itemCostOrder is true, dynamic columns are skipped. An item cost order under a type
     * filter yields the item bill cost series instead of bill cost.
     */
    private BarReportResponse getBarForBreakdown(BillListReportRequest request, User user, String sortKey, boolean itemCostOrder) {
        return switch (sortKey) {
            case BILL_COUNT -> this.billPersonDetailBreakdownBarReportService.getBillCountBar(request, user);
            case DIFFERENCE_COST ->
                    this.billPersonDetailBreakdownBarReportService.getCalculatedDiffBar(request, user);
            case DISCOUNTED_COST ->
                    this.billPersonDetailBreakdownBarReportService.getDiscountedCostBar(request, user);
            case "domesticCall" -> this.billPersonDetailBreakdownBarReportService.getDomesticCallBar(request, user);
            case "domesticSms" -> this.billPersonDetailBreakdownBarReportService.getDomesticSmsBar(request, user);
            case "domesticInternet" ->
                    this.billPersonDetailBreakdownBarReportService.getDomesticInternetBar(request, user);
            case "interCompany" -> this.billPersonDetailBreakdownBarReportService.getInterCompanyBar(request, user);
            case "roamingCall" -> this.billPersonDetailBreakdownBarReportService.getRoamingCallBar(request, user);
            case "roamingSms" -> this.billPersonDetailBreakdownBarReportService.getRoamingSmsBar(request, user);
            case "roamingInternet" ->
                    this.billPersonDetailBreakdownBarReportService.getRoamingInternetBar(request, user);
            case "abroadCall" -> this.billPersonDetailBreakdownBarReportService.getAbroadCallBar(request, user);
            case "abroadSms" -> this.billPersonDetailBreakdownBarReportService.getAbroadSmsBar(request, user);
            case ITEM_COST -> this.billPersonDetailBreakdownBarReportService.getItemBillCost(request, user);
            case ITEM_DISCOUNTED_COST_KEY ->
                    this.billPersonDetailBreakdownBarReportService.getBillItemDiscountedCostBar(request, user);
            case "daysAbroad" -> this.billPersonDetailBreakdownBarReportService.getRoamingDaysBar(request, user);
            case DATA_LIMIT -> this.billPersonDetailBreakdownBarReportService.getDataLimitBar(request, user);
            case VOICE_LIMIT -> this.billPersonDetailBreakdownBarReportService.getVoiceLimitBar(request, user);
            default -> {
                if (request.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(sortKey) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        yield this.billPersonDetailBreakdownBarReportService.getOptional1Bar(request, user);
                    } else if ("optional2".equals(sortKey) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        yield this.billPersonDetailBreakdownBarReportService.getOptional2Bar(request, user);
                    } else if ("optional3".equals(sortKey) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        yield this.billPersonDetailBreakdownBarReportService.getOptional3Bar(request, user);
                    } else if ("optional4".equals(sortKey) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        yield this.billPersonDetailBreakdownBarReportService.getOptional4Bar(request, user);
                    } else if ("optional5".equals(sortKey) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        yield this.billPersonDetailBreakdownBarReportService.getOptional5Bar(request, user);
                    } else if (!itemCostOrder && request.getBillItemTypeFilter() != null
                            && request.getBillItemTypeFilter().getAliases().contains(sortKey)) {
                        yield this.billPersonDetailBreakdownBarReportService.getDynamicColumnsBar(request, user);
                    } else {
                        // A cost-ordered breakdown under a type filter falls back to the item bill
                        // cost series.
                        yield itemCostOrder && request.getHasTypeFilter()
                                ? this.billPersonDetailBreakdownBarReportService.getItemBillCost(request, user)
                                : this.billPersonDetailBreakdownBarReportService.getBillCostBar(request, user);
                    }
                } else {
                    // Without custom columns the alias check is the same, and it is skipped for
                    // cost-ordered breakdowns.
                    if (!itemCostOrder && request.getBillItemTypeFilter() != null) {
                        if (!request.getBillItemTypeFilter().getAliases().contains(sortKey)) {
                            yield this.billPersonDetailBreakdownBarReportService.getBillCostBar(request, user);
                        }
                        yield this.billPersonDetailBreakdownBarReportService.getDynamicColumnsBar(request, user);
                    }
                    yield itemCostOrder && request.getHasTypeFilter()
                            ? this.billPersonDetailBreakdownBarReportService.getItemBillCost(request, user)
                            : this.billPersonDetailBreakdownBarReportService.getBillCostBar(request, user);
                }
            }
        };
    }

    /**
     * Rewrites the request and metadata in place before any rows are fetched. It clears
     * unsupported detail and pivot values, sets visibility, formats, filters and labels, and
     * appends the pivot and optional columns. It throws UnprocessableEntityException when a pivot
     * column is also filtered. Column-header label keys that are missing are logged, not thrown.
     */
    private void setAppLevelAdjustments(BillListReportRequest request, User user,
                                        ReportMetaDataEntity reportMetaDataEntity) throws UnprocessableEntityException {
        // A fresh bundle for the user's locale; the caller's bundle is not passed in.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // A detail outside the supported person breakdown types is dropped, so the request becomes
        // a flat report.
        if (Objects.nonNull(request.getDetail()) && !BillReportsUtility.BILL_LIST_PERSON_ROW_DETAIL_TYPES.contains(request.getDetail()))
            request.setDetail(null);
        // Without both dates no chart is built, through the hide-chart check in
        // getBillPersonReport.
        if (request.getDateStart() == null || request.getDateEnd() == null) {
            request.setHideChartIcon(true);
        }
        BillReportsUtility.BillTypeProcessor billTypeProcessor = this.billReportsUtility.new BillTypeProcessor();
        // Runs before the visibility changes below, so these steps see the attributes and request
        // as processRequest leaves them.
        billTypeProcessor.processRequest(reportMetaDataEntity, request, user, true);
        // For a subscribers value of 2, attributes whose value is contained in the string
        // "organization" and whose visibility is 2 are switched to 1.
        if (Objects.nonNull(request.getSubscribers()) && request.getSubscribers() == (short) 2)
            reportMetaDataEntity.getAttributes().stream()
                    .filter(attribute -> "organization".contains(attribute.getValue()) && attribute.getVisible().equals(2))
                    .forEach(attribute -> attribute.setVisible(1));
        // A missing lineType attribute yields a detached new Attribute, so setting its visibility
        // changes nothing in the metadata; the same holds for the other fallback lookups here.
        Attribute lineTypeAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().trim().equals("lineType")).findAny().orElseGet(Attribute::new);
        // The line type column is given visibility 0 for the "linetype" breakdown, where the type
        // is already shown in the detail rows, and otherwise keeps its own setting.
        Integer lineTypeVisible = Objects.nonNull(request.getDetail()) && "linetype".equals(request.getDetail()) ? 0 : lineTypeAttr.getVisible();
        lineTypeAttr.setVisible(lineTypeVisible);
        Attribute billDateAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().equals("billDate")).findFirst().orElseGet(Attribute::new);
        // A fullDate of 1 shows full dates; anything else, including null, shows months.
        if (Objects.nonNull(request.getFullDate()) && request.getFullDate().equals(1))
            billDateAttr.setFormat("defaultDate");
        else
            billDateAttr.setFormat("month");
        // The "date" breakdown sets the bill date to 3; otherwise a null visibility defaults to 1.
        final int billDateVisible = !Objects.isNull(request.getDetail()) && "date".equals(request.getDetail()) ? 3 : Objects.requireNonNullElse(billDateAttr.getVisible(), 1);
        billDateAttr.setVisible(billDateVisible);
        billDateAttr.setRefresh(true);
        // The bill date is treated as shown only when its visibility is 1, so the "date" breakdown
        // counts it as hidden.
        boolean showBillDate = Objects.isNull(billDateAttr.getVisible()) || billDateAttr.getVisible().intValue() == 1;
        // With a breakdown and a shown bill date, the export copies the parent's bill date into
        // the detail rows.
        billDateAttr.setInheritParentForExport(showBillDate && Objects.nonNull(request.getDetail()));

        boolean showTariff;
        // Unlike the check in getBillPersonReport, this one looks only at the one-month span, not
        // at the column's own visibility.
        if (request.getDateStart() != null && request.getDateEnd() != null) {
            DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern(DATE_PATTERN);
            String startDate = Objects.isNull(request.getDateStart()) ? request.getDateRanges().get(0).getStartDate() : request.getDateStart();
            String endDate = Objects.isNull(request.getDateEnd()) ? request.getDateRanges().get(0).getEndDate() : request.getDateEnd();
            LocalDate started = LocalDate.parse(startDate, formatterDate);
            LocalDate ended = LocalDate.parse(endDate, formatterDate);
            int monthDiff = started.getYear() == ended.getYear() ? ended.getMonthValue() - started.getMonthValue() : ended.getMonthValue() + 12 - started.getMonthValue();
            boolean customMultipleDate = Objects.nonNull(request.getDateRanges()) && request.getDateRanges().size() > 1;
            showTariff = monthDiff == 1 && !customMultipleDate;
        } else
            showTariff = false;
        final Attribute tariffAttr = reportMetaDataEntity.getAttributes()
                .stream()
                .filter(attr -> attr.getValue().equals("tariffNames"))
                .findFirst().orElseGet(Attribute::new);
        // The tariff column gets visibility 3 unless the bill date is shown or the span is one
        // month with a single range.
        if (!showBillDate && !showTariff) {
            tariffAttr.setVisible(3);
        }
        // Bill item breakdowns set the calculated difference column to visibility 3.
        if (Objects.nonNull(request.getDetail()) && (request.getDetail().equals("Billitem") || request.getDetail().equals("Billitemtype_L1") || request.getDetail().equals("Billitemtype_L2") || request.getDetail().equals("Billitemtype_L3"))) {
            reportMetaDataEntity.getAttributes().stream().filter(attribute -> attribute.getValue()
                    .equals(DIFFERENCE_COST)).findFirst().ifPresent(a -> a.setVisible(3));
        }
        // A pivot column is kept only if it is a key of the organisation value-filter column map;
        // otherwise the report runs without pivoting.
        if (StringUtils.hasLength(request.getCustomDateColumn()) &&
                !BillReportsUtility.BILL_DETAILS_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP.containsKey(request.getCustomDateColumn())) {
            request.setCustomDateColumn(null);
        }
        // Listed person columns get value filters; without a type filter the bill item columns
        // lose theirs.
        reportMetaDataEntity.getAttributes().stream().filter(attribute ->
                BillReportsUtility.BILL_DETAILS_PERSON_VALUE_FILTER_COLUMNS.contains(attribute.getValue())).forEach(attribute -> attribute.setValueFilter(1));
        if (!request.getHasTypeFilter()) {
            reportMetaDataEntity.getAttributes().stream().filter(attribute ->
                    BillReportsUtility.BILL_ITEM_COLUMN_ORG_VALUE_FILTER_COLUMNS.contains(attribute.getValue())).forEach(attribute -> attribute.setValueFilter(0));
        }
        // When the bill date is shown, the listed columns that are visible (1), except the bill
        // count, are marked pivotable.
        if (showBillDate) {
            reportMetaDataEntity.getAttributes().stream().filter(attribute ->
                            BillReportsUtility.BILL_DETAILS_PERSON_VALUE_FILTER_COLUMNS.contains(attribute.getValue())).filter(attribute -> attribute.getVisible() == 1 && !"billCount".equals(attribute.getValue()))
                    .forEach(attribute -> attribute.setPivotable(1));
        }
        // Width, filter triggers, format and alignment are applied in this order after the
        // visibility changes above.
        this.billReportsUtility.setReportColumnWidth(reportMetaDataEntity, BillReportsUtility.BILL_DETAILS_PERSON_COLUMN_WIDTHS);
        this.billReportsUtility.setColumnFilterTriggers(reportMetaDataEntity);
        this.billReportsUtility.setReportColumnFormat(reportMetaDataEntity, request);
        this.billReportsUtility.setReportColumnAlign(reportMetaDataEntity, BillReportsUtility.BILL_REPORT_COLUMN_ALIGN);

        final Attribute billCountAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().trim().equals(BILL_COUNT)).findAny().orElseGet(Attribute::new);
        // When the bill date visibility is 1, the bill count column is set to 3, since each row
        // then covers one bill date.
        final Integer billCountVisible = billDateVisible == 1 ? 3 : billCountAttr.getVisible();
        billCountAttr.setVisible(billCountVisible);
        billCountAttr.setRefresh(true);

        // Text and tooltip hold bundle keys up to this point and are replaced with translations. A
        // missing key stops the steps for that attribute: with a missing tooltip key, its text and
        // export settings are left as they were.
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            try {
                attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                attribute.setText(bundle.getString(attribute.getText()));
                // Export inheritance is first set from the person list; bill item breakdowns then
                // widen it with their own list or an earlier true value.
                attribute.setInheritParentForExport(BillReportsUtility.BILL_LIST_EXPORT_PERSON_INHERITABLE_PARENT_COLUMNS
                        .contains(attribute.getValue()));
                if (Objects.nonNull(request.getDetail()) && BillReportsUtility.BILL_LIST_ORG_ROW_DETAIL_BILL_ITEM_TYPES.contains(request.getDetail())) {
                    attribute.setInheritParentForExport(BillReportsUtility.BILL_DETAIL_EXPORT_ORG_BILL_ITEM_DETAILS_INHERITABLE_PARENT_COLUMNS.contains(attribute.getValue()) ||
                            (Objects.nonNull(attribute.getInheritParentForExport()) && Boolean.TRUE.equals(attribute.getInheritParentForExport())));
                    // Columns absent from the bill item consolidate rules are summed.
                    attribute.setDataConsolidateFunction(BillReportsUtility.BILL_DETAIL_EXPORT_ORG_BILL_ITEM_DETAILS_CONSOLIDATE_RULES.getOrDefault(attribute.getValue(), DataConsolidateFunction.SUM));
                }

            } catch (MissingResourceException ignore) {
                this.getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
            }
        });

        // One try covers all the label rewrites below, so the first missing key stops the rest and
        // the remaining labels keep their earlier text.
        try {
            final Attribute domesticInternetAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().equals("domesticInternet")).findFirst().orElseGet(Attribute::new);
            final Attribute roamingInternetAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().equals("roamingInternet")).findFirst().orElseGet(Attribute::new);
            // The data unit suffix is MB or GB when requested, KB for any other value, and GB when
            // none is given.
            if (Objects.nonNull(request.getDataUnit())) {
                if (request.getDataUnit().equals("MB")) {
                    domesticInternetAttr.setText(bundle.getString(DOMESTIC_DATA_KEY) + " (MB)");
                    domesticInternetAttr.setTooltip(bundle.getString(DOMESTIC_DATA_TOOLTIP_KEY) + " (MB)");
                    roamingInternetAttr.setText(bundle.getString(ROAMING_DATA_KEY) + " (MB)");
                    roamingInternetAttr.setTooltip(bundle.getString(ROAMING_DATA_TOOLTIP_KEY) + " (MB)");
                } else if (request.getDataUnit().equals("GB")) {
                    domesticInternetAttr.setText(bundle.getString(DOMESTIC_DATA_KEY) + " (GB)");
                    domesticInternetAttr.setTooltip(bundle.getString(DOMESTIC_DATA_TOOLTIP_KEY) + " (GB)");
                    roamingInternetAttr.setText(bundle.getString(ROAMING_DATA_KEY) + " (GB)");
                    roamingInternetAttr.setTooltip(bundle.getString(ROAMING_DATA_TOOLTIP_KEY) + " (GB)");
                } else {
                    domesticInternetAttr.setText(bundle.getString(DOMESTIC_DATA_KEY) + " (KB)");
                    domesticInternetAttr.setTooltip(bundle.getString(DOMESTIC_DATA_TOOLTIP_KEY) + " (KB)");
                    roamingInternetAttr.setText(bundle.getString(ROAMING_DATA_KEY) + " (KB)");
                    roamingInternetAttr.setTooltip(bundle.getString(ROAMING_DATA_TOOLTIP_KEY) + " (KB)");
                }
            } else {
                domesticInternetAttr.setText(bundle.getString(DOMESTIC_DATA_KEY) + " (GB)");
                domesticInternetAttr.setTooltip(bundle.getString(DOMESTIC_DATA_TOOLTIP_KEY) + " (GB)");
                roamingInternetAttr.setText(bundle.getString(ROAMING_DATA_KEY) + " (GB)");
                roamingInternetAttr.setTooltip(bundle.getString(ROAMING_DATA_TOOLTIP_KEY) + " (GB)");
            }
            // Without a duration type, the call and voice limit labels get the minute suffix.
            if (Objects.isNull(request.getDurationType())) {
                final Attribute interCompanyAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().equals("interCompany")).findFirst().orElseGet(Attribute::new);
                final Attribute domesticCallAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().equals("domesticCall")).findFirst().orElseGet(Attribute::new);
                final Attribute roamingCallAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().equals("roamingCall")).findFirst().orElseGet(Attribute::new);
                final Attribute abroadCallAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().equals("abroadCall")).findFirst().orElseGet(Attribute::new);
                final Attribute voiceLimitAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().equals(VOICE_LIMIT)).findFirst().orElseGet(Attribute::new);
                interCompanyAttr.setText(bundle.getString(INTERCOMPANY_KEY) + " " + bundle.getString(MIN));
                interCompanyAttr.setTooltip(bundle.getString(INTERCOMPANY_TOOLTIP_KEY) + " " + bundle.getString(MIN));
                domesticCallAttr.setText(bundle.getString(DOMESTIC_CALL_KEY) + " " + bundle.getString(MIN));
                domesticCallAttr.setTooltip(bundle.getString(DOMESTIC_CALL_TOOLTIP_KEY) + " " + bundle.getString(MIN));
                roamingCallAttr.setText(bundle.getString(ROAMING_CALL_KEY) + " " + bundle.getString(MIN));
                roamingCallAttr.setTooltip(bundle.getString(ROAMING_CALL_TOOLTIP_KEY) + " " + bundle.getString(MIN));
                abroadCallAttr.setText(bundle.getString(ABROAD_CALL_KEY) + " " + bundle.getString(MIN));
                abroadCallAttr.setTooltip(bundle.getString(ABROAD_CALL_TOOLTIP_KEY) + " " + bundle.getString(MIN));
                voiceLimitAttr.setText(bundle.getString(VOICE_LIMIT_KEY) + " " + bundle.getString(MIN));
                voiceLimitAttr.setTooltip(bundle.getString(VOICE_LIMIT_TOOLTIP_KEY) + " " + bundle.getString(MIN));
            }
        } catch (MissingResourceException e) {
            this.getLogger().warn(String.format("Missing Resource Exception with message: %s", e.getMessage()));
        }
        // Detail value filters and custom column filters are rewritten before the pivot check
        // below reads the value filters.
        this.billReportsUtility.transmuteDetailValueFilters(request);
        this.billReportsUtility.transmuteCustomColumnFilters(request, false);
        // Pivoting applies only to flat reports; the filter check below throws when the pivot
        // column is also value-filtered, a detail filter, or a base column of any custom column.
        if (StringUtils.hasLength(request.getCustomDateColumn()) && Objects.isNull(request.getDetail())) {
            if ((!CollectionUtils.isEmpty(request.getValueFilters()) &&
                    request.getValueFilters().stream().map(ValueFilters::getColumn).toList().contains(request.getCustomDateColumn())) ||
                    (!CollectionUtils.isEmpty(request.getDetailFilterColumns()) &&
                            request.getDetailFilterColumns().contains(request.getCustomDateColumn())) ||
                    (!CollectionUtils.isEmpty(request.getCustomColumnDefinitions()) &&
                            request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getBaseColumns)
                                    .toList().stream().flatMap(Collection::stream).toList().contains(request.getCustomDateColumn())))
                throw new UnprocessableEntityException(bundle.getString("column_can_not_be_pivot_and_filter"));
            // Bill date, the person and bill item value-filter columns, and the tariff column are
            // given visibility 3, since the pivot columns take their place.
            billDateAttr.setVisible(3);
            billDateAttr.setRefresh(false);
            for (String attr : BillReportsUtility.BILL_DETAILS_PERSON_VALUE_FILTER_COLUMNS) {
                reportMetaDataEntity.getAttributes().stream().filter(attribute -> attribute.getValue().equals(attr)).findFirst().ifPresent(a -> a.setVisible(3));
            }
            for (String attr : BillReportsUtility.BILL_ITEM_COLUMN_ORG_VALUE_FILTER_COLUMNS) {
                reportMetaDataEntity.getAttributes().stream().filter(attribute -> attribute.getValue().equals(attr)).findFirst().ifPresent(a -> a.setVisible(3));
            }
            tariffAttr.setVisible(3);
            List<Attribute> attributes = new ArrayList<>();
            // Adds up to 30 pivot columns. The raw and display lists are read by the same index,
            // so the display list must be at least as long as the raw list, capped at 30.
            for (int j = 0; j < Math.min(request.getCustomRawDateColumnList().size(), 30); j++) {
                Attribute attribute = new Attribute();
                attribute.setVisible(4);
                // The first space-separated word of the display text is a bundle key and the
                // second is appended unchanged, so each entry needs at least two words.
                attribute.setTooltip(bundle.getString(request.getCustomDisplayDateColumnList().get(j).split(" ")[0]) + " " + request.getCustomDisplayDateColumnList().get(j).split(" ")[1]);
                attribute.setText(bundle.getString(request.getCustomDisplayDateColumnList().get(j).split(" ")[0]) + " " + request.getCustomDisplayDateColumnList().get(j).split(" ")[1]);
                attribute.setSortable(true);
                attribute.setValue(request.getCustomRawDateColumnList().get(j));
                attribute.setWidth(120);
                attribute.setExcludeVisibility(true);
                attribute.setPivot(true);
                attribute.setValueWrapper(PIVOT);
                attribute.setValueFilter(1);
                attribute.setFilter("value-filters");
                attributes.add(attribute);
            }
            // Pivot columns go after all existing attributes and before any optional columns.
            reportMetaDataEntity.getAttributes().addAll(attributes);
            // Clearing the flag turns off multiple actions on the name and GSM links set up below.
            showBillDate = false;
        }
        final Attribute orgAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().strip().equals("firstName")).findAny().orElseGet(Attribute::new);
        // The name and GSM number columns both link to the bill list as scoped filters, with
        // multiple actions allowed only when the bill date is shown.
        orgAttr.setAction(ActionAttr.builder().type("filter").scopeRedirect(true).multipleAction(showBillDate).redirectUrl("/report/bill/list/all").build());
        final Attribute gsmNoAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().strip().equals("gsmNo")).findAny().orElseGet(Attribute::new);
        gsmNoAttr.setAction(ActionAttr.builder().type("filter").scopeRedirect(true).multipleAction(showBillDate).redirectUrl("/report/bill/list/all").build());
        if (request.isHasCustomColumnDefinitions()) {
            // Sorting by a custom column while the bill date is not visible 1 hides the chart
            // icon.
            if (!billDateAttr.getVisible().equals(1) && request.getCustomColumnDefinitions().stream().anyMatch(customColumnDefinition ->
                    customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())))
                request.setHideChartIcon(true);
            List<Attribute> attributes = new ArrayList<>();
            List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
            // Only the first five definitions become columns, named optional1 to optional5 to
            // match the repository's optional fields.
            for (int j = 0; j < Math.min(customColumnDefinitions.size(), 5); j++) {
                Attribute attribute = new Attribute();
                attribute.setVisible(4);
                attribute.setTooltip(customColumnDefinitions.get(j).getColumnTooltip());
                attribute.setText(customColumnDefinitions.get(j).getColumnName());
                attribute.setSortable(true);
                attribute.setValue(OPTIONAL + (j + 1));
                attribute.setWidth(customColumnDefinitions.get(j).getCustomColumnWidth());
                attribute.setExcludeVisibility(true);
                // In bill item breakdowns, custom columns are exported inheriting the parent and
                // averaged rather than summed.
                if (Objects.nonNull(request.getDetail()) && BillReportsUtility.BILL_LIST_ORG_ROW_DETAIL_BILL_ITEM_TYPES.contains(request.getDetail())) {
                    attribute.setInheritParentForExport(true);
                    attribute.setDataConsolidateFunction(DataConsolidateFunction.AVERAGE);
                }
                attributes.add(attribute);
            }
            reportMetaDataEntity.getAttributes().addAll(attributes);
        }
    }

    /**
     * Returns "warningItem" when any row has a positive type1 null count and the detail is not
     * "Billitem". It returns "warningCost" when rows lack a calculated cost or a domestic cost
     * limit while the matching column is visible; otherwise it returns null. It always loads the
     * favourite report.
     */
    private String isWarning(BillListReportRequest request, ReportMetaDataEntity reportMetaDataEntity, List<? extends ReportModel> billReportList) {
        List<BillDetailPersonReport> billDetailReports = billReportList.stream().map(BillDetailPersonReport.class::cast).collect(Collectors.toCollection(ArrayList::new));
        final FavouriteReport favouriteReport = this.favouriteReportService.show(request.getFavouriteReportId(), false, null);
        int calculatedCostFavVisible = 0;
        int calculatedDifFavVisible = 0;
        // The parameters map is read without a type check, so a favourite report's visibility must
        // be a list of maps from name to integer.
        final Map<String, Object> parameters = (Map<String, Object>) favouriteReport.getParameters();

        if (Objects.nonNull(favouriteReport.getParameters())) { // check is it favourite report
            final List<Map<String, Integer>> visibilityList = (List<Map<String, Integer>>) parameters.get("visibility");
            // A favourite report's visibility list must have at least nine entries, since entries
            // 7 and 8 are read.
            final Map<String, Integer> calCostVisibility = visibilityList.get(7);               // get calculated cost favourite visibility status
            calculatedCostFavVisible = calCostVisibility.get("visible");
            final Map<String, Integer> calculatedDifVisibility = visibilityList.get(8);         // get calculated diff favourite visibility status
            calculatedDifFavVisible = calculatedDifVisibility.get("visible");
        }
        // An item warning needs at least one row whose type1 null count is above zero.
        final boolean warningItem = billDetailReports.stream().anyMatch(billDetailReport -> Objects.nonNull(billDetailReport.getType1NullCheck()) && billDetailReport.getType1NullCheck() > 0) && !"Billitem".equals(request.getDetail());
        final Attribute calculatedCostAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().trim().equals(DISCOUNTED_COST)).findAny().orElseGet(Attribute::new);
        final int calculatedCostIdx = reportMetaDataEntity.getAttributes().indexOf(calculatedCostAttr);
        final Attribute calculatedDifAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().trim().equals(DIFFERENCE_COST)).findAny().orElseGet(Attribute::new);
        final int calculatedDifIdx = reportMetaDataEntity.getAttributes().indexOf(calculatedDifAttr);
        // A cost warning needs at least one row with a null calculated cost, a visible (1)
        // calculated cost column, and, for a favourite report, that column visible (1) in the
        // favourite as well.
        final boolean warningDiscountCost = billDetailReports.stream().anyMatch(billDetailReport -> Objects.isNull(billDetailReport.getCalculatedCost())) &&
                !CollectionUtils.isEmpty(reportMetaDataEntity.getAttributes()) && calculatedCostIdx != -1 && reportMetaDataEntity.getAttributes().get(calculatedCostIdx).getVisible() == 1 &&
                (Objects.isNull(parameters) || calculatedCostFavVisible == 1); // check visibility of calculated cost in favourite report
        // The difference warning is driven by a null domestic cost limit, paired with the
        // calculated difference column's visibility.
        final boolean warningDiscountDif = billDetailReports.stream().anyMatch(billDetailReport -> Objects.isNull(billDetailReport.getDomesticCostLimit())) &&
                !CollectionUtils.isEmpty(reportMetaDataEntity.getAttributes()) && calculatedDifIdx != -1 &&  reportMetaDataEntity.getAttributes().get(calculatedDifIdx).getVisible() == 1 &&
                (Objects.isNull(parameters) || calculatedDifFavVisible == 1); // check visibility of calculated difference in favourite report

        // The item warning is checked first, so it hides any cost warning.
        if (warningItem) return "warningItem";
        if (warningDiscountCost || warningDiscountDif) return "warningCost";
        return null;
    }

    /**
     * Spring supplies all nine collaborators through this constructor; none is created here.
     */
    public BillPersonReportService(final ReportUtility reportUtility, final BillReportsUtility billReportsUtility,
                                   final IPermissionsService permissionsService, final IFavouriteReportService favouriteReportService,
                                   final Environment environment, final IBillPersonReportRepository billPersonReportRepository,
                                   final IBillPersonDateReportRepository billPersonDateReportRepository,
                                   final BillDetailPersonBarReportService billDetailPersonBarReportService,
                                   final BillPersonDetailBreakdownBarReportService billPersonDetailBreakdownBarReportService) {
        this.reportUtility = reportUtility;
        this.billReportsUtility = billReportsUtility;
        this.permissionsService = permissionsService;
        this.favouriteReportService = favouriteReportService;
        this.environment = environment;
        this.billPersonReportRepository = billPersonReportRepository;
        this.billPersonDateReportRepository = billPersonDateReportRepository;
        this.billDetailPersonBarReportService = billDetailPersonBarReportService;
        this.billPersonDetailBreakdownBarReportService = billPersonDetailBreakdownBarReportService;
    }
}
