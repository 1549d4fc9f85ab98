/*
 * Serves the per-site call direction report over form-encoded POSTs, both as a JSON grid and as a
 * downloadable file. Each handler reads the current user from ContextManager, maps the form into a
 * CallListReportRequest, narrows it through OrgRequestEditorService, then asks
 * ICallDirectionSiteService for the report. The export path also applies favourite-report
 * parameters, attaches Excel column formats and hands the response to IExportReportService to
 * produce the bytes. Mapping and export validation failures return 422 with a JSON body holding
 * only a message field.
 */
package com.evberex.communicationsuite.controllers.reports.grid.direction;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.direction.ICallDirectionSiteService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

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
 * Shares the base path report/call/direction with the person controller; the two are told apart
 * only by the /site and /person suffixes of their mappings.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "report/call/direction", produces = "application/json")
public class CallDirectionSiteController {

  private MiscService miscService;
  private CallListReportRequestMapper mapper;
  /**
   * Despite the field name, this is the OrgRequestEditorService that applies the caller's
   * permission and organisation filters before each request reaches the report service.
   */
  private OrgRequestEditorService reportHelperService;
  private IExportReportService exportReportService;
  private ICallDirectionSiteService callDirectionSiteService;

  /**
   * Returns the report for on-screen display, passing false as the export flag to the service.
   */
  @RateLimiter
  @Secured
  @PostMapping(
      value = "/site",
      consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE
  )
  public ResponseEntity<?> getSiteCallList(@RequestBody MultiValueMap<String, String> form, HttpServletRequest httpRequest) {
    //
    // Get user from the context repository
    //
    User user = ContextManager.get().getUser();
    // Declared outside the try so it stays in scope after the catch; because the catch always
    // returns, it is never null when filtering runs.
    CallListReportRequest request = null;
    try {
      //
      // Initialise request and map the report request against the form data
      //
      request = this.mapper.map(form);
    } catch (BadRequestException e) {
      // A mapping failure ends the request here with 422 and a body like {"message":"..."}, so
      // filtering and the service call are skipped.
      JSONObject err = new JSONObject();
      err.put("message", e.getMessage());
      return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
    }

    //
    // Filter request based on permissions
    //
    this.reportHelperService.filterRequest(request, httpRequest);
    // filterRequest's result is not used, so it acts only through side effects on the request,
    // which is why it must run before the service call.
    return ResponseEntity.ok(callDirectionSiteService.getSiteCallList(request, user, false));
  }

  /**
   * Builds a file export of the site report, with the export type taken from the path.
   */
  @RateLimiter
  @Secured
  @PostMapping(
      value = "/site/export/{type}",
      consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE
  )
  public ResponseEntity<?> getCallDeptList(@RequestBody MultiValueMap<String, String> form,
      @PathVariable(value = "type") String type, HttpServletRequest httpRequest) throws ParseException {
    //
    // Get user from the context repository
    //
    User user = ContextManager.get().getUser();

    //
    // Load the messages bundle for the user's locale
    //
    ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
    CallListReportRequest request;
    try {
      //
      // Initialise request and map the report request against the form data
      //
      request = this.mapper.map(form);
      // The mapped request is replaced by whatever defineFavouriteReportParameters returns; it is
      // given the same form and mapper so it can map parameters again.
      request = this.exportReportService.defineFavouriteReportParameters(form, request, this.mapper, bundle);
      // Runs after the favourite parameters are applied, so the organisation filter sees the final
      // request; any of these three steps may throw BadRequestException.
      this.reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
    } catch (BadRequestException e) {
      //
      // Unprocessable entity if the request cannot be mapped
      //
      JSONObject err = new JSONObject();
      err.put("message", e.getMessage());
      return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
    }

    String pageId = miscService.getPageId(httpRequest);
    //
    // Get report response details
    //
    ReportResponse reportResponse = this.callDirectionSiteService.getSiteCallList(request, user, true);
    // Copies the percentage setting from the request onto the response so the exporter sees it.
    reportResponse.setShowPercentages(request.getShowPercentages());
    // One error object serves both failure branches below.
    JSONObject err = new JSONObject();
    // An empty result yields 422 with the localised Export_Empty message instead of an empty file.
    if (reportResponse.getData().size() > 0) {
      // construct ByteArrayOutputStream with export data
      ByteArrayOutputStream response;
      try {
        // Column formats come from the report service for this request and are stored on the
        // response before the export is built.
        Map<Integer, Integer> cellFormats = callDirectionSiteService.getExcelColumnFormat(request);
        reportResponse.setExcelFormat(cellFormats);
        this.exportReportService.removePieChartForData(reportResponse);
        // Called last so the exporter receives the response with formats set and
        // removePieChartForData already applied; form and pageId travel with it.
        response = this.exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
      } catch (BadRequestException e) {
      //
      // Unprocessable entity if validation fails
      //
        err.put("message", e.getMessage());
        return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
      }
      // The header is built from the report title and the path type, while the Content-Type comes
      // from getExcelContentType for every type.
      String contentDisposition = this.exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);
      return ResponseEntity.ok()
          .header("Content-Disposition", contentDisposition)
          .header("Content-Type", this.exportReportService.getExcelContentType())
          .body(response.toByteArray());
    } else {
      // bundle.getString throws MissingResourceException if the key is absent from the user's
      // bundle.
      err.put("message", bundle.getString("Export_Empty"));
      return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
    }
  }

  /**
   * Sole constructor, so Spring supplies all five dependencies through it.
   */
  public CallDirectionSiteController(
      final MiscService miscService, final CallListReportRequestMapper mapper,
      final OrgRequestEditorService reportHelperService,
      final IExportReportService exportReportService,
      final ICallDirectionSiteService callDirectionSiteService) {
    this.miscService = miscService;
    this.mapper = mapper;
    this.reportHelperService = reportHelperService;
    this.exportReportService = exportReportService;
    this.callDirectionSiteService = callDirectionSiteService;
  }
}
