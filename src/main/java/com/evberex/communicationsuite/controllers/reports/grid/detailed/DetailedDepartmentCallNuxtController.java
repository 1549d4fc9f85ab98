/*
 * Serves the detailed per-department call report for the NUXT client, as grid data and as export
 * files. Both handlers read the current user from ContextManager, map the query parameters with
 * CallListReportRequestNUXTMapper and let OrgRequestEditorService adjust the request.
 * IDetailedDepartmentCallNuxtService then loads the rows for a page id. The export handler also
 * has ExportDelegatorService check the result, render it, and supply the download headers.
 * Expected exceptions become {"message": ...} JSON strings.
 */
package com.evberex.communicationsuite.controllers.reports.grid.detailed;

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
import com.evberex.communicationsuite.services.interfaces.reports.grid.detailed.IDetailedDepartmentCallNuxtService;
import com.evberex.communicationsuite.services.reports.ExportDelegatorService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestNUXTMapper;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
@RequestMapping("n/report/call/details/department")
public class DetailedDepartmentCallNuxtController
{

   /**
    * Set only by the constructor and never reassigned, so nothing is shared between requests
    * beyond these references.
    */
   private MiscService miscService;

   private CallListReportRequestNUXTMapper mapper;

   private OrgRequestEditorService orgRequestEditorService;

   private ExportDelegatorService exportDelegatorService;

   private IDetailedDepartmentCallNuxtService detailedDepartmentCallNuxtService;

   /**
    * Both BadRequestException and UnprocessableEntityException give 422 here, unlike the company
    * controller, which answers a bad request with 400.
    */
   @RateLimiter
   @Secured
   @GetMapping("")
   public ResponseEntity<?> getCallList(@RequestParam Map<String, String> form, HttpServletRequest httpServletRequest)
   {
      User user = ContextManager.get().getUser();
      CallListReportNuxtRequest request = null;
      try
      {
         request = mapper.map(form);
         // Must follow mapping. Its result is not used, so it affects the query only through
         // changes to the request object.
         orgRequestEditorService.filterRequest(request, httpServletRequest);
         // The page id is passed as MiscService returns it; only the export path trims it.
         return ResponseEntity.ok(detailedDepartmentCallNuxtService.getDepartmentCalls(request, user,
                 miscService.getPageId(httpServletRequest)));
      }
      catch (BadRequestException | UnprocessableEntityException exception)
      {
         JSONObject err = new JSONObject();
         err.put("message", exception.getMessage());
         return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).
            body(err.toString());
      }
   }

   /**
    * Exceptions thrown before rendering become 422 or 413 (payload too large). Rendering and
    * header steps are outside the try, so their exceptions are not converted.
    */
   @RateLimiter
   @Secured
   @GetMapping("/export/{type}")
   public ResponseEntity<?> export(@PathVariable("type") String type, @RequestParam Map<String, String> params,
           HttpServletRequest httpRequest, @RequestBody(required = false) CallListReportNuxtRequest callListReportNuxtRequest)
   {
      User user = ContextManager.get().getUser();
      ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

      JSONObject err = new JSONObject();
      CallListReportNuxtRequest request;
      GridResponse<ReportModel> gridResponse;
      try
      {
         // Overwrites any exportType query parameter with the path value before mapping.
         params.put("exportType", type);
         request = mapper.map(params);
         orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);
         String pageId = miscService.getPageId(httpRequest);
         // Removes the last ".export" and everything after it from the page id, for example
         // "abc.export" becomes "abc". An id without ".export" makes lastIndexOf return -1, and
         // substring then throws, an exception none of the catches handle.
         gridResponse = detailedDepartmentCallNuxtService.getDepartmentCalls(request, user,
                 pageId.substring(0, pageId.lastIndexOf(".export")));
         // The return value is ignored, so this check can block the export only by throwing.
         exportDelegatorService.isExportable(request, gridResponse, httpRequest);
      }
      catch (BadRequestException | UnprocessableEntityException exception)
      {
         err.put("message", exception.getMessage());
         return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
      }
      catch (PayloadTooLargeException exception)
      {
         err.put("message", exception.getMessage());
         return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
      }

      // Copies the requested percentage setting onto the grid before rendering, so the exporter
      // can read it from there.
      gridResponse.setShowPercentages(request.getShowPercentages());
      ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, getClass());

      // The file name is built from the grid's meta name and the export type.
      String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);

      return ResponseEntity.ok()
              .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
              .header(HttpHeaders.CONTENT_TYPE, exportDelegatorService.getContentType(type))
              .body(response.toByteArray());
   }

   public DetailedDepartmentCallNuxtController(final MiscService miscService,
                                               final CallListReportRequestNUXTMapper mapper,
                                               final OrgRequestEditorService orgRequestEditorService,
                                               final ExportDelegatorService exportDelegatorService,
                                               final IDetailedDepartmentCallNuxtService detailedDepartmentCallNuxtService)
   {
      this.miscService = miscService;
      this.mapper = mapper;
      this.orgRequestEditorService = orgRequestEditorService;
      this.exportDelegatorService = exportDelegatorService;
      this.detailedDepartmentCallNuxtService = detailedDepartmentCallNuxtService;
   }
}
