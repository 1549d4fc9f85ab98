/*
 * Serves QR code information for the current user or for a given user id, and resets a user's QR
 * token. These endpoints use @Secured and @RateLimiter, not @MobileSecured. Each one calls the QR
 * code service and turns its exceptions into statuses: AuthorizedException gives 403 and
 * NoContentException gives 204, both with empty bodies. BadRequestException gives 400 with a
 * message, and only the user-id lookup handles it.
 */
package com.evberex.communicationsuite.controllers.mobiles;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.NoContentException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.interfaces.mobiles.IMobileQRCodeService;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * This Controller specifically created for Mobile Devices
 *
 */

@RestController
@RequestMapping(value = "/mobile")
@CrossOrigin
public class MobileQRCodeController {

	private MiscService miscService;

	private IMobileQRCodeService mobileQRCodeService;

	/**
	 * This method retrieves qrcode information
	 * 
	 * @param HttpServletRequest
	 *            request
	 * 
	 * @return ResponseEntity
	 */
	@RateLimiter
	@Secured
	@GetMapping(value = "/qrcode", produces = "application/json;charset=UTF-8")
	public ResponseEntity<Map<String, Object>> index(HttpServletRequest request) {

		Map<String, Object> map;

		try {
			// Only AuthorizedException and NoContentException are caught here; any other exception
			// leaves this method.
			map = mobileQRCodeService.getQrCodeInfo();
		} catch (AuthorizedException authorized) {
			return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
		} catch (NoContentException noContentException) {
			return ResponseEntity.status(HttpStatus.NO_CONTENT).build();
		}

		return ResponseEntity.status(HttpStatus.OK).body(map);
	}

	/**
	 * This method retrieves qrcode information with userId
	 * 
	 * @param HttpServletRequest
	 *            request
	 * @param Integer
	 *            userId
	 * 
	 * @return ResponseEntity
	 */
	@RateLimiter
	@Secured
	@GetMapping(value = "/qrcode/{id}", produces = "application/json;charset=UTF-8")
	public ResponseEntity<Map<String, Object>> getUserQr(HttpServletRequest request,
			@PathVariable("id") Integer userId) {

		Map<String, Object> map;

		try {
			map = mobileQRCodeService.getQrCodeInfoWithUserId(userId);
		} catch (AuthorizedException authorized) {
			return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
		} catch (BadRequestException e) {
			// This is the only error in this controller that returns a body, in the form
			// {"message":"..."}.
			Map<String, Object> err = new HashMap<>();
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.BAD_REQUEST).body((err));
		} catch (NoContentException noContentException) {
			return ResponseEntity.status(HttpStatus.NO_CONTENT).build();
		}

		return ResponseEntity.status(HttpStatus.OK).body(map);
	}

	/**
	 * This method resets the token of qrcode.
	 * 
	 * @param HttpServletRequest
	 *            request
	 * 
	 * @param Optional<Integer>
	 *            userId
	 * 
	 * @return ResponseEntity
	 */
	@RateLimiter
	@Secured
	@DeleteMapping(value = { "/tokenreset", "/tokenreset/{userId}" }, produces = "application/json;charset=UTF-8")
	public ResponseEntity<String> resetToken(HttpServletRequest request,@PathVariable Optional<Integer> userId) {
		
		// The context user is read outside the try block and is only used when the path carries no
		// userId.
		User user = ContextManager.get().getUser();
		
		try {
			// A call to /mobile/tokenreset resets the caller's own token, while
			// /mobile/tokenreset/42 resets user 42's token.
			mobileQRCodeService.tokenService(userId.isPresent() ? userId.get() : user.getUserId(), miscService.getPageId(request));
		} catch (AuthorizedException authorized) {
			return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
		} catch(Exception exception) {
			return ResponseEntity.status(HttpStatus.NO_CONTENT).build();
		}
		return ResponseEntity.status(HttpStatus.OK).build();
	}

	/**
	 * Both services are injected through the constructor.
	 */
	public MobileQRCodeController(final MiscService miscService, final IMobileQRCodeService mobileQRCodeService) {
		this.miscService = miscService;
		this.mobileQRCodeService = mobileQRCodeService;
	}
}
