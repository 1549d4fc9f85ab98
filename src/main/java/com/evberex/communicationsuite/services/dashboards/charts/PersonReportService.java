/*
 * Builds a per-person call distribution report from the rows returned by the person report
 * repository. getPersonData sums leg count, duration and cost over all rows, turns the first five
 * rows into table rows and labelled chart slices, and folds every later row into an "other"
 * bucket. The request's sort column picks the measure the chart shows, and its direction decides
 * whether cost appears in the table, chart, totals and title. Company and department names for the
 * shown rows come from the settings and department repositories. ReportUtility builds the other
 * slice, the other and total rows and the headers of the CostReportResponse.
 */
package com.evberex.communicationsuite.services.dashboards.charts;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryPersonCallEntity;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.settings.Company;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IDepartmentUtilityRepository;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.IPersonReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsCompanyRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.IPersonReportService;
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
public class PersonReportService implements IPersonReportService {
    /**
     * Direction codes checked against the request; only OUTGOING is ever tested, so every other
     * value, ALL included, follows the incoming path.
     */
    public static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;
    private IPersonReportRepository personReportRepository;
    private ReportUtility reportUtility;
    private ISettingsCompanyRepository settingsCompanyRepository;
    private IDepartmentUtilityRepository departmentUtilityRepository;

    public PersonReportService(IPersonReportRepository personReportRepository, ReportUtility reportUtility, ISettingsCompanyRepository settingsCompanyRepository, IDepartmentUtilityRepository departmentUtilityRepository) {
        this.personReportRepository = personReportRepository;
        this.reportUtility = reportUtility;
        this.settingsCompanyRepository = settingsCompanyRepository;
        this.departmentUtilityRepository = departmentUtilityRepository;
    }

    /**
     * Rows are used in the order getPersonCosts returns them and nothing here sorts them, so the
     * first five list entries are the ones shown individually. Throws BadRequestException when the
     * sort column is null or not callleg, duration or cost.
     */
    @Override
    public CostReportResponse getPersonData(CallListReportRequest r, User user) throws BadRequestException {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        List<SummaryPersonCallEntity> personCostList;
        personCostList = personReportRepository.getPersonCosts(r);
        // direction is unboxed in the int comparisons below, so a null value would throw
        // NullPointerException.
        Integer direction = r.getDirection();
        // get total values which is all cost, leg count, duration values
        Long totalLegCount = 0L;
        Long totalDuration = 0L;
        Double totalCost = 0.0;
        // Totals include the rows later folded into other, so every slice's percentage is measured
        // against the same base.
        for (int i = 0; i < personCostList.size(); i++) {
            totalLegCount += personCostList.get(i).getLegCount();
            totalDuration += personCostList.get(i).getDuration();
            totalCost += Double.valueOf(personCostList.get(i).getCost());
        }
        // get only top 5 results, the rest is summed up as "other"
        List<Object> tableList = new ArrayList<>();
        List<Object> chartList = new ArrayList<>();
        Long otherLegCount = 0L;
        Long otherDuration = 0L;
        Double otherCost = 0.0;
        // Mapping null to the empty string lets the switches reach their default branch and throw
        // BadRequestException rather than a NullPointerException from switching on null.
        String sortCol = r.getSortCol() != null ? r.getSortCol() : "";
        for (int i = 0; i < personCostList.size(); i++) {
            // With eight rows, positions 0 to 4 get their own entries and positions 5 to 7 are
            // summed into the other values.
            if (i < 5) {
                List<Object> tableArray = new ArrayList<>();
                List<Object> chartArray = new ArrayList<>();
                tableArray.add(personCostList.get(i).getName());
                tableArray.add(personCostList.get(i).getLegCount());
                tableArray.add(DateTimeUtility.setDurationOfReports(personCostList.get(i).getDuration(), r.getDurationType(), r.getDigitsAfterFloatPoint()));

                // Cost is a column only for outgoing reports; commas are stripped from the
                // formatted value and it is trimmed so it reads as a plain number.
                if (r.getDirection() == OUTGOING) {
                    tableArray.add(Formatter.formatFloatingPoint(personCostList.get(i).getCost(), r.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
                }
                Map<String, String> department = new HashMap<>();
                Map<String, String> companyInfo = new HashMap<>();
                Map<String, String> userInfo = new HashMap<>();
                // A company must be found for every department id, since its name and id are read
                // directly; the id reaches both lookups as an int parsed from its string form.
                Company company = settingsCompanyRepository.findCompanyByDepartmentId(Integer.parseInt(personCostList.get(i).getDepartmentId().toString()));
                // The actions map, appended as the last column, gives the client text and value
                // pairs under department, company and user.
                Map<String,Map<String,String>> actions = new HashMap<>();

                department.put("text", departmentUtilityRepository.getDepartmentName(Integer.parseInt(personCostList.get(i).getDepartmentId().toString())));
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
                        // Share of the total, rounded: 30 legs out of 120 gives 3000 / 120.0 = 25,
                        // so the label reads "name - 25%". An all-zero total gives NaN, which
                        // Math.round turns into 0.
                        chartArray.add(personCostList.get(i).getName().concat(" - ")
                                .concat(String.valueOf(Math.round((double) (personCostList.get(i).getLegCount() * 100) / Double.parseDouble(totalLegCount.toString())))).concat("%"));
                        chartArray.add(personCostList.get(i).getLegCount());
                        break;
                    case "duration":
                        chartArray.add(personCostList.get(i).getName().concat(" - ")
                                .concat(String.valueOf(Math.round((double) (personCostList.get(i).getDuration() * 100) / Double.parseDouble(totalDuration.toString())))).concat("%"));
                        // Null, 1 and 3 chart the duration converted with type 1 and parsed as a
                        // whole number, type 2 charts a decimal, and any other type leaves the
                        // slice holding only its label.
                        if (Objects.isNull(r.getDurationType()) || r.getDurationType() == 1 || r.getDurationType() == 3)
                            chartArray.add(Long.parseLong(DateTimeUtility.setDurationOfReports(personCostList.get(i).getDuration(), 1, r.getDigitsAfterFloatPoint())));
                        else if (r.getDurationType() == 2)
                            chartArray.add(Double.parseDouble(DateTimeUtility.setDurationOfReports(personCostList.get(i).getDuration(), r.getDurationType(), r.getDigitsAfterFloatPoint())));
                        break;
                    case "cost":
                        // For non-outgoing reports this case adds nothing, yet the empty slice is
                        // still appended to chartList.
                        if (direction == OUTGOING) {
                            chartArray.add(personCostList.get(i).getName().concat(" - ")
                                    .concat(String.valueOf(Math.round(Double.valueOf(personCostList.get(i).getCost()) * 100.0 / Double.parseDouble(totalCost.toString())))).concat("%"));
                            chartArray.add(Double.parseDouble(Formatter.formatFloatingPoint(personCostList.get(i).getCost(), r.getDigitsAfterFloatPoint()).replaceAll(",", "").trim()));
                        }
                        break;
                    default:
                        // Fires only when there is at least one row; an empty list reaches the
                        // check after the loop, which throws a fixed English message instead.
                        throw new BadRequestException(bundle.getString("Sort_Col_Error"));
                }
                tableList.add(tableArray);
                chartList.add(chartArray);
            } else {
                otherLegCount += personCostList.get(i).getLegCount();
                otherDuration += personCostList.get(i).getDuration();
                otherCost += Double.valueOf(personCostList.get(i).getCost());
            }
        }
        // For each valid case except cost on non-outgoing reports, the other slice is appended
        // after the top five, with a zero measure when there are five rows or fewer.
        switch (sortCol) {
            case "callleg":
                chartList.add(reportUtility.createOtherCostListForChartList(user, otherLegCount, totalLegCount));
                break;
            case "duration":
                chartList.add(reportUtility.createOtherCostListForChartList(user, otherDuration, totalDuration));
                break;
            case "cost":
                // Other and total cost are rounded to the requested digits and re-parsed, matching
                // the precision of the shown slices.
                if (direction == OUTGOING)
                    chartList.add(reportUtility.createOtherCostListForChartList(user,
                            Double.parseDouble(
                                    Formatter.formatFloatingPoint(otherCost.toString(), r.getDigitsAfterFloatPoint()).replaceAll(",", "").trim()),
                            Double.parseDouble(Formatter.formatFloatingPoint(totalCost.toString(), r.getDigitsAfterFloatPoint()).replaceAll(",", "").trim())));
                break;
            default:
                throw new BadRequestException("Error while get sort column parameter. sortCol parameter is empty or incorrect value");
        }

        // Outgoing reports give the total and other rows a cost value; the else branch, taken for
        // every other direction, builds them from leg count and duration only.
        if (direction == OUTGOING) {
            List<Object> tableTotal;
            tableTotal = reportUtility.fillTotalTable(user,
                    totalLegCount,
                    DateTimeUtility.setDurationOfReports(totalDuration, r.getDurationType(), r.getDigitsAfterFloatPoint()),
                    Formatter.formatFloatingPoint(totalCost.toString(), r.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
            List<Object> tableOther = reportUtility.fillOtherTable(user,
                    otherLegCount,
                    DateTimeUtility.setDurationOfReports(otherDuration, r.getDurationType(), r.getDigitsAfterFloatPoint()),
                    Formatter.formatFloatingPoint(otherCost.toString(), r.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
            List<String> tableHeaders = reportUtility.fillHeadersTable(user, "Person", r);


            // The other row is sent only when more than five rows exist, that is when the loop
            // folded at least one row into it.
            return CostReportResponse.builder()
                    .chartData(chartList)
                    .tableData(tableList)
                    .pageTitle(bundle.getString("Distribution_by_person").concat(" - ").concat(bundle.getString("Outgoing")))
                    .tableHeaders(tableHeaders)
                    .otherTable(personCostList.size() > 5 ? tableOther : null)
                    .tableTotal(tableTotal)
                    .build();
        } else {
            List<Object> tableTotal;
            tableTotal = reportUtility.fillTotalTable(user, totalLegCount, DateTimeUtility.setDurationOfReports(totalDuration, r.getDurationType(), r.getDigitsAfterFloatPoint()));
            List<Object> tableOther = reportUtility.fillOtherTable(user, otherLegCount, DateTimeUtility.setDurationOfReports(otherDuration, r.getDurationType(), r.getDigitsAfterFloatPoint()));
            List<String> tableHeaders = reportUtility.fillHeadersTable(user, "Person", r);
            return CostReportResponse.builder()
                    .chartData(chartList)
                    .tableData(tableList)
                    .pageTitle(bundle.getString("Distribution_by_person").concat(" - ").concat(bundle.getString("Incoming")))
                    .tableHeaders(tableHeaders)
                    .otherTable(personCostList.size() > 5 ? tableOther : null)
                    .tableTotal(tableTotal)
                    .build();
        }
    }
}
