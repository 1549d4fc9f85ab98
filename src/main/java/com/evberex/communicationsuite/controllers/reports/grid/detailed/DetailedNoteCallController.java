/*
 * Serves detailed call-note data, as a JSON grid and as downloadable export files. Both handlers
 * map the query parameters into a CallListReportNuxtRequest and let OrgRequestEditorService adjust
 * it. IDetailedNoteCallService then loads the notes for a page id, with a trailing flag that is
 * false for the grid and true for exports. The export handler also has ExportDelegatorService
 * check the result, render the bytes and supply the download headers. Expected exceptions are
 * answered with a "message" entry and a status chosen per exception type.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.detailed.IDetailedNoteCallService;
import com.evberex.communicationsuite.services.reports.ExportDelegatorService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestNUXTMapper;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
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
@RequestMapping(value = "n/report/call/details/notes", produces = MediaType.APPLICATION_JSON_VALUE)
public class DetailedNoteCallController
{
   /**
    * The field is named reportHelperService, but it holds the OrgRequestEditorService that the
    * other controllers call orgRequestEditorService.
    */
   private MiscService miscService;
   private CallListReportRequestNUXTMapper mapper;
   private OrgRequestEditorService reportHelperService;
   private ExportDelegatorService exportDelegatorService;
   private IDetailedNoteCallService noteCallService;

   /**
    * Errors are returned as a Map body rather than a JSON string, so the map itself is handed to
    * Spring for serialization. An UnprocessableEntityException gives 422 and a BadRequestException
    * gives 400.
    */
   @RateLimiter
   @Secured
   @GetMapping(value="", produces = MediaType.APPLICATION_JSON_VALUE)
   public ResponseEntity<?> getCallNotesDetails( @RequestParam  Map<String, String> form,
                                                 HttpServletRequest httpRequest,
                                                 @RequestBody(required = false) CallListReportNuxtRequest callListReportNuxtRequest) {

      User user = ContextManager.get().getUser();
      CallListReportNuxtRequest request = null;
      try
      {
         request = mapper.map(form);
         // Runs on the mapped request before the service call; its result is unused, so its effect
         // reaches the service only through the request object.
         reportHelperService.filterRequest(request, httpRequest);
         // Passes the page id untrimmed, with false as the last argument; the export handler
         // passes true.
         return ResponseEntity.ok(noteCallService.getNoteDetailsCalls(request, user, miscService.getPageId(httpRequest), false));
      }
      catch (UnprocessableEntityException exception)
      {
         Map<String, String> error = new HashMap<>();
         error.put("message", exception.getMessage());
         return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(error);
      }
      catch (BadRequestException exception)
      {
         Map<String, String> error = new HashMap<>();
         error.put("message", exception.getMessage());
         return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error);
      }
   }

   /**
    * Unlike the other NUXT exports, this handler keeps the 400/422 split: a BadRequestException
    * gives 400, an UnprocessableEntityException gives 422, and a PayloadTooLargeException gives
    * 413. The error body is a JSON string.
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
         // The path type replaces any exportType query parameter, so the mapper reads it as part
         // of the request.
         params.put("exportType", type);
         request = mapper.map(params);

         reportHelperService.prepareRequestAndFilterOrganization(request, httpRequest);

         String pageId = miscService.getPageId(httpRequest);
         // The page id is trimmed at its last ".export", so "abc.export" becomes "abc". If the id
         // contains no ".export", substring gets -1 and throws, which is not caught here.
         gridResponse = noteCallService.getNoteDetailsCalls(request, user, pageId.substring(0, pageId.lastIndexOf(".export")), true);

         // Called only for its exceptions; the return value is not used.
         exportDelegatorService.isExportable(request, gridResponse, httpRequest);
      }
      catch (BadRequestException exception)
      {
         err.put("message", exception.getMessage());
         return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(err.toString());
      }
      catch (UnprocessableEntityException exception)
      {
         err.put("message", exception.getMessage());
         return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
      }
      catch (PayloadTooLargeException exception)
      {
         err.put("message", exception.getMessage());
         return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
      }

      // Unlike the company and department exports, this path does not copy the percentage setting
      // onto the grid before rendering.
      ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, getClass());

      // The download name comes from the grid's meta name combined with the requested export type.
      String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);

      return ResponseEntity.ok()
              .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
              .header(HttpHeaders.CONTENT_TYPE, exportDelegatorService.getContentType(type))
              .body(response.toByteArray());
   }

   public DetailedNoteCallController(final MiscService miscService,
                                     final CallListReportRequestNUXTMapper mapper,
                                     final OrgRequestEditorService reportHelperService,
                                     final ExportDelegatorService exportDelegatorService,
                                     final IDetailedNoteCallService noteCallService)
   {
      this.miscService = miscService;
      this.mapper = mapper;
      this.reportHelperService = reportHelperService;
      this.exportDelegatorService = exportDelegatorService;
      this.noteCallService = noteCallService;
   }
}
