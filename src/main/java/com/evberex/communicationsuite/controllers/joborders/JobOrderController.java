/*
 * Serves the job-order report over HTTP: listing, company lookup, two export routes, creating,
 * checking, bulk updating, deleting and adding notes. For the list and export routes, query or
 * body parameters are first mapped into a JobOrderReportRequest. OrgRequestEditorService then
 * edits that request before JobOrderService is queried, so its changes reach every query.
 * MiscService derives a page id from the HTTP request, and that id scopes most service calls; the
 * export routes cut it at ".export" to reuse the list page id. Service exceptions are caught in
 * each method and returned as JSON message bodies with a 400, 413 or 422 status.
 */
package com.evberex.communicationsuite.controllers.joborders;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.PayloadTooLargeException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.grid.JobOrdersResponse;
import com.evberex.communicationsuite.models.reports.requests.JobOrderReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.joborders.JobOrderService;
import com.evberex.communicationsuite.services.reports.ExportDelegatorService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.JobOrderReportRequestMapper;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("")
@CrossOrigin
public class JobOrderController {

    /**
     * Derives the page id from the incoming request; that id is passed to most JobOrderService
     * calls.
     */
    private MiscService miscService;
    private JobOrderService jobOrderService;
    /**
     * Turns a flat string map, from query parameters or a JSON body, into the
     * JobOrderReportRequest that the filters and the service read.
     */
    private JobOrderReportRequestMapper mapper;
    /**
     * Checks whether a grid result may be exported, then builds the file bytes, the content type
     * and the Content-Disposition value for the export type.
     */
    private ExportDelegatorService exportDelegatorService;
    /**
     * Edits a mapped request with organisation or permission rules before any query runs.
     */
    private OrgRequestEditorService orgRequestEditorService;

    @RateLimiter
    @Secured
    @GetMapping(
            value = "n/report/job-orders/list/all",
            produces = MediaType.APPLICATION_JSON_VALUE,
            consumes = MediaType.APPLICATION_JSON_VALUE
    )
    public ResponseEntity<?> getJobOrders(
            @RequestParam Map<String, String> params,
            HttpServletRequest httpRequest,
            @RequestBody(required = false) JobOrderReportRequest jobOrderReportRequest) {
        try {
            // The request is built from the query parameters.
            JobOrderReportRequest request = this.mapper.map(params);
            // filterRequest receives the mapped request and the HTTP request before any service
            // call, so whatever it changes applies to all three branches below.
            this.orgRequestEditorService.filterRequest(request, httpRequest);
            // createOrder takes precedence over sendNow. For example, a request with both set goes
            // to getJobOrdersCreateOrders and sendNow is not used. With neither set, the plain
            // list is returned, and false is passed for the flag that the GET export sets to true.
            if (Objects.nonNull(request.getCreateOrder())) {
                return ResponseEntity.ok(
                        this.jobOrderService.getJobOrdersCreateOrders(request, this.miscService.getPageId(httpRequest), request.getCreateOrder(), false)
                );
            } else if (Objects.nonNull(request.getSendNow())) {
                return ResponseEntity.ok(
                        this.jobOrderService.getJobOrdersSendNow(request, this.miscService.getPageId(httpRequest), request.getSendNow())
                );
            } else {
                return ResponseEntity.ok(
                        this.jobOrderService.getJobOrders(request, this.miscService.getPageId(httpRequest), false)
                );
            }
        } catch (BadRequestException | UnprocessableEntityException | JsonProcessingException e) {
            // Mapping, validation and JSON processing errors all end here, as a 422 whose body is
            // the JSON string {"message": ...}.
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }


    /**
     * Return the orders of a company when perform slide action on
     * job-orders
     *
     * @param params      containing params (jobId) from frontend
     * @param httpRequest for page id
     * @return set of orders
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "report/job-orders/list/all/company/get", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> getJobOrdersCompany(
            @RequestParam Map<String, String> params,
            HttpServletRequest httpRequest
    ) {
        // The page id is fixed instead of being read from the request. The same id is used both
        // for the permission filter and for the company query.
        String pageId = "report.job-orders.list.all";

        try {
            JobOrderReportRequest request = this.mapper.map(params);
            // The organisation filter is applied with the current user's permissions for that page
            // id before the company query runs.
            this.orgRequestEditorService.organizationFilterByPermission(ContextManager.get().getUser(), request, pageId);
            return ResponseEntity.ok(this.jobOrderService.getJobOrdersCompany(request, pageId));
        } catch (BadRequestException e) {
            Map<String, Object> err = new HashMap<>();
            err.put("message", e.getMessage());
            return ResponseEntity.badRequest().body(err);
        }
    }

    /**
     * Builds a downloadable file of the job-order list in the format named by the type path
     * segment.
     */
    @RateLimiter
    @Secured
    @GetMapping("n/report/job-orders/list/all/export/{type}")
    public ResponseEntity<?> export(
            @PathVariable("type") String type,
            @RequestParam Map<String, String> params,
            HttpServletRequest httpRequest,
            @RequestBody(required = false) JobOrderReportRequest jobOrderReportRequest
    ) {
        User user = ContextManager.get().getUser();
        // Messages used in the export are localised. The single-argument Locale constructor treats
        // the user's stored locale value as a language code.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        GridResponse<ReportModel> gridResponse;
        JobOrderReportRequest request;
        JSONObject err = new JSONObject();


        try {
            // The path type is stored as exportType before mapping, so it overwrites any
            // exportType query parameter.
            params.put("exportType", type);
            request = mapper.map(params);
            this.orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);
            String pageId = miscService.getPageId(httpRequest);
            // The export page id is cut before its last ".export", so a page id "x.list.export"
            // gives "x.list". If ".export" is absent, lastIndexOf returns -1 and substring throws
            // StringIndexOutOfBoundsException. The true flag is the value that the list route
            // passes as false.
            gridResponse = this.jobOrderService.getJobOrders(request, pageId.substring(0, pageId.lastIndexOf(".export")), true);
            // Runs after the query, on the fetched grid; an exception from here leaves the method
            // through the catches below.
            exportDelegatorService.isExportable(request, gridResponse, httpRequest);
        } catch (BadRequestException | UnprocessableEntityException e) {
            // Request errors from any step in the block become 422.
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (PayloadTooLargeException e) {
            // PayloadTooLargeException maps to 413 with the same JSON message shape.
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }

        // Reached only when the block above completes, since each catch returns. That is why
        // request and gridResponse are definitely assigned here.
        ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, this.getClass());

        // The file name comes from the grid's meta name and the type. The content type below is
        // looked up for the same type.
        String contentDisposition = this.exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);

        return ResponseEntity
                .ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                .header(HttpHeaders.CONTENT_TYPE, this.exportDelegatorService.getContentType(type))
                .body(response.toByteArray());
    }


    /**
     * Exports only the jobs named in the JSON body's job list, using the create-orders query
     * instead of the plain list query.
     */
    @RateLimiter
    @Secured
    @PostMapping("n/report/job-orders/list/all/export/{type}")
    public ResponseEntity<?> exportJobs(
            @PathVariable("type") String type,
            @RequestBody Map<String, String> params,
            HttpServletRequest httpRequest
    ) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        JSONObject err = new JSONObject();
        String pageId;
        List<JobOrdersResponse> jobOrderList;
        try {
            // Here params is the deserialized request body, and type is stored as exportType
            // before mapping, as in the GET export.
            params.put("exportType", type);
            JobOrderReportRequest request = mapper.map(params);
            this.orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);

            pageId = miscService.getPageId(httpRequest);

            // A missing or empty job list is rejected with the localised Export_Empty message
            // before any query runs.
            if (CollectionUtils.isEmpty(request.getJobList()))
                throw new BadRequestException(bundle.getString("Export_Empty"));

            // Passes 0 as the create-order value and true as the flag, with the page id cut at
            // ".export" as in the GET export.
            jobOrderList = this.jobOrderService.getJobOrdersCreateOrders(
                    request, pageId.substring(0, pageId.lastIndexOf(".export")), 0, true
            );

            // An empty query result is rejected with the same Export_Empty message, so both empty
            // cases look alike to the client.
            if (CollectionUtils.isEmpty(jobOrderList))
                throw new BadRequestException(bundle.getString("Export_Empty"));

        } catch (BadRequestException | JsonProcessingException e) {
            // Both empty-export cases and JSON processing errors return 422 with a JSON message
            // body.
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // buildExcel is always used whatever the type, so the content type is always the Excel
        // one. No Content-Disposition header is set, unlike the GET export.
        ByteArrayOutputStream response = this.jobOrderService.buildExcel(user, jobOrderList);

        return ResponseEntity
                .ok()
                .header(HttpHeaders.CONTENT_TYPE, this.exportDelegatorService.getContentType("excel"))
                .body(response.toByteArray());
    }

    /**
     * Creates a job order from the JSON body for the current user and returns the service's result
     * as the 200 body.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "report/job-orders/list/all", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> storeJob(@RequestBody Map<String, Object> params) {
        User user = ContextManager.get().getUser();
        Map<String, Object> response = new HashMap<>();
        try {
            return ResponseEntity.ok(this.jobOrderService.store(user, params));
        } catch (BadRequestException e) {
            // BadRequestException gives a 400 with a message map.
            response.put("message", e.getMessage());
            return ResponseEntity.badRequest().body(response);
        } catch (RequestErrorResponse e) {
            // RequestErrorResponse carries its own error map, which is returned as is with 422.
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(e.getErrorAsMap());
        }
    }

    /**
     * Runs the service's job check on the body with false as the last argument. The result is
     * wrapped under the "data" key.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "report/job-orders/list/all/check/get", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> controlJob(@RequestBody Map<String, Object> params) {
        User user = ContextManager.get().getUser();
        Map<String, Object> response = new HashMap<>();

        try {
            response.put("data", this.jobOrderService.controlJob(user, params, false));
            return ResponseEntity.ok(response);
        } catch (BadRequestException e) {
            // A BadRequestException replaces the reply with a 400 holding only its message.
            response.put("message", e.getMessage());
            return ResponseEntity.badRequest().body(response);
        }
    }

    /**
     * Applies an optional tracking id and sent value to the jobs listed in job_list, scoped by the
     * request's page id.
     */
    @RateLimiter
    @Secured
    @PutMapping(value = "report/job-orders/list/all",
            consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> updateGsmLogs(
            @RequestBody Map<String, Object> form,
            HttpServletRequest httpRequest
    ) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        String pageId = this.miscService.getPageId(httpRequest);
        try {
            // The cast is unchecked: the list's element types are not verified here.
            List<Integer> jobList = (List<Integer>) form.get("job_list");
            // A missing or empty trackingID becomes null; for example, "" gives null and "ABC"
            // stays "ABC".
            String trackingId = Objects.nonNull(form.get("trackingID")) && StringUtils.hasLength(form.get("trackingID").toString()) ? form.get("trackingID").toString() : null;
            // sent is parsed from its string form, so 1 and "1" both give 1. An absent or empty
            // value gives null. A non-numeric value throws NumberFormatException, which the catch
            // below does not cover.
            Integer sent = Objects.nonNull(form.get("sent")) && StringUtils.hasLength(form.get("sent").toString()) ? Integer.valueOf(form.get("sent").toString()) : null;
            this.jobOrderService.updateGsmLogs(jobList, trackingId, pageId, sent);
            JSONObject message = new JSONObject();
            // On success the body is a JSON string holding the localised operation_successfully
            // text.
            message.put("message", bundle.getString("operation_successfully"));
            return ResponseEntity.ok().body(message.toString());
        } catch (BadRequestException e) {
            JSONObject error = new JSONObject();
            error.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error.toString());
        }
    }

    /**
     * Deletes the job order with the path id. The optional note and the request's page id go to
     * the service with it.
     */
    @RateLimiter
    @Secured
    @DeleteMapping("report/job-orders/list/all/{id}")
    public ResponseEntity<?> deleteJobOrder(
            @RequestParam(value = "note", required = false) String note,
            @PathVariable Integer id, HttpServletRequest httpRequest
    ) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        String pageId = this.miscService.getPageId(httpRequest);
        try {
            this.jobOrderService.deleteJobOrders(note, id, pageId);
            JSONObject message = new JSONObject();
            // On success the body is a JSON string holding the localised
            // operation_successfully_deleted text; a BadRequestException gives 400.
            message.put("message", bundle.getString("operation_successfully_deleted"));
            return ResponseEntity.ok().body(message.toString());
        } catch (BadRequestException e) {
            JSONObject error = new JSONObject();
            error.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error.toString());
        }
    }

    /**
     * Sets a note on the job order with the path id.
     */
    @RateLimiter
    @Secured
    @PutMapping("n/report/job-orders/list/all/{id}")
    public ResponseEntity<?> updateJobOrderNote(
            @RequestBody Map<String, String> form,
            @PathVariable Integer id,
            HttpServletRequest httpRequest
    ) {

        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        String pageId = this.miscService.getPageId(httpRequest);
        try {
            // The body runs through the same mapper as the report routes, so the note is read from
            // the mapped request's addNote.
            JobOrderReportRequest request = this.mapper.map(form);
            this.jobOrderService.updateJobOrderNote(request.getAddNote(), id, pageId);
            JSONObject message = new JSONObject();
            // On success the reply carries the localised new_note text; a BadRequestException
            // gives 400.
            message.put("message", bundle.getString("new_note"));
            return ResponseEntity.ok().body(message.toString());
        } catch (BadRequestException e) {
            JSONObject error = new JSONObject();
            error.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error.toString());
        }
    }

    /**
     * Spring supplies all five collaborators here; the fields are set once and not reassigned in
     * this class.
     */
    public JobOrderController(final MiscService miscService,
                              final JobOrderService jobOrderService,
                              final JobOrderReportRequestMapper mapper,
                              final ExportDelegatorService exportDelegatorService,
                              final OrgRequestEditorService orgRequestEditorService) {
        this.miscService = miscService;
        this.jobOrderService = jobOrderService;
        this.mapper = mapper;
        this.exportDelegatorService = exportDelegatorService;
        this.orgRequestEditorService = orgRequestEditorService;
    }
}
