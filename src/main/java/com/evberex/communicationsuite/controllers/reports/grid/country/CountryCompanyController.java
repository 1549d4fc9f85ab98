/*
 * Serves the company breakdown of the country report from form-encoded POSTs, as JSON or as an
 * export file. Both handlers map the form into a CallListReportRequest, run an organization filter
 * on it and read a ReportResponse from ICountryCompanyService. The JSON handler adds a localized
 * warning when GridReportUtility flags an internal parameter. The export handler also applies
 * favourite report parameters, removes pie chart data, attaches Excel column formats and streams
 * the bytes from IExportReportService, or returns 422 when no rows remain.
 */
package com.evberex.communicationsuite.controllers.reports.grid.country;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.country.ICountryCompanyService;
import com.evberex.communicationsuite.utilities.GridReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller class is used for Country Company Screen in Reports Module
 */
@RestController
@CrossOrigin
@RequestMapping(value = "/report/grid/country", produces = "application/json")
@AllArgsConstructor
public class CountryCompanyController {

    /**
     * Injected through the Lombok all-args constructor, and reportHelperService holds an
     * OrgRequestEditorService.
     */
    private MiscService miscService;
    private GridReportUtility gridReportUtility;
    private OrgRequestEditorService reportHelperService;
    private IExportReportService exportReportService;
    private ICountryCompanyService countryCompanyService;
    private CallListReportRequestMapper mapper;

    /**
     * POST /report/grid/country/list/company returns the company grid as JSON.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/list/company", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE, produces = "application/json; charset=UTF-8")
    public ResponseEntity<?> getCountryCompanyList(@RequestBody MultiValueMap<String, String> form,
                                                   HttpServletRequest httpRequest) {

        CallListReportRequest request = null;
        try {
            // Only BadRequestException from mapping is caught, and it becomes 422 with {"message":
            // text}.
            request = mapper.map(form);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        String pageId = miscService.getPageId(httpRequest);
        // The filter edits request with this page id, so it must come before the service call.
        reportHelperService.organizationFilterByPermission(user, request, pageId);

        ReportResponse data = countryCompanyService.getCompanyListData(request);

        // The warning only adds text from the bundle key Warning_message, and the data is still
        // returned.
        if (gridReportUtility.checkInternalParameter(form)) {
            data.setWarning(bundle.getString("Warning_message"));
        }

        return ResponseEntity.ok().body(data);
    }

    /**
     * Exports the company report in the format named by type.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/list/company/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getCallCompanyList(@RequestBody MultiValueMap<String, String> form,
                                                @PathVariable("type") String type,
                                                HttpServletRequest httpRequest) throws ParseException {
        CallListReportRequest request;

        // The bundle is loaded first because defineFavouriteReportParameters needs it.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        try {
            request = mapper.map(form);
            // The returned request replaces the mapped one.
            request = exportReportService.defineFavouriteReportParameters(form,request,mapper,bundle);
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        String pageId = miscService.getPageId(httpRequest);
        // The page id above is passed on unchanged to the export builder.
        ReportResponse reportResponse = countryCompanyService.getCompanyListData(request);
        // Pie chart data is removed before the row check and the export.
        exportReportService.removePieChartForData(reportResponse);

        JSONObject err = new JSONObject();
        // An empty result returns 422 with Export_Empty instead of an empty file.
        if (reportResponse.getData().size() > 0) {
            ByteArrayOutputStream response;
            try {
                // The column formats are stored on the response so the export can apply them.
                Map<Integer,Integer> cellFormats = countryCompanyService.getExcelColumnFormat(request);
                reportResponse.setExcelFormat(cellFormats);
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, getClass());
            }
            catch (BadRequestException e){
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }


            // The file name is built from the report title and the type.
            String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);

            return ResponseEntity.ok().header("Content-Disposition", contentDisposition)
                    .header("Content-Type", exportReportService.getExcelContentType())
                    .body(response.toByteArray());
        } else {
            err.put("message", bundle.getString("Export_Empty"));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

}
