/*
 * Serves the per-person call direction report over GET, mapping query parameters into a
 * CallListReportNuxtRequest. The list handler maps, filters by permission and returns the
 * ICallDirectionPersonNuxtService grid for the current page id. The export handler adds the export
 * type to the parameters, filters by organisation, fetches the same grid under the page id trimmed
 * at its last ".export", lets ExportDelegatorService check and render it, and returns the bytes.
 * Mapping and exportability failures become 422 or 413 responses with a JSON message body.
 */
package com.evberex.communicationsuite.controllers.reports.grid.direction;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.PayloadTooLargeException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.grid.calldirection.CallDirectionEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.direction.ICallDirectionPersonNuxtService;
import com.evberex.communicationsuite.services.reports.ExportDelegatorService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestNUXTMapper;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Sits under the n/ prefix, apart from the form-based report/call/direction/person route.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "n/report/call/direction/person", produces = "application/json")
public class CallDirectionPersonNuxtController {

  private MiscService miscService;
  private CallListReportRequestNUXTMapper mapper;
  private OrgRequestEditorService reportHelperService;
  private ExportDelegatorService exportDelegatorService;
  private ICallDirectionPersonNuxtService callDirectionPersonNuxtService;

  /**
   * All query parameters arrive as one String map, so a repeated key keeps only a single value.
   */
  @RateLimiter
  @Secured
  @GetMapping("")
  public ResponseEntity<?> getCallList(@RequestParam Map<String, String> form,
                                  HttpServletRequest httpRequest,
                                  @RequestParam(required = false) CallDirectionEntity entity) {
    //
    // Get user from the context repository
    //
    User user = ContextManager.get().getUser();
    CallListReportNuxtRequest request = null;
    try {

      request = this.mapper.map(form);
      this.reportHelperService.filterRequest(request, httpRequest);
      // Both boolean flags are false and the page id is passed as read, while the export path
      // trims it first.
      return ResponseEntity.ok(callDirectionPersonNuxtService.getPersonCallList(request, user, false, false, miscService.getPageId(httpRequest)));

    } catch (BadRequestException e) {
      // Unprocessable entity if the request cannot be mapped
      JSONObject err = new JSONObject();
      err.put("message", e.getMessage());
      return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
    } catch (UnprocessableEntityException e) {
      // Wrapped as unchecked, so this exception leaves the handler instead of becoming a 422 here.
      throw new RuntimeException(e);
    }
  }

  @RateLimiter
  @Secured
  @GetMapping(
    value = "/export/{type}"
  )
  public ResponseEntity<?> export(@PathVariable(value = "type") String type,
                                  @RequestParam Map<String, String> params,
                                  HttpServletRequest httpRequest,
                                  @RequestBody(required = false) CallListReportNuxtRequest callListReportNuxtRequest) {

    User user = ContextManager.get().getUser();
    ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

    JSONObject err = new JSONObject();
    CallListReportNuxtRequest request;
    GridResponse<ReportModel> gridResponse;
    try {
      // Putting exportType into the map before mapping lets the mapper read the path's type as if
      // it were a query parameter.
      params.put("exportType", type);
      request = this.mapper.map(params);
      // Filtering mutates the mapped request before the grid is fetched, so the export holds only
      // what the caller may see.
      this.reportHelperService.prepareRequestAndFilterOrganization(request, httpRequest);

      String pageId = miscService.getPageId(httpRequest);

      // The page id must contain ".export": for "a.b.export.x" lastIndexOf gives 3 and the grid is
      // fetched for "a.b"; without it lastIndexOf returns -1 and substring throws
      // StringIndexOutOfBoundsException.
      gridResponse = callDirectionPersonNuxtService.getPersonCallList(request, user, false, false, pageId.substring(0, pageId.lastIndexOf(".export")));

      // Its return value is ignored, so any refusal to export has to arrive as one of the
      // exceptions caught below.
      exportDelegatorService.isExportable(request, gridResponse, httpRequest);
    } catch (BadRequestException | UnprocessableEntityException e) {
      err.put("message", e.getMessage());
      return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
    } catch (PayloadTooLargeException e) {

      err.put("message", e.getMessage());
      // Size refusals get 413 rather than 422 so the client can tell them apart.
      return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
    }

    // Reached only when every step passed; request and gridResponse are definitely assigned
    // because each catch returns.
    gridResponse.setShowPercentages(request.getShowPercentages());
    ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, this.getClass());

    // The file name comes from the grid's meta name, and the Content-Type follows the requested
    // export type.
    String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);
    return ResponseEntity.ok()
      .header("Content-Disposition", contentDisposition)
      .header("Content-Type", exportDelegatorService.getContentType(type))
      .body(response.toByteArray());

  }

  /**
   * Sole constructor, so Spring supplies all five dependencies through it.
   */
  public CallDirectionPersonNuxtController(
    final MiscService miscService, final CallListReportRequestNUXTMapper mapper,
    final OrgRequestEditorService reportHelperService,
    final ExportDelegatorService exportDelegatorService,
    final ICallDirectionPersonNuxtService callDirectionPersonNuxtService) {
    this.miscService = miscService;
    this.mapper = mapper;
    this.reportHelperService = reportHelperService;
    this.exportDelegatorService = exportDelegatorService;
    this.callDirectionPersonNuxtService = callDirectionPersonNuxtService;
  }
}
