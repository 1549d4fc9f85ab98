/*
 * Builds the person-level bill list grid: it checks numeric request parameters, loads the report
 * metadata, reshapes the columns and the request in setAppLevelAdjustments, fetches rows through
 * factory, and then adds grand totals, optional nested row details, charts and warnings.
 * setAppLevelAdjustments must run before factory and buildCharts, because it may clear or rewrite
 * detail, customDateColumn and hideChartIcon, and those methods read them. factory picks one of
 * three repositories from detail, customDateColumn and the type filter. buildCharts picks a sort
 * key and hands it to getBar or getBarForBreakdown, which choose a bar-service method. isWarning
 * compares the rows with a favourite report's saved visibility to decide which warning is
 * returned.
 */
package com.evberex.communicationsuite.services.reports.grid.bill.list;

import com.evberex.communicationsuite.enums.SubscriberEnums;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.ActionAttr;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillListPersonReport;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.FavouriteReport;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.settings.responses.permissions.Permission;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.list.person.date.IBillPersonListDateReportRepository;
import com.evberex.communicationsuite.repositories.reports.grid.bill.list.person.BillLinesPersonListReportRepository;
import com.evberex.communicationsuite.repositories.reports.grid.bill.list.person.BillPersonListReportRepository;
import com.evberex.communicationsuite.repositories.reports.grid.bill.list.person.date.BillPersonListDateReportRepository;
import com.evberex.communicationsuite.services.BaseService;
import com.evberex.communicationsuite.services.dashboards.bar.bill.list.BillListPersonBarReportService;
import com.evberex.communicationsuite.services.dashboards.bar.bill.list.BillPersonBreakdownBarReportService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.IFavouriteReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.bill.list.IBillPersonListReportService;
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

import lombok.AllArgsConstructor;
import org.apache.poi.ss.usermodel.DataConsolidateFunction;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring service whose collaborators all come in through the Lombok-generated all-arguments
 * constructor; it keeps no per-request state in fields, so every request's working data lives in
 * local variables.
 */
@Service
@AllArgsConstructor
public class BillPersonListReportService extends BaseService
    implements IBillPersonListReportService, LoggerSupport {

  private ReportUtility reportUtility;
  private BillReportsUtility billReportsUtility;
  private IPermissionsService permissionsService;
  private IFavouriteReportService favouriteReportService;
  /**
   * Read only to get the active profiles, which decide whether the warning check runs.
   */
  private Environment environment;

  private BillListPersonBarReportService billListPersonBarReportService;
  /**
   * Used here only to resolve the D columns on the request; the rows themselves come from
   * repository beans looked up in factory.
   */
  private IBillPersonListDateReportRepository billPersonListDateReportRepository;
  private BillPersonBreakdownBarReportService billPersonBreakdownBarReportService;

  @Override
  public GridResponse<ReportModel> getBillReport(
      BillListReportRequest request, String pageId)
      throws UnprocessableEntityException, InvalidParameterException {
    // The user comes from the request context, and its locale selects the messages bundle used for
    // every label in the response.
    var user = ContextManager.get().getUser();
    // entities, data, detailList, rowDetail and others are filled only in detail mode, where data
    // holds one parent row per dense rank and rowDetail holds one list of child rows per parent.
    Set<String> entities = new HashSet<>();
    List<BillListPersonReport> data = new ArrayList<>();
    List<List<String>> detailList = new ArrayList<>();
    List<List<List<String>>> rowDetail = new ArrayList<>();
    List<String> others = new ArrayList<>();
    var bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
    // Both permissions are looked up up front; they are passed only to the warning builders at the
    // end.
    Permission discountPermission =
        permissionsService
            .userPermissionByUserIdAndPageId(user.getUserId(), "settings.discounts");
    Permission itemPermission =
        permissionsService
            .userPermissionByUserIdAndPageId(user.getUserId(), "settings.bill-item-types");
    // The pattern allows an optional plus, optional digits and a dot, then digits, so "5", "+2"
    // and "0.5" pass while "-1", "1e3" and "" fail; a failure in either top or
    // digitsAfterFloatPoint stops the request before any query.
    if ((Objects.nonNull(request.getTop())
            && !request.getTop().toString().matches("^[+]?(?:\\d*\\.)?\\d+$"))
        || (Objects.nonNull(request.getDigitsAfterFloatPoint())
            && !request.getDigitsAfterFloatPoint().toString()
                .matches("^[+]?(?:\\d*\\.)?\\d+$"))) {
      throw new InvalidParameterException("Please enter positive and numeric value");
    }

    // The top parameter is applied to the request before the metadata is loaded and before
    // anything reads its length.
    ReportHelper.setLengthWithTopParameter(request);
    ReportMetaDataEntity reportMetaDataEntity =
        reportUtility.getReportMetaDataEntity(request, pageId, user);

    // D columns are resolved on the request before the app-level adjustments, which then rewrite
    // filters and columns using that request.
    billPersonListDateReportRepository.resolveDColumns(request);
    // This call mutates both the request and the metadata, so everything below sees the adjusted
    // detail, date pivot columns and visibilities.
    setAppLevelAdjustments(request, reportMetaDataEntity, user);
    // show bill date data or not
    Attribute billDateAttr = reportMetaDataEntity.getAttributes().stream()
        .filter(attr -> attr.getValue().trim().equals("billDate")).findAny()
        .orElseGet(Attribute::new);
    // Read after the adjustments, so a "date" detail or a custom date column has already set the
    // bill date visibility to 3 and this is false; a metadata set without a billDate column falls
    // back to a fresh Attribute, whose visibility then decides.
    boolean showBillDate =
        Objects.isNull(billDateAttr.getVisible()) || billDateAttr.getVisible() == 1;

    GridResponse<ReportModel> gridResponse = GridResponse.builder()
        .meta(Meta.builder().type(BillListPersonReport.class)
            .name(
                billReportsUtility.getPersonMetaName(request, bundle,
                    true))
            .reportMetaDataEntity(reportMetaDataEntity)
            .fixLeft(
                Objects.nonNull(reportMetaDataEntity.getFixLeft()) &&
                    reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ?
                    reportMetaDataEntity.getFixLeft() :
                    null)
            .dateRange(ReportHelper.formattedDateRange(request, user))
            .styleMap(BillReportsUtility.getBillExcelFormat(request))
            .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint())
                ? request.getDigitsAfterFloatPoint() : 0)
            .rowDetail(Attribute.builder()
                .text(billReportsUtility.getRowDetailName(request, bundle))
                .value("rowDetail").build())
            .build())
        .headers(reportMetaDataEntity.getAttributes())
        .build();

    // A request naming GSM-report favourites but no GSM number returns an empty grid with total 0
    // and no grand totals, without querying any repository.
    if (Objects
        .nonNull(request.getGsmReportsFavReportIds()) && !request.getGsmReportsFavReportIds()
        .isEmpty() &&
        (Objects.isNull(request.getGsmNo()) || request.getGsmNo().isEmpty())) {
      gridResponse.setData(new ArrayList<>());
      gridResponse.setDetails(null);
      gridResponse.setGrandTotals(new ArrayList<>());
      gridResponse.getMeta().setTotal(0L);
      return gridResponse;
    } else {
      // Every branch below uses this one row list; the row count and all grand totals are read
      // from its first row only.
      List<BillListPersonReport> billListReportList = factory(request, bundle, showBillDate);
      List<String> grandTotals;
      // Without a detail the rows are returned flat; with a detail the same totals and chart
      // handling run, and the rows are then folded into parent rows plus nested child groups.
      if (Objects.isNull(request.getDetail())) {
        // An empty result counts as 0; otherwise the first row's RCount is passed with top to
        // delegateSizeOfReports to get the total shown in the meta.
        Long totalCount =
            ReportHelper.delegateSizeOfReports(CollectionUtils.isEmpty(billListReportList) ? 0
                : billListReportList
                    .get(0).getRCount(), request.getTop());
        // A chart-only request returns right after the charts are set, with no totals, data or
        // warnings.
        if (Objects
            .nonNull(request.getOnlyChart()) && request.getOnlyChart()) {
          Map<String, Object> charts = buildCharts(request, billListReportList, user, showBillDate);
          gridResponse.setChart(charts);
          return gridResponse;
        } else {
          grandTotals = buildGrandTotal(request, bundle, billListReportList);
          gridResponse.setGrandTotals(grandTotals);
          gridResponse.getMeta().setTotal(totalCount);
          // A counts-and-totals request stops here, after totals and count are set but before
          // data, charts and warnings are built.
          if (Objects
              .nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) {
            return gridResponse;
          }
        }
      } else {
        Long totalCount =
            ReportHelper.delegateSizeOfReports(CollectionUtils.isEmpty(billListReportList) ? 0
                : billListReportList
                    .get(0).getRCount(), request.getTop());
        if (Objects
            .nonNull(request.getOnlyChart()) && request.getOnlyChart()) {
          Map<String, Object> charts = buildCharts(request, billListReportList, user, showBillDate);
          gridResponse.setChart(charts);
          return gridResponse;
        } else {
          grandTotals = buildGrandTotal(request, bundle, billListReportList);
          gridResponse.setGrandTotals(grandTotals);
          gridResponse.getMeta().setTotal(totalCount);
          if (Objects
              .nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) {
            return gridResponse;
          }
          // p holds the previous row's dense rank; the empty string marks that no row has been
          // seen yet, so the first row never closes a group.
          String p = "";
          int count = 0;
          for (BillListPersonReport billListReport : billListReportList) {
            List<String> detail = new ArrayList<>();

            // A parent row is emitted only for rows whose type is not DIGER and for which
            // isVisited returns FALSE for the dense rank against the shared entities set.
            if (!"DIGER".equals(billListReport.getType()) && Boolean.FALSE.equals(
                ReportUtility.isVisited(billListReport.getDenseRank().toString(), entities))) {
              BillListPersonReport tmp = BillListPersonReport.builder()
                  .gsmNo(billListReport.getGsmNo())
                  .organization(billListReport.getOrganization())
                  .organizationId(billListReport.getOrganizationId())
                  .firstName(billListReport.getFirstName())
                  .title(billListReport.getTitle())
                  .lineType(billListReport.getLineType())
                  .billCount(billListReport.getBillCount())
                  .costDetail(billListReport.getCostDetail())
                  .calculatedCostDetail(billListReport.getCalculatedCostDetail())
                  .calculatedDiffDetail(billListReport.getCalculatedDiffDetail())
                  .itemCostDetail(billListReport.getItemCostDetail())
                  .itemDiscountedCostDetail(billListReport.getItemDiscountedCostDetail())
                  .type1NullCheck(billListReport.getType1NullCheck())
                  .type(billListReport.getType())
                  .billDate(billListReport.getBillDate())
                  .cost(billListReport.getCost())
                  .itemCost(billListReport.getItemCost())
                  .itemDiscountedCost(billListReport.getItemDiscountedCost())
                  .calculatedCost(billListReport.getCalculatedCost())
                  .domesticCostLimit(
                      billListReport.getDomesticCostLimit() == null ? "-"
                          : billListReport.getDomesticCostLimit())
                  .distinctCount(billListReport.getDistinctCount())
                  .denseRank(billListReport.getDenseRank())
                  .build();
              if (request.getBillItemTypeFilter() != null) {
                tmp.setDynamicValues(billListReport.getDynamicValues());
              }
              if (request.isHasCustomColumnDefinitions()) {
                List<CustomColumnDefinition> customColumnDefinitions =
                    request.getCustomColumnDefinitions();
                // At most five custom columns are copied; with 2 definitions optional1 and
                // optional2 are copied and optional3 to optional5 are set to null, and with 7
                // definitions all five are copied.
                int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                tmp.setOptional1(numOptionalColumns >= 1 ? billListReport.getOptional1() : null);
                tmp.setOptional2(numOptionalColumns >= 2 ? billListReport.getOptional2() : null);
                tmp.setOptional3(numOptionalColumns >= 3 ? billListReport.getOptional3() : null);
                tmp.setOptional4(numOptionalColumns >= 4 ? billListReport.getOptional4() : null);
                tmp.setOptional5(numOptionalColumns >= 5 ? billListReport.getOptional5() : null);
              }
              data.add(tmp);
            }
            // count counts every row, DIGER rows included, so that the last row can be found below
            // and the final group closed.
            count++;
            // The first cell labels the child row: a null or "?" type becomes the localized
            // Unknown, DIGER becomes Other with the number of remaining entries, and any other
            // type is shown as is.
            if (Objects
                .isNull(billListReport.getType()) || billListReport.getType().equals("?")) {
              detail.add(bundle.getString("Unknown"));
            } else if (billListReport.getType().equals("DIGER")) {

              // The number is distinctCount minus (row - 1), or minus 4 when row is null;
              // distinctCount 12 with row 6 gives "Other (7)", and with row null "Other (8)".
              detail.add(bundle.getString("Other") + " (" + (billListReport.getDistinctCount() -
                  (Objects
                      .nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")");
            } else {
              detail.add(billListReport.getType());
            }
            // The empty cells keep the 12-slot layout shared with the grand total row: label,
            // three blanks, bill count, two blanks, then cost, calculated cost, difference, item
            // cost and item discounted cost.
            detail.add("");
            detail.add("");
            detail.add("");
            detail.add(
                !"DIGER".equals(billListReport.getType()) ? billListReport.getBillCountDetail()
                    : "");
            detail.add("");
            detail.add("");
            // A null or zero cost is shown as an empty cell; any other value must parse as a
            // double or parseDouble throws NumberFormatException.
            detail.add(
                Objects
                    .isNull(billListReport.getCostDetail()) || Double
                    .parseDouble(billListReport.getCostDetail()) == 0
                    ? ""
                    : billListReport.getCostDetail());
            detail.add(Objects
                .isNull(billListReport.getCalculatedCostDetail()) || Double
                .parseDouble(billListReport.getCalculatedCostDetail()) == 0
                    ? ""
                    : billListReport.getCalculatedCostDetail());
            // "-" is checked before parsing because parseDouble would throw on it; it passes
            // through unchanged.
            if ("-".equals(billListReport.getCalculatedDiffDetail())) {
              detail.add("-");
            } else {
              detail.add(Objects
                  .isNull(billListReport.getCalculatedDiffDetail()) || Double
                  .parseDouble(billListReport.getCalculatedDiffDetail()) == 0
                      ? ""
                      : billListReport.getCalculatedDiffDetail());
            }
            detail.add(Objects
                .isNull(billListReport.getItemCostDetail()) || Double
                .parseDouble(billListReport.getItemCostDetail()) == 0
                    ? ""
                    : billListReport.getItemCostDetail());
            detail.add(Objects
                .isNull(billListReport.getItemDiscountedCostDetail()) || Double
                .parseDouble(billListReport.getItemDiscountedCostDetail()) == 0
                    ? ""
                    : billListReport.getItemDiscountedCostDetail());
            BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
            if (billItemTypeFilter != null) {
              // Dynamic bill-item-type values are appended in the iteration order of the row's
              // detail map, after the fixed 12 cells.
              detail.addAll(billListReport
                  .getDynamicValuesDetail()
                  .values().stream().map(Object::toString).toList());
            }
            if (request.isHasCustomColumnDefinitions()) {
              List<CustomColumnDefinition> customColumnDefinitions =
                  request.getCustomColumnDefinitions();
              int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);

              // Custom column cells follow the dynamic values, one per definition up to five, from
              // getOptionalDetail.
              for (int i = 1; i <= numOptionalColumns; i++) {
                String optionalDetail =
                    billReportsUtility.getOptionalDetail(billListReport, i);
                detail.add(optionalDetail);
              }
            }

            // When the dense rank changes, the previous group is closed: its held Other row goes
            // last, and the group is added to rowDetail.
            if (!p.equals("") &&
                !billListReport.getDenseRank().toString().equals(p)) {
              if (!CollectionUtils.isEmpty(others)) {
                detailList.add(others);
                others = new ArrayList<>();
              }
              rowDetail.add(detailList);
              detailList = new ArrayList<>();
            }
            // The Other label is rebuilt with the same formula so that DIGER rows are recognised
            // here; they are held back in others rather than added in place, which puts them at
            // the end of their group.
            if (detail.get(0).equals(bundle.getString("Other") + " (" +
                (billListReport.getDistinctCount() -
                    (Objects.nonNull(request.getRow())
                        ? request.getRow() -
                            1
                        : 4))
                + ")")) {
              others = new ArrayList<>(detail);
            } else {
              detailList.add(detail);
            }
            // The rank is stored after the comparison above, so each row is compared with the one
            // before it.
            p = billListReport.getDenseRank().toString();

            // The last row has no following rank change, so its group, with any held Other row, is
            // closed here.
            if (billListReportList.size() == count) {
              if (!CollectionUtils.isEmpty(others)) {
                detailList.add(others);
                others = new ArrayList<>();
              }
              rowDetail.add(detailList);
            }

          }
        }
      }
      String warning = null;
      String[] activeProfiles = environment.getActiveProfiles();
      // The warning check is skipped only when the first active profile is "too_many_request",
      // ignoring case; no profiles means it runs, and later profiles are not checked.
      if (activeProfiles.length == 0 || Boolean.FALSE.equals(activeProfiles[0].equalsIgnoreCase("too_many_request"))) {
        warning = isWarning(request, reportMetaDataEntity, billListReportList);
      }

      // Charts are left out when a custom date pivot is combined with value filters, when tariff
      // values are set, when the chart icon is hidden or when there are no rows.
      boolean hideChartWithValueFilter =
          Objects.nonNull(request.getCustomDateColumn()) &&
              Objects.nonNull(request.getValueFilters());
      boolean isTariffFilter = Objects.nonNull(request.getTariffValues());

      Map<String, Object> charts = null;
      if (!billListReportList.isEmpty() && !request.isHideChartIcon()
          && !hideChartWithValueFilter && !isTariffFilter) {
        charts = buildCharts(request, billListReportList, user, showBillDate);
      }
      gridResponse.setChart(charts);
      // Flat mode returns every fetched row; detail mode returns only the parent rows, with their
      // children in details.
      gridResponse.setData(
          Objects.isNull(request.getDetail()) ? new ArrayList<>(billListReportList)
              : new ArrayList<>(data));
      gridResponse.setDetails(Objects.isNull(request.getDetail()) ? null : rowDetail);
      // Grand totals are dropped from the response whenever top is set, even though they were
      // built above.
      gridResponse.setGrandTotals(request.getTop() == null ? grandTotals : null);
      // isWarning returns at most one key; "warningItem" uses the bill-item-types permission,
      // "warningCost" uses the discounts permission, and any other result gives no warnings.
      gridResponse.setWarnings(
          Objects.nonNull(warning) && warning.equals("warningItem")
              ? billReportsUtility.buildWarnings(bundle, itemPermission)
              : Objects.nonNull(warning) && warning.equals("warningCost")
                  ? billReportsUtility.buildCostWarnings(bundle,
                      discountPermission)
                  : null);
      return gridResponse;
    }
  }

  /**
   * Builds the overall total row in the same slot layout as the detail rows, using the grand-total
   * fields of the first row only; an empty row list gives an empty list.
   */
  private List<String> buildGrandTotal(
      BillListReportRequest request, ResourceBundle bundle,
      List<BillListPersonReport> billListReportList) {
    List<String> grandTotals = new ArrayList<>();
    if (!billListReportList.isEmpty()) {
      var firstReport = billListReportList.get(0);
      // The bill count and bill cost are blanked only when null, while the discounted and item
      // discounted totals are also blanked when they parse to zero; a non-numeric value there
      // makes parseDouble throw.
      grandTotals = new ArrayList<>(
          Arrays.asList(
              bundle.getString("Overall_total"), "", "", "",
              firstReport.getGrandTotalBillCount() == null ? ""
                  : firstReport.getGrandTotalBillCount(),
              "", "",
              firstReport.getGrandTotalBillCost() == null ? ""
                  : firstReport.getGrandTotalBillCost(),
              firstReport.getGrandTotalDiscountedCost() == null
                  || Double.parseDouble(firstReport.getGrandTotalDiscountedCost()) == 0 ? ""
                  : firstReport.getGrandTotalDiscountedCost(),
              "", firstReport.getGrandTotalItemBillCost() == null ? ""
                  : firstReport.getGrandTotalItemBillCost(),
              firstReport.getGrandTotalItemDiscountedCost() != null &&
                  Double.parseDouble(firstReport.getGrandTotalItemDiscountedCost()) != 0
                      ? firstReport.getGrandTotalItemDiscountedCost()
                      : ""

          ));

      BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
      if (billItemTypeFilter != null) {
        for (String alias : billItemTypeFilter.getAliases()) {
          // One cell per alias, looked up as "grand_total_" plus the alias; an empty map gives "",
          // and a missing key gives "" and is also stored into the first row's map by
          // computeIfAbsent.
          grandTotals.add(
              CollectionUtils.isEmpty(firstReport.getGrandTotalDynamicValues()) ? ""
                  : firstReport.getGrandTotalDynamicValues()
                      .computeIfAbsent("grand_total_" + alias, k -> "").toString());
        }
      }

      // Date pivot totals are added only in flat mode with a custom date column, matching the
      // pivot columns added to the metadata; a null entry becomes "".
      if (StringUtils.hasLength(request.getCustomDateColumn()) && Objects.isNull(request.getDetail())) {
        for (Object entity : firstReport.getGrandTotalDatePivot()) {
          grandTotals.add(Objects.nonNull(entity) ? entity.toString() : "");
        }
      }

      // Custom column totals come last, one per definition up to five, matching the order used in
      // the detail rows.
      if (request.isHasCustomColumnDefinitions()) {
        List<CustomColumnDefinition> customColumnDefinitions =
            request.getCustomColumnDefinitions();
        int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);

        for (int i = 1; i <= numOptionalColumns; i++) {
          String optionalDetail =
              billReportsUtility.getOptionalGrandTotal(firstReport, i);
          grandTotals.add(optionalDetail);
        }
      }
    }
    return grandTotals;
  }

  /**
   * Rewrites both the request and the report metadata in place: it validates detail and the custom
   * date column, sets column visibility, formats, actions and localized labels, and adds date
   * pivot and custom columns; a conflict between a pivot column and a filter throws
   * UnprocessableEntityException.
   */
  private void setAppLevelAdjustments(BillListReportRequest request,
      ReportMetaDataEntity reportMetaDataEntity, User user)
      throws UnprocessableEntityException {
    var bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
    // A detail value outside the allowed person row-detail types is cleared, which turns the
    // request into a flat list.
    if (Objects
        .nonNull(request.getDetail()) &&
        !BillReportsUtility.BILL_LIST_PERSON_ROW_DETAIL_TYPES.contains(request.getDetail())) {
      request.setDetail(null);
    }
    // A request missing either date bound never shows the chart icon.
    if (request.getDateStart() == null || request.getDateEnd() == null) {
      request.setHideChartIcon(true);
    }

    // BillTypeProcessor is an inner class of BillReportsUtility, so it is created through the
    // injected utility instance.
    BillReportsUtility.BillTypeProcessor billTypeProcessor = billReportsUtility.new BillTypeProcessor();
    billTypeProcessor.processRequest(reportMetaDataEntity, request, user, true);

    // subscriber type 2: organization columns with visibility 2 are switched to visible
    if (Objects.nonNull(request.getSubscribers()) && request.getSubscribers() == 2) {
      reportMetaDataEntity.getAttributes().stream()
          .filter(attribute -> ("organization").contains(
              attribute.getValue()) &&
              attribute.getVisible().equals(2))
          .forEach(attribute -> attribute.setVisible(1));
    }

    // show bill date data or not
    Attribute billDateAttr = reportMetaDataEntity.getAttributes().stream()
        .filter(attr -> attr.getValue().equals("billDate")).findFirst().orElseGet(Attribute::new);
    // For a "date" detail the bill date gets visibility 3; otherwise it keeps its visibility, with
    // null counted as 1, and this value also drives the bill count visibility further down.
    int billDateVisible =
        !Objects.isNull(request.getDetail()) && "date".equals(request.getDetail()) ? 3
            : Objects.requireNonNullElse(billDateAttr.getVisible(), 1);
    // Taken from the visibility before it is overwritten, so a visible bill date with a "date"
    // detail gives billDateVisible 3 but showBillDate true, and the export flag below is then
    // true.
    boolean showBillDate =
        Objects.isNull(billDateAttr.getVisible()) || billDateAttr.getVisible() == 1;
    billDateAttr.setVisible(billDateVisible);
    // Only fullDate equal to 1 shows full dates; null or any other value shows the bill date by
    // month.
    if (Objects.nonNull(request.getFullDate()) && request.getFullDate().equals(1)) {
      billDateAttr.setFormat("defaultDate");
    } else {
      billDateAttr.setFormat("month");
    }
    billDateAttr.setRefresh(true);
    billDateAttr.setInheritParentForExport(
        showBillDate && Objects.nonNull(request.getDetail()));

    // visible value filter columns (except bill count) become pivotable
    if (showBillDate) {
      reportMetaDataEntity.getAttributes().stream()
          .filter(attribute -> BillReportsUtility.BILL_LIST_ORG_VALUE_FILTER_COLUMNS.contains(
              attribute.getValue()))
          .filter(attribute -> attribute.getVisible() == 1 &&
              !"billCount".equals(attribute.getValue()))
          .forEach(attribute -> attribute.setPivotable(1));
    }

    // A custom date column that is not a key of the SQL column map is cleared, so only known
    // columns can be pivoted.
    if (StringUtils.hasLength(request.getCustomDateColumn()) && !BillReportsUtility.BILL_LIST_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP.containsKey(
        request.getCustomDateColumn())) {
      request.setCustomDateColumn(null);
    }

    // Bill item and item-type breakdowns get visibility 3 on the calculated difference column.
    if (Objects.nonNull(request.getDetail()) &&
        (request.getDetail().equals("Billitem") ||
            request.getDetail().equals("Billitemtype_L1") ||
            request.getDetail().equals("Billitemtype_L2")
            || request.getDetail().equals("Billitemtype_L3"))
    ) {
      reportMetaDataEntity.getAttributes().stream()
          .filter(attribute -> attribute.getValue().equals("calculatedDiff")).findFirst()
          .ifPresent(a -> a.setVisible(3));
    }

    // The conflict check below reads valueFilters and detailFilterColumns only after these two
    // calls have run.
    billReportsUtility.transmuteDetailValueFilters(request);
    billReportsUtility.transmuteCustomColumnFilters(request, true);
    // a custom date column replaces the bill date with date pivot columns
    if (StringUtils.hasLength(request.getCustomDateColumn()) &&
        Objects
            .isNull(request.getDetail())) {

      // A column used as the date pivot may not also appear in value filters, detail filter
      // columns or the base columns of any custom column; any such overlap throws with a localized
      // message.
      if (
          (!CollectionUtils.isEmpty(request.getValueFilters()) &&
              request.getValueFilters().stream()
                  .map(ValueFilters::getColumn)
                  .toList()
                  .contains(request.getCustomDateColumn()))
              || (!CollectionUtils.isEmpty(request.getDetailFilterColumns()) &&
                  request.getDetailFilterColumns()
                      .contains(request.getCustomDateColumn()))
              || (!CollectionUtils.isEmpty(request.getCustomColumnDefinitions()) &&
                  request.getCustomColumnDefinitions()
                      .stream()
                      .map(CustomColumnDefinition::getBaseColumns)
                      .toList().stream()
                      .flatMap(Collection::stream)
                      .toList()
                      .contains(request.getCustomDateColumn()))
      ) {
        throw new UnprocessableEntityException(
            bundle.getString("column_can_not_be_pivot_and_filter"));
      }
      // The pivot replaces the normal figures: the bill date, the value-filter columns and the
      // bill-item columns all get visibility 3 before the pivot columns are added.
      billDateAttr.setVisible(3);
      billDateAttr.setRefresh(false);
      for (String attr : BillReportsUtility.BILL_LIST_ORG_VALUE_FILTER_COLUMNS) {
        reportMetaDataEntity.getAttributes().stream()
            .filter(attribute -> attribute.getValue().equals(attr))
            .findFirst()
            .ifPresent(a -> a.setVisible(3));
      }

      for (String attr : BillReportsUtility.BILL_ITEM_COLUMN_ORG_VALUE_FILTER_COLUMNS) {
        reportMetaDataEntity.getAttributes().stream()
            .filter(attribute -> attribute.getValue().equals(attr))
            .findFirst()
            .ifPresent(a -> a.setVisible(3));
      }
      List<Attribute> attributes = new ArrayList<>();
      // At most 30 pivot columns are added; the display list must have an entry for each raw
      // entry, and each entry must contain a space, or the split lookup throws.
      for (int j = 0; j < Math.min(request.getCustomRawDateColumnList().size(), 30); j++) {
        Attribute attribute = new Attribute();
        attribute.setVisible(4);
        // The first word of the display entry is localized through the bundle and the second is
        // appended as is, so an entry "A B" becomes the bundle text for "A", a space, then "B".
        attribute.setTooltip(
            bundle.getString(
                request.getCustomDisplayDateColumnList().get(j).split(" ")[0])
                + " " +
                request.getCustomDisplayDateColumnList().get(j).split(" ")[1]);
        attribute.setText(
            bundle.getString(
                request.getCustomDisplayDateColumnList().get(j).split(" ")[0])
                + " " +
                request.getCustomDisplayDateColumnList().get(j).split(" ")[1]);
        attribute.setSortable(true);
        attribute.setValue(request.getCustomRawDateColumnList().get(j));
        attribute.setWidth(120);
        attribute.setExcludeVisibility(true);
        attribute.setPivot(true);
        attribute.setValueWrapper("datePivot");
        attribute.setValueFilter(1);
        attribute.setFilter("value-filters");
        attributes.add(attribute);
      }

      reportMetaDataEntity.getAttributes().addAll(attributes);
      // Only the local flag changes; it makes the firstName and gsmNo actions below single-action
      // for pivoted reports.
      showBillDate = false;
    }

    reportMetaDataEntity.getAttributes().stream()
        .filter(attribute -> BillReportsUtility.BILL_DETAILS_PERSON_VALUE_FILTER_COLUMNS.contains(
            attribute.getValue()))
        .forEach(attribute -> attribute.setValueFilter(1));

    // Without a type filter the bill-item columns lose their value filter, after the person
    // value-filter columns have been switched on.
    if (!request.getHasTypeFilter()) {
      reportMetaDataEntity.getAttributes().stream()
          .filter(attribute -> BillReportsUtility.BILL_ITEM_COLUMN_ORG_VALUE_FILTER_COLUMNS.contains(
              attribute.getValue()))
          .forEach(attribute -> attribute.setValueFilter(0));
    }

    Attribute lineTypeAttr = reportMetaDataEntity.getAttributes().stream()
        .filter(attr -> attr.getValue().trim().equals("lineType")).findAny()
        .orElseGet(Attribute::new);
    // A "linetype" detail gives lineType visibility 0; otherwise its current visibility is kept.
    Integer lineTypeVisible =
        Objects.nonNull(request.getDetail()) && "linetype".equals(request.getDetail()) ? 0
            : lineTypeAttr.getVisible();
    lineTypeAttr.setVisible(lineTypeVisible);
    Attribute billCountAttr = reportMetaDataEntity.getAttributes().stream()
        .filter(attr -> attr.getValue().trim().equals("billCount")).findAny()
        .orElseGet(Attribute::new);
    // When the bill date ends up with visibility 1 the bill count gets 3; this uses
    // billDateVisible, set before any custom date pivot changed the bill date.
    Integer billCountVisible =
        billDateVisible == 1 ? 3
            : billCountAttr.getVisible();
    billCountAttr.setVisible(billCountVisible);
    billCountAttr.setRefresh(true);
    Attribute firstNameAttr = reportMetaDataEntity.getAttributes().stream()
        .filter(attr -> attr.getValue().strip().equals("firstName")).findAny().orElseGet(
            Attribute::new);
    // firstName and gsmNo cells act as filters that redirect to the all-bills list, allowing
    // multiple actions only while the bill date is shown.
    firstNameAttr.setAction(ActionAttr.builder().type("filter").scopeRedirect(true)
        .multipleAction(showBillDate)
        .redirectUrl("/report/bill/list/all").build());

    Attribute gsmNoAttr = reportMetaDataEntity.getAttributes().stream()
        .filter(attr -> attr.getValue().strip().equals("gsmNo")).findAny().orElseGet(
            Attribute::new);
    gsmNoAttr.setAction(ActionAttr.builder().type("filter").scopeRedirect(true)
        .multipleAction(showBillDate)
        .redirectUrl("/report/bill/list/all").build());

    billReportsUtility.setReportColumnWidth(reportMetaDataEntity,
        BillReportsUtility.BILL_DETAILS_PERSON_COLUMN_WIDTHS);

    billReportsUtility.setReportColumnFormat(reportMetaDataEntity, request);
    billReportsUtility.setReportColumnAlign(reportMetaDataEntity, BillReportsUtility.BILL_REPORT_COLUMN_ALIGN);

    // Text and tooltip hold bundle keys at this point and are replaced by their localized values;
    // if a key is missing, the remaining steps for that attribute are skipped and a warning is
    // logged.
    reportMetaDataEntity.getAttributes().forEach(attribute -> {
      try {
        attribute.setTooltip(bundle.getString(attribute.getTooltip()));
        attribute.setText(bundle.getString(attribute.getText()));
        // Export inheritance is reset for every column from the person inheritable set, then
        // widened for bill-item breakdowns.
        attribute.setInheritParentForExport(
            BillReportsUtility.BILL_LIST_EXPORT_PERSON_INHERITABLE_PARENT_COLUMNS.contains(
                attribute.getValue()));
        if (Objects
            .nonNull(request.getDetail()) &&
            BillReportsUtility.BILL_LIST_ORG_ROW_DETAIL_BILL_ITEM_TYPES.contains(request.getDetail())) {
          // For bill-item breakdowns a column inherits its parent in export if it is in the
          // item-detail set or is already flagged, and its consolidate function comes from the
          // rule map, defaulting to SUM.
          attribute.setInheritParentForExport(
              BillReportsUtility.BILL_DETAIL_EXPORT_ORG_BILL_ITEM_DETAILS_INHERITABLE_PARENT_COLUMNS.contains(
                  attribute.getValue()) ||
                  Objects.nonNull(attribute.getInheritParentForExport()) &&
                      Boolean.TRUE.equals(attribute.getInheritParentForExport()));
          attribute.setDataConsolidateFunction(
              BillReportsUtility.BILL_DETAIL_EXPORT_ORG_BILL_ITEM_DETAILS_CONSOLIDATE_RULES.getOrDefault(
                  attribute.getValue(),
                  DataConsolidateFunction.SUM));
        }
      } catch (MissingResourceException ignore) {
        getLogger().warn(
            String.format("Either %s or %s resource missing.", attribute.getText(),
                attribute.getTooltip()));
      }
    });
    if (request.isHasCustomColumnDefinitions()) {
      // When the bill date is not visible 1 and the sort field is a custom column placeholder, the
      // chart icon is hidden; request.getSort() must be non-null here.
      if (!billDateAttr.getVisible().equals(1)) {
        boolean canNotRequestHeavyCalculation = request.getCustomColumnDefinitions().stream()
            .anyMatch(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName()
                .equals(request.getSort().replace("-", "").strip()));
        if (canNotRequestHeavyCalculation) {
          request.setHideChartIcon(true);
        }
      }

      // Custom columns are appended after the localization loop, so their names and tooltips are
      // used directly from the definitions rather than looked up in the bundle.
      List<Attribute> attributes = new ArrayList<>();
      List<CustomColumnDefinition> customColumnDefinitions =
          request.getCustomColumnDefinitions();
      for (int j = 0; j < Math.min(customColumnDefinitions.size(), 5); j++) {
        Attribute attribute = new Attribute();
        attribute.setVisible(4);
        attribute.setTooltip(customColumnDefinitions.get(j).getColumnTooltip());
        attribute.setText(customColumnDefinitions.get(j).getColumnName());
        attribute.setSortable(true);
        // The values optional1 to optional5 match the row fields and the placeholders that getBar
        // and getBarForBreakdown check.
        attribute.setValue("optional" + (j + 1));
        attribute.setWidth(customColumnDefinitions.get(j).getCustomColumnWidth());
        attribute.setExcludeVisibility(true);
        if (Objects
            .nonNull(request.getDetail()) &&
            BillReportsUtility.BILL_LIST_ORG_ROW_DETAIL_BILL_ITEM_TYPES.contains(request.getDetail())) {
          // In bill-item breakdowns custom columns inherit their parent in export and are averaged
          // rather than summed.
          attribute.setInheritParentForExport(true);
          attribute.setDataConsolidateFunction(DataConsolidateFunction.AVERAGE);
        }
        attributes.add(attribute);
      }
      reportMetaDataEntity.getAttributes().addAll(attributes);
    }
    // Filter triggers are set only after every date pivot and custom column has been added.
    billReportsUtility.setColumnFilterTriggers(reportMetaDataEntity);
    // For NO_DATA subscribers this runs last and overrides earlier choices: the chart is hidden,
    // the detail is cleared, and every column not at visibility 2 gets 3; factory then runs in
    // flat mode.
    if (Objects.nonNull(request.getSubscribers()) &&
        request.getSubscribers().equals((short) SubscriberEnums.NO_DATA.getValue())) {
      request.setHideChartIcon(true);
      request.setDetail(null);
      reportMetaDataEntity.getAttributes().forEach(attribute -> {
        if (attribute.getVisible() != 2) {
          attribute.setVisible(3);
        }
      });
    }
  }

  /**
   * Returns a map holding up to three keys, "pieChart", "barChart" and "chart_title", or null for
   * GSM-report favourites; the sort key it builds picks which bar-service method supplies the
   * series.
   */
  private Map<String, Object> buildCharts(
      BillListReportRequest request,
      List<BillListPersonReport> billListReportList, User user, boolean showBillDate) {
    Map<String, Object> charts = new HashMap<>();
    ArrayList<Object> chartList = new ArrayList<>();

    if (Objects
        .nonNull(request.getGsmReportsFavReportIds()) && !request.getGsmReportsFavReportIds()
        .isEmpty()) {
      return null;
    }

    Integer showGraph = user.getShowGraph();
    // The sort field is compared with every "-" removed and surrounding whitespace stripped, so
    // "-itemCost" counts as an item order.
    boolean isItemOrder = request.getSort().strip().replace("-", "")
        .equals("itemCost") ||
        request.getSort().strip().replace("-", "")
            .equals("itemDiscountedCost");
    boolean isCostSort = request.getSort().strip().replace("-", "")
        .equals("cost");
    // linetype and date breakdowns are not ordered by cost
    List<String> subDetails = List.of("linetype", "date");
    // getCostOrder is true only for a non-empty detail other than linetype and date, meaning a
    // bill-item style breakdown.
    boolean getCostOrder =
        StringUtils.hasLength(request.getDetail()) &&
            subDetails.stream().noneMatch(subDetail -> request
                .getDetail().equals(subDetail));
    boolean isCustomColumnOrder = false;
    boolean hidePie = false;

    if (request.isHasCustomColumnDefinitions()) {

      // a formula dividing by a bracketed column hides the pie chart
      Pattern pattern = Pattern.compile("/\\s*\\[.*?]");
      // isCustomColumnOrder is true when the cleaned sort field equals a custom column
      // placeholder, such as "optional2".
      isCustomColumnOrder = request.getCustomColumnDefinitions().stream()
          .anyMatch(
              customColumnDefinition -> customColumnDefinition
                  .getColumnPlaceholderName()
                  .equals(request.getSort().replace("-", "").strip()));
      CustomColumnDefinition sortCustomColumn =
          request.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition
              .getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst()
              .orElse(null);
      if (Objects.nonNull(sortCustomColumn)) {
        // The pattern matches a slash, optional spaces and a bracketed name, so a formula "[a] /
        // [b]" hides the pie chart while "[a] * 2" does not.
        Matcher matcher = pattern.matcher(sortCustomColumn
            .getColumnFormula());
        hidePie = matcher.find();
      }
    }

    boolean hasNegativeValue = false;

    // Counts the distinct GSM numbers in the rows; more than one is needed for the pie chart in
    // flat mode.
    long orgCount =
        billListReportList.stream().map(BillListPersonReport::getGsmNo).distinct()
            .count();

    DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    LocalDateTime startDate =
        Objects.nonNull(request.getDateStart()) ? LocalDateTime.parse(request.getDateStart(),
            formatterDate) : LocalDateTime.now();

    LocalDateTime endDate =
        Objects.nonNull(request.getDateEnd()) ? LocalDateTime.parse(request.getDateEnd(),
            formatterDate) : LocalDateTime.now();
    // Missing bounds fall back to now; the count is whole months, so a range just over one month
    // gives 1 and does not count as multiple dates.
    long dateCount = ChronoUnit.MONTHS.between(startDate, endDate);

    boolean hasMultipleOrgDate = orgCount > 1 || dateCount > 1;

    String sortKey;
    // A custom date column becomes the sort key itself, which getBar does not match by name, so it
    // falls through to the dynamic-columns or cost bar.
    if (
        Objects.nonNull(request.getCustomDateColumn())) {
      sortKey = request.getCustomDateColumn();
    } else if (
        (getCostOrder && !request.getHasTypeFilter()) || (isItemOrder && !request.getHasTypeFilter())) {
      sortKey = isCustomColumnOrder ? request.getSort().strip().replace("-", "") : "cost";
    } else if (getCostOrder && isCostSort) {
      sortKey = "itemCost";
    } else {
      sortKey = request.getSort().strip().replace("-", "");
    }
    // Flat or date-detail requests chart only for users with showGraph 1 and only when there is
    // more than one GSM number or more than one whole month.
    if (
        Objects.nonNull(showGraph) && showGraph.equals(1)
            && (Objects.isNull(request.getDetail()) || request.getDetail().equals("date"))
            && !CollectionUtils.isEmpty(billListReportList) && hasMultipleOrgDate) {

      BarReportResponse barReportResponse = getBar(request, user, sortKey);
      ReportUtility.trimZeroEdges(barReportResponse, request);

      // The pie chart needs more than one GSM number; the bar chart instead needs more than one
      // month and either a date pivot or a visible bill date.
      if (orgCount > 1) {
        for (BarChartSeriesEntity entity : barReportResponse.getSeries()) {
          ArrayList<Object> chartEntityValues = new ArrayList<>();

          chartEntityValues
              .add(StringUtils.hasLength(entity.getName()) ? entity.getName() : "-");
          chartEntityValues
              .add(ReportUtility.cleanAndCombineSeriesValues(entity.getData()));

          chartList.add(chartEntityValues);
          // Each entry holds the series name and its combined value, and only Double elements are
          // tested; one negative value suppresses the pie chart for the whole response.
          for (Object value : chartEntityValues) {
            if (value instanceof Double) {
              Double number = (Double) value;
              if (number < 0) {
                hasNegativeValue = true;
                break;
              }
            }
          }
        }

        if (!hasNegativeValue && !hidePie) {
          ArrayList<CostReportResponse> pieChart = new ArrayList<>();
          pieChart.add(CostReportResponse.builder()
              .chartData(chartList).build());
          charts.put("pieChart", pieChart);
        }
      }
      if (dateCount > 1 && (Objects.nonNull(request.getCustomDateColumn()) || showBillDate)) {
        charts.put("barChart", barReportResponse);
      }

      // The title is added only when at least one chart was put into the map.
      if (!CollectionUtils.isEmpty(charts)) {
        charts.put("chart_title", barReportResponse.getReportTitle());
      }

    } else if (
        Objects.nonNull(showGraph) && showGraph.equals(1) && Objects
            .nonNull(request.getDetail())
            && !request.getDetail().equals("date")) {

      BarReportResponse barReportResponse =
          getBarForBreakdown(request, user, sortKey, getCostOrder);
      ReportUtility.trimZeroEdges(barReportResponse, request);

      for (BarChartSeriesEntity entity : barReportResponse.getSeries()) {
        ArrayList<Object> chartEntityValues = new ArrayList<>();

        chartEntityValues
            .add(StringUtils.hasLength(entity.getName()) ? entity.getName() : "-");
        chartEntityValues.add(ReportUtility.cleanAndCombineSeriesValues(entity.getData()));

        chartList.add(chartEntityValues);
        for (Object value : chartEntityValues) {
          if (value instanceof Double) {
            Double number = (Double) value;
            if (number < 0) {
              hasNegativeValue = true;
              break;
            }
          }
        }
      }

      // Unlike the flat path, the breakdown pie is shown whenever no value is negative and the
      // sort formula does not divide by a column.
      if (!hasNegativeValue && !hidePie) {
        ArrayList<CostReportResponse> pieChart = new ArrayList<>();
        pieChart
            .add(CostReportResponse.builder()
                .chartData(chartList).build());
        charts.put("pieChart", pieChart);
      }
      if (dateCount > 1 && (Objects.nonNull(request.getCustomDateColumn()) || showBillDate)) {
        charts.put("barChart", barReportResponse);
      }

      if (!CollectionUtils.isEmpty(charts)) {
        charts.put("chart_title", barReportResponse.getReportTitle());
      }
    }
    return charts;
  }

  /**
   * Returns "warningItem", "warningCost" or null; the item warning wins when both apply, and
   * favourite-report visibility is used to skip cost warnings for columns the saved report hides.
   */
  private String isWarning(BillListReportRequest request,
      ReportMetaDataEntity reportMetaDataEntity,
      List<? extends ReportModel> billListReportList) {
    List<BillListPersonReport> billListReports = billListReportList
        .stream()
        .map(e -> (BillListPersonReport) e)
        .collect(Collectors.toCollection(ArrayList::new));
    // The favourite report must exist for the given id, since its parameters are read without a
    // null check on it.
    FavouriteReport favouriteReport =
        favouriteReportService.show(request.getFavouriteReportId(), false, null);
    int calculatedCostFavVisible = 0;
    int calculatedDifFavVisible = 0;
    Map<String, Object> parameters =
        (Map<String, Object>) favouriteReport.getParameters();
    // The saved visibility entries at positions 8 and 9 are read as the calculated cost and
    // calculated difference visibility, and the list must have at least 10 entries; with no
    // parameters both count as visible further down.
    if (Objects.nonNull(favouriteReport.getParameters())) {
      List<Map<String, Integer>> visibilityList =
          (List) parameters.get("visibility");
      Map<String, Integer> calCostVisibility = visibilityList.get(8);
      calculatedCostFavVisible = calCostVisibility.get("visible");
      Map<String, Integer> calculatedDifVisibility = visibilityList.get(9);
      calculatedDifFavVisible = calculatedDifVisibility.get("visible");
    }

    // Any row with a positive type1NullCheck raises the item warning, except in the "Billitem"
    // breakdown.
    boolean warningItem = billListReports.stream().anyMatch(brr -> Objects
        .nonNull(brr.getType1NullCheck()) &&
        brr.getType1NullCheck() > 0) &&
        !"Billitem".equals(request.getDetail());

    Attribute calculatedCostAttr = reportMetaDataEntity.getAttributes().stream()
        .filter(attr -> attr.getValue().trim()
            .equals("calculatedCost"))
        .findAny().orElseGet(Attribute::new);
    // When no column matches, the fallback Attribute is looked up with indexOf, and the -1 checks
    // below keep get from being called with that index.
    int calculatedCostIdx = reportMetaDataEntity.getAttributes().indexOf(
        calculatedCostAttr);

    Attribute calculatedDifAttr = reportMetaDataEntity.getAttributes().stream()
        .filter(attr -> attr.getValue().trim()
            .equals("calculatedDiff"))
        .findAny().orElseGet(Attribute::new);
    int calculatedDifIdx = reportMetaDataEntity.getAttributes().indexOf(
        calculatedDifAttr);

    // A null calculated cost on any row raises the cost warning only if that column is visible 1
    // both in the metadata and in the favourite, or there is no favourite parameter map.
    boolean warningDiscountCost = billListReports.stream().anyMatch(brr -> Objects
        .isNull(brr.getCalculatedCost()));
    warningDiscountCost = warningDiscountCost &&
        !CollectionUtils.isEmpty(reportMetaDataEntity.getAttributes()) &&
        calculatedCostIdx != -1 &&
        reportMetaDataEntity.getAttributes().get(calculatedCostIdx).getVisible() == 1 &&
        (Objects.isNull(parameters) || calculatedCostFavVisible == 1);

    // The difference warning uses a null domestic cost limit on the original rows, which were not
    // given the "-" placeholder.
    boolean warningDiscountDif = billListReports.stream().anyMatch(brr -> Objects
        .isNull(brr.getDomesticCostLimit()));
    warningDiscountDif = warningDiscountDif &&
        !CollectionUtils.isEmpty(reportMetaDataEntity.getAttributes()) &&
        calculatedDifIdx != -1 &&
        reportMetaDataEntity.getAttributes().get(calculatedDifIdx).getVisible() == 1 &&
        (Objects.isNull(parameters) || calculatedDifFavVisible == 1);

    if (warningItem) {
      return "warningItem";
    } else if (warningDiscountCost || warningDiscountDif) {
      return "warningCost";
    } else {
      return null;
    }
  }

  /**
   * Picks the repository by mode: flat lists use the date repository for a custom date pivot, the
   * lines repository without a type filter, and the list repository otherwise; breakdowns use the
   * list repository for item types or a type filter and the lines repository otherwise.
   */
  private List<BillListPersonReport> factory(BillListReportRequest request,
      ResourceBundle bundle, boolean showBillDate) {
    if (Objects.isNull(request.getDetail())) {
      if (
          StringUtils.hasLength(request.getCustomDateColumn())) {
        // getBillList takes the bundle first and getBillDetail takes the request first; the beans
        // are looked up on every call.
        return getBean(BillPersonListDateReportRepository.class).getBillList(bundle, request,
            showBillDate);
      } else if (!request.getHasTypeFilter()) {
        return getBean(BillLinesPersonListReportRepository.class)
            .getBillList(bundle, request, showBillDate);
      } else {
        return getBean(BillPersonListReportRepository.class)
            .getBillList(bundle, request, showBillDate);
      }
    } else {
      if (request.getDetail().equals("Billitemtype_L1") ||
          request
              .getDetail().equals("Billitemtype_L2")
          || request.getDetail().equals("Billitemtype_L3")
          || request.getDetail().equals("Billitem") || request.getHasTypeFilter()) {
        return getBean(BillPersonListReportRepository.class)
            .getBillDetail(request, bundle, showBillDate);
      } else {
        return getBean(BillLinesPersonListReportRepository.class)
            .getBillDetail(request, bundle, showBillDate);
      }
    }
  }

  /**
   * Maps the sort key to a bar-service method; fixed column keys come first, then custom
   * placeholders, then bill-item-type aliases, and every other key falls back to the cost bar.
   */
  private BarReportResponse getBar(
      BillListReportRequest request, User user, String sortKey) {
    switch (sortKey) {
      case "billCount": // Fatura Sayısı
        return billListPersonBarReportService.getBillCountBar(request, user);
      case "calculatedDiff": // Hesaplanan Fark
        return billListPersonBarReportService.getCalculatedDiffBar(request, user);
      case "calculatedCost": // Hesaplanan Ücret
        return billListPersonBarReportService.getDiscountedCostBar(request, user);
      case "itemCost": // Fatura Satırı Tutarı (VAT)
        return billListPersonBarReportService.getBillItemCostBar(request, user);
      case "itemDiscountedCost": // Fatura Satırı Tutarı
        return billListPersonBarReportService.getBillItemDiscountedCostBar(request, user);
      default:
        if (request.isHasCustomColumnDefinitions()) {

          // A placeholder key is used only when a custom definition actually declares it;
          // otherwise the key falls through to the alias and cost checks.
          if ("optional1".equals(sortKey) && request.getCustomColumnDefinitions().stream()
              .map(CustomColumnDefinition::getColumnPlaceholderName)
              .anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
            return billListPersonBarReportService.getOptional1Bar(request, user);
          }

          if ("optional2".equals(sortKey) && request.getCustomColumnDefinitions().stream()
              .map(CustomColumnDefinition::getColumnPlaceholderName)
              .anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
            return billListPersonBarReportService.getOptional2Bar(request, user);
          }

          if ("optional3".equals(sortKey) && request.getCustomColumnDefinitions().stream()
              .map(CustomColumnDefinition::getColumnPlaceholderName)
              .anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
            return billListPersonBarReportService.getOptional3Bar(request, user);
          }

          if ("optional4".equals(sortKey) && request.getCustomColumnDefinitions().stream()
              .map(CustomColumnDefinition::getColumnPlaceholderName)
              .anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
            return billListPersonBarReportService.getOptional4Bar(request, user);
          }

          if ("optional5".equals(sortKey) && request.getCustomColumnDefinitions().stream()
              .map(CustomColumnDefinition::getColumnPlaceholderName)
              .anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
            return billListPersonBarReportService.getOptional5Bar(request, user);
          }
        }

        // With a bill-item-type filter, a sort key among its aliases gets the dynamic-columns bar
        // and any other key gets the cost bar.
        if (request.getBillItemTypeFilter() != null) {
          if (!request.getBillItemTypeFilter().getAliases().contains(sortKey)) {
            return billListPersonBarReportService.getBillCostBar(request, user);
          }
          return billListPersonBarReportService.getDynamicColumnsBar(request, user);
        }

        return billListPersonBarReportService.getBillCostBar(request, user);
    }
  }

  /**
   * Same mapping as getBar for the breakdown bar service, except that itemCostOrder, the
   * cost-order flag from buildCharts, bypasses the alias check and can switch the fallback to the
   * item cost bar.
   */
  private BarReportResponse getBarForBreakdown(
      BillListReportRequest request, User user,
      String sortKey, boolean itemCostOrder) {
    switch (sortKey) {
      case "billCount": // Fatura Sayısı
        return billPersonBreakdownBarReportService.getBillCountBar(request, user);
      case "itemCost": // Fatura Satırı Tutarı (VAT)
        return billPersonBreakdownBarReportService.getItemBillCostBar(request, user);
      case "calculatedDiff": // Hesaplanan Fark
        return billPersonBreakdownBarReportService.getCalculatedDiffBar(request, user);
      case "calculatedCost": // Hesaplanan Ücret
        return billPersonBreakdownBarReportService.getDiscountedCostBar(request, user);
      case "itemDiscountedCost": // Fatura Satırı Tutarı
        return billPersonBreakdownBarReportService.getBillItemDiscountedCostBar(request,
            user);
      default:
        if (request.isHasCustomColumnDefinitions()) {

          if ("optional1".equals(sortKey) && request.getCustomColumnDefinitions().stream()
              .map(CustomColumnDefinition::getColumnPlaceholderName)
              .anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
            return billPersonBreakdownBarReportService.getOptional1Bar(request, user);
          }

          if ("optional2".equals(sortKey) && request.getCustomColumnDefinitions().stream()
              .map(CustomColumnDefinition::getColumnPlaceholderName)
              .anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
            return billPersonBreakdownBarReportService.getOptional2Bar(request, user);
          }

          if ("optional3".equals(sortKey) && request.getCustomColumnDefinitions().stream()
              .map(CustomColumnDefinition::getColumnPlaceholderName)
              .anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
            return billPersonBreakdownBarReportService.getOptional3Bar(request, user);
          }

          if ("optional4".equals(sortKey) && request.getCustomColumnDefinitions().stream()
              .map(CustomColumnDefinition::getColumnPlaceholderName)
              .anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
            return billPersonBreakdownBarReportService.getOptional4Bar(request, user);
          }

          if ("optional5".equals(sortKey) && request.getCustomColumnDefinitions().stream()
              .map(CustomColumnDefinition::getColumnPlaceholderName)
              .anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
            return billPersonBreakdownBarReportService.getOptional5Bar(request, user);
          }
        }

        // For a cost-ordered breakdown the dynamic alias check is skipped, so with detail
        // "Billitem", a type filter and sort "alias1" the key "alias1" falls through to the item
        // cost bar.
        if (!itemCostOrder && request.getBillItemTypeFilter() != null) {
          if (!request.getBillItemTypeFilter().getAliases().contains(sortKey)) {
            return billPersonBreakdownBarReportService.getBillCostBar(request, user);

          }
          return billPersonBreakdownBarReportService
              .getDynamicColumnsBar(request, user);
        }

        // The item cost bar is used only when the order is a cost order and a type filter is set;
        // every other remaining key gets the cost bar.
        return itemCostOrder && request.getHasTypeFilter() ?
            billPersonBreakdownBarReportService.getItemBillCostBar(request, user) :
            billPersonBreakdownBarReportService.getBillCostBar(request, user);
    }

  }
}
