/*
 * Builds the department distribution report in the same shape as the country report.
 * Per-department rows are summed into totals, the first five become table rows and labelled chart
 * slices, and the remaining rows collapse into an "other" bucket. Each shown row also looks up its
 * company through the company repository, so the table row carries department and company
 * text/value pairs. The sort column picks the charted measure, unitType 1 suppresses call counts,
 * and only the outgoing direction adds cost columns and the outgoing title.
 */
package com.evberex.communicationsuite.services.dashboards.charts;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryDepartmentCallEntity;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.settings.Company;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.IDepartmentReportNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsCompanyRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.IDepartmentReportNuxtService;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.ReportUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;

@Service
public class DepartmentReportNuxtService implements IDepartmentReportNuxtService {

    /**
     * Supplies per-department rows whose cost is a string; every cost is parsed with
     * Double.valueOf, so a non-numeric cost throws NumberFormatException.
     */
    private IDepartmentReportNuxtRepository departmentReportRepository;
    private ReportUtility reportUtility;
    /**
     * Queried once per shown row for the department's company; its name and id are read without a
     * null check, so every shown department must resolve to a company.
     */
    private ISettingsCompanyRepository settingsCompanyRepository;
    public static final int ALL = 0;
    /**
     * Only this direction adds cost cells, cost slices and cost in the total and other rows; any
     * other value, ALL included, takes the incoming path.
     */
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;

    /**
     * @param request reportRquest object
     * @return data to put in chart and table
     */

    @Override
    public CostReportResponse getDepartmentData(CallListReportNuxtRequest request, User actualUser) throws BadRequestException {
        // Bundle resolved for the user's locale, used for the title parts and the sort column
        // error text.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(actualUser.getLocale()));
        // Row order as returned decides which five departments are shown by name.
        List<SummaryDepartmentCallEntity> departmentCostList = departmentReportRepository.getDepartmentCosts(request);
        Integer unitType = request.getUnitType();
        Integer direction = request.getDirection();

        Long totalCallCount = 0L;
        Long totalLegCount = 0L;
        Long totalDuration = 0L;
        Double totalCost = 0D;

        // First pass: totals over every row, needed later as divisors for chart percentages. With
        // unitType 1 the call-count total is reset to 0 on each step.
        for (int i = 0; i < departmentCostList.size(); i++) {
            totalLegCount += departmentCostList.get(i).getLegCount();
            totalCallCount = unitType == 1 ? 0L : (totalCallCount += departmentCostList.get(i).getCallCount());
            totalDuration += departmentCostList.get(i).getDuration();
            totalCost += Double.valueOf(departmentCostList.get(i).getCost());
        }

        List<Object> tableList = new ArrayList<>();
        List<Object> chartList = new ArrayList<>();
        Long otherCallCount = 0L;
        Long otherLegCount = 0L;
        Long otherDuration = 0L;
        Double otherCost = 0D;
        // Null becomes an empty string because switching on a null String throws
        // NullPointerException; the empty string hits the default branch and raises
        // BadRequestException.
        String sortCol = request.getSortCol() != null ? request.getSortCol() : "";

        // Second pass: indexes 0 to 4 become named entries, and from index 5 on only the other
        // sums grow.
        for (int i = 0; i < departmentCostList.size(); i++) {
            if (i < 5) {
                List<Object> tableArray = new ArrayList<>();
                List<Object> chartArray = new ArrayList<>();

                // Table row order: name, call count unless unitType is 1, leg count, formatted
                // duration, cost for OUTGOING only, then the actions map.
                tableArray.add(departmentCostList.get(i).getName());

                if (unitType != 1) {
                    tableArray.add(departmentCostList.get(i).getCallCount());
                }
                tableArray.add(departmentCostList.get(i).getLegCount());
                tableArray.add(DateTimeUtility.setDurationOfReports(departmentCostList.get(i).getDuration(),
                        request.getDurationType(), request.getDigitsAfterFloatPoint()));
                if (request.getDirection() == OUTGOING) {
                    tableArray.add(Formatter.formatFloatingPoint(departmentCostList.get(i).getCost(), request.getDigitsAfterFloatPoint())
                            .replaceAll(",", "").trim());
                }

                Map<String, String> department = new HashMap<>();
                Map<String, String> companyInfo = new HashMap<>();
                // One company lookup per shown row, so at most five lookups per request.
                Company company = settingsCompanyRepository.findCompanyByDepartmentId(departmentCostList.get(i).getDepartmentId());

                // Department and company are stored as text/value pairs, with ids converted to
                // strings.
                Map<String, Map<String, String>> actions = new HashMap<>();
                department.put("text", departmentCostList.get(i).getName());
                department.put("value", departmentCostList.get(i).getDepartmentId().toString());
                companyInfo.put("text", company.getName());
                companyInfo.put("value", company.getId().toString());
                actions.put("department", department);
                actions.put("company", companyInfo);
                tableArray.add(actions);
                // Each label reads "name - N%", with N the rounded share of the total. Example:
                // legCount 40 of totalLegCount 160 gives round(4000 / 160.0) = 25.
                switch (sortCol) {
                case "callleg":
                    chartArray.add(
                            departmentCostList.get(i).getName()
                                    .concat(" - ")
                                    .concat(String.valueOf(Math.round(
                                            Double.valueOf(departmentCostList.get(i).getLegCount() * 100L).doubleValue()
                                                    / Double.parseDouble(totalLegCount.toString()))))
                                    .concat("%"));
                    chartArray.add(departmentCostList.get(i).getLegCount());
                    break;
                case "duration":
                    chartArray.add(
                            departmentCostList.get(i).getName()
                                    .concat(" - ")
                                    .concat(String.valueOf(Math.round(
                                            Double.valueOf(departmentCostList.get(i).getDuration() * 100L).doubleValue()
                                                    / Double.parseDouble(totalDuration.toString()))))
                                    .concat("%"));
                    // Type 2 charts a double; null, 1 and 3 chart a long formatted with type 1;
                    // any other type adds only the label.
                    if (!Objects.isNull(request.getDurationType())
                            && (request.getDurationType() != 1 && request.getDurationType() != 3)) {
                        if (request.getDurationType() == 2) {
                            chartArray.add(Double
                                    .parseDouble(DateTimeUtility.setDurationOfReports(departmentCostList.get(i).getDuration(),
                                            request.getDurationType(), request.getDigitsAfterFloatPoint())));
                        }
                    } else {
                        chartArray.add(Long.parseLong(DateTimeUtility.setDurationOfReports(
                                departmentCostList.get(i).getDuration(), 1, request.getDigitsAfterFloatPoint())));
                    }
                    break;
                case "cost":
                    // The cost string is parsed before scaling. Example: cost "12.5" of totalCost
                    // 50 gives round(1250 / 50.0) = 25; for non-outgoing requests this entry stays
                    // empty.
                    if (direction == OUTGOING) {
                        chartArray.add(departmentCostList.get(i).getName()
                                .concat(" - ")
                                .concat(String.valueOf(
                                        Math.round(Double.valueOf(departmentCostList.get(i).getCost()).doubleValue() * 100D
                                                / Double.parseDouble(totalCost.toString()))))
                                .concat("%"));
                        chartArray.add(Double.parseDouble(Formatter
                                .formatFloatingPoint(departmentCostList.get(i).getCost(), request.getDigitsAfterFloatPoint())
                                .replaceAll(",", "").trim()));
                    }
                    break;
                case "callcount":
                    if (unitType != 1) {
                        chartArray.add(
                                departmentCostList.get(i).getName()
                                        .concat(" - ")
                                        .concat(String.valueOf(Math
                                                .round(Double.valueOf(departmentCostList.get(i).getCallCount() * 100L).doubleValue()
                                                        / Double.parseDouble(totalCallCount.toString()))))
                                        .concat("%"));
                        chartArray.add(departmentCostList.get(i).getCallCount());
                    }
                    break;
                default:
                    // An unknown sort column fails on the first row, before any other bucket is
                    // built.
                    throw new BadRequestException(messages.getString("Sort_Col_Error"));
                }
                // Both lists gain one entry per shown row, so entry k of each belongs to the same
                // department until the other slice is appended to the chart list.
                tableList.add(tableArray);
                chartList.add(chartArray);
                /*
                 * CHART PART UP THERE **
                 */
            } else {
                // Rows past the fifth only feed the other sums; the other call count stays 0 when
                // unitType is 1.
                otherLegCount += departmentCostList.get(i).getLegCount();
                otherCallCount = unitType == 1 ? 0L : (otherCallCount += departmentCostList.get(i).getCallCount());
                otherDuration += departmentCostList.get(i).getDuration();
                otherCost += Double.valueOf(departmentCostList.get(i).getCost());
            }
        }
        // Appends the other slice for the same measure even when it is 0; this switch also runs
        // for an empty list, so a bad sort column is still rejected.
        switch (sortCol) {
        case "callleg":
            chartList.add(reportUtility.createOtherCostListForChartList(actualUser, otherLegCount, totalLegCount));
            break;
        case "cost":
            // Other and total cost are rounded to the requested digits, as in the table cells,
            // before the share is computed.
            if (direction == OUTGOING) {
                chartList.add(reportUtility.createOtherCostListForChartList(actualUser,
                        Double.valueOf(Formatter.formatFloatingPoint(otherCost.toString(), request.getDigitsAfterFloatPoint())
                                .replaceAll(",", "").trim()),
                        Double.valueOf(Formatter.formatFloatingPoint(totalCost.toString(), request.getDigitsAfterFloatPoint())
                                .replaceAll(",", "").trim())));

            }
            break;
        case "duration":
            chartList.add(reportUtility.createOtherCostListForChartList(actualUser, otherDuration, totalDuration));
            break;
        case "callcount":
            if (unitType != null && unitType != 1) {
                chartList.add(reportUtility.createOtherCostListForChartList(actualUser, otherCallCount, totalCallCount));
            }
            break;
        default:
            throw new BadRequestException(messages.getString("Sort_Col_Error"));
        }

        // Unlike the country report there is no unitType branch here: the call-count overloads are
        // always used, and both call counts are 0 when unitType is 1. The other row is returned
        // only when more than five rows existed.
        if (direction == OUTGOING) {
            List<Object> tableTotal = reportUtility.fillTotalTable(actualUser, totalCallCount, totalLegCount,
                    DateTimeUtility.setDurationOfReports(totalDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()),
                    Formatter.formatFloatingPoint(totalCost.toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
            List<Object> tableOther = reportUtility.fillOtherTable(actualUser, otherLegCount, otherCallCount,
                    DateTimeUtility
                            .setDurationOfReports(otherDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()),
                    Formatter.formatFloatingPoint(otherCost.toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
            List<String> tableHeaders = reportUtility.fillHeadersTable(actualUser, "Department", request);
            return CostReportResponse
                    .builder()
                    .chartData(chartList)
                    .tableData(tableList)
                    .pageTitle(messages.getString("Distribution_by_department").concat(" - ").concat(messages.getString("Outgoing")))
                    .tableHeaders(tableHeaders)
                    .otherTable(departmentCostList.size() > 5 ? tableOther : null)
                    .tableTotal(tableTotal).build();
        }

        // Incoming path: the same rows without cost, titled with the localized Incoming text.
        List<Object> tableTotal = reportUtility.fillTotalTable(actualUser, totalCallCount, totalLegCount,
                DateTimeUtility.setDurationOfReports(totalDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()));
        List<Object> tableOther = reportUtility.fillOtherTable(actualUser, otherLegCount, otherCallCount,
                DateTimeUtility
                        .setDurationOfReports(otherDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()));
        List<String> tableHeaders = reportUtility.fillHeadersTable(actualUser, "Department", request);
        return CostReportResponse.builder().chartData(chartList).tableData(tableList)
                .pageTitle(messages.getString("Distribution_by_department").concat(" - ").concat(messages.getString("Incoming")))
                .tableHeaders(tableHeaders)
                .otherTable(departmentCostList.size() > 5 ? tableOther : null)
                .tableTotal(tableTotal).build();
    }


    /**
     * Constructor injection: Spring passes in the department repository, the report helper and the
     * company repository.
     */
    public DepartmentReportNuxtService(final IDepartmentReportNuxtRepository departmentReportRepository,
                                       final ReportUtility reportUtility,
                                       final ISettingsCompanyRepository settingsCompanyRepository) {
        this.departmentReportRepository = departmentReportRepository;
        this.reportUtility = reportUtility;
        this.settingsCompanyRepository = settingsCompanyRepository;
    }
}
