/*
 * Answers a mobile-secured GET on /mobile/control with status 200 and a fixed one-entry JSON map.
 * It calls no service, so the reply depends only on passing the @MobileSecured check.
 */
package com.evberex.communicationsuite.controllers.mobiles;

import com.evberex.communicationsuite.aspect.interfaces.MobileSecured;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * This Controller specifically created for Mobile Devices
 *
 */

@RestController
@RequestMapping(value = "/mobile")
@CrossOrigin
public class MobileServiceController {

	/**
	 * This method is created for control of service
	 * 
	 * @param HttpServletRequest
	 *            request
	 * @return ResponseEntity
	 */
	@MobileSecured
	@GetMapping(value = "/control")
	public ResponseEntity<Map<String, String>> index(HttpServletRequest request) {

		Map<String, String> map = new HashMap<String, String>();

		// The key "result" and its text are fixed and never change between calls.
		map.put("result", "Hello this is Care Center!");

		// X-XSS-Protection "1; mode=block" asks browsers that support it to block the page when
		// they detect reflected scripting. X-Frame-Options DENY forbids showing the response
		// inside any frame.
		return ResponseEntity.status(HttpStatus.OK.value()).header("X-XSS-Protection", "1; mode=block")
				.header("X-Frame-Options", "DENY").body(map);
	}
}
