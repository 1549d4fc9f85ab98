/*
 * Builds the customer-based performance report grid and its Excel column formats. getCustomerBased
 * checks the caller's read permission, fetches rows and totals from the repository in one map, and
 * turns each row into strings with percentage columns. It then works out column visibility and
 * attaches a modal action to phone-number cells. Each path that fetches data calls
 * deleteTempTables before returning. The only state is the injected collaborators; nothing is kept
 * between requests.
 */
package com.evberex.communicationsuite.services.reports.grid.performance;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.entities.reports.grid.performance.CustomerBasedPerformanceReportEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.performance.PerformanceReportCounts;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.performance.ICustomerBasedPerformanceReportRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.performance.ICustomerBasedPerformanceReportService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.PhoneNumberFormat;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.json.JSONObject;
import org.springframework.stereotype.Service;

@Service
public class CustomerBasedPerformanceReportService implements ICustomerBasedPerformanceReportService {

    private HeaderUtility headerUtility;
    private PhoneNumberFormat phoneNumberFormat;
    private IReportOptionsService reportOptionsService;
    private IPermissionsRepository permissionsRepository;
    /**
     * getCallList returns a map whose "list" key holds the row entities and whose "count" key
     * holds the totals; deleteTempTables is called after each fetch.
     */
    private ICustomerBasedPerformanceReportRepository customerBasedPerformanceReportRepository;

    @Override
    public ReportResponse getCustomerBased(CallListReportRequest request, User user) {
        ReportResponse reportResponse = new ReportResponse();
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        ArrayList<Object> phones = new ArrayList<>();
        ResourceBundle bundle;
        bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isExecutive = false;

        // A length of 0 marks the executive case: the length is set to 1 before the fetch and the
        // flag makes the method return early after the counts are set.
        if (request.getLength() == 0) {
            request.setLength(1);

            isExecutive = true;
        }

        // Only read levels 3, 5 and 6 on this page pass; any other value throws
        // AuthorizedException with the localized message. The level is later also passed to phone
        // masking.
        Integer readF = permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(), "report.customer.performance.person");

        if (readF.intValue() != 3 && readF.intValue() != 5 && readF.intValue() != 6) {
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        }

        // Runs before the repository call, so any change it makes to the request applies to the
        // fetch.
        ReportHelper.setLengthWithTopParameter(request);

        Map<String, Object> result = customerBasedPerformanceReportRepository.getCallList(request);

        List<CustomerBasedPerformanceReportEntity> entityList = (List<CustomerBasedPerformanceReportEntity>) result.get("list");

        PerformanceReportCounts totals = (PerformanceReportCounts) result.get("count");

        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.CUSTOMER_BASED_PERFORMANCE_HEADER_NAMES, bundle, request.getDurationType());
        // The header list is completed from the company default for this report id, the same id
        // used for visibility and the response.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "report-performance-customer-person-list");

        // The phonebook level is passed, together with readF, to decide how much of a phone number
        // is masked.
        Integer phoneBookPermission = permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(), "phonebook");

        // The totals row follows the same column order as the data rows: a localized label, then
        // counts, and each ratio formatted with the request's digit setting and suffixed with "%".
        ArrayList<String> grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"),totals.getIncomingCallCount().toString(),totals.getContactCount().toString(),totals.getAnsweredContactCount().toString(),
                Formatter.formatFloatingPointPercentage(Double.toString(totals.getAnsweredContactRatio()),request.getDigitsAfterFloatPoint())+"%",totals.getUnsuccessfulContactCount().toString(),
                Formatter.formatFloatingPointPercentage(Double.toString(totals.getUnsuccessfulContactRatio()),request.getDigitsAfterFloatPoint())+"%",totals.getCallBackCount().toString(),
                Formatter.formatFloatingPointPercentage(Double.toString(totals.getCallBackRatio()),request.getDigitsAfterFloatPoint())+"%",Formatter.formatFloatingPointPercentage(Double.toString(totals.getTotalSuccessRatio()),request.getDigitsAfterFloatPoint())+"%"));

        // The total row count is parsed through its string form and passed with top to
        // delegateSizeOfReports; both record counts use the result.
        Long count = ReportHelper.delegateSizeOfReports(Long.parseLong(((PerformanceReportCounts)result.get("count")).getRowCount().toString()),request.getTop());
        // The totals row is sent only when top is null; a top-limited report gets none.
        reportResponse.setGrandTotals(request.getTop() == null ? grandTotals : null);
        reportResponse.setRecordsTotal(count);
        reportResponse.setRecordsFiltered(count);

        // The executive case still clears the temp tables before returning, so both exits leave
        // the repository state the same.
        if(isExecutive){
            customerBasedPerformanceReportRepository.deleteTempTables();
            return reportResponse;
        }

        for (CustomerBasedPerformanceReportEntity customer : entityList) {
            ArrayList<String> entity = new ArrayList<>();
            Map<Object, Object> phone = new HashMap<>();
            // Group ids starting with "-" are shown as a formatted phone number, masked according
            // to both permission levels. Any other row shows the customer name.
            entity.add(customer.getGroupId().startsWith("-") ? phoneNumberFormat.maskNumber(phoneNumberFormat.formatPhoneNumber(customer.getGroupId()),readF,phoneBookPermission):customer.getCustomer());
            entity.add(customer.getCallCount().toString());
            entity.add(customer.getContactCount().toString());
            entity.add(customer.getAnsweredCount().toString());
            entity.add(Formatter.formatFloatingPointPercentage(customer.getAnswerRatio().toString(),request.getDigitsAfterFloatPoint())+"%");
            entity.add(customer.getUnsuccessfulContactCount().toString());
            entity.add(Formatter.formatFloatingPointPercentage(customer.getUnsuccessfulContactRatio().toString(),request.getDigitsAfterFloatPoint())+"%");
            entity.add(customer.getCallBackCount().toString());
            entity.add(Formatter.formatFloatingPointPercentage(customer.getCallBackRatio().toString(),request.getDigitsAfterFloatPoint())+"%");
            entity.add(Formatter.formatFloatingPointPercentage(customer.getSuccessRatio().toString(),request.getDigitsAfterFloatPoint())+"%");

            // A phone lookup is offered only when the shown cell is non-empty, starts with "+" or
            // a digit, and has no "*". Masked numbers are therefore excluded, and the map stores
            // the raw customer value, not the shown text.
            if (entity.get(0).length() > 0 && (entity.get(0).startsWith("+") || Character.isDigit(entity.get(0).charAt(0))) && false == entity.get(0).contains("*")) {
                phone.put("phone_number", customer.getCustomer());
            }
            data.add(entity);
            // phones stays index-aligned with data: a row without a phone adds null, so the
            // action's values match rows one to one.
            phones.add(phone.size() > 0 ? phone : null);
        }
        ArrayList<Boolean> visibility = new ArrayList<>();
        JSONObject columnVisibility;

        // The thrown Exception routes a saved visibility whose size differs from the header count
        // into the same fallback as a failed lookup. Example: 9 saved flags for 10 headers falls
        // back to the default for 10.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "report-performance-customer-person-list");
            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }

        // A header of "-" is always hidden. Other columns read the JSON key formed from the index,
        // so column 3 reads key "3".
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                visibility.add(Boolean.valueOf(columnVisibility.get(i + "").toString()));
            }
        }

        // Runs only after every entity has been read into data, since the rows come from the fetch
        // that used the temp tables.
        customerBasedPerformanceReportRepository.deleteTempTables();

        // Cells in column 0 open the directory modal, using the phone map at the same row index or
        // nothing where it is null.
        ActionRouteDetail numbers = new ActionRouteDetail();
        numbers.setAction("show-modal");
        numbers.setTarget("report-directory-modal");
        numbers.setColumn(0);
        numbers.setValues(phones);
        actions.add(numbers);

        reportResponse.setData(data);
        reportResponse.setRecordsFiltered(count);
        reportResponse.setRecordsTotal(count);
        // Only the first ten characters of each date are kept. The start ends with " / " so the
        // start and end dates read as a range.
        reportResponse.setStartDate(request.getDateStart().substring(0,10)+" / ");
        reportResponse.setEndDate(request.getDateEnd().substring(0,10));
        reportResponse.setHeaders(headers);
        reportResponse.setVisibility(visibility);
        // Keeps the customer column fixed on the left when the grid scrolls.
        reportResponse.setFixedColumnsLeft(1);
        reportResponse.setReportId("report-performance-customer-person-list");
        reportResponse.setReportTitle(bundle.getString("Performance_by_Customer"));
        reportResponse.setActions(actions);
        return reportResponse;
    }

    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        HashMap<Integer, Integer> excelFormat = new HashMap<>();
        excelFormat.put(1, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(4, ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(5, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(6, ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(7, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(8, ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(9, ExportCellFormatEnums.PERCENTAGE.getValue());
        return excelFormat;
    }

    /**
     * Constructor.
     *
     * @param headerUtility                            HeaderUtility instance.
     * @param phoneNumberFormat                        PhoneNumberFormat instance.
     * @param reportOptionsService                     IReportOptionsService instance.
     * @param permissionsRepository                    IPermissionsRepository instance.
     * @param customerBasedPerformanceReportRepository ICustomerBasedPerformanceReportRepository instance.
     */
    public CustomerBasedPerformanceReportService(final HeaderUtility headerUtility,
                                                 final PhoneNumberFormat phoneNumberFormat,
                                                 final IReportOptionsService reportOptionsService,
                                                 final IPermissionsRepository permissionsRepository,
                                                 final ICustomerBasedPerformanceReportRepository customerBasedPerformanceReportRepository) {

        // The collaborators are set only here and never reassigned, so calls share no per-request
        // state.
        this.headerUtility = headerUtility;
        this.phoneNumberFormat = phoneNumberFormat;
        this.reportOptionsService = reportOptionsService;
        this.permissionsRepository = permissionsRepository;
        this.customerBasedPerformanceReportRepository = customerBasedPerformanceReportRepository;
    }
}
