/*
 * Serves two form-encoded POST endpoints under report/hunt/callee/list/company: a JSON call-list
 * report listed by company and a file export of it. Both build a CallListReportRequest from the
 * form, apply organization filtering against the HTTP request, and fetch rows from
 * IHuntCalleeCompanyListService for the user in ContextManager. Request-building failures thrown
 * as BadRequestException come back as 422 with a JSON message. Export also merges favourite
 * parameters, refuses empty data, attaches column formats, drops pie chart data and returns the
 * rendered bytes as an attachment.
 */
package com.evberex.communicationsuite.controllers.reports.grid.hunt.callee.list;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.hunt.callee.list.IHuntCalleeCompanyListService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpHeaders;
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
 * Shares report/hunt/callee/list with the department controller, so the /company segment separates
 * the routes.
 */
@RestController
@CrossOrigin
@RequestMapping(
    value = "report/hunt/callee/list",
    produces = MediaType.APPLICATION_JSON_VALUE
)
public class HuntCalleeCompanyListController {
  /**
   * Maps the form to a CallListReportRequest and may throw BadRequestException. The export path
   * also passes it to defineFavouriteReportParameters.
   */
  private CallListReportRequestMapper mapper;
  private OrgRequestEditorService reportHelperService;
  /**
   * Provides the company-list rows and the Excel column formats that depend on the request.
   */
  private IHuntCalleeCompanyListService huntCalleeCompanyListService;
  private MiscService miscService;
  private IExportReportService exportReportService;

  /**
   * Steps run in a fixed order: map, set viewer, filter, query, then 200 with the ReportResponse.
   * Exceptions after mapping are not converted to 422.
   */
  @RateLimiter
  @Secured
  @PostMapping(
      value = "/company",
      consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE
  )
  public ResponseEntity<?> getList(HttpServletRequest httpRequest, @RequestParam MultiValueMap<String, String> form) {
    // Taken from the request context and used both for the viewer id and as the service argument.
    User user = ContextManager.get().getUser();
    CallListReportRequest request;


    try {
      // On a BadRequestException the method returns at once, so filtering and the query are never
      // reached.
      request = mapper.map(form);
    } catch (BadRequestException e) {
      final JSONObject err = new JSONObject();
      err.put("message", e.getMessage());
      return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
    }

    // Done after mapping, so the context user's id replaces any value from the form.
    request.setViewerUserId(user.getUserId());

    // Organization filter objects must add after request created
    reportHelperService.filterRequest(request, httpRequest);

    // Whatever ReportResponse the service returns is sent as the 200 body.
    ReportResponse reportResponse = huntCalleeCompanyListService.getCallList(request, user);

    return ResponseEntity.ok(reportResponse);
  }

  /**
   * Export to the format named by the type path segment, sent as an attachment.
   */
  @RateLimiter
  @Secured
  @PostMapping(
      value = "/company/export/{type}",
      consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE
  )
  public ResponseEntity<?> export(@RequestBody MultiValueMap<String, String> form, @PathVariable(name = "type") String type, HttpServletRequest httpRequest) {
    User user = ContextManager.get().getUser();
    // The language code comes from the user's locale string. A missing messages bundle raises
    // MissingResourceException, which is not caught.
    ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
    CallListReportRequest request;

    try {
      request = mapper.map(form);
      // The result replaces request, so filtering and the query see the favourite-adjusted
      // parameters.
      request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
      // Inside the try, so a BadRequestException here is answered with 422 like a mapping error.
      reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
    } catch (BadRequestException e) {
      final JSONObject err = new JSONObject();
      err.put("message", e.getMessage());
      return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
    }

    // Read from the HTTP request; passed only to the export renderer.
    String pageId = miscService.getPageId(httpRequest);
    ReportResponse reportResponse = huntCalleeCompanyListService.getCallList(request, user);


    final JSONObject err = new JSONObject();
    // isEmpty covers null and an empty collection. Both give 422 with Export_Empty from the bundle
    // instead of a file with no rows.
    if (CollectionUtils.isEmpty(reportResponse.getData())) {
      err.put("message", bundle.getString("Export_Empty"));
      return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
    } else {
      ByteArrayOutputStream response;

      try {
        // Formats are derived from the filtered request and set on the response before the
        // renderer receives it.
        Map<Integer, Integer> cellFormats = huntCalleeCompanyListService.getExcelColumnFormat(request);
        reportResponse.setExcelFormat(cellFormats);
        // Pie chart data is removed so the renderer gets the response without it.
        exportReportService.removePieChartForData(reportResponse);
        // A rendering BadRequestException reuses err and yields 422.
        response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, getClass());
      } catch (final BadRequestException e) {
        err.put("message", e.getMessage());
        return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
      }

      // The attachment filename header is built from the report title and type once rendering has
      // succeeded.
      final String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);

      // The body is the full byte array of the in-memory stream. The content type is fixed by
      // getExcelContentType, whatever type was requested.
      return ResponseEntity.ok()
                           .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                           .header(HttpHeaders.CONTENT_TYPE, exportReportService.getExcelContentType())
                           .body(response.toByteArray());
    }
  }

  /**
   * The only constructor, so Spring supplies all five collaborators through it.
   */
  public HuntCalleeCompanyListController(
      final CallListReportRequestMapper mapper,
      final OrgRequestEditorService reportHelperService,
      final IHuntCalleeCompanyListService huntCalleeCompanyListService,
      final MiscService miscService,
      final IExportReportService exportReportService
  ){
    this.mapper = mapper;
    this.reportHelperService = reportHelperService;
    this.huntCalleeCompanyListService = huntCalleeCompanyListService;
    this.miscService = miscService;
    this.exportReportService = exportReportService;
  }
}
