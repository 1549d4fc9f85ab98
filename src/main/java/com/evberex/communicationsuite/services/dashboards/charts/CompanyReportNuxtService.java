/*
 * Builds the distribution-by-company report from per-company summary rows. It follows the same
 * two-pass scheme: totals over every row first, then the first five rows as table rows and chart
 * slices, with the rest summed into an "other" bucket. Unlike the city report, each table row ends
 * with a drill-down map of company id and name. The totals always include call counts, so with
 * OUTGOING units those counts stay 0. The direction alone decides whether cost is included and
 * whether the title says Outgoing or Incoming.
 */
package com.evberex.communicationsuite.services.dashboards.charts;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryCompanyCallEntity;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.ICompanyReportNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.ICompanyReportNuxtService;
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
public class CompanyReportNuxtService implements ICompanyReportNuxtService {

    /**
     * Supplies the company rows. Their order decides which five companies are shown by name.
     */
    private ICompanyReportNuxtRepository companyReportRepository;
    private ReportUtility reportUtility;

    public static final int ALL = 0;
    /**
     * When the request's unit type equals this value, call counts are neither summed nor shown in
     * table rows or call-count slices.
     */
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;

    /**
     * Throws BadRequestException with the localized Sort_Col_Error text for any sort column other
     * than duration, callleg, callcount or cost, including null.
     */
    @Override
    public CostReportResponse getCompanyData(CallListReportNuxtRequest request, User user) throws BadRequestException {

        ResourceBundle rb = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        List<SummaryCompanyCallEntity> companyCostList = companyReportRepository.getCompanyCosts(request);


        Integer unitType = request.getUnitType();
        Integer direction = request.getDirection();

        Long totalDuration = 0l;
        Double totalCost = 0.0;
        Long totalCallCount = 0l;
        Long totalLegCount = 0l;

        // The cost arrives as text and is parsed with Double.valueOf, so a non-numeric cost makes
        // this pass throw NumberFormatException.
        for(int i=0; i<companyCostList.size(); i++){

            totalDuration = totalDuration + companyCostList.get(i).getDuration();
            totalLegCount = totalLegCount + companyCostList.get(i).getLegCount();
            if(unitType!=OUTGOING)
            totalCallCount = totalCallCount + companyCostList.get(i).getCallCount();

            totalCost = totalCost + Double.valueOf(companyCostList.get(i).getCost());
        }

        List<Object> tableList = new ArrayList<>();
        List<Object> chartList = new ArrayList<>();

        Long otherDuration = 0l;
        Long otherCallCount = 0l;
        Long otherLegCount = 0l;
        Double otherCost = 0.0;

        // Null becomes an empty string so that the switch reaches its default branch instead of
        // throwing NullPointerException.
        String sortCol = request.getSortCol()!=null?request.getSortCol():"";
        for(int i=0; i<companyCostList.size(); i++){

            // Only indices 0 to 4 become rows and slices. The rest only feed the other totals.
            if(i<5) {

                // Columns are: name, call count (unless OUTGOING), leg count, formatted duration,
                // cost (direction 1 only), then the drill-down map.
                List<Object> tableArray = new ArrayList<>();
                List<Object> chartArray = new ArrayList<>();
                tableArray.add(companyCostList.get(i).getName());
                if (unitType != OUTGOING)
                    tableArray.add(companyCostList.get(i).getCallCount());
                tableArray.add(companyCostList.get(i).getLegCount());

                tableArray.add(DateTimeUtility.setDurationOfReports(companyCostList.get(i).getDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                if (request.getDirection() == 1)
                    tableArray.add(Formatter.formatFloatingPoint(companyCostList.get(i).getCost(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());

                // The drill-down entry is keyed "company" and holds the company id as "value" and
                // the name as "text".
                Map<String, Map<String, String>> drillDownObject = new HashMap<>();
                Map<String, String> drillDownValues = new HashMap<>();
                drillDownValues.put("value", companyCostList.get(i).getCompanyId().toString());
                drillDownValues.put("text", companyCostList.get(i).getName());
                drillDownObject.put("company",drillDownValues);
                tableArray.add(drillDownObject);

                switch (sortCol) {
                    case "duration":

                        // The label is the rounded share of total duration, for example 250 of
                        // 1000 gives "Name - 25%". The value depends on the duration type as in
                        // the city report: null, 1 or 3 gives a Long, 2 gives a Double, and any
                        // other type gives no value.
                        chartArray.add(companyCostList.get(i).getName().concat(" - ").concat(String.valueOf(Math.round(Double.valueOf(companyCostList.get(i).getDuration()* 100) / Double.parseDouble(totalDuration.toString())))).concat("%"));
                        if(Objects.isNull(request.getDurationType())||request.getDurationType()==1||request.getDurationType()==3)
                            chartArray.add(Long.parseLong(DateTimeUtility.setDurationOfReports(companyCostList.get(i).getDuration(),1,request.getDigitsAfterFloatPoint())));
                        else if(request.getDurationType()==2)
                            chartArray.add(Double.parseDouble(DateTimeUtility.setDurationOfReports(companyCostList.get(i).getDuration(),request.getDurationType(),request.getDigitsAfterFloatPoint())));
                        break;
                    case "callleg":

                        chartArray.add(companyCostList.get(i).getName().concat(" - ").concat(String.valueOf(Math.round(Double.valueOf(companyCostList.get(i).getLegCount()* 100) / Double.parseDouble(totalLegCount.toString())))).concat("%"));
                        chartArray.add(companyCostList.get(i).getLegCount());
                        break;
                    case "callcount":

                        // With OUTGOING units this case adds nothing, and an empty slice list is
                        // still appended below.
                        if (unitType != OUTGOING) {
                            chartArray.add(companyCostList.get(i).getName().concat(" - ").concat(String.valueOf(Math.round(Double.valueOf(companyCostList.get(i).getCallCount()* 100) / Double.parseDouble(totalCallCount.toString())))).concat("%"));
                            chartArray.add(companyCostList.get(i).getCallCount());
                        }
                        break;
                    case "cost":
                        if (direction == 1) {

                            // The text cost is parsed before scaling. For example, "12.5" with a
                            // total cost of 50.0 gives 1250 / 50.0 = 25, which becomes "Name -
                            // 25%".
                            chartArray.add(companyCostList.get(i).getName().concat(" - ").concat(String.valueOf(Math.round(Double.valueOf(companyCostList.get(i).getCost())* 100 / Double.parseDouble(totalCost.toString())))).concat("%"));
                            chartArray.add(Double.valueOf(Formatter.formatFloatingPoint(companyCostList.get(i).getCost(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim()));
                        }
                        break;
                    default:
                        // Thrown while handling the first row, so neither list is filled for a bad
                        // sort column.
                        throw new BadRequestException(rb.getString("Sort_Col_Error"));
                }

                // The table row is stored after the switch, so a row is only stored once its sort
                // column has been accepted.
                tableList.add(tableArray);
                chartList.add(chartArray);
            }
            else{

                // Rows from index 5 on add to the other bucket under the same unit-type rule as
                // the totals.
                otherLegCount = otherLegCount + companyCostList.get(i).getLegCount();
                if(unitType!=OUTGOING)
                    otherCallCount = otherCallCount + companyCostList.get(i).getCallCount();
                otherDuration = otherDuration + companyCostList.get(i).getDuration();
                otherCost = otherCost + Double.valueOf(companyCostList.get(i).getCost());
            }
        }

        // One "other" slice is appended for the chosen measure even when there are five or fewer
        // rows, in which case its values are 0.
        switch (sortCol) {
            case "duration":
                chartList.add(reportUtility.createOtherCostListForChartList(user, otherDuration, totalDuration));
                break;
            case "callleg":
                chartList.add(reportUtility.createOtherCostListForChartList(user, otherLegCount, totalLegCount));
                break;
            case "callcount":
                if (unitType != OUTGOING) {
                    chartList.add(reportUtility.createOtherCostListForChartList(user, otherCallCount, totalCallCount));
                }
                break;
            case "cost":
                if (direction == 1) {
                    // Both amounts are formatted to the requested digits with commas stripped,
                    // then parsed back to Double before being handed to the helper.
                    chartList.add(reportUtility.createOtherCostListForChartList(user, Double.valueOf(Formatter.formatFloatingPoint(otherCost.toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim()), Double.valueOf(Formatter.formatFloatingPoint(totalCost.toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim())));
                }
                break;
            default:
                throw new BadRequestException(rb.getString("Sort_Col_Error"));
        }

        // Only direction 1 passes cost to the total and other rows and uses the Outgoing title.
        // Any other direction omits cost and uses the Incoming title.
        if(direction==1) {

            List<Object> tableTotal = reportUtility.fillTotalTable(user, totalCallCount, totalLegCount, DateTimeUtility.setDurationOfReports(totalDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()), Formatter.formatFloatingPoint(totalCost.toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
            List<Object> tableOther = reportUtility.fillOtherTable(user, otherLegCount, otherCallCount, DateTimeUtility.setDurationOfReports(otherDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()), Formatter.formatFloatingPoint(otherCost.toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
            List<String> tableHeaders = reportUtility.fillHeadersTable(user,"Company",request);

            return CostReportResponse.builder()
                    .chartData(chartList)
                    .tableData(tableList)
                    .pageTitle(rb.getString("Distribution_by_company").concat(" - ").concat(rb.getString("Outgoing")))
                    .tableHeaders(tableHeaders)
                    .otherTable((companyCostList.size() > 5) ? tableOther : null)
                    .tableTotal(tableTotal)
                    .build();

        }else{

            List<Object> tableTotal = reportUtility.fillTotalTable(user, totalCallCount, totalLegCount, DateTimeUtility.setDurationOfReports(totalDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()));
            List<Object> tableOther = reportUtility.fillOtherTable(user, otherLegCount, otherCallCount, DateTimeUtility.setDurationOfReports(otherDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()));
            List<String> tableHeaders = reportUtility.fillHeadersTable(user,"Company",request);

            return CostReportResponse.builder()
                    .chartData(chartList)
                    .tableData(tableList)
                    .pageTitle(rb.getString("Distribution_by_company").concat(" - ").concat(rb.getString("Incoming")))
                    .tableHeaders(tableHeaders)
                    .otherTable((companyCostList.size() > 5) ? tableOther : null)
                    .tableTotal(tableTotal)
                    .build();
        }
    }

    /**
     * Constructor injection of the repository and the report helper.
     */
    public CompanyReportNuxtService(final ICompanyReportNuxtRepository companyReportRepository, final ReportUtility reportUtility) {

        this.companyReportRepository = companyReportRepository;
        this.reportUtility = reportUtility;
    }
}
