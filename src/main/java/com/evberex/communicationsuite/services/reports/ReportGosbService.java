/*
 * Builds one page of a company cost report and gives the Excel cell formats used when it is
 * exported. Headers are localized from the user's locale and then completed with the company
 * default. Column visibility is read per user, and default visibility is used instead when the
 * stored setting cannot be read or has a different number of columns than the headers. All rows
 * are fetched from the repository, but only the requested slice becomes data. The totals report
 * the full row count.
 */
package com.evberex.communicationsuite.services.reports;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.GosbCompanyPackageReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.IReportGosbRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportGosbService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.HeaderUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import lombok.AllArgsConstructor;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class ReportGosbService implements IReportGosbService {
    private HeaderUtility headerUtility;
    private IReportOptionsService reportOptionsService;
    private IReportGosbRepository reportGosbRepository;

    @Override
    public ReportResponse getCostReport(CallListReportRequest request, User user, boolean isExport){
        // The user's locale picks the message bundle, which translates both the headers and the
        // report title.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.GOSB_REPORT_HEADERS, bundle,request.getDurationType());
        // The same report id string is reused for the visibility lookup, header ordering and the
        // response, so all of them must stay identical.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers,user.getUserId(),"gosb-company-package-report");

        JSONObject columnVisibility;
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "gosb-company-package-report");
            // A stored setting sized for another header list is treated like a lookup failure, so
            // every column falls back to the default visibility.
            if(columnVisibility.length() != headers.size()){
                throw new Exception();
            }
        } catch(Exception e){
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }

        ReportResponse result = new ReportResponse();
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<Boolean> visibility = new ArrayList<>();

        for(int i = 0; i < headers.size(); i++){
            // Columns with a "-" header are always hidden. Any other column reads its visibility
            // by its index as a string key, so column 3 reads key "3".
            if(headers.get(i).equals("-")){
                visibility.add(false);
            } else {
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
            }
        }
        // Paging is done in memory: the repository returns every row for the request.
        List<GosbCompanyPackageReportEntity> costs = reportGosbRepository.getCostReport(request);

        // The loop stops at whichever comes first, the page end or the list end. With start 20,
        // length 10 and 25 rows, rows 20 to 24 are added. A start past the end gives empty data.
        for(int i = request.getStart(); i < request.getLength() + request.getStart() && i < costs.size(); i++){
            ArrayList<String> entity = new ArrayList<>();
            GosbCompanyPackageReportEntity cost = costs.get(i);
            // These eleven values must keep this order, because they are matched to the headers
            // and to the Excel formats by index.
            entity.add(cost.getCompanyName());
            entity.add(cost.getDefaultPackage());
            entity.add(cost.getPackageDuration());
            entity.add(cost.getPackageCost());
            entity.add(cost.getInternationalDuration());
            entity.add(cost.getInternationalCost());
            entity.add(cost.getOtherDuration());
            entity.add(cost.getOtherCost());
            entity.add(cost.getTotalDuration());
            entity.add(cost.getTotalCost());
            entity.add(cost.getAbysisCost());
            data.add(entity);
        }

        result.setReportTitle(bundle.getString("Gosb_cost_report"));
        result.setVisibility(visibility);
        result.setData(data);
        result.setHeaders(reportOptionsService.getColumnOrderedJSONHeader(headers,user,"gosb-company-package-report"));
        result.setDraw(0);
        result.setReportId("gosb-company-package-report");
        // Pins the first column, the company name, on the left.
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(0);
        // No filtering is applied after the repository call, so the export, filtered and total
        // counts all equal the full list size.
        result.setExportTotalSize((long) costs.size());
        result.setRecordsFiltered((long) costs.size());
        result.setRecordsTotal((long) costs.size());

        return result;
    }

    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        HashMap<Integer, Integer> excelFormat = new HashMap<>();
        excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(3, ExportCellFormatEnums.FLOAT.getValue());
        excelFormat.put(4, ExportCellFormatEnums.FLOAT.getValue());
        excelFormat.put(5, ExportCellFormatEnums.FLOAT.getValue());
        excelFormat.put(6, ExportCellFormatEnums.FLOAT.getValue());
        excelFormat.put(7, ExportCellFormatEnums.FLOAT.getValue());
        excelFormat.put(8, ExportCellFormatEnums.FLOAT.getValue());
        excelFormat.put(9, ExportCellFormatEnums.FLOAT.getValue());
        excelFormat.put(10, ExportCellFormatEnums.FLOAT.getValue());
        return excelFormat;
    }
}
