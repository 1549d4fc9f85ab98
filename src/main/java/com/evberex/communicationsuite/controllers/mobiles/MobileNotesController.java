/*
 * Lets mobile devices save a call note and read note headers. Saving passes the body to the mobile
 * notes service, which returns a map whose "status" entry becomes the HTTP status. Reading headers
 * fetches a map by type and modal from the call notes service, converts it into a header list with
 * the same service, and returns that list with 200.
 */
package com.evberex.communicationsuite.controllers.mobiles;

import com.evberex.communicationsuite.aspect.interfaces.MobileSecured;
import com.evberex.communicationsuite.models.CallNoteHeaderResponse;
import com.evberex.communicationsuite.models.mobiles.MobileNoteRequest;
import com.evberex.communicationsuite.services.interfaces.calls.note.ICallNotesService;
import com.evberex.communicationsuite.services.interfaces.mobiles.IMobileNotesService;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.QueryParam;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/mobile")
@CrossOrigin
public class MobileNotesController {

	private ICallNotesService callNotesService;

	private IMobileNotesService mobileNotesService;

	/**
	 * 
	 * @param HttpServletRequest
	 *            request
	 * @param MobileNoteRequest
	 *            mobileNoteRequest
	 * @return ResponseEntity<Map<String, Object>>
	 */
	@MobileSecured
	@PostMapping(value = "/notes", produces = "application/json")
	public ResponseEntity<Map<String, Object>> saveNote(HttpServletRequest request,
			@RequestBody MobileNoteRequest mobileNoteRequest) {
		Map<String, Object> response = mobileNotesService.saveNote(mobileNoteRequest);
		// The map must contain "status", and its string form must parse as an int such as 201 or
		// "201". A missing entry throws NullPointerException, and a non-numeric one throws
		// NumberFormatException.
		return ResponseEntity.status(Integer.parseInt(response.get("status").toString())).body(response);
	}

	/**
	 * @param HttpServletRequest
	 *            request
	 * @param type
	 * @param modal
	 * @return ResponseEntity<CallNoteHeaderResponse>
	 */
	@MobileSecured
	@GetMapping(value = "/notes/headers/get", produces = "application/json; charset=UTF-8")
	public ResponseEntity<CallNoteHeaderResponse> getHeadersList(HttpServletRequest request, @QueryParam("type") Integer type,
			@QueryParam("modal") Integer modal) {
		
		// The raw map is not returned directly; it only feeds mapToHeaderResponseList on the next
		// step.
		Map<String, Object> map = callNotesService.getHeadersList(type, modal);
		
		CallNoteHeaderResponse result = new CallNoteHeaderResponse();
		result.setList(callNotesService.mapToHeaderResponseList(map));

		// This endpoint always answers 200, whatever the service returned.
		return ResponseEntity.ok().body(result);
	}

    public MobileNotesController(final ICallNotesService callNotesService, final IMobileNotesService mobileNotesService) {
        this.callNotesService = callNotesService;
        this.mobileNotesService = mobileNotesService;
    }
}
