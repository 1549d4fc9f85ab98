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
import com.evberex.communicationsuite.services.interfaces.reports.grid.hunt.callee.group.IHuntCalleeCompanyGroupService;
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
 * type : Company. It acts as a middle layer between UI views and Service layer.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "report/hunt/callee/group", produces = MediaType.APPLICATION_JSON_VALUE)
public class HuntCalleeCompanyGroupController {

    /**
     * Class variables
     */
    private MiscService miscService;
    /**
     * The export service is used only by the export endpoint; the listing endpoint needs the
     * mapper, the filter and the group service.
     */
    private IExportReportService exportReportService;
    private CallListReportRequestMapper mapper;
    private OrgRequestEditorService reportHelperService;
    private IHuntCalleeCompanyGroupService huntCalleeCompanyGroupService;

    /**
     * Get list for report
     * @param httpRequest
     * @param form
     * @return
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/company", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getList(HttpServletRequest httpRequest, @RequestParam MultiValueMap<String, String> form) {

        final User user = ContextManager.get().getUser();
        // Assigned only when mapping succeeds; the catch returns, so later lines never see an
        // unassigned request.
        CallListReportRequest request;
        //Map form data to call list report request object
        try {
            // A form the mapper rejects gives 422 with the message under "message". Filter and
            // service exceptions are not caught here.
            request = mapper.map(form);
        }catch (BadRequestException e){
            JSONObject err = new JSONObject();
            err.put("message",e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        // Set after mapping and before filtering, so the organization filter and the query both
        // see the viewer.
        request.setViewerUserId(user.getUserId());

        //Set organization ids to request parameters according to user
        reportHelperService.filterRequest(request, httpRequest);

        //get and return result set
        Object result = huntCalleeCompanyGroupService.getCallList(request, user);

        // The service result is returned unchanged with status 200.
        return ResponseEntity.ok(result);
    }


    /**
     * Report to be exported to an Excel file
     * @param form
     * @param type
     * @param httpRequest
     * @return
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/company/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> export(@RequestBody MultiValueMap<String, String> form, @PathVariable("type") String type, HttpServletRequest httpRequest) {

        //	Get logged in user object from Context Holder
        final User user = ContextManager.get().getUser();
        // Create resource bundle from user's locale to manage localized strings
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Mapping, favourite-report handling and organization filtering share one try block. A
        // BadRequestException from any of them gives 422.
        CallListReportRequest request ;

        // convert form data to CallListReportRequest object
        try {
            request = mapper.map(form);
            // The returned request replaces the mapped one, so later steps must use this reference
            // rather than the first mapping result.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            // set organization ids to request parameters according to user
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e){
            JSONObject err =new JSONObject();
            err.put("message",e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // The page id is passed to the export call as read, without cutting off any suffix.
        String pageId = miscService.getPageId(httpRequest);
        //Get report response
        final ReportResponse reportResponse = huntCalleeCompanyGroupService.getCallList(request, user);
        // Shared by the empty-data check and the catch below; each path sets "message" once and
        // returns.
        JSONObject err = new JSONObject();
        // CollectionUtils.isEmpty treats null and empty data the same, so both give 422 with the
        // localized "Export_Empty" text. bundle.getString throws MissingResourceException if that
        // key is missing.
        if (CollectionUtils.isEmpty(reportResponse.getData())){
            err.put("message",bundle.getString("Export_Empty"));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        //Get succinctly populated report response
        final ByteArrayOutputStream response;

        // Column formats are attached and pie-chart data removed before the response reaches the
        // export call, which receives this same object. A BadRequestException from these steps
        // gives 422.
        try {
            //get cell formats for the excel columns
            final Map<Integer, Integer> cellFormats = huntCalleeCompanyGroupService.getExcelColumnFormat(request);
            reportResponse.setExcelFormat(cellFormats);
            exportReportService.removePieChartForData(reportResponse);
            response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, getClass());
        } catch (BadRequestException e){
            err.put("message",e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // define http response headers (contentDisposition -> declares how to store file and it's name | contentType -> type indicate that file is an excel file)
        final String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);
        // Always the Excel content type, whatever export type the path names.
        final String contentType = exportReportService.getExcelContentType();
        return ResponseEntity
                .ok()
                .header("Content-Disposition", contentDisposition)
                .header("Content-Type", contentType)
                .body(response.toByteArray());
    }


    /**
     * Constructor for Appropriate Dependencies Injection
     *
     * @param miscService
     * @param exportReportService
     * @param mapper
     * @param reportHelperService
     * @param huntCalleeCompanyGroupService
     */
    public HuntCalleeCompanyGroupController(final MiscService miscService,
                                            final IExportReportService exportReportService,
                                            final CallListReportRequestMapper mapper,
                                            final OrgRequestEditorService reportHelperService,
                                            final IHuntCalleeCompanyGroupService huntCalleeCompanyGroupService) {
        // All collaborators are supplied once through this constructor and are not reassigned
        // afterwards.
        this.miscService = miscService;
        this.exportReportService = exportReportService;
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.huntCalleeCompanyGroupService = huntCalleeCompanyGroupService;
    }
}
