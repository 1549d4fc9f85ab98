/*
 * Serves the city department grid report through two form-encoded POST endpoints. One returns the
 * report rows as JSON; the other turns the same rows into a downloadable spreadsheet. Both read
 * the current user from ContextManager and load the "messages" bundle in that user's locale for
 * warnings and error texts. Each form is mapped into a CallListReportRequest, narrowed to the
 * organizations the user may access, and then passed to ICityDepartmentReportService for data.
 * Mapping, empty-data and export failures are answered with HTTP 422 and a JSON body holding a
 * single "message" key.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.city.ICityDepartmentReportService;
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
 * Fields are assigned only in the constructor and never changed by the handlers, so all
 * per-request data lives in local variables.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "/report/grid/city", produces = "application/json")
public class CityDepartmentReportController {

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
    //Methods needed by CityDepartmentReportController,such as getting lists.
    private ICityDepartmentReportService cityDepartmentReportService;


    /**
     * Returns report result for List option
     * @Param httpRequest It is created to receive specified HttpServletRequest
     * @Param form Represents List option
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/list/department", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE, produces = "application/json; charset=utf-8")
    public ResponseEntity<?> getCityDepartmentListData(final HttpServletRequest httpRequest,@RequestParam MultiValueMap<String, String> form) {

        // The context user supplies both the message locale and the viewer id.
        // ResourceBundle.getBundle throws MissingResourceException if no "messages" bundle can be
        // found.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        CallListReportRequest request = null;
        try {
            // A BadRequestException from mapping ends the request at once with 422 and {"message":
            // <exception text>}, so the later steps never see a null request.
            request = mapper.map(form);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        request.setViewerUserId(user.getUserId());
        String pageId = miscService.getPageId(httpRequest);
        //organization filter by accessible organization
        reportHelperService.organizationFilterByPermission(user, request, pageId);
        //get report data according to List option
        ReportResponse data = cityDepartmentReportService.getCityDepartmentListData(request);
        //When internal parameter includes in url
        if (gridReportUtility.checkInternalParameter(form)) {
            // A localized warning is added only when checkInternalParameter reports true for the
            // form; the controller returns the report data unchanged either way.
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
    @PostMapping(value = "/list/department/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    @SuppressWarnings("unchecked")
    public ResponseEntity<?> getCallDepartmentList(@RequestBody MultiValueMap<String, String> form, @PathVariable("type") String type, final HttpServletRequest httpRequest) throws ParseException
    {
        // Here the form arrives as the request body and the export type comes from the path. For
        // example, .../list/department/export/detail gives type "detail".
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        CallListReportRequest request = null;

        try {
            request = mapper.map(form);
            // defineFavouriteReportParameters may return a different request object, so its result
            // replaces request. Organization filtering runs after it so that it acts on that final
            // object. All three steps share one catch that answers 422.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        String pageId = miscService.getPageId(httpRequest);

        ReportResponse reportResponse = cityDepartmentReportService.getCityDepartmentListData(request);
        // Column formats are computed from the same request used to fetch the data and are
        // attached to the response before it is handed to the export service.
        Map<Integer, Integer> cellFormats = cityDepartmentReportService.getExcelColumnFormat(request);
        reportResponse.setExcelFormat(cellFormats);
        exportReportService.removePieChartForData(reportResponse);


        // The empty-data reply and the export-failure reply below both use this one JSON object.
        // At most one of them is filled, because each returns at once.
        JSONObject err = new JSONObject();

        // A null or empty data collection yields 422 with the localized Export_Empty text instead
        // of an empty file.
        if (reportResponse.getData() == null || reportResponse.getData().isEmpty()) {
            err.put("message", bundle.getString("Export_Empty"));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        ByteArrayOutputStream response = null;
        // For example, a call to .../export/summary whose response makes isRowDetail return false
        // is exported as "detail". The rewritten type is also used later for the file name.
        try {
            // When summary type not contains data, it will make change with detail.
            type = exportReportService.isRowDetail(reportResponse) ? type : "detail";
            response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
        } catch (BadRequestException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        // The file name header is built from the report title and the final type, so it matches
        // the format actually exported.
        String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);
        // response is non-null here because every failure path above has already returned. The
        // body is the whole spreadsheet as bytes, sent with the export service's content type.
        return ResponseEntity.ok().header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition).header(HttpHeaders.CONTENT_TYPE, exportReportService.getExcelContentType()).body(response.toByteArray());

    }

    /**
     * Receives all six collaborators; this is the only place the fields are assigned.
     */
    public CityDepartmentReportController(
            final MiscService miscService,
            final CallListReportRequestMapper mapper,
            final GridReportUtility gridReportUtility,
            final OrgRequestEditorService reportHelperService,
            final IExportReportService exportReportService,
            final ICityDepartmentReportService cityDepartmentReportService
            ) {

        this.miscService = miscService;
        this.mapper = mapper;
        this.gridReportUtility = gridReportUtility;
        this.reportHelperService = reportHelperService;
        this.exportReportService = exportReportService;
        this.cityDepartmentReportService=cityDepartmentReportService;

    }

}
