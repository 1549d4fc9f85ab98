/*
 * Exposes three mobile-secured endpoints under /mobile: call records by phone number, storing a
 * token, and a keepalive check. Each one delegates to the sender service and returns the service's
 * response object as the body, using the status carried inside that object as the HTTP status. As
 * a result, the HTTP code always matches what the service reported.
 */
package com.evberex.communicationsuite.controllers.mobiles;

import com.evberex.communicationsuite.aspect.interfaces.MobileSecured;
import com.evberex.communicationsuite.models.mobiles.MobileCDRSenderResponse;
import com.evberex.communicationsuite.models.mobiles.MobileKeepAliveRequest;
import com.evberex.communicationsuite.models.mobiles.MobileSaveTokenRequest;
import com.evberex.communicationsuite.services.interfaces.mobiles.IMobileCDRSenderService;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/mobile")
@CrossOrigin
public class MobileCDRSenderController {

	/**
	 * This is the only collaborator; it is set once in the constructor.
	 */
	private IMobileCDRSenderService mobileCDRSenderService;

	/**
	 * 
	 * @param HttpServletRequest
	 *            request
	 * @param String
	 *            phoneNumber
	 * @return ResponseEntity<MobileCDRSenderResponse>
	 */
	@MobileSecured
	@GetMapping(value = "/cdr/get/{phoneNumber}")
	public ResponseEntity<MobileCDRSenderResponse> show(HttpServletRequest request,
			@PathVariable("phoneNumber") String phoneNumber) {
		// Only this endpoint passes the HTTP request on to the service along with the phone number
		// from the path.
		MobileCDRSenderResponse response = mobileCDRSenderService.getCDRForNumber(request, phoneNumber);
		return ResponseEntity.status(response.getStatus()).body(response);
	}

	/**
	 * 
	 * @param HttpServletRequest
	 *            request
	 * @param MobileSaveTokenRequest
	 *            parameters
	 * @return ResponseEntity<MobileCDRSenderResponse>
	 */
	@MobileSecured
	@PostMapping(value = "/token", consumes = "application/json")
	public ResponseEntity<MobileCDRSenderResponse> store(HttpServletRequest request,
			@RequestBody MobileSaveTokenRequest parameters) {
		// Only the request body reaches the service here.
		MobileCDRSenderResponse response = mobileCDRSenderService.saveToken(parameters);
		return ResponseEntity.status(response.getStatus()).body(response);
	}

	/**
	 * 
	 * @param HttpServletRequest
	 *            request
	 * @param MobileKeepAliveRequest
	 *            parameter
	 * @return ResponseEntity<MobileCDRSenderResponse>
	 */
	@MobileSecured
	@PostMapping(value = "/check", consumes = "application/json")
	public ResponseEntity<MobileCDRSenderResponse> store(HttpServletRequest request,
			@RequestBody MobileKeepAliveRequest parameter) {
		MobileCDRSenderResponse response = mobileCDRSenderService.keepalive(parameter);

		return ResponseEntity.status(response.getStatus()).body(response);
	}

	/**
	 * The service is injected through the constructor.
	 */
	public MobileCDRSenderController(final IMobileCDRSenderService mobileCDRSenderService) {
		this.mobileCDRSenderService = mobileCDRSenderService;
	}
}
