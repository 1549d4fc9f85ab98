/*
 * Builds the per-person call distribution report. It loads SummaryPersonCallEntity rows, sums
 * grand totals, and gives each of the first five rows its own table and chart entry with
 * department, company and user drill-down data. The remaining rows are pooled into an "other"
 * bucket. The sort column chooses whether percentages and chart values use leg counts, durations
 * or costs, and the "other" chart entry uses the same measure. Outgoing reports add cost columns
 * and totals; other directions get counts and durations only.
 */
package com.evberex.communicationsuite.services.dashboards.charts;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryPersonCallEntity;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.settings.Company;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IDepartmentUtilityRepository;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.IPersonReportNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsCompanyRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.IPersonReportNuxtService;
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

/**
 * Spring service whose four collaborators arrive through the constructor.
 */
@Service
public class PersonReportNuxtService implements IPersonReportNuxtService {
    /**
     * Source of the per-person rows. Their order decides which five people get their own rows.
     */
    private IPersonReportNuxtRepository personReportRepository;
    private ReportUtility reportUtility;
    /**
     * Called once per shown person to get the company behind the person's department for the
     * drill-down.
     */
    private ISettingsCompanyRepository settingsCompanyRepository;
    /**
     * Called once per shown person to get the department name for the drill-down.
     */
    private IDepartmentUtilityRepository departmentUtilityRepository;

    /**
     * Kept alongside the direction values; not read in this class.
     */
    public static final int ALL = 0;
    /**
     * Direction value that adds cost cells, cost charts, cost totals and the "Outgoing" title.
     */
    private static final int OUTGOING = 1;
    /**
     * Not compared directly: every direction other than OUTGOING takes the count-and-duration path
     * with the "Incoming" title.
     */
    private static final int INCOMING = 2;

    public PersonReportNuxtService(final IPersonReportNuxtRepository personReportRepository,
                                   final ReportUtility reportUtility,
                                   final ISettingsCompanyRepository settingsCompanyRepository,
                                   final IDepartmentUtilityRepository departmentUtilityRepository) {
        this.personReportRepository = personReportRepository;
        this.reportUtility = reportUtility;
        this.settingsCompanyRepository = settingsCompanyRepository;
        this.departmentUtilityRepository = departmentUtilityRepository;
    }

    /**
     * Returns up to five person rows, an "other" chart entry, the totals and, when there are more
     * than five rows, an other-table. The sort column is checked even when the list is empty.
     */
    @Override
    public CostReportResponse getPersonData(final CallListReportNuxtRequest request,
                                            final User user) throws BadRequestException {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        List<SummaryPersonCallEntity> personCostList = personReportRepository.getPersonCosts(request);
        Integer direction = request.getDirection();
        Long totalLegCount = 0L;
        Long totalDuration = 0L;
        Double totalCost = 0.0;

        // Totals cover every row, including those pooled into "other". Cost arrives as a String
        // and is parsed with Double.valueOf, so text that is not numeric throws
        // NumberFormatException.
        for (int i = 0; i < personCostList.size(); i++) {
            totalLegCount += personCostList.get(i).getLegCount();
            totalDuration += personCostList.get(i).getDuration();
            totalCost += Double.valueOf(personCostList.get(i).getCost());
        }

        List<Object> tableList = new ArrayList<>();
        List<Object> chartList = new ArrayList<>();
        Long otherLegCount = 0L;
        Long otherDuration = 0L;
        Double otherCost = 0.0;

        // A null sort column becomes empty, so the final switch always rejects it.
        String sortCol = request.getSortCol() != null ? request.getSortCol() : "";

        for (int i = 0; i < personCostList.size(); i++) {
            // the first five persons get their own rows, the rest is summed up as "other"
            if (i < 5) {
                List<Object> tableArray = new ArrayList<>();
                List<Object> chartArray = new ArrayList<>();
                tableArray.add(personCostList.get(i).getName());
                tableArray.add(personCostList.get(i).getLegCount());
                tableArray.add(DateTimeUtility.setDurationOfReports(personCostList
                        .get(i)
                        .getDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                if (request.getDirection() == OUTGOING) {
                    // Only outgoing reports get a cost cell, formatted to the requested digits
                    // with commas stripped.
                    tableArray.add(Formatter.formatFloatingPoint(personCostList.get(i).getCost(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
                }
                Map<String, String> department = new HashMap<>();
                Map<String, String> companyInfo = new HashMap<>();
                Map<String, String> userInfo = new HashMap<>();
                // The department id is converted through toString and Integer.parseInt, so it must
                // be numeric text within int range.
                Company company = settingsCompanyRepository.findCompanyByDepartmentId(Integer
                        .parseInt(personCostList.get(i)
                                .getDepartmentId()
                                .toString()));
                // Added as the last table cell, this holds department, company and user entries,
                // each a text/value pair for drill-down.
                Map<String, Map<String, String>> actions = new HashMap<>();

                department.put("text", departmentUtilityRepository.getDepartmentName(Integer
                        .parseInt(personCostList.get(i)
                                .getDepartmentId()
                                .toString())));
                department.put("value", personCostList.get(i).getDepartmentId().toString());

                companyInfo.put("text", company.getName());
                companyInfo.put("value", company.getId().toString());

                userInfo.put("text", personCostList.get(i).getName());
                userInfo.put("value", personCostList.get(i).getUserId().toString());


                actions.put("department", department);
                actions.put("company", companyInfo);
                actions.put("user", userInfo);

                tableArray.add(actions);
                switch (sortCol) {
                    case "callleg":
                        // Example: 25 legs of 200 gives 12.5, which rounds to "Name - 13%", with
                        // the value 25.
                        chartArray.add(personCostList.get(i).getName().concat(" - ").concat(String
                                .valueOf(Math
                                        .round((personCostList
                                                .get(i)
                                                .getLegCount() * 100 / Double.parseDouble(totalLegCount
                                                .toString())))))
                                .concat("%"));
                        chartArray.add(personCostList.get(i).getLegCount());
                        break;
                    case "duration":
                        chartArray.add(personCostList.get(i).getName().concat(" - ").concat(String
                                .valueOf(Math
                                        .round((personCostList
                                                .get(i)
                                                .getDuration() * 100 / Double.parseDouble(totalDuration
                                                .toString())))))
                                .concat("%"));
                        // For a null duration type or types 1 and 3, the duration is formatted
                        // with type 1 and parsed as a Long. Type 2 is parsed as a Double. Any
                        // other type adds only the label.
                        if (!Objects.isNull(request.getDurationType()) && (request.getDurationType() != 1 && request.getDurationType() != 3)) {
                            if (request.getDurationType() == 2) {
                                chartArray.add(Double.parseDouble(DateTimeUtility
                                        .setDurationOfReports(personCostList
                                                        .get(i)
                                                        .getDuration(),
                                                request.getDurationType(),
                                                request.getDigitsAfterFloatPoint())));
                            }
                        } else {
                            chartArray.add(Long.parseLong(DateTimeUtility
                                    .setDurationOfReports(personCostList
                                            .get(i)
                                            .getDuration(), 1, request.getDigitsAfterFloatPoint())));
                        }
                        break;
                    case "cost":
                        // For other directions the cost case leaves chartArray empty, yet it is
                        // still appended.
                        if (direction == OUTGOING) {
                            chartArray.add(personCostList.get(i).getName().concat(" - ").concat(String
                                    .valueOf(Math
                                            .round((Double.valueOf(personCostList
                                                    .get(i)
                                                    .getCost()) * 100.0 / Double.parseDouble(totalCost
                                                    .toString())))))
                                    .concat("%"));
                            chartArray.add(Double.parseDouble(Formatter
                                    .formatFloatingPoint(personCostList
                                            .get(i)
                                            .getCost(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim()));
                        }
                        break;
                    default:
                        // The whole request fails with the localized sort-column error.
                        throw new BadRequestException(bundle.getString("Sort_Col_Error"));
                }
                tableList.add(tableArray);
                chartList.add(chartArray);
            } else {
                // Rows from index 5 onward add to the "other" figures instead of getting rows of
                // their own.
                otherLegCount += personCostList.get(i).getLegCount();
                otherDuration += personCostList.get(i).getDuration();
                otherCost += Double.valueOf(personCostList.get(i).getCost());

            }
        }
        // An "other" chart entry is appended even when there are five or fewer rows, with zero
        // values in that case. With an empty list, this switch is where a bad sort column fails,
        // using a fixed English message.
        switch (sortCol) {
            case "callleg":
                chartList.add(reportUtility
                        .createOtherCostListForChartList(user,
                                otherLegCount, totalLegCount));
                break;
            case "duration":
                chartList.add(reportUtility
                        .createOtherCostListForChartList(user,
                                otherDuration, totalDuration));
                break;
            case "cost":
                if (direction == OUTGOING) {
                    // Both cost values are rounded to the requested digits and stripped of commas
                    // before being parsed back to Double.
                    chartList.add(reportUtility
                            .createOtherCostListForChartList(user,
                                    Double.valueOf(Formatter
                                            .formatFloatingPoint(otherCost.toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim()),
                                    Double.valueOf(Formatter
                                            .formatFloatingPoint(totalCost.toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim())));
                }
                break;
            default:
                throw new BadRequestException("Error while get sort column parameter. sortCol parameter is empty or incorrect value");
        }

        // The outgoing branch builds three-value total and other rows and returns early.
        if (direction == OUTGOING) {
            List<Object> tableTotal = reportUtility
                    .fillTotalTable(user,
                            totalLegCount,
                            DateTimeUtility
                                    .setDurationOfReports(totalDuration,
                                            request.getDurationType(),
                                            request.getDigitsAfterFloatPoint()),
                            Formatter
                                    .formatFloatingPoint(totalCost.toString(),
                                            request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
            List<Object> tableOther = reportUtility
                    .fillOtherTable(user,
                            otherLegCount,
                            DateTimeUtility
                                    .setDurationOfReports(otherDuration,
                                            request.getDurationType(),
                                            request.getDigitsAfterFloatPoint()),
                            Formatter
                                    .formatFloatingPoint(otherCost.toString(),
                                            request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
            // Headers are built from the "Person" key and the request.
            List<String> tableHeaders = reportUtility.fillHeadersTable(user, "Person", request);

            return CostReportResponse.builder()
                    .chartData(chartList)
                    .tableData(tableList)
                    .pageTitle(bundle.getString("Distribution_by_person")
                            .concat(" - ")
                            .concat(bundle.getString("Outgoing")))
                    .tableHeaders(tableHeaders)
                    .otherTable(personCostList.size() > 5 ? tableOther : null)
                    .tableTotal(tableTotal)
                    .build();
        }
        // Rows for non-outgoing directions carry a count and a duration only, with no cost.
        List<Object> tableTotal = reportUtility
                .fillTotalTable(user, totalLegCount, DateTimeUtility
                        .setDurationOfReports(totalDuration, request
                                .getDurationType(), request.getDigitsAfterFloatPoint()));

        List<Object> tableOther = reportUtility
                .fillOtherTable(user, otherLegCount,
                        DateTimeUtility
                                .setDurationOfReports(otherDuration,
                                        request.getDurationType(), request.getDigitsAfterFloatPoint()));
        List<String> tableHeaders = reportUtility.fillHeadersTable(user, "Person", request);

        // Same response shape as the outgoing branch, with the "Incoming" title suffix.
        return CostReportResponse.builder()
                .chartData(chartList)
                .tableData(tableList)
                .pageTitle(bundle.getString("Distribution_by_person")
                        .concat(" - ")
                        .concat(bundle.getString("Incoming")))
                .tableHeaders(tableHeaders)
                .otherTable(personCostList.size() > 5 ? tableOther : null)
                .tableTotal(tableTotal)
                .build();
    }
}
