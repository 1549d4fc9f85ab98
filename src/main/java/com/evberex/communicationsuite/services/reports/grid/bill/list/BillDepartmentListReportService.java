/*
 * Builds the department bill list grid report. getBillReport validates the request, loads column
 * metadata, fetches rows through factory from one of three repositories, and assembles a
 * GridResponse with totals, per-department breakdown details, charts and warnings. buildCharts
 * picks a bar series through barFactory for the plain and date views and through barBreakFactory
 * for other breakdowns, then may build a pie chart from the same series. buildGrandTotal reads the
 * totals carried on the first returned row, so the totals and the row count both depend on the
 * repositories filling that row. The request passes through setLengthWithTopParameter,
 * resolveDColumns and setAppLevelAdjustments before factory reads it, so those calls must run
 * first.
 */
package com.evberex.communicationsuite.services.reports.grid.bill.list;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillListReport;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.settings.responses.permissions.Permission;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.list.department.date.IBillDepartmentListDateReportRepository;
import com.evberex.communicationsuite.repositories.reports.grid.bill.list.department.BillDepartmentListReportRepository;
import com.evberex.communicationsuite.repositories.reports.grid.bill.list.department.BillLinesDepartmentListReportRepository;
import com.evberex.communicationsuite.repositories.reports.grid.bill.list.department.date.BillDepartmentListDateReportRepository;
import com.evberex.communicationsuite.services.BaseService;
import com.evberex.communicationsuite.services.dashboards.bar.bill.list.BillDepartmentBreakdownBarReportService;
import com.evberex.communicationsuite.services.dashboards.bar.bill.list.BillListDepartmentBarReportService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.bill.list.IBillDepartmentListReportService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.BillReportsUtility;

import java.security.InvalidParameterException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

/**
 * Spring service whose collaborators are injected through the Lombok constructor that takes every
 * field, so adding a field changes that constructor's signature.
 */
@Service
@AllArgsConstructor
public class BillDepartmentListReportService extends BaseService implements IBillDepartmentListReportService, LoggerSupport {
  private ReportUtility reportUtility;
  private BillReportsUtility billReportsUtility;
  /**
   * Looks up the discount and bill item type permissions that the item and cost warning builders
   * receive.
   */
  private IPermissionsService permissionsService;
  /**
   * Read for its active profiles, which decide whether the warning check runs at all.
   */
  private Environment environment;
  /**
   * Supplies the bar series for the undetailed and date views, chosen by sort key in barFactory.
   */
  private BillListDepartmentBarReportService billListDepartmentBarReportService;
  /**
   * Supplies the bar series and the line-count pie for breakdown views, chosen in barBreakFactory
   * and buildCharts.
   */
  private BillDepartmentBreakdownBarReportService billDepartmentBreakdownBarReportService;
  /**
   * Used only to run resolveDColumns on the request; factory fetches rows from repositories
   * obtained through getBean instead.
   */
  private IBillDepartmentListDateReportRepository billDepartmentListDateReportRepository;

  /**
   * Returns an empty response early for favourite-GSM requests that have no number; otherwise it
   * queries rows and fills totals, data, details, charts and warnings. With onlyChart set it
   * returns right after charts. With onlyCountsAndTotals set it returns after totals and the row
   * count. In both cases the warning, data and detail steps are never reached.
   */
  @Override
  public GridResponse<ReportModel> getBillReport(BillListReportRequest request, String pageId) throws UnprocessableEntityException, InvalidParameterException {
    User user = ContextManager.get().getUser();
    // Dense ranks handed to ReportUtility.isVisited in the detail loop; only non-other rows whose
    // rank it reports as unvisited become data rows.
    Set<String> entities = new HashSet<>();
    List<BillListReport> data = new ArrayList<>();
    // detailList gathers the breakdown rows of the current dense rank, and rowDetail receives one
    // such list per rank when the rank changes or the rows end.
    List<List<String>> detailList = new ArrayList<>();
    List<List<List<String>>> rowDetail = new ArrayList<>();
    // Holds the current rank's "Other" row so it can be appended after that rank's normal rows,
    // whatever position it had in the query result.
    List<String> others = new ArrayList<>();
    // Labels for the report name, the Unknown and Other rows and the overall total row come from
    // the messages bundle in the user's locale.
    ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
    Permission discountPermission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), "settings.discounts");
    Permission itemPermission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), "settings.bill-item-types");

    // Top and digit count must be unsigned or plus-signed numbers, optionally with a decimal part.
    // For example, "10", "+3" and "2.5" pass, while "-5" or "abc" raise InvalidParameterException
    // before any query runs.
    if ((nonNull(request.getTop()) && !request.getTop().toString().matches("^[+]?(?:\\d*\\.)?\\d+$")) || (nonNull(request.getDigitsAfterFloatPoint()) && !request.getDigitsAfterFloatPoint().toString().matches("^[+]?(?:\\d*\\.)?\\d+$"))) {
      throw new InvalidParameterException("Please enter positive and numeric value");
    }
    // Runs before the metadata lookup and repository calls, which receive the same request.
    ReportHelper.setLengthWithTopParameter(request);

    ReportMetaDataEntity reportMetaDataEntity = this.reportUtility.getReportMetaDataEntity(request, pageId, user);

    // Called before the app-level adjustments and before factory queries, so everything later sees
    // the request as resolveDColumns leaves it.
    this.billDepartmentListDateReportRepository.resolveDColumns(request);

    this.billReportsUtility.setAppLevelAdjustments(request, bundle, reportMetaDataEntity);

    // A missing "billDate" attribute falls back to a fresh Attribute. When its visible value is
    // null the bill date counts as shown; only a visible value other than 1 hides it.
    Attribute billDateAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().trim().equals("billDate")).findAny().orElseGet(Attribute::new);
    boolean showBillDate = isNull(billDateAttr.getVisible()) || billDateAttr.getVisible() == 1;

    // fixLeft is kept only when it is below the attribute count. For example, 3 with 10 attributes
    // stays 3, while 10 with 10 attributes becomes null. The digit count defaults to 0 when
    // absent.
    GridResponse<ReportModel> gridResponse = GridResponse
        .<ReportModel>builder()
        .meta(Meta

            .builder()
            .type(BillListReport.class)
            .name(isNull(request.getDetail()) ? bundle.getString("bill_list_department_meta_name") : this.billReportsUtility.getDepartmentMetaName(request, bundle))
            .reportMetaDataEntity(reportMetaDataEntity)
            .fixLeft(nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ? reportMetaDataEntity.getFixLeft() : null)
            .dateRange(ReportHelper.formattedDateRange(request, user))
            .styleMap(BillReportsUtility.getBillExcelFormat(request))
            .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
            .rowDetail(Attribute.builder().text(this.billReportsUtility.getRowDetailName(request, bundle)).value("rowDetail").build())
            .build())
        .headers(reportMetaDataEntity.getAttributes())
        .build();

    // Favourite report ids without a GSM number yield zero rows and a total of 0 without querying
    // any repository.
    if (nonNull(request.getGsmReportsFavReportIds()) && !request.getGsmReportsFavReportIds().isEmpty() && (isNull(request.getGsmNo()) || request.getGsmNo().isEmpty())) {
      gridResponse.setData(new ArrayList<>());
      gridResponse.setDetails(null);
      gridResponse.setGrandTotals(new ArrayList<>());
      (gridResponse.getMeta()).setTotal(0L);
      return gridResponse;
    }
    // One query serves every later step: totals, counts, data, details and the warning check all
    // read this same list.
    List<BillListReport> billListReportList = factory(request, bundle, showBillDate);

    List<String> grandTotals;
    if (isNull(request.getDetail())) {
      // The total row count travels on the first row's RCount; an empty result gives 0 before the
      // top parameter is applied.
      Long totalCount = CollectionUtils.isEmpty(billListReportList) ? 0L : billListReportList.get(0).getRCount().longValue();
      totalCount = ReportHelper.delegateSizeOfReports(totalCount, request.getTop());

      if (nonNull(request.getOnlyChart()) && request.getOnlyChart().booleanValue()) {
        Map<String, Object> charts = buildCharts(request, billListReportList, user,showBillDate);
        gridResponse.setChart(charts);
        return gridResponse;
      }
      // Totals are set here even if top is present; the final assignment below replaces them with
      // null in that case, unless onlyCountsAndTotals returns first.
      grandTotals = buildGrandTotal(request, bundle, billListReportList);
      gridResponse.setGrandTotals(grandTotals);
      (gridResponse.getMeta()).setTotal(totalCount);

      if (nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) {
        return gridResponse;
      }

    }
    else {
      Long totalCount = CollectionUtils.isEmpty(billListReportList) ? 0L : billListReportList.get(0).getRCount().longValue();
      totalCount = ReportHelper.delegateSizeOfReports(totalCount, request.getTop());

      if (nonNull(request.getOnlyChart()) && request.getOnlyChart().booleanValue()) {
        Map<String, Object> charts = buildCharts(request, billListReportList, user,showBillDate);
        gridResponse.setChart(charts);
        return gridResponse;
      }

      grandTotals = buildGrandTotal(request, bundle, billListReportList);

      gridResponse.setGrandTotals(grandTotals);
      (gridResponse.getMeta()).setTotal(totalCount);

      if (nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) {
        return gridResponse;
      }

      // p remembers the previous row's dense rank ("" before the first row), and count tracks how
      // many rows have been processed so the last one can flush the pending group.
      String p = "";
      int count = 0;
      for (BillListReport billListReport : billListReportList) {
        List<String> detail = new ArrayList<>();
        // Rows of type "DIGER" form the "Other" bucket; they never become data rows and only
        // appear in the details.
        if (!"DIGER".equals(billListReport.getType()))
          if (Boolean.FALSE.equals(ReportUtility.isVisited(billListReport.getDenseRank().toString(), entities))) {

            // Copies a fixed set of fields into a new row for the data list, leaving out the grand
            // total fields that stay only on the query rows.
            BillListReport tmp = BillListReport.builder()
                .organization(billListReport.getOrganization())
                .organizationId(billListReport.getOrganizationId())
                .lineCount(billListReport.getLineCount())
                .billCount(billListReport.getBillCount())
                .costDetail(billListReport.getCostDetail())
                .itemCostDetail(billListReport.getItemCostDetail())
                .itemDiscountedCostDetail(billListReport.getItemDiscountedCostDetail())
                .calculatedCostDetail(billListReport.getCalculatedCostDetail())
                .calculatedDiffDetail(billListReport.getCalculatedDiffDetail())
                .type1NullCheck(billListReport.getType1NullCheck())
                .type(billListReport.getType())
                .billDate(billListReport.getBillDate())
                .cost(billListReport.getCost())
                .calculatedCost(billListReport.getCalculatedCost())
                .itemCost(billListReport.getItemCost())
                .itemDiscountedCost(billListReport.getItemDiscountedCost())
                .calculatedDiff(billListReport.getCalculatedDiff())
                .distinctCount(billListReport.getDistinctCount())
                .denseRank(billListReport.getDenseRank())
                .build();
            // Dynamic item-type values are copied only when a bill item type filter exists,
            // matching the extra grand total columns built for that filter.
            if (request.getBillItemTypeFilter() != null) {
              tmp.setDynamicValues(billListReport.getDynamicValues());
            }
            if (request.isHasCustomColumnDefinitions()) {
              List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
              // At most five optional columns exist. With 7 definitions, optional1 to optional5
              // are copied; with 2 definitions, optional3 to optional5 are set to null.
              int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);

              tmp.setOptional1((numOptionalColumns >= 1) ? billListReport.getOptional1() : null);
              tmp.setOptional2((numOptionalColumns >= 2) ? billListReport.getOptional2() : null);
              tmp.setOptional3((numOptionalColumns >= 3) ? billListReport.getOptional3() : null);
              tmp.setOptional4((numOptionalColumns >= 4) ? billListReport.getOptional4() : null);
              tmp.setOptional5((numOptionalColumns >= 5) ? billListReport.getOptional5() : null);
            }

            data.add(tmp);
          }
        count++;

        // A null type or "?" shows the localized Unknown label.
        if (isNull(billListReport.getType()) || billListReport.getType().equals("?")) {
          detail.add(bundle.getString("Unknown"));
        } else if (billListReport.getType().equals("DIGER")) {
          // The Other label counts the entries not shown individually. With distinctCount 12 and
          // row 5, it subtracts 5 - 1 = 4, giving "Other (8)". A missing row also subtracts 4.
          detail.add(bundle.getString("Other") + " (" + (billListReport
              .getDistinctCount().intValue() - (nonNull(request.getRow()) ? (request
              .getRow().intValue() - 1) : 4)) + ")");
        } else {
          detail.add(billListReport.getType());
        }

        // Detail columns follow this order: label, line count, bill count (blank for the Other
        // row), an empty spacer, then cost, calculated cost, calculated difference, item cost and
        // item discounted cost.
        detail.add(billListReport.getLineCountDetail());
        detail.add(!"DIGER".equals(billListReport.getType()) ? billListReport.getBillCountDetail() : "");
        detail.add("");
        // Present cost strings must parse as doubles, or parseDouble throws NumberFormatException.
        // A zero value such as "0.00" is shown as an empty cell.
        detail.add((!isNull(billListReport.getCostDetail()) && Double.parseDouble(billListReport.getCostDetail()) != 0.0D) ? billListReport.getCostDetail() : "");
        detail.add((!isNull(billListReport.getCalculatedCostDetail()) && Double.parseDouble(billListReport.getCalculatedCostDetail()) != 0.0D) ? billListReport.getCalculatedCostDetail() : "");
        detail.add((!isNull(billListReport.getCalculatedDiffDetail()) && Double.parseDouble(billListReport.getCalculatedDiffDetail()) != 0.0D) ? billListReport.getCalculatedDiffDetail() : "");
        detail.add((!isNull(billListReport.getItemCostDetail()) && Double.parseDouble(billListReport.getItemCostDetail()) != 0.0D) ? billListReport.getItemCostDetail() : "");
        detail.add((!isNull(billListReport.getItemDiscountedCostDetail()) && Double.parseDouble(billListReport.getItemDiscountedCostDetail()) != 0.0D) ? billListReport.getItemDiscountedCostDetail() : "");


        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
        if (billItemTypeFilter != null) {
          // Dynamic values follow the map's own iteration order, so their column order depends on
          // the map type the repository returns.
          detail.addAll(billListReport.getDynamicValuesDetail().values().stream().map(Object::toString).toList());
        }
        // Appends one optional detail per defined custom column, capped at five as in the data row
        // above.
        if (request.isHasCustomColumnDefinitions()) {
          List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
          int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
          for (int i = 1; i <= numOptionalColumns; i++) {
            String optionalDetail = billReportsUtility.getOptionalDetail(billListReport, i);
            detail.add(optionalDetail);
          }
        }


        // When the dense rank changes from the previous row, the pending Other row is appended
        // last and the finished group moves into rowDetail. The first row skips this because p is
        // still empty.
        if (!p.equals("")) {
          if ( !billListReport.getDenseRank().toString().equals(p)) {
            if (!CollectionUtils.isEmpty(others)) {
              detailList.add(others);
              others = new ArrayList<>();
            }

            rowDetail.add(detailList);
            detailList = new ArrayList<>();
          }
        }

        // The Other row is recognised by rebuilding the same label text, so any change to the
        // label format above must be mirrored here.
        if (detail.get(0).equals(bundle.getString("Other") + " (" + (billListReport
            .getDistinctCount().intValue() - (nonNull(request.getRow()) ? (request
            .getRow().intValue() - 1) : 4)) + ")")) {
          // A copy is taken because detail is a fresh list each iteration, while others is swapped
          // out when a group flushes.
          others = new ArrayList<>(detail);
        } else {
          detailList.add(detail);
        }

        p = billListReport.getDenseRank().toString();

        // After the last row the open group is flushed in the same way, because no later rank
        // change would trigger it. An empty list never enters the loop, so rowDetail stays empty.
        if (billListReportList.size() == count) {
          if (!CollectionUtils.isEmpty(others)) {
            detailList.add(others);
            others = new ArrayList<>();
          }

          rowDetail.add(detailList);
        }
      }
    }

    String warning = null;
    String[] activeProfiles = this.environment.getActiveProfiles();
    // The warning check is skipped only when the first active profile is "too_many_request"; with
    // no active profiles it always runs.
    if (activeProfiles.length == 0 || Boolean.FALSE.equals(activeProfiles[0].equalsIgnoreCase("too_many_request"))) {

      warning = this.billReportsUtility.isWarning(request, reportMetaDataEntity, billListReportList);
    }

    boolean isTariffFilter = nonNull(request.getTariffValues());
    Map<String, Object> charts = null;

    // Charts are omitted when the request hides the chart icon or carries tariff values; in that
    // case the chart is set to null.
    if (!request.isHideChartIcon() && !isTariffFilter) {
      charts = buildCharts(request, billListReportList, user, showBillDate);
    }
    gridResponse.setChart(charts);

    // Without a detail view the full query rows are returned. With one, only the copied rows built
    // in the loop are returned, and only then are details attached.
    gridResponse.setData(isNull(request.getDetail()) ? new ArrayList<>(billListReportList) : new ArrayList<>(data));

    gridResponse.setDetails(isNull(request.getDetail()) ? null : rowDetail);

    // Grand totals are dropped whenever top is set, since totals over a truncated list would not
    // match the rows shown.
    gridResponse.setGrandTotals((request.getTop() == null) ? grandTotals : null);

    // The warning code picks the builder: "warningItem" uses the item type permission,
    // "warningCost" uses the discount permission, and any other value means no warnings.
    gridResponse.setWarnings(nonNull(warning) && warning.equals("warningItem") ? this.billReportsUtility.buildWarnings(bundle, itemPermission) :

        nonNull(warning) && warning.equals("warningCost") ? this.billReportsUtility.buildCostWarnings(bundle, discountPermission) : null);


    return gridResponse;
  }

  /**
   * Builds the overall total row from the grand total fields carried on the first report row; an
   * empty list gives an empty total row.
   */
  private List<String> buildGrandTotal(BillListReportRequest request, ResourceBundle bundle, List<BillListReport> billListReportList){
    List<String> grandTotals = new ArrayList<>();
    if (!billListReportList.isEmpty()) {
      BillListReport firstReport = billListReportList.get(0);
      // Holds nine base cells in the same order as the detail rows: label, line count, bill count,
      // spacer, bill cost, discounted cost, calculated difference, item bill cost and item
      // discounted cost. Null or zero values for the parsed fields become empty cells.
      grandTotals = new ArrayList<>(Arrays.asList(new String[] {
          bundle.getString("Overall_total"), (firstReport
          .getGrandTotalLineCount() == null) ? "" : firstReport.getGrandTotalLineCount(), (firstReport
          .getGrandTotalBillCount() == null) ? "" : firstReport.getGrandTotalBillCount(), "", (firstReport
          .getGrandTotalBillCost() == null) ? "" : firstReport.getGrandTotalBillCost(), (firstReport
          .getGrandTotalDiscountedCost() != null && Double.parseDouble(firstReport.getGrandTotalDiscountedCost()) != 0.0D) ? firstReport.getGrandTotalDiscountedCost() : "", (firstReport
          .getGrandTotalCalculatedDiff() != null && Double.parseDouble(firstReport.getGrandTotalCalculatedDiff()) != 0.0D) ? firstReport.getGrandTotalCalculatedDiff() : "", (firstReport

          .getGrandTotalItemBillCost() == null) ? "" : firstReport.getGrandTotalItemBillCost(), (firstReport
          .getGrandTotalItemDiscountedCost() != null && Double.parseDouble(firstReport.getGrandTotalItemDiscountedCost()) != 0.0D) ? firstReport.getGrandTotalItemDiscountedCost() : "" }));

      BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
      if (billItemTypeFilter != null) {
        for (String alias : billItemTypeFilter.getAliases()) {
          // Adds one cell per filter alias, looked up as "grand_total_" plus the alias.
          // computeIfAbsent also stores "" in the row's map for any missing alias.
          grandTotals.add(CollectionUtils.isEmpty(firstReport.getGrandTotalDynamicValues()) ? "" : firstReport.getGrandTotalDynamicValues().computeIfAbsent("grand_total_" + alias, k -> "").toString());
        }
      }
      if (request.isHasCustomColumnDefinitions()) {
        List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
        int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
        for (int i = 1; i <= numOptionalColumns; i++) {
          // Optional custom column totals follow the dynamic cells, capped at five like the row
          // cells.
          String optionalDetail = billReportsUtility.getOptionalGrandTotal(firstReport, i);
          grandTotals.add(optionalDetail);
        }
      }

      // Date pivot totals are added only for the undetailed view with a custom date column, which
      // factory serves from the date repository.
      if (StringUtils.hasLength(request.getCustomDateColumn()) && isNull(request.getDetail())) {
        for (Object entity : firstReport.getGrandTotalDatePivot()) {
          grandTotals.add(nonNull(entity) ? entity.toString() : "");
        }
      }
    }
    return grandTotals;
  }

  /**
   * Returns null for favourite-GSM requests, an empty map when the user's graph setting is not 1
   * or no branch produces a chart, and otherwise a map with pieChart, barChart and chart_title
   * entries.
   */
  private Map<String, Object> buildCharts(BillListReportRequest request, List<BillListReport> billListReportList, User user,boolean showBillDate) {
    ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
    Map<String, Object> charts = new HashMap<>();
    ArrayList<Object> chartList = new ArrayList<>();
    if (nonNull(request.getGsmReportsFavReportIds()) && !request.getGsmReportsFavReportIds().isEmpty()){
      return null;
    }

    Integer showGraph = user.getShowGraph();
    boolean hasNegativeValue = false;
    boolean hidePie = false;

    if (request.isHasCustomColumnDefinitions()) {
      // hidePie becomes true when the formula of the custom column being sorted on contains a
      // slash followed by a bracketed term. The sort key is compared with its "-" removed, so
      // "-optional2" matches "optional2".
      Pattern pattern = Pattern.compile("/\\s*\\[.*?]");
      CustomColumnDefinition sortCustomColumn = request.getCustomColumnDefinitions().stream()
          .filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip()))
          .findFirst().orElse(null);
      if(Objects.nonNull(sortCustomColumn)) {
        Matcher matcher = pattern.matcher(sortCustomColumn.getColumnFormula());
        hidePie = matcher.find();
      }
    }
    // Counts distinct organization ids among the returned rows; together with the month span this
    // decides whether a chart has anything to compare.
    long orgCount = billListReportList.stream().map(BillListReport::getOrganizationId).distinct().count();
    DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    // Dates must use the "yyyy-MM-dd HH:mm:ss" pattern. A missing date falls back to now, so with
    // either one missing the span is usually 0 months.
    LocalDateTime startDate = nonNull(request.getDateStart()) ? LocalDateTime.parse(request.getDateStart(), formatterDate) : LocalDateTime.now();
    LocalDateTime endDate = nonNull(request.getDateEnd()) ? LocalDateTime.parse(request.getDateEnd(), formatterDate) : LocalDateTime.now();
    // Counts whole months, so a span of two months and fourteen days gives 2. Only a span of at
    // least two whole months counts as multiple dates.
    long dateCount = ChronoUnit.MONTHS.between(startDate, endDate);
    boolean hasMultipleOrgDate = (orgCount > 1 || dateCount > 1);

    // This branch covers the undetailed and date views and needs the graph setting 1, at least one
    // row, and more than one organization or more than one month.
    if ((nonNull(showGraph) && showGraph.equals(1)) &&
        (isNull(request.getDetail()) || request.getDetail().equals("date")) &&
        !CollectionUtils.isEmpty(billListReportList) && hasMultipleOrgDate) {
      BarReportResponse barReportResponse = barFactory(request, user, request.getSort().strip().replace("-", ""));
      ReportUtility.trimZeroEdges(barReportResponse, request);
      // The pie chart is built only across organizations; a single organization spread over
      // several months yields just the bar chart.
      if (orgCount > 1){
        for (BarChartSeriesEntity entity : barReportResponse.getSeries()) {
          ArrayList<Object> chartEntityValues = new ArrayList<>();
          chartEntityValues.add(StringUtils.hasLength(entity.getName()) ? entity.getName() : "-");
          // Each pie entry pairs a series name ("-" when empty) with the series' combined value.
          chartEntityValues.add(ReportUtility.cleanAndCombineSeriesValues(entity.getData()));
          chartList.add(chartEntityValues);
          for (Object value : chartEntityValues) {
            // Only a Double combined value below zero sets the flag; any negative entry suppresses
            // the whole pie chart.
            if (value instanceof Double && (Double) value < 0) {
              hasNegativeValue = true;
              break;
            }
          }
        }
        if (!hasNegativeValue && !hidePie) {
          ArrayList<CostReportResponse> pieChart = new ArrayList<>();
          pieChart.add(CostReportResponse.builder().chartData(chartList).build());
          charts.put("pieChart", pieChart);
        }
      }
      // The bar chart needs more than one month and a visible bill date column.
      if (dateCount > 1 && showBillDate) {
        charts.put("barChart", barReportResponse);
      }
      // A title is added only when some chart was produced, so an empty map still means no charts.
      if (!CollectionUtils.isEmpty(charts)) {
        charts.put("chart_title", barReportResponse.getReportTitle());
      }
    }

    else if ((nonNull(showGraph) && showGraph.equals(1)) && nonNull(request.getDetail()) && !request.getDetail().equals("date")) {

      // Breakdowns by title, line type or user type count as line-related for the line-count
      // shortcut below.
      List<String> subDetails = List.of("title", "linetype","userType");
      boolean isLineRelated = StringUtils.hasLength(request.getDetail()) && subDetails.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail));

      // Line-related breakdowns sorted by line count with the bill date hidden return the
      // line-count pie at once, titled from the bundle rather than from a bar series.
      if (!showBillDate && isLineRelated && (request.getSort().strip().replace("-", "")).equals("lineCount")) {
        charts.put("pieChart", billDepartmentBreakdownBarReportService.getLineCountBar(request, user));
        charts.put("chart_title",bundle.getString("bill_detail_department_header_lineCount"));
        return charts;
      }

      // Unlike the first branch, this branch has no organization or month threshold; the pie chart
      // is built from the breakdown series whenever values allow it.
      BarReportResponse barReportResponse = barBreakFactory(request, user, request.getSort().strip().replace("-", ""));
      ReportUtility.trimZeroEdges(barReportResponse, request);
      for (BarChartSeriesEntity entity : barReportResponse.getSeries()) {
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
      if (!hasNegativeValue && !hidePie) {
        ArrayList<CostReportResponse> pieChart = new ArrayList<>();
        pieChart.add(CostReportResponse.builder().chartData(chartList).build());
        charts.put("pieChart", pieChart);
      }
      if (dateCount > 1 && showBillDate) {
        charts.put("barChart", barReportResponse);
      }
      if (!CollectionUtils.isEmpty(charts)) {
        charts.put("chart_title", barReportResponse.getReportTitle());
      }
    }
    return charts;
  }

  /**
   * Maps the sort key to a department bar series. Built-in keys are handled first; custom optional
   * columns apply only when a definition with that placeholder exists; bill item type aliases get
   * the dynamic series. Every unmatched key falls back to the cost bar.
   */
  private BarReportResponse barFactory(BillListReportRequest request, User user, String sort) {
    switch (sort) {
      case "billCount":
        return this.billListDepartmentBarReportService.getBillCountBar(request, user);
      case "cost":
      case "calculatedCost":
      case "calculatedDiff":
        return this.billListDepartmentBarReportService.getBillCostBar(request, user);
      // Item cost sorts use the item cost series only when a type filter is active, otherwise the
      // plain cost series.
      case "itemCost":
      case "itemDiscountedCost":
        if (request.getHasTypeFilter())
          return this.billListDepartmentBarReportService.getBillItemCostBar(request, user);
        return this.billListDepartmentBarReportService.getBillCostBar(request, user);
    }
    // With custom columns defined, an optional key without a matching definition, or any other
    // unknown key, falls through to the alias check and then the cost bar.
    if (request.isHasCustomColumnDefinitions()) {
      if ("optional1".equals(sort) && request.getCustomColumnDefinitions().stream()
          .map(CustomColumnDefinition::getColumnPlaceholderName)
          .anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
        return this.billListDepartmentBarReportService.getOptional1Bar(request, user);
      }
      if ("optional2".equals(sort) && request.getCustomColumnDefinitions().stream()
          .map(CustomColumnDefinition::getColumnPlaceholderName)
          .anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
        return this.billListDepartmentBarReportService.getOptional2Bar(request, user);
      }
      if ("optional3".equals(sort) && request.getCustomColumnDefinitions().stream()
          .map(CustomColumnDefinition::getColumnPlaceholderName)
          .anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
        return this.billListDepartmentBarReportService.getOptional3Bar(request, user);
      }
      if ("optional4".equals(sort) && request.getCustomColumnDefinitions().stream()
          .map(CustomColumnDefinition::getColumnPlaceholderName)
          .anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
        return this.billListDepartmentBarReportService.getOptional4Bar(request, user);
      }
      if ("optional5".equals(sort) && request.getCustomColumnDefinitions().stream()
          .map(CustomColumnDefinition::getColumnPlaceholderName)
          .anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
        return this.billListDepartmentBarReportService.getOptional5Bar(request, user);
      }

      if ((request.getBillItemTypeFilter() != null) && request.getBillItemTypeFilter().getAliases().contains(sort)) {
        return this.billListDepartmentBarReportService.getDynamicColumnsBar(request, user);
      }
      return this.billListDepartmentBarReportService.getBillCostBar(request, user);
    }
    // Without custom columns, only a sort key that is one of the filter aliases selects the
    // dynamic series.
    if (request.getBillItemTypeFilter() != null) {
      if(!request.getBillItemTypeFilter().getAliases().contains(sort)){
        return this.billListDepartmentBarReportService.getBillCostBar(request, user);
      }
      return this.billListDepartmentBarReportService.getDynamicColumnsBar(request, user);
    }
    return this.billListDepartmentBarReportService.getBillCostBar(request, user);
  }

  /**
   * Chooses the breakdown bar series. Title, line type, user type and date views count as non-item
   * views, and all other detail values as item breakdowns. An item breakdown with an active type
   * filter always gets the item cost series, whatever the sort.
   */
  private BarReportResponse barBreakFactory(BillListReportRequest request, User user, String sort) {
    List<String> subDetails = List.of("title", "linetype","userType","date");
    boolean notItem = StringUtils.hasLength(request.getDetail()) && subDetails.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail));
    if (request.getHasTypeFilter() && !notItem)
      return this.billDepartmentBreakdownBarReportService.getBillItemCostBar(request, user);
    switch (sort) {
      // Bill count has its own series only for non-item views; item breakdowns chart the cost
      // series instead.
      case "billCount":
        if(notItem)
          return this.billDepartmentBreakdownBarReportService.getBillCountBar(request, user);
        return this.billDepartmentBreakdownBarReportService.getBillCostBar(request, user);
      case "cost":
      case "calculatedCost":
      case "calculatedDiff":
        return this.billDepartmentBreakdownBarReportService.getBillCostBar(request, user);
      case "itemCost":
      case "itemDiscountedCost":
        if (request.getHasTypeFilter())
          return this.billDepartmentBreakdownBarReportService.getBillItemCostBar(request, user);
        return this.billDepartmentBreakdownBarReportService.getBillCostBar(request, user);
    }
    if (request.isHasCustomColumnDefinitions()) {
      if ("optional1".equals(sort) && request.getCustomColumnDefinitions().stream()
          .map(CustomColumnDefinition::getColumnPlaceholderName)
          .anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
        return this.billDepartmentBreakdownBarReportService.getOptional1Bar(request, user);
      }
      if ("optional2".equals(sort) && request.getCustomColumnDefinitions().stream()
          .map(CustomColumnDefinition::getColumnPlaceholderName)
          .anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
        return this.billDepartmentBreakdownBarReportService.getOptional2Bar(request, user);
      }
      if ("optional3".equals(sort) && request.getCustomColumnDefinitions().stream()
          .map(CustomColumnDefinition::getColumnPlaceholderName)
          .anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
        return this.billDepartmentBreakdownBarReportService.getOptional3Bar(request, user);
      }
      if ("optional4".equals(sort) && request.getCustomColumnDefinitions().stream()
          .map(CustomColumnDefinition::getColumnPlaceholderName)
          .anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
        return this.billDepartmentBreakdownBarReportService.getOptional4Bar(request, user);
      }
      if ("optional5".equals(sort) && request.getCustomColumnDefinitions().stream()
          .map(CustomColumnDefinition::getColumnPlaceholderName)
          .anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
        return this.billDepartmentBreakdownBarReportService.getOptional5Bar(request, user);
      }

      // Dynamic alias series are used only for non-item views; item breakdowns with an alias sort
      // get the cost series.
      if (notItem && request.getBillItemTypeFilter() != null &&
          request.getBillItemTypeFilter().getAliases().contains(sort)) {
        return this.billDepartmentBreakdownBarReportService.getDynamicColumnsBar(request, user);
      }
      return this.billDepartmentBreakdownBarReportService.getBillCostBar(request, user);
    }
    if (notItem && request.getBillItemTypeFilter() != null) {
      if(!request.getBillItemTypeFilter().getAliases().contains(sort)){
        return this.billDepartmentBreakdownBarReportService.getBillCostBar(request, user);
      }
      return this.billDepartmentBreakdownBarReportService.getDynamicColumnsBar(request, user);
    }
    return this.billDepartmentBreakdownBarReportService.getBillCostBar(request, user);
  }

  /**
   * Picks the repository for the rows. Undetailed requests use the date repository when a custom
   * date column is set, the line-based repository without a type filter, and the department
   * repository otherwise. Detailed requests use the department repository for bill item type
   * levels and bill item details, or whenever a type filter is active.
   */
  private List<BillListReport> factory(BillListReportRequest request, ResourceBundle bundle, boolean showBillDate) {
    if (isNull(request.getDetail())){
      // The date repository is the only one that takes the bundle for the undetailed list, and its
      // rows carry the date pivot totals that buildGrandTotal reads.
      if(StringUtils.hasLength(request.getCustomDateColumn())){
        return getBean(BillDepartmentListDateReportRepository.class).getBillList(bundle ,request, showBillDate);
      }
      if(!request.getHasTypeFilter()){
        return getBean(BillLinesDepartmentListReportRepository.class).getBillList(request, showBillDate);
      }
      return  getBean(BillDepartmentListReportRepository.class).getBillList(request, showBillDate);
    }

    // Every other detail view without a type filter, such as title, line type, user type or date,
    // is served from line data.
    if (!request.getDetail().equals("Billitemtype_L1") && !request.getDetail().equals("Billitemtype_L2") && !request.getDetail().equals("Billitemtype_L3") && !request.getDetail().equals("Billitem") && !request.getHasTypeFilter())
      return getBean(BillLinesDepartmentListReportRepository.class).getBillDetail(request, bundle, showBillDate);
    return getBean(BillDepartmentListReportRepository.class).getBillDetail(request, bundle, showBillDate);
  }

}
