/*
 * Serves department performance data to GET requests whose parameters arrive as a query-string
 * map, and can also export that data as a downloadable file. The NUXT mapper turns the parameters
 * into a CallListReportNuxtRequest, which OrgRequestEditorService narrows using the HTTP request.
 * The department service then builds a GridResponse for the current user and a page id. For
 * export, ExportDelegatorService decides which service method feeds the file, checks whether the
 * result may be exported, and supplies the bytes, file name header and content type.
 * BadRequestException and UnprocessableEntityException map to 422, and PayloadTooLargeException
 * maps to 413, each with a JSON {"message": ...} body.
 */
package com.evberex.communicationsuite.controllers.reports.grid.performance;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.PayloadTooLargeException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.performance.IDepartmentPerformanceReportNuxtService;
import com.evberex.communicationsuite.services.reports.ExportDelegatorService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestNUXTMapper;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
@RequestMapping(value = "/n/report/performance/department",
        produces = "application/json")
public class DepartmentPerformanceReportNuxtController {

    /**
     * Collaborators are assigned only in the constructor.
     */
    private MiscService miscService;
    private CallListReportRequestNUXTMapper mapper;
    private OrgRequestEditorService orgRequestEditorService;
    private ExportDelegatorService exportDelegatorService;
    private IDepartmentPerformanceReportNuxtService departmentPerformanceReportNuxtService;

    /**
     * The mapping, filtering and service call all sit in one try block, so a BadRequestException
     * or UnprocessableEntityException from any of them becomes a 422 response.
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "")
    public ResponseEntity<?> getCallList(@RequestParam Map<String, String> params,
                                         HttpServletRequest httpRequest,
                                         @RequestBody(required = false) CallListReportNuxtRequest callListReportNuxtRequest) {
        User user = ContextManager.get().getUser();
        try {
            CallListReportNuxtRequest request = this.mapper.map(params);
            this.orgRequestEditorService.filterRequest(request, httpRequest);
            // Here the page id is passed exactly as read from the HTTP request. The export
            // endpoint trims it first.
            return ResponseEntity.ok(this.departmentPerformanceReportNuxtService.getDepartmentPerformance(httpRequest,
                    request,
                    user,
                    this.miscService.getPageId(httpRequest)));
        } catch (BadRequestException | UnprocessableEntityException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    /**
     * The export type comes from the path and is used three times: it is put into the parameters,
     * used to build the file name, and used to choose the content type.
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "/export/{type}")
    public ResponseEntity<?> export(@PathVariable("type") String type,
                                    @RequestParam Map<String, String> params,
                                    HttpServletRequest httpRequest,
                                    @RequestBody(required = false) CallListReportNuxtRequest callListReportNuxtRequest) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        CallListReportNuxtRequest request;
        GridResponse<ReportModel> gridResponse;
        // One error object is created up front and shared by both catch blocks.
        JSONObject err = new JSONObject();
        try {
            // The type is put into the parameter map before mapping so the mapper sees it as
            // "exportType". This overwrites any exportType the client sent.
            params.put("exportType", type);
            request = this.mapper.map(params);
            // This step is given only the mapped request and the HTTP request, unlike the
            // form-based controllers, which also pass the raw form.
            this.orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);
            String pageId = this.miscService.getPageId(httpRequest);
            // The full department query runs when the call comes from the email sender, or when
            // the request has no export definition, or when it has no users to send to. Every
            // other case uses getReportModelGridResponse. In both cases the page id is cut before
            // its last ".export". For example, "report.department.export" becomes
            // "report.department".
            if (this.exportDelegatorService.isEmailSender(httpRequest) || Objects.isNull(request.getExportDefinition()) || CollectionUtils.isEmpty(request.getExportDefinition().getUsersToSend()))
                gridResponse = this.departmentPerformanceReportNuxtService.getDepartmentPerformance(httpRequest, request, user, pageId.substring(0,pageId.lastIndexOf(".export")));
            else
                gridResponse = this.departmentPerformanceReportNuxtService.getReportModelGridResponse(request,user,pageId.substring(0,pageId.lastIndexOf(".export")));
            // The return value is not used. Rejection happens through the exceptions caught below,
            // and it stops the export before any bytes are built.
            this.exportDelegatorService.isExportable(request, gridResponse, httpRequest);
        } catch (BadRequestException | UnprocessableEntityException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (PayloadTooLargeException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }
        // This line is reached only when the try block completed, so both request and gridResponse
        // are assigned.
        ByteArrayOutputStream response = this.exportDelegatorService.getExportResponse(request, gridResponse, bundle, this.getClass());
        // The download name is built from the grid's meta name and the export type. The same type
        // also selects the Content-Type header below.
        String contentDisposition = this.exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(),type);
        return ResponseEntity.ok().header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                .header(HttpHeaders.CONTENT_TYPE,this.exportDelegatorService.getContentType(type))
                .body(response.toByteArray());
    }


    /**
     * Spring supplies the five collaborators through this single constructor.
     */
    public DepartmentPerformanceReportNuxtController(final MiscService miscService,
                                                     final CallListReportRequestNUXTMapper mapper,
                                                     final OrgRequestEditorService orgRequestEditorService,
                                                     final ExportDelegatorService exportDelegatorService,
                                                     final IDepartmentPerformanceReportNuxtService departmentPerformanceReportNuxtService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.orgRequestEditorService = orgRequestEditorService;
        this.exportDelegatorService = exportDelegatorService;
        this.departmentPerformanceReportNuxtService = departmentPerformanceReportNuxtService;
    }


}
