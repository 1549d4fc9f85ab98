/*
 * Builds the department distribution report for a dashboard chart. getDepartmentData loads
 * per-department call totals from the department repository and sums them. It turns the first five
 * rows into table rows and pie-chart entries, each labelled with a rounded percentage share, and
 * folds every later row into an "other" bucket. The request's sortCol picks which measure is
 * charted. ReportUtility builds the other slice, the totals row, the other row and the headers.
 * Direction 1 adds a cost column and the Outgoing title; any other direction drops cost and uses
 * the Incoming title.
 */
package com.evberex.communicationsuite.services.dashboards.charts;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryDepartmentCallEntity;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.settings.Company;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.IDepartmentReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsCompanyRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.IDepartmentReportService;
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
public class DepartmentReportService implements IDepartmentReportService {

    private IDepartmentReportRepository departmentReportRepository;
    private ReportUtility reportUtility;
    private ISettingsCompanyRepository settingsCompanyRepository;
    public static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;

    /**
     * Gets department data.
     *
     * @param callListReportRequest the call list report request
     * @return the department data
     */
    @Override
    public CostReportResponse getDepartmentData(final CallListReportRequest callListReportRequest, final User user) throws BadRequestException {
        // The bundle is resolved once from the user's locale string, so the error text and page
        // titles below come out in the user's language.
        ResourceBundle bundle = ResourceBundle.getBundle("messages",new Locale(user.getLocale()));
        // Rows are used in the order the repository returns them. Only that order decides which
        // five departments get their own slice, because nothing here sorts the list.
        List<SummaryDepartmentCallEntity> departmentCostList = departmentReportRepository.getDepartmentCosts(callListReportRequest);
        // A null unitType or a unitType of 1 turns call counts off everywhere: they are not
        // summed, get no table column, and the callcount chart gets no entries.
        Integer unitType = callListReportRequest.getUnitType();
        Integer direction = callListReportRequest.getDirection();
        Long totalCallCount = 0L;
        Long totalLegCount = 0L;
        Long totalDuration = 0L;
        Double totalCost = 0.0;

        //all part
        for (int i = 0; i < departmentCostList.size(); i++) {
            // The first pass sums over every row, not just the top five, so these totals can serve
            // as the denominator for each percentage and feed the totals row. Example: leg counts
            // 40, 30, 20 and 10 give totalLegCount 100.
            totalLegCount = totalLegCount + departmentCostList.get(i).getLegCount();
            if (unitType != null && unitType != 1) {
                totalCallCount = totalCallCount + departmentCostList.get(i).getCallCount();
            }

            totalDuration = totalDuration + departmentCostList.get(i).getDuration();
            // getCost is text parsed with Double.valueOf, so every cost must be numeric text;
            // anything else throws NumberFormatException.
            totalCost = totalCost + Double.valueOf(departmentCostList.get(i).getCost());
        }

        List<Object> tableList = new ArrayList<>();
        List<Object> chartList = new ArrayList<>();
        Long otherCallCount = 0L;
        Long otherLegCount = 0L;
        Long otherDuration = 0L;
        Double otherCost = 0.0;

        // A null sortCol becomes the empty string. This lets the switches below run, since
        // switching on a null String throws NullPointerException, and it then falls to the default
        // branch, which throws BadRequestException.
        String sortCol = (callListReportRequest.getSortCol() != null) ? callListReportRequest.getSortCol() : "";

        // In the second pass, indices 0 to 4 become their own table and chart rows, and from index
        // 5 on the values only go into the other* sums. With 7 departments, rows 5 and 6 make up
        // "other".
        for (int i = 0; i < departmentCostList.size(); i++) {
            //top5
            if (i < 5) {
                List<Object> tableArray = new ArrayList<>();
                List<Object> chartArray = new ArrayList<>();
                // Table column order is: name, call count (only when unitType is set and not 1),
                // leg count, formatted duration, cost (only when direction is 1), and then the
                // action map.
                tableArray.add(departmentCostList.get(i).getName());
                if (unitType != null && unitType != 1) {
                    tableArray.add(departmentCostList.get(i).getCallCount());
                }
                tableArray.add(departmentCostList.get(i).getLegCount());

                // The duration cell is text formatted by the request's durationType and decimal
                // digits, so its unit depends on that type.
                tableArray.add(DateTimeUtility.setDurationOfReports(departmentCostList.get(i).getDuration(),
                        callListReportRequest.getDurationType(),
                        callListReportRequest.getDigitsAfterFloatPoint()));
                if (callListReportRequest.getDirection() == 1) {
                    // Commas are stripped from the formatted cost so the cell holds plain numeric
                    // text. The same strip is applied wherever a formatted cost is parsed back
                    // into a Double below.
                    tableArray.add(Formatter.formatFloatingPoint(departmentCostList.get(i).getCost(),
                            callListReportRequest.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
                }


                //add company / department id
                Map<String, String> department = new HashMap<>();
                // Each top-five row makes one company lookup. Its department and company are
                // stored as text/value pairs under "department" and "company" in a map, and that
                // map becomes the row's last cell.
                Map<String, String> companyInfo = new HashMap<>();
                Company company = settingsCompanyRepository.findCompanyByDepartmentId(departmentCostList.get(i).getDepartmentId());
                Map<String, Map<String, String>> actions = new HashMap<>();
                department.put("text", departmentCostList.get(i).getName());
                department.put("value", departmentCostList.get(i).getDepartmentId().toString());
                companyInfo.put("text", company.getName());
                companyInfo.put("value", company.getId().toString());
                actions.put("department", department);
                actions.put("company", companyInfo);
                tableArray.add(actions);


                // sortCol picks the measure for the chart entry, which is the pair [label "name -
                // N%", value]. N is the row's share of the first-pass total rounded to a whole
                // number. Example: cost 30 of total 120 gives 30 * 100.0 / 120 = 25, so the label
                // is "name - 25%".
                switch (sortCol) {
                    case "cost":
                        // Cost slices exist only for direction 1. For any other direction the
                        // entry stays empty, but it is still added to chartList.
                        if (direction == 1) {
                            chartArray.add(departmentCostList.get(i).getName().concat(" - ") +
                                    String.valueOf(Math.round(Double.valueOf(departmentCostList.get(i).getCost())
                                            .doubleValue() * 100.0 / Double.parseDouble(totalCost.toString()))) + "%");
                            chartArray.add(Double.valueOf(Formatter.formatFloatingPoint(departmentCostList.get(i).getCost(), callListReportRequest.getDigitsAfterFloatPoint()).replaceAll(",", "").trim()));
                        }
                        break;
                    case "callcount":
                        if (unitType != null && unitType != 1) {
                            // The count is multiplied by 100 before the double division. Example:
                            // 1 of 3 calls gives 100 / 3 = 33.3, which rounds to 33%. When both
                            // the row and the total are zero, 0/0 is NaN and Math.round returns 0.
                            chartArray.add(departmentCostList.get(i).getName().concat(" - ") +
                                    String.valueOf(Math.round(Double.valueOf(departmentCostList.get(i).getCallCount() * 100)
                                            .doubleValue() / Double.parseDouble(totalCallCount.toString()))) + "%");
                            chartArray.add(departmentCostList.get(i).getCallCount());
                        }
                        break;
                    case "callleg":
                        chartArray.add(departmentCostList.get(i).getName().concat(" - ") +
                                String.valueOf(Math.round(Double.valueOf(departmentCostList.get(i).getLegCount() * 100)
                                        .doubleValue() / Double.parseDouble(totalLegCount.toString()))) + "%");
                        chartArray.add(departmentCostList.get(i).getLegCount());
                        break;
                    case "duration":
                        chartArray.add(departmentCostList.get(i).getName().concat(" - ") + String.valueOf(Math.round(Double.valueOf(departmentCostList.get(i).getDuration() * 100)
                                .doubleValue() / Double.parseDouble(totalDuration.toString()))) + "%");
                        // The chart value's unit follows durationType. Type 2 parses the formatted
                        // text as a Double. Null, 1 or 3 reformat with type 1 and parse as a Long,
                        // so type-1 output must be whole-number text. Any other type adds no
                        // value, and the entry keeps only its label.
                        if (!Objects.isNull(callListReportRequest.getDurationType()) && callListReportRequest.getDurationType() != 1 && callListReportRequest.getDurationType() != 3) {
                            if (callListReportRequest.getDurationType() == 2) {
                                chartArray.add(Double.valueOf(Double.parseDouble(DateTimeUtility.setDurationOfReports(departmentCostList.get(i).getDuration(),
                                        callListReportRequest.getDurationType(),
                                        callListReportRequest.getDigitsAfterFloatPoint()))));
                            }
                        } else {
                            chartArray.add(Long.valueOf(Long.parseLong(DateTimeUtility.setDurationOfReports(departmentCostList.get(i).getDuration(), 1,
                                    callListReportRequest.getDigitsAfterFloatPoint()))));
                        }
                        break;
                    default:
                        // An unknown sortCol throws here, at the first row, before anything is
                        // returned.
                        throw new BadRequestException(bundle.getString("Sort_Col_Error"));


                }

                tableList.add(tableArray);
                chartList.add(chartArray);
            } else {
                // Rows past the top five only add to the other* sums, and their call counts follow
                // the same unitType rule as the first pass.
                otherLegCount = otherLegCount + departmentCostList.get(i).getLegCount();
                if (unitType != null && unitType != 1) {
                    otherCallCount = otherCallCount + departmentCostList.get(i).getCallCount();
                }
                otherDuration = otherDuration + departmentCostList.get(i).getDuration();
                otherCost = otherCost + Double.valueOf(departmentCostList.get(i).getCost());
            }
        }



        // This appends one "other" slice after the named ones, built from the other sums against
        // the full totals. The switch also runs when the list is empty, so an unknown sortCol
        // always ends in BadRequestException. Cost values are formatted, stripped of commas and
        // parsed back, so the slice uses the same rounding as the table.
        switch (sortCol) {
            case "cost":
                if (direction == 1)
                    chartList.add(reportUtility.createOtherCostListForChartList(user, Double.valueOf(Formatter.formatFloatingPoint(otherCost.toString(), callListReportRequest.getDigitsAfterFloatPoint()).replaceAll(",", "").trim()), Double.valueOf(Formatter.formatFloatingPoint(totalCost.toString(), callListReportRequest.getDigitsAfterFloatPoint()).replaceAll(",", "").trim()))
                    );
                break;
            case "callcount":
                if (unitType != null && unitType != 1)
                    chartList.add(reportUtility.createOtherCostListForChartList(user, otherCallCount, totalCallCount));
                break;
            case "callleg":
                chartList.add(reportUtility.createOtherCostListForChartList(user, otherLegCount, totalLegCount));
                break;
            case "duration":
                chartList.add(reportUtility.createOtherCostListForChartList(user, otherDuration, totalDuration));
                break;
            default:
                throw new BadRequestException(bundle.getString("Sort_Col_Error"));

        }

        // Direction 1 passes the formatted cost to the totals and other rows and titles the page
        // Outgoing. The else branch builds the same rows without cost and titles the page
        // Incoming.
        if (direction == 1) {

            List<Object> tableTotal = reportUtility.fillTotalTable(user, totalCallCount, totalLegCount, DateTimeUtility.setDurationOfReports(totalDuration,
                    callListReportRequest.getDurationType(),
                    callListReportRequest.getDigitsAfterFloatPoint()), Formatter.formatFloatingPoint(totalCost.toString(), callListReportRequest.getDigitsAfterFloatPoint()).replaceAll(",", "").trim()
            );
            // fillOtherTable receives leg count first and call count second, the reverse of the
            // order passed to fillTotalTable.
            List<Object> tableOther = reportUtility.fillOtherTable(user, otherLegCount, otherCallCount, DateTimeUtility.setDurationOfReports(otherDuration,
                    callListReportRequest.getDurationType(),
                    callListReportRequest.getDigitsAfterFloatPoint()), Formatter.formatFloatingPoint(otherCost.toString(), callListReportRequest.getDigitsAfterFloatPoint()).replaceAll(",", "").trim()
            );
            List<String> tableHeaders = reportUtility.fillHeadersTable(user, "Department", callListReportRequest);

            // otherTable is set only when there are more than five departments. The chart's other
            // slice was added above in every case.
            return  CostReportResponse.builder().
                    chartData(chartList).
                    tableData(tableList).
                    pageTitle(bundle.getString("Distribution_by_department").concat(" - ") + bundle.getString("Outgoing")).
                    tableHeaders(tableHeaders).
                    otherTable(departmentCostList.size() > 5 ? tableOther : null).
                    tableTotal(tableTotal).build();

        } else {

            List<Object> tableTotal = reportUtility.fillTotalTable(user, totalCallCount, totalLegCount, DateTimeUtility.setDurationOfReports(totalDuration,
                    callListReportRequest.getDurationType(),
                    callListReportRequest.getDigitsAfterFloatPoint()));
            List<Object> tableOther = reportUtility.fillOtherTable(user, otherLegCount, otherCallCount, DateTimeUtility.setDurationOfReports(otherDuration,
                    callListReportRequest.getDurationType(),
                    callListReportRequest.getDigitsAfterFloatPoint()));
            List<String> tableHeaders = reportUtility.fillHeadersTable(user, "Department", callListReportRequest);
            return CostReportResponse.builder().
                    chartData(chartList).
                    tableData(tableList).
                    pageTitle(bundle.getString("Distribution_by_department").concat(" - ") + bundle.getString("Incoming")).
                    tableHeaders(tableHeaders).
                    otherTable(departmentCostList.size() > 5 ? tableOther : null).
                    tableTotal(tableTotal).build();
        }

    }


    /**
     * Instantiates a new Department report service.
     *
     * @param departmentReportRepository the department report repository
     */
    public DepartmentReportService(final IDepartmentReportRepository departmentReportRepository,
                                   final ReportUtility reportUtility, final ISettingsCompanyRepository settingsCompanyRepository) {
        // Spring injects the @Service bean's dependencies through this constructor.
        this.departmentReportRepository = departmentReportRepository;
        this.reportUtility = reportUtility;
        this.settingsCompanyRepository = settingsCompanyRepository;
    }
}
