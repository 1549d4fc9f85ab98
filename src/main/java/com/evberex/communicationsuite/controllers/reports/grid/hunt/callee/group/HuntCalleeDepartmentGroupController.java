package com.evberex.communicationsuite.controllers.reports.grid.hunt.callee.group;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.hunt.callee.group.IHuntCalleeDepartmentGroupService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.CollectionUtils;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * This class is controller class for Hunt Callee Report : Hunt Details tab : Group
 * type : Department. It acts as a middle layer between UI views and Service layer.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "report/hunt/callee/group", produces = MediaType.APPLICATION_JSON_VALUE)
public class HuntCalleeDepartmentGroupController {

    /**
     * Class variables
     */
    private CallListReportRequestMapper mapper;
    /**
     * Only the mapper, this filter and the group service serve the listing endpoint; the other two
     * serve the export.
     */
    private OrgRequestEditorService reportHelperService;
    private IHuntCalleeDepartmentGroupService huntCalleeDepartmentGroupService;
    private MiscService miscService;
    private IExportReportService exportReportService;

    /**
     * Get Hunt Callee Log by Department Report
     * @param httpRequest
     * @param form
     * @return
     */
    @RateLimiter
    @Secured
    @PostMapping( value = "/department", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE )
    public ResponseEntity<?> getList( HttpServletRequest httpRequest, @RequestParam MultiValueMap< String, String > form ) {

        // get loggedInUser from context holder to differ user accounts.
        final User user = ContextManager.get().getUser();

        // Assigned only when mapping succeeds; the catch returns, so the lines after it always
        // have a request.
        CallListReportRequest request;

        //Map form data to call list report request object
        try {
            // A rejected form gives 422, not 400, with the message under "message". Only mapping
            // errors are caught; filter and service exceptions propagate.
            request = mapper.map(form);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // assign user id
        request.setViewerUserId( user.getUserId() );

        // filter organization for user
        reportHelperService.filterRequest( request, httpRequest );

        // fetch result set
        Object result = huntCalleeDepartmentGroupService.getCallList( request, user );

        // The service result is sent unchanged with status 200.
        return ResponseEntity.ok( result );
    }

    /**
     * Export Report to Excel
     *
     * @param form
     * @param type
     * @param httpRequest
     * @return
     */
    @RateLimiter
    @Secured
    @PostMapping( value = "/department/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE )
    public ResponseEntity<?> export( @RequestBody MultiValueMap< String, String > form, @PathVariable( "type" ) String type, HttpServletRequest httpRequest ) {

        //	Get logged in user object from Context Holder
        final User user = ContextManager.get().getUser();

        //Get resource bundle from the user locale
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Assigned inside the try block; the catch returns, so it is always set after the block.
        CallListReportRequest request;
        // convert form data to CallListReportRequest object
        try {
            // The mapped request is reassigned by the favourite-report step below. Organization
            // filtering must run on that returned object, which is why it comes last.
            request = mapper.map(form);

            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // get page id from the request
        String pageId = miscService.getPageId(httpRequest);

        //Get report response
        final ReportResponse reportResponse = huntCalleeDepartmentGroupService.getCallList(request, user);
        // One error object serves the empty-data check and the export catch; each path returns
        // right after setting "message".
        JSONObject err = new JSONObject();
        // Null or empty data gives 422 with the localized "Export_Empty" text instead of an empty
        // file.
        if (CollectionUtils.isEmpty(reportResponse.getData())) {
            // No data
            err.put("message", bundle.getString("Export_Empty"));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        //Get succinctly populated report response
        final ByteArrayOutputStream response;

        // prepare excel report
        try {
            //get cell formats for the excel columns
            final Map<Integer, Integer> cellFormats = huntCalleeDepartmentGroupService.getExcelColumnFormat(request);
            // Formats are set and pie-chart data removed on the same response object before it is
            // handed to the export call.
            reportResponse.setExcelFormat(cellFormats);
            exportReportService.removePieChartForData(reportResponse);
            // Receives the raw form and the unmodified page id along with the prepared response.
            response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, getClass());
        } catch (BadRequestException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // define http response headers (contentDisposition -> declares how to store file and it's name | contentType -> type indicate that file is an excel file)
        final String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);
        // Always the Excel content type, whatever export type the path names.
        final String contentType = exportReportService.getExcelContentType();

        // return response with contentDisposition,contentType and data.
        return ResponseEntity
                .ok()
                .header("Content-Disposition", contentDisposition)
                .header("Content-Type", contentType)
                .body(response.toByteArray());
    }

    /**
     * Initialize Controller with necessary dependencies
     *
     * @param mapper
     * @param reportHelperService
     * @param huntCalleeDepartmentGroupService
     * @param miscService
     * @param exportReportService
     */
    public HuntCalleeDepartmentGroupController(final CallListReportRequestMapper mapper, final OrgRequestEditorService reportHelperService, final IHuntCalleeDepartmentGroupService huntCalleeDepartmentGroupService, final MiscService miscService, final IExportReportService exportReportService) {
        // All collaborators are supplied once through this constructor and are not reassigned
        // afterwards.
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.huntCalleeDepartmentGroupService = huntCalleeDepartmentGroupService;
        this.miscService = miscService;
        this.exportReportService = exportReportService;
    }
}
