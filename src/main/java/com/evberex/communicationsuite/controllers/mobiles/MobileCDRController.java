/*
 * Receives a call record that a mobile device posts as JSON. It forwards the record if the CDR
 * service decides to, fills in its organisation lists, then hands it to the process service and
 * returns that result map with status 200. A call with no caller organisations, or a result of
 * false, is only logged, and the HTTP status stays 200.
 */
package com.evberex.communicationsuite.controllers.mobiles;

import com.evberex.communicationsuite.aspect.interfaces.MobileSecured;
import com.evberex.communicationsuite.models.mobiles.Call;
import com.evberex.communicationsuite.services.interfaces.mobiles.IMobileCDRService;
import com.evberex.communicationsuite.services.interfaces.mobiles.IMobileProcessService;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * This Controller specifically created for Mobile Devices
 *
 */

@RestController
@RequestMapping(value = "/mobile")
@CrossOrigin
public class MobileCDRController implements LoggerSupport {

	private IMobileProcessService mobileProcessService;

	private IMobileCDRService mobileCDRService;

	/**
	 * this method accepts incoming call information from a device in mobile API
	 * JSON format.
	 * 
	 * @param HttpServletRequest
	 *            request
	 * @param Call
	 *            call
	 * 
	 * @return ResponseEntity<?>
	 */
	@MobileSecured
	@PostMapping(value = "", consumes = "application/json")
	public ResponseEntity<?> create(HttpServletRequest request, @RequestBody Call call) {

		// This runs before setOrganizationLists, so any forwarding sees the call before its
		// organisation lists are filled in.
		mobileCDRService.forwardCdrIfNeeded(request, call);

		mobileCDRService.setOrganizationLists(call, request);

		// The map returned here is sent back to the device unchanged.
		Map<String, Object> result = mobileProcessService.process(call);

		// getCallerOrganisations must not be null at this point. Boolean.FALSE.equals counts only
		// an actual false as a failure, so a missing or non-Boolean "result" entry is not logged.
		if (call.getCallerOrganisations().isEmpty() || Boolean.FALSE.equals(result.get("result")))
			getLogger().info("Error Handling");

		return ResponseEntity.ok(result);
	}

    /**
     * Both services are injected through the constructor.
     */
    public MobileCDRController(final IMobileProcessService mobileProcessService, final IMobileCDRService mobileCDRService) {
        this.mobileProcessService = mobileProcessService;
        this.mobileCDRService = mobileCDRService;
    }

}
