/*
 * Serves call-note endpoints under /call/note: creating a note, listing notes page by page,
 * reading related notes, listing conversations and header lists, assigning one conversation to a
 * note and updating a note. Each handler passes its parameters or form to the injected call-notes
 * service and returns that result as the body. Only some handlers catch the service's exceptions,
 * and each caught one becomes a fixed status. The update handler alone reads the current user from
 * ContextManager to pick a localized success message.
 */
package com.evberex.communicationsuite.controllers.calls.note;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.models.CallNoteHeaderResponse;
import com.evberex.communicationsuite.models.calls.note.CallNotesRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.interfaces.calls.note.ICallNotesService;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.QueryParam;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/call/note")
@CrossOrigin
public class CallNotesController {
  
    /**
     * Set once by the constructor; the handlers do no work of their own beyond calling it and
     * choosing the status.
     */
    private ICallNotesService callNotesService;
    
    @RateLimiter
    @Secured
    @PostMapping(value = "", consumes = "application/x-www-form-urlencoded", produces = "application/json; charset=utf-8")
    public ResponseEntity<?> setNote(HttpServletRequest request, @RequestBody MultiValueMap<String, String> form) {
         
        Map<String, Object> response = null;
        
        try {
            // Receives the raw servlet request as well as the form; exception types other than the
            // two caught below are not handled here.
            response = callNotesService.setCallNotes(request, form);
        } catch (RequestErrorResponse e) {
            // A RequestErrorResponse carries its own error object, sent as the 400 body in its
            // string form.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(e.getError().toString());
        } catch (UnprocessableEntityException e) {
            // This failure gives 422 with an empty body.
            return  ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).build();
        }
        
        return ResponseEntity.ok().body(response);
    }
    
    /**
     * Method is used for getting notes using pagination
     * @param start : Pagination param
     * @param length : Pagination param
     * @param noteTaker : Note taker filter
     * @param note : any string that needs to search in a note
     * @param interviewee : interviewee filter
     * @param title : Note's title
     * @param callDateType : call date type
     * @param noteDateType : note date type
     * @param modal : Modal type
     * @return : 200 Ok
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "", produces = "application/json; charset=utf-8")
    public ResponseEntity<?> getNotes(
        @RequestParam("start") Integer start,
        @RequestParam("length") Integer length,
        @RequestParam(value = "note_taker", required = false, defaultValue = "") String noteTaker,
        @RequestParam(value = "note", required = false, defaultValue = "") String note,
        @RequestParam(value = "interviewee", required = false, defaultValue = "") String interviewee,
        @RequestParam(value = "title", required = false, defaultValue = "") String title,
        @RequestParam(value = "call_date_type", required = false, defaultValue = "") Integer callDateType,
        @RequestParam(value = "note_date_type", required = false, defaultValue = "") Integer noteDateType,
        @QueryParam("modal") Integer modal
    ) {
      // All filters go through unchanged; text filters default to empty strings rather than null
      // when absent, and start and length are required, so a request without them fails binding
      // before this call.
      Map<String, Object> callNoteList = callNotesService.getNoteList(
            start, 
            length, 
            noteTaker,
            note, 
            interviewee, 
            title,
            callDateType,
            noteDateType,
            modal
        );
      return ResponseEntity.ok().body(callNoteList);
    }
    
    /**
     * Method is used for getting related notes
     * @param noteId : Note Id
     * @param modal : Modal type
     * @return 200 Ok
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "/{note_id}", produces = "application/json; charset=utf-8")
    public ResponseEntity<?> getRelatedNotes(
            @PathVariable("note_id") String noteId,
            @QueryParam("modal") Integer modal
    ){
        // The note id stays a String path value, and the service's map becomes the JSON body.
        Map<String, Object> data = callNotesService.getRelatedNotes(noteId, modal);
        return ResponseEntity.ok().body(data);
    }
    
    /**
     * Method returns conversation list to interviewee for note taker
     * @param form
     * @return 200 Ok / 422 Unprocessable Entity
     */
    @RateLimiter
    @Secured
    @PostMapping(
        value = "/calllist/get", 
        produces = "application/json; charset=utf-8",
        consumes = "application/x-www-form-urlencoded"
    )
    public ResponseEntity<?> getCallList(@RequestBody MultiValueMap<String, String> form) {
      
        Map<String, Object> data;
        
        try {
            // A BadRequestException from the service is answered with 422, not 400, carrying its
            // message in a JSON object.
            data = callNotesService.getConversationList(form);
        } catch(BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        
        return ResponseEntity.ok().body(data);
    }
    
    /**
     * Method returns headers list of each type
     * @param request
     * @param type
     * @param modal : Modal type
     * @return 200 Ok
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "/headers/get", produces = "application/json; charset=UTF-8")
    public ResponseEntity<CallNoteHeaderResponse> getHeadersList(
            HttpServletRequest request, 
            @QueryParam("type") Integer type,
            @QueryParam("modal") Integer modal
    ) {
        CallNoteHeaderResponse result;
        Map<String, Object> map;
        
        // Takes two service steps: first fetch the raw header map for the type and modal, then
        // convert it into the list set on a fresh response object.
        map = callNotesService.getHeadersList(type, modal);
        result = new CallNoteHeaderResponse();
        result.setList(callNotesService.mapToHeaderResponseList(map));
        
        return ResponseEntity.ok().body(result);
    }
    
    /**
     * Assign a single conversation from the call list to a note
     * @param form
     * @return 200 OK
     */
    @RateLimiter
    @Secured
    @PutMapping(value = "",
          consumes = "application/x-www-form-urlencoded", 
          produces = "application/json")
    public ResponseEntity<?> assignSingleCallToNote(
            @RequestBody MultiValueMap<String, String> form
    ) {
        // The service result is sent as its string form with 200; no exception is caught, so
        // service failures propagate.
        return ResponseEntity.ok().body(        
              callNotesService.assignSingleCallToNote(form).toString()
        );
    }
    
    /**
     * This endpoint will update a note that already exists
     * @param request
     * @param id
     * @param httpRequest
     * @return 200 Ok / 400 Bad Request
     */
    @RateLimiter
    @Secured
    @PutMapping(value = "/{id}", consumes = "application/json")
    public ResponseEntity<?> update(
            @RequestBody CallNotesRequest request,
            @PathVariable Integer id, 
            HttpServletRequest httpRequest
    ) {
        // The user comes from ContextManager for the current request, and its locale string
        // selects the language of the success text.
        User user = ContextManager.get().getUser();
        // ResourceBundle.getBundle throws MissingResourceException when no messages bundle can be
        // found; that exception is not caught here, nor is the one from getString below.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        try {
            // Re-apply the note through its setter
            request.setNote(request.getNote());
            // The success message is built only after the update returns; a BadRequestException
            // skips it and yields 400 with the exception's message.
            callNotesService.updateCallNote(request, id);
            JSONObject message = new JSONObject();
            // Looks up key call_note_update in the user's bundle, so the reply text follows the
            // user's locale.
            message.put("message", bundle.getString("call_note_update"));
            return ResponseEntity.ok().body(message.toString());
        } catch (BadRequestException e) {
            JSONObject error = new JSONObject();
            error.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(
                 error.toString()
            );
        }
    }
    /**
     * The only constructor, so Spring injects the service through it.
     */
    public CallNotesController(final ICallNotesService callNotesService) {
        this.callNotesService = callNotesService;
    }
}
