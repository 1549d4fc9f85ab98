/*
 * Serves the city site grid report through two form-encoded POST endpoints. One returns the report
 * as JSON; the other exports the same data as a spreadsheet download. Both read the current user
 * from ContextManager and load the "messages" bundle in that user's locale. The form becomes a
 * CallListReportRequest, is limited to the user's accessible organizations, and is passed to
 * ICitySiteReportService. The export endpoint turns mapping, empty-data and export failures into
 * HTTP 422 with a JSON "message" body; the list endpoint lets a mapping failure leave the method
 * as an exception.
 */
package com.evberex.communicationsuite.controllers.reports.grid.city;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.city.ICitySiteReportService;
import com.evberex.communicationsuite.utilities.GridReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * All six fields are set once in the constructor and only read by the handlers, so each request's
 * state stays in local variables.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "/report/grid/city", produces = "application/json")
public class CitySiteReportController {

    // field represents instance of miscellaneous service
    private MiscService miscService;
    //Send data in suitable format
    private CallListReportRequestMapper mapper;
    //Checks grid report parameters
    private GridReportUtility gridReportUtility;
    //To filter report data according to organization
    private OrgRequestEditorService reportHelperService;
    //create and manage export actions
    private IExportReportService exportReportService;
    //Methods needed by CitySiteReportController,such as getting lists.
    private ICitySiteReportService citySiteReportService;


    /**
     * Returns report result for List option
     * @throws BadRequestException
     * @Param httpRequest It is created to receive specified HttpServletRequest
     * @Param form Represents List option
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/list/site", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE, produces = "application/json; charset=utf-8")
    public ResponseEntity<ReportResponse> getCitySiteListData(final HttpServletRequest httpRequest,@RequestParam MultiValueMap<String, String> form) throws BadRequestException
    {
        // The context user gives the locale for the message bundle, the viewer id and the
        // permission scope for filtering.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        //Data will send in suitable format
        CallListReportRequest request = mapper.map(form);
        // mapper.map above is not wrapped in a try, so a BadRequestException from it leaves this
        // method as declared. There is no in-method 422 JSON reply here, unlike in the export
        // endpoint.
        request.setViewerUserId(user.getUserId());

        // The page id is passed, together with the user, to the organization filter on the next
        // line.
        String pageId = miscService.getPageId(httpRequest);
        //organization filter by accessible organization
        reportHelperService.organizationFilterByPermission(user, request, pageId);

        //get report data according to List option
        ReportResponse data = citySiteReportService.getCitySiteListData(request);

        //When internal parameter includes in url
        if (gridReportUtility.checkInternalParameter(form)) {
            // A localized warning is set only when checkInternalParameter finds it applies to the
            // form; the data is returned either way.
            data.setWarning(bundle.getString("City_Report_Warning"));
        }
        return ResponseEntity.ok().body(data);
    }



    /**
     * it provides export action
     * @param form Request parameters
     * @param type Export type(Dropdown,form)
     * @param httpRequest process to find whether request is favorite or not
     * @return report data that can takes part into the Excel file.
     * @throws ParseException
     * returns whole data as an excel file
     *  */
    @RateLimiter
    @Secured
    @PostMapping(value = "/list/site/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    @SuppressWarnings("unchecked")
    public ResponseEntity<?> getCallSiteList(@RequestBody MultiValueMap<String, String> form, @PathVariable("type") String type, final HttpServletRequest httpRequest) throws ParseException
    {
        // Here the form is read from the request body and the export format from the path. For
        // example, .../list/site/export/detail gives type "detail".
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        CallListReportRequest request = null;

        try {
            request = mapper.map(form);
            // The favourite step may return a replacement request, so filtering runs afterwards on
            // the final object. Any BadRequestException from the three steps becomes 422 with its
            // message.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        String pageId = miscService.getPageId(httpRequest);

        ReportResponse reportResponse = citySiteReportService.getCitySiteListData(request);
        // Column formats are computed from the same request as the data and attached to the
        // response before it reaches the export service.
        Map<Integer, Integer> cellFormats = citySiteReportService.getExcelColumnFormat(request);
        reportResponse.setExcelFormat(cellFormats);
        exportReportService.removePieChartForData(reportResponse);


        // This shared JSON object holds the message for either the empty-data reply or the
        // export-failure reply. Only one is ever sent.
        JSONObject err = new JSONObject();

        // Null or empty data is rejected with 422 and the localized Export_Empty text, so no empty
        // file is produced.
        if (reportResponse.getData() == null || reportResponse.getData().isEmpty()) {
            err.put("message", bundle.getString("Export_Empty"));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        ByteArrayOutputStream response = null;
        try {
            // When summary type not contains data, it will make change with detail.
            type =  exportReportService.isRowDetail(reportResponse) ? type : "detail";
            // A BadRequestException from building the export is answered with 422 and its message.
            response =  exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
        } catch (BadRequestException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        // The download name combines the report title with the final type, including any switch to
        // "detail".
        String contentDisposition =  exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);
        // response is assigned whenever this line runs, since the catch returns. The body is the
        // spreadsheet bytes, with the content type from the export service.
        return ResponseEntity.ok().header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition).header(HttpHeaders.CONTENT_TYPE,  exportReportService.getExcelContentType()).body(response.toByteArray());

    }

    /**
     * Receives all six collaborators; it is the only place the fields are assigned.
     */
    public CitySiteReportController (
            final MiscService miscService,
            final CallListReportRequestMapper mapper,
            final GridReportUtility gridReportUtility,
            final OrgRequestEditorService reportHelperService,
            final IExportReportService exportReportService,
            final ICitySiteReportService citySiteReportService
    ) {

        this.miscService = miscService;
        this.mapper = mapper;
        this.gridReportUtility = gridReportUtility;
        this.reportHelperService = reportHelperService;
        this.exportReportService = exportReportService;
        this.citySiteReportService=citySiteReportService;

    }

}
