/*
 * Serves the detailed per-company call report, both as grid data and as a downloadable export
 * file. Each handler takes the current user from ContextManager and turns the query parameters
 * into a CallListReportNuxtRequest with the NUXT mapper. OrgRequestEditorService then adjusts that
 * request against the HTTP request, and IDetailedCompanyCallNuxtService builds the rows. The
 * export path also asks ExportDelegatorService to check the result, render the bytes and supply
 * the file name and content type. Expected exceptions become a JSON body of the form {"message":
 * ...} with a matching status.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.detailed.IDetailedCompanyCallNuxtService;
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
import org.springframework.http.MediaType;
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
@RequestMapping(value = "n/report/call/details/company", produces = MediaType.APPLICATION_JSON_VALUE)
public class DetailedCompanyCallNuxtController
{
   /**
    * These collaborators are set only by the constructor and never reassigned, so the handlers
    * keep no state between requests.
    */
   private MiscService miscService;
   private CallListReportRequestNUXTMapper mapper;
   private OrgRequestEditorService orgRequestEditorService;
   private ExportDelegatorService exportDelegatorService;
   private IDetailedCompanyCallNuxtService detailedCompanyCallNuxtService;

   /**
    * The page id from MiscService goes to the service unchanged here, while the export handler
    * strips its ".export" suffix first. Mapping and filtering sit inside the try, so a
    * BadRequestException from any step gives 400 and an UnprocessableEntityException gives 422.
    */
   @RateLimiter
   @Secured
   @GetMapping("")
   public ResponseEntity<?> getCallList(@RequestParam Map<String, String> form, HttpServletRequest httpRequest)
   {
      User user = ContextManager.get().getUser();
      CallListReportNuxtRequest request = null;
      try
      {
         request = mapper.map(form);
         // Must run after mapping. Its return value is not used, so it can only affect the query
         // by changing the request object it is given.
         orgRequestEditorService.filterRequest(request, httpRequest);
         return ResponseEntity.ok(detailedCompanyCallNuxtService.getCompanyCalls(request, user, false, miscService.getPageId(httpRequest)));
      }
      catch (BadRequestException exception)
      {
         JSONObject err = new JSONObject();
         err.put("message", exception.getMessage());
         return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(err.toString());
      }
      catch (UnprocessableEntityException exception)
      {
         JSONObject err = new JSONObject();
         err.put("message", exception.getMessage());
         return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
      }
   }

   /**
    * Error handling is stricter than in getCallList. Bad-request and unprocessable errors both
    * give 422 here, and a PayloadTooLargeException gives 413. Rendering and header building come
    * after the try, so exceptions from those steps reach the caller unconverted.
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
         // The path segment is written into the parameter map before mapping, so it replaces any
         // exportType query parameter and the mapper sees it like any other field.
         params.put("exportType", type);
         request = mapper.map(params);
         // Export uses prepareRequestAndFilterOrganization instead of the filterRequest call used
         // by the grid endpoint.
         orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);

         String pageId = miscService.getPageId(httpRequest);
         // The service is keyed by the grid page's id, so the last ".export" and everything after
         // it are cut off: "abc.export" becomes "abc". If the id contains no ".export",
         // lastIndexOf returns -1 and substring throws StringIndexOutOfBoundsException, which none
         // of the catches below handle.
         gridResponse = detailedCompanyCallNuxtService.getCompanyCalls(request, user, false,
                 pageId.substring(0, pageId.lastIndexOf(".export")));
         // Its return value is ignored, so it can stop the export only by throwing one of the
         // exceptions caught below.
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

      // The percentage flag is copied from the request onto the response before rendering, so the
      // exporter can read it from the grid data.
      gridResponse.setShowPercentages(request.getShowPercentages());
      ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, getClass());

      // The download name comes from the grid's meta name combined with the requested type.
      String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);

      return ResponseEntity.ok()
              .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
              .header(HttpHeaders.CONTENT_TYPE, exportDelegatorService.getContentType(type))
              .body(response.toByteArray());
   }

   public DetailedCompanyCallNuxtController(final MiscService miscService,
                                            final CallListReportRequestNUXTMapper mapper,
                                            final OrgRequestEditorService orgRequestEditorService,
                                            final ExportDelegatorService exportDelegatorService,
                                            final IDetailedCompanyCallNuxtService detailedCompanyCallNuxtService)
   {
      this.miscService = miscService;
      this.mapper = mapper;
      this.orgRequestEditorService = orgRequestEditorService;
      this.exportDelegatorService = exportDelegatorService;
      this.detailedCompanyCallNuxtService = detailedCompanyCallNuxtService;
   }
}
